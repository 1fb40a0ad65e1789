package v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.gallatec.distinctionpro.jamb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.numeric.AssetReader;

@RunWith(RobolectricTestRunner.class)
public class QuestionBrowserTest {

    @Test
    public void stepsThroughTheBundledQuestionsBothWaysInALoop() {
        Context context = RuntimeEnvironment.getApplication();
        QuestionBrowser browser = new QuestionBrowser(AssetReader.resolvePath(context,
                context.getString(R.string.asset_app_folder) + context.getString(R.string.info_content_name)));
        String[] first = browser.getCurrent();
        assertArrayEquals(new String[]{"What is the chemical symbol for sodium?", "Na"}, first);
        assertEquals("Six", browser.getNext()[1]);
        assertArrayEquals(first, browser.getPrevious());
        assertEquals("30", browser.getPrevious()[1]);
        assertArrayEquals(first, browser.getNext());
    }

    @Test
    public void aMissingAssetGivesEmptyTexts() {
        QuestionBrowser browser = new QuestionBrowser(
                AssetReader.resolvePath(RuntimeEnvironment.getApplication(), "app/none.txt"));
        assertArrayEquals(new String[]{"", ""}, browser.getNext());
    }
}
