/*
 * Checks that a QuestionBrowser given the resolved path of an asset that does not exist returns
 * two empty strings from getNext instead of failing.
 */
package v4;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.numeric.AssetReader;

@RunWith(RobolectricTestRunner.class)
public class QuestionBrowserTest {

    @Test
    public void aMissingAssetGivesEmptyTexts() {
        QuestionBrowser browser = new QuestionBrowser(
                AssetReader.resolvePath(RuntimeEnvironment.getApplication(), "app/none.txt"));
        assertArrayEquals(new String[]{"", ""}, browser.getNext());
    }
}
