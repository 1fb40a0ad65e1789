package com.gallatec.testdriller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.gallatec.distinctionpro.jamb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void theHomeShowsTheProductItsCardsAndQuestionsAndEachCardOpensItsScreen() {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        assertEquals(AppConfig.productName, home.toolbar.getTitle().toString());
        assertFalse(((TextView) home.findViewById(R.id.question_box)).getText().toString().isEmpty());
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
        for (Map.Entry<View, Class<? extends Activity>> card : cards.entrySet()) {
            assertTrue(card.getValue().getSimpleName(), card.getKey().isShown());
            card.getKey().performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(card.getValue().getName(), intent.getComponent().getClassName());
            assertFalse(Robolectric.buildActivity(card.getValue(), intent).setup().get().isFinishing());
        }
        home.findViewById(R.id.tutor_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnactivatedCopysPracticeCardOpensTheFirstSubjectsPractice() {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        home.practiceItem.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(AppConfig.dataArray[0], ActiveSession.practice.name);
        Robolectric.buildActivity(SubjectActivity.class, intent).setup();
    }

    @Test
    public void theBadgeFollowsTheCountOfUnreadNotifications() {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
        assertBadge(home, "");
        Analytics.log("Classroom", "New best", "NEW_SCORE", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertBadge(home, "1");
        for (int i = 0; i < 11; i++) Analytics.log("Classroom", "New best " + i, "NEW_SCORE", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertBadge(home, "+9");
    }

    private static void assertBadge(StartActivity home, String text) {
        Bitmap expected = BadgeRenderer.render(home.getDrawable(R.drawable.ic_notifications), text, Color.WHITE,
                home.getResources().getColor(R.color.darkColorAccent), 20);
        assertTrue(text, expected.sameAs(((BitmapDrawable) home.notifyIcon.getDrawable()).getBitmap()));
    }

    @Test
    public void backClosesAnOpenDrawerBeforeItLeaves() {
        StartActivity home = Robolectric.setupActivity(StartActivity.class);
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
}
