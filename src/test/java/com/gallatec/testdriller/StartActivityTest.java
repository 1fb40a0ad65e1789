/*
 * Exercises the home screen against a BackendStub on the backend_url port. The tests cover its
 * title and notification permission request, each card's target screen, the tutor icon, and a
 * configuration that fails to load. They also cover the practice card, the unread-notification
 * badge, the looping question panel, the help dialogs, the drawer with back navigation, and a
 * profile edit showing up in the drawer. AppConfig and AppSession are static state shared across
 * tests, so a test that alters them puts them back or saves the values it needs first.
 */
package com.gallatec.testdriller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.db.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import app.analytics.Analytics;
import app.numeric.ActiveSession;
import app.numeric.AppConfig;
import app.numeric.BadgeRenderer;
import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private BackendStub backend;

    @Before
    public void startTheBackend() throws Exception {
        backend = BackendStub.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).getPort());
    }

    @After
    public void stopTheBackend() {
        backend.stop();
    }

    /**
     * The home's first permission request must be POST_NOTIFICATIONS.
     */
    @Test
    public void theHomeShowsTheProductItsCardsAndQuestionsAndEachCardOpensItsScreen() {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        assertEquals(AppConfig.productName, home.toolbar.getTitle().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        Map<View, Class<? extends Activity>> cards = new LinkedHashMap<>();
        cards.put(home.classroomItem, ClassroomActivity.class);
        cards.put(home.examinerItem, ExaminerActivity.class);
        cards.put(home.searchItem, QuestionSearchActivity.class);
        cards.put(home.analysisItem, AnalysisActivity.class);
        cards.put(home.gameItem, GameActivity.class);
        cards.put(home.leaderboardItem, LeaderboardActivity.class);
        cards.put(home.literatureItem, LiteratureActivity.class);
        cards.put(home.challengeItem, ChallengeActivity.class);
        cards.put(home.careerItem, CareerInstitutionActivity.class);
        cards.put(home.dictionaryItem, DictionaryActivity.class);
        cards.put(home.virtualAgentItem, VirtualAssistantActivity.class);
        cards.put(home.activateItem, ProActActivity.class);
        cards.put(home.notifyIcon, NotificationActivity.class);
        // Each card must be visible, start exactly its own activity, and that activity, built from
        // the captured intent, must not finish on its own start.
        for (Map.Entry<View, Class<? extends Activity>> card : cards.entrySet()) {
            assertTrue(card.getValue().getSimpleName(), card.getKey().isShown());
            card.getKey().performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(card.getValue().getName(), intent.getComponent().getClassName());
            assertFalse(Robolectric.buildActivity(card.getValue(), intent).setup().get().isFinishing());
        }
        // The tutor icon shows a dialog instead of starting an activity, so idling the looper is
        // enough before checking.
        home.findViewById(R.id.tutor_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsThatFailToLoadAreToldAndCloseTheHome() {
        // Clearing the loaded flag and pointing resDir at a directory named "missing" forces
        // configuration loading to fail during create. The home must toast failed_to_start and
        // finish. The finally block restores "res" so later tests load normally.
        AppConfig.configLoaded = false;
        AppConfig.resDir = "missing";
        try {
            ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).create();
            assertEquals(controller.get().getString(R.string.failed_to_start), ShadowToast.getTextOfLatestToast());
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        } finally {
            AppConfig.resDir = "res";
        }
    }

    @Test
    public void anUnactivatedCopysPracticeCardOpensTheFirstSubjectsPractice() {
        // In a copy that has not been activated, the practice card goes straight to the first
        // configured subject's practice.
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        home.practiceItem.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AppConfig.dataArray[0], ActiveSession.practice.name);
        Robolectric.buildActivity(SubjectActivity.class, intent).setup();
    }

    @Test
    public void theBadgeFollowsTheCountOfUnreadNotifications() {
        // Zero unread notifications give an empty badge and one gives "1". After eleven more,
        // twelve unread in all, the badge shows "+9".
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        assertBadge(home, "");
        Analytics.log("Classroom", "New best", "NEW_SCORE", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertBadge(home, "1");
        for (int i = 0; i < 11; i++) Analytics.log("Classroom", "New best " + i, "NEW_SCORE", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertBadge(home, "+9");
    }

    /**
     * The expected badge is rendered with the same drawable, white text, darkColorAccent and size
     * 20. It is compared pixel for pixel with the bitmap the notify icon shows.
     */
    private static void assertBadge(StartActivity home, String text) {
        Bitmap expected = BadgeRenderer.render(home.getDrawable(R.drawable.ic_notifications), text, Color.WHITE,
                home.getResources().getColor(R.color.darkColorAccent), 20);
        assertTrue(text, expected.sameAs(((BitmapDrawable) home.notifyIcon.getDrawable()).getBitmap()));
    }

    @Test
    public void theQuestionPanelStepsThroughTheBundledQuestionsBothWaysInALoop() {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        // The panel starts on the first bundled question. Next moves to the second. Previous twice
        // then goes back to the first and wraps around to the last, whose answer is "Ans: 30".
        TextView question = home.findViewById(R.id.question_box), answer = home.findViewById(R.id.answer_box);
        assertEquals("What is the chemical symbol for sodium?", question.getText().toString());
        assertEquals("Ans: Na", answer.getText().toString());
        home.findViewById(R.id.next_info).performClick();
        assertEquals("Ans: Six", answer.getText().toString());
        home.findViewById(R.id.previous_info).performClick();
        home.findViewById(R.id.previous_info).performClick();
        assertEquals("Ans: 30", answer.getText().toString());
    }

    @Test
    public void helpAndTheContactLineOfferTheSupportContacts() {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        // The help icon and the contact line each open an alert whose message includes the support
        // email. Each alert is dismissed so the next getLatestDialog returns a new one.
        for (int id : new int[]{R.id.help_icon, R.id.contact}) {
            assertTrue(home.findViewById(id).isShown());
            home.findViewById(id).performClick();
            AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString().contains(AppConfig.supportEmail));
            help.dismiss();
        }
    }

    @Test
    public void theDrawerShowsTheUserAndItsItemsAndBackClosesItBeforeLeaving() {
        // The name is saved to the session before the home is created, so the drawer header reads
        // it on start.
        AppSession session = AppSession.getInstance();
        session.userName = "Ada Obi";
        AppSession.save(session, null);
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        assertEquals("Ada Obi", ((TextView) home.headerView.findViewById(R.id.user_name)).getText().toString());
        // The like menu item is shown only when a facebookPage is configured.
        assertEquals(!AppConfig.facebookPage.isEmpty(), home.menu.findItem(R.id.likeusMenu).isVisible());
        home.onNavigationItemSelected(home.menu.findItem(R.id.aboutTestdrillerMenu));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppConfig.aboutText, ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        about.dismiss();

        // Opening without animation makes the drawer open at once. Closing on back does animate,
        // so the looper is advanced a second and one more scroll frame is computed before the
        // drawer counts as closed. Only the second back press finishes the home.
        home.drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.drawerLayout.computeScroll(); // the frame that ends the closing slide
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNameAndPhotoSavedInTheProfileShowInTheDrawerOnReturn() {
        // The controller is kept so the home can be paused and resumed, letting it refresh the
        // drawer from what the profile saved.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity home = controller.get();
        home.headerView.findViewById(R.id.edit_profile).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.pick_photo).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // An 8 by 8 PNG is registered under a content URI and returned as the picked photo. NATIVE
        // graphics mode lets it encode and decode for real.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(profile.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        ((EditText) profile.findViewById(R.id.user_name)).setText("Ada Obi");
        profile.findViewById(R.id.save_button).performClick();
        assertTrue(profile.isFinishing());

        // The saved name and the 8-pixel-wide photo must show on resume, on a fresh home and in a
        // fresh ProfileActivity, so the photo has been stored and not just held in memory.
        controller.pause().resume();
        assertEquals("Ada Obi", ((TextView) home.headerView.findViewById(R.id.user_name)).getText().toString());
        ImageView picture = home.headerView.findViewById(R.id.profile_picture);
        assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        StartActivity coldStart = Robolectric.buildActivity(StartActivity.class).setup().get();
        picture = coldStart.headerView.findViewById(R.id.profile_picture);
        assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        picture = profile.findViewById(R.id.profile_picture);
        assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }
}
