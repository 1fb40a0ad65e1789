/*
 * Drives the map quiz end to end under Robolectric, from the game list's row through the map
 * screen's rounds, study view, activation gate and the tutor's rendered map bitmap. A row click
 * yields an intent that is captured, not launched, and used to build the map activity. Its
 * fragment is then polled until its progress bar hides. Taps are found by hit-testing a grid over
 * the map view and are sent as down/up touch events. A stub backend listens on the port of the
 * configured backend URL, so score syncs can be read back from it.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.GameActivity;
import com.gallatec.testdriller.MapGameActivity;
import com.gallatec.testdriller.ProActActivity;
import com.testdriller.db.ScoreRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.numeric.AppConfig;
import app.numeric.BadgeRenderer;
import graphics.MapRegion;
import backend.BackendStub;

/**
 * Native graphics and a fixed 360x640dp xhdpi screen give the map view a real size for the tap
 * grid, and give rendered bitmaps real pixels to compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapGameTest {

    /**
     * The config must be loaded before any screen opens. Giving every media source a default info
     * keeps ShadowMediaPlayer from rejecting the data source, so the answer sound can reach
     * STARTED.
     */
    @Before
    public void loadTheConfigOnADeviceThatPlaysAnySound() {
        AppConfig.loadConfig();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Moves the main looper forward by this much virtual time, running every posted task that
     * falls due; 0 runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Chooses the row of the game card's list and opens the map screen it starts, loaded. */
    private static MapGameFragment open(int row) throws InterruptedException {
        // The list click does not launch anything itself. The started intent is taken from the
        // shadow and the map activity is built and set up with it, so the extras reach the screen
        // as they would on a device.
        GameActivity games = Robolectric.setupActivity(GameActivity.class);
        ((ListView) games.findViewById(R.id.list)).performItemClick(null, row, row);
        Intent intent = shadowOf(games).getNextStartedActivity();
        MapGameActivity host = Robolectric.buildActivity(MapGameActivity.class, intent).setup().get();
        // The map fragment is placed in the activity's content container, so it is looked up by
        // android.R.id.content.
        MapGameFragment map = (MapGameFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Loading finishes off the main thread, so real sleeps alternate with looper runs. That is
        // at most 200 passes of 10 ms, about 2 s, after which the loop gives up and the test goes
        // on with whatever state exists.
        for (int i = 0; i < 200 && map.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle(0);
        }
        // Half a second more of virtual time lets the work posted at the end of loading, such as
        // showing the first question, run.
        idle(500);
        return map;
    }

    /** Taps the map where the named region shows. */
    private static void tap(MapGameFragment map, String name) {
        // Samples the centres of 8 px cells, starting at 4 px, so a region drawn smaller than one
        // cell may never be hit and the search then fails.
        View view = map.svgMap;
        for (int x = 4; x < view.getWidth(); x += 8)
            for (int y = 4; y < view.getHeight(); y += 8) {
                MapRegion region = map.svgMap.findElementAt(x, y, true, true);
                if (region != null && name.equals(region.attributes.id)) {
                    // Both events share one down time and one point, with the up 50 ms later, so
                    // the view gets one short tap on the region found.
                    long now = SystemClock.uptimeMillis();
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                    // 400 ms of virtual time lets the view's response to the tap, such as
                    // repainting and sound, run before the caller checks the result.
                    idle(400);
                    return;
                }
            }
        // Reached only when no grid point lies on the region, so a missing or off-screen region
        // fails the test by name.
        throw new AssertionError(name + " is not on the map");
    }

    @Test
    public void theGameCardListsEachMapToPlayOrStudy() {
        // The list has 16 rows. Row 0 is the first map in Game mode and row 3 opens map index 1 in
        // Study mode, which fits two rows per map, Game then Study.
        GameActivity games = Robolectric.setupActivity(GameActivity.class);
        ListView list = games.findViewById(R.id.list);
        assertEquals(16, list.getCount());
        assertEquals("Nigeria - Game", list.getItemAtPosition(0));
        list.performItemClick(null, 3, 3);
        Intent intent = shadowOf(games).getNextStartedActivity();
        assertEquals(MapGameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("location_index", -1));
        assertEquals("Study", intent.getStringExtra("Mode"));
    }

    @Test
    public void roundsAreAnsweredOnTheMapAndAWrongPickOrTimeoutOffersRestartWithTheBestScoreSynced() throws Exception {
        // The port comes from the backend_url resource, so the app's own score posts arrive at the
        // stub.
        BackendStub backend = BackendStub.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).getPort());
        try {
            MapGameFragment map = open(0);
            RoundState round = map.game.getRoundState();
            // The round's question is HTML; the box shows its rendered text, so both sides are
            // compared as plain text.
            assertEquals(Html.fromHtml(round.question).toString(), map.questionBox.getText().toString());
            List<String> answers = new ArrayList<>(round.answers);
            // Tapping every expected region makes the round complete and correct.
            for (String answer : answers) tap(map, answer);
            // The correct result shows on the map as the first answer's region filled #4CAF50,
            // together with a Next button and the started answer sound.
            assertEquals("#4CAF50", map.svgMap.getDocument().getRoot().findAll(answers).get(0).attributes.get("fill"));
            assertEquals(View.VISIBLE, map.nextButton.getVisibility());
            assertEquals("Next", map.nextButton.getText());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(map.game.player).getState());

            map.nextButton.performClick();
            idle(500);
            round = map.game.getRoundState();
            // Replaces the first expected answer with the first map region that is not an answer.
            // The round then gets as many picks as answers but one of them is wrong, which ends
            // the game.
            List<String> picks = new ArrayList<>(round.answers);
            for (String region : map.mapData.getRegionNames())
                if (!picks.contains(region)) {
                    picks.set(0, region);
                    break;
                }
            for (String pick : picks) tap(map, pick);
            // After one correct round and one wrong one, the button turns to Restart and the
            // stored best under the category and the map's title has score 1.
            assertEquals("Restart", map.nextButton.getText());
            ScoreRecord[] best = new ScoreRecord[1];
            // The lambda cannot assign a local, so the loaded record goes through a one-element
            // array.
            ScoreRecord.load("Map Game", "Nigeria - Game", data -> best[0] = (ScoreRecord) data);
            assertEquals(1, best[0].score);
            // The sync runs in the background: up to 50 sleeps of 100 ms real time wait for the
            // stub's first post, whose first score entry must carry the map's title.
            for (int i = 0; i < 50 && backend.scores.isEmpty(); i++) Thread.sleep(100);
            assertEquals("Nigeria - Game", ((Map<?, ?>) ((List<?>) backend.scores.get(0).get("scores")).get(0)).get("title"));

            // Restart hides the button until an answer is given. 31 s of virtual time with no taps
            // lets the round timer run out, which ends the game and shows Restart again.
            map.nextButton.performClick();
            assertEquals(View.GONE, map.nextButton.getVisibility());
            idle(31000);
            assertEquals(View.VISIBLE, map.nextButton.getVisibility());
            assertEquals("Restart", map.nextButton.getText());

            // Row 6 opens another map in Game mode. Its rounds are stepped by calling nextRound
            // and showQuestion directly, so every round's flag is checked without having to answer
            // it.
            MapGameFragment africa = open(6);
            for (int game = 0; game < 3; game++) {
                for (int i = 1; i <= africa.game.getTotalRounds(); i++) {
                    round = africa.game.getRoundState();
                    // The flag view shows only for rounds that have a flag, and then its bitmap
                    // must match pixel for pixel the file at the round's flagPath as BadgeRenderer
                    // loads it.
                    assertEquals(round.hasFlag() ? View.VISIBLE : View.GONE, africa.flagView.getVisibility());
                    if (round.hasFlag()) assertTrue(BadgeRenderer.loadBitmap(africa.getContext(), round.flagPath)
                            .sameAs(((BitmapDrawable) africa.flagView.getDrawable()).getBitmap()));
                    if (i < africa.game.getTotalRounds()) {
                        africa.game.nextRound();
                        africa.showQuestion();
                    }
                }
                // After the last round the timeout ends the game and the button restarts it, so
                // three passes check that a restart begins a full new set of rounds.
                idle(31000);
                africa.nextButton.performClick();
            }
        } finally {
            // Stopped in finally so the stub's port is freed even when an assertion fails.
            backend.stop();
        }
    }

    @Test
    public void studyModeShowsARegionPickedFromTheListOrTheMapAndSharesAnImage() throws Exception {
        // Row 7 is the same map as row 6 in Study mode. Tapping a region shows its details, such
        // as the capital, instead of scoring a pick.
        MapGameFragment map = open(7);
        tap(map, "Kenya");
        assertTrue(map.questionBox.getText().toString().contains("Capital: Nairobi"));

        // The spinner's positions follow upperCaseNames, so the index of a name there is the row
        // to select. A pick from the list shows the same details as a tap and loads the region's
        // flag.
        map.searchSpinner.setSelection(map.upperCaseNames.indexOf("GHANA"));
        idle(500);
        assertTrue(map.questionBox.getText().toString().contains("Capital: Accra"));
        assertNotNull(((BitmapDrawable) map.flagView.getDrawable()).getBitmap());
        // Sharing starts a chooser whose wrapped send intent carries an image stream and text that
        // begins with the region's name and a line break.
        map.shareButton.performClick();
        Intent chooser = shadowOf(map.getActivity()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ghana\n"));
    }

    @Test
    public void aMapThatIsNotFreeAsksAnUnlicensedUserToActivate() throws Exception {
        // Row 2, map index 1 in Game mode, is not free. For an unlicensed user it shows the
        // act_for_map alert and leaves the question box empty, so no round starts.
        MapGameFragment map = open(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(map.getString(R.string.act_for_map), shadowOf(dialog).getMessage().toString());
        assertEquals("", map.questionBox.getText().toString());
        // The positive button starts ProActActivity and finishes the map activity; idle(0) runs
        // what the click posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(ProActActivity.class.getName(), shadowOf(map.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(map.getActivity().isFinishing());
    }

    @Test
    public void theTutorsMapBitmapCarriesTheRequestedFills() {
        // Fills are keyed by lower-case region name, and colours may be given as hex or as a
        // colour name. The result is 800 px wide whatever the screen.
        Bitmap bitmap = new MapFlagRenderer("africa", RuntimeEnvironment.getApplication())
                .render(Map.of("nigeria", "#FF0000", "ghana", "orange"));
        assertEquals(800, bitmap.getWidth());
        int red = 0, orange = 0;
        // Counts exact pixel matches, so blended edge pixels never count and only the filled
        // interiors do; one matching pixel of each colour is enough.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel == Color.RED) red++;
                // The named colour orange resolves to this opaque ARGB value.
                if (pixel == 0xFFFFA500) orange++;
            }
        assertTrue(red > 0 && orange > 0);
    }

    @Test
    public void aPlaceOutsideTheCatalogIsMissingAndTheTutorDrawsItOnTheWholeMap() {
        // The catalog has no entry named Oceania. The renderer still returns an 800 px wide bitmap
        // for that name instead of failing.
        assertNull(new MapCatalog(AppConfig.mapConfFile, "flags", "map").loadRegionByName("Oceania"));
        Bitmap bitmap = new MapFlagRenderer("oceania", RuntimeEnvironment.getApplication())
                .render(Map.of("new zealand", "#FF0000"));
        assertEquals(800, bitmap.getWidth());
    }
}
