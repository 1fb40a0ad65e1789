/*
 * Checks that every screen the home links to can be created under Robolectric, is declared to the
 * package manager, and puts its expected title on its toolbar.
 */
package com.gallatec.testdriller;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import androidx.appcompat.widget.Toolbar;

import com.gallatec.distinctionpro.jamb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Test
    public void eachScreenTheHomeOpensIsRegisteredAndShowsItsTitle() throws PackageManager.NameNotFoundException {
        // LinkedHashMap keeps insertion order, so the screens are built and checked in the listed
        // order.
        Map<Class<? extends BaseActivity>, String> screens = new LinkedHashMap<>();
        screens.put(DictionaryActivity.class, "Dictionary");
        screens.put(LiteratureActivity.class, "Literature");
        screens.put(ChallengeActivity.class, "Challenge");
        screens.put(CareerInstitutionActivity.class, "Career and Institutions");
        screens.put(QuestionSearchActivity.class, "Search Questions");
        screens.put(AnalysisActivity.class, "Performance Analysis");
        screens.put(LeaderboardActivity.class, "Leaderboard");
        screens.put(VirtualAssistantActivity.class, "Virtual Assistant");
        screens.put(ExaminerActivity.class, "Examiners' Report");
        for (Map.Entry<Class<? extends BaseActivity>, String> screen : screens.entrySet()) {
            BaseActivity activity = Robolectric.setupActivity(screen.getKey());
            // getActivityInfo throws NameNotFoundException for an activity the package does not
            // declare. The throws clause turns that into a test failure.
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, screen.getKey()), 0);
            // Each screen's layout must contain R.id.toolbar, or getTitle fails on null.
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(screen.getValue(), toolbar.getTitle().toString());
        }
    }
}
