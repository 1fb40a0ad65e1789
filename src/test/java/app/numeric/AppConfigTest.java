/*
 * Checks the static AppConfig: loading product data with its first-run report, price labels by the
 * session's country, placeholder filling, phone number formatting, a preference reset when the app
 * version changes, and the license key. Everything is static and shared by the tests, so the
 * session's country is cleared and the config loaded afresh before each test. A test clears
 * configLoaded itself whenever it needs loadConfig to run again.
 */
package app.numeric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.db.AppDB;
import com.testdriller.db.AppSession;
import com.testdriller.db.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Before
    public void loadAsANigerianUser() {
        // With no country set, prices come out in the default currency that the price test expects
        // first.
        AppSession.getInstance().country = null;
        AppConfig.configLoaded = false;
        AppConfig.loadConfig();
    }

    @Test
    public void loadsTheConfigShowsBookmarksAndReportsTheFirstRun() throws Exception {
        // The stub listens on the backend_url port, so the install report started by loading
        // reaches it.
        BackendStub backend = BackendStub.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).getPort());
        try {
            Preferences.getInstance().clear(); // a first run again, now with the backend up
            // Clearing configLoaded makes the next loadConfig run in full, now against cleared
            // preferences.
            AppConfig.configLoaded = false;
            AppConfig.loadConfig();
            assertTrue(AppConfig.configLoaded);
            assertEquals("StudyAce", AppConfig.productName);
            assertEquals("UTME", AppConfig.examName);
            // The product name, exam name, subject list, feature flags, price label and about text
            // all come from the loaded config.
            assertArrayEquals(new String[]{"Mathematics", "English Language", "Physics", "Chemistry", "Biology"}, AppConfig.dataArray);
            assertTrue(AppConfig.repConfAvailable && AppConfig.litAvailable && AppConfig.ducAvailable && AppConfig.gcontAvailable);
            assertEquals("\u20A61,500.00", AppConfig.displayPrice);
            assertTrue(AppConfig.aboutText.startsWith("StudyAce prepares you for the UTME"));

            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            Bookmark bookmark = new Bookmark();
            bookmark.title = "Question 4";
            // showBookmarkAdded both shows the bookmark_just_added dialog and stores the bookmark,
            // which leaves one row in the bookmark table.
            AppConfig.showBookmarkAdded(activity, bookmark);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.bookmark_just_added), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(1, DatabaseUtils.queryNumEntries(AppDB.getInstance().getReadableDatabase(), "bookmark"));

            // The install report is sent in the background: up to 5 s of real sleeps wait for it.
            // It carries the product key and the lower-case short product name.
            for (int i = 0; i < 50 && backend.installs.isEmpty(); i++) Thread.sleep(100);
            assertEquals(AppConfig.productKey, backend.installs.get(0).get("product_key"));
            assertEquals("utme", backend.installs.get(0).get("product_name"));
            // Offline, the topic subscriptions fail and stay to be retried.
            assertFalse(Preferences.getInstance().isAuthorTopicSubscribed());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void priceLabelFallsBackToDollarsForACountryWithoutACurrency() {
        // The label follows the session's country and its currency. A country without one, such as
        // FRANCE here, falls back to a dollar price, and getPriceWithCurrency returns that as the
        // pair ("USD", 1.0).
        assertEquals("\u20A61,500.00", AppConfig.getPriceLabel());
        AppSession.getInstance().country = "GHANA";
        assertEquals("GH\u20B515.00", AppConfig.getPriceLabel());
        AppSession.getInstance().country = "FRANCE";
        assertEquals("$1.00", AppConfig.getPriceLabel());
        assertEquals("USD", AppConfig.getPriceWithCurrency().first);
        assertEquals(1.0, AppConfig.getPriceWithCurrency().second, 1e-9);
    }

    @Test
    public void placeholdersAreFilledInAnyLetterCaseAndTakeTheUsersCurrency() {
        // Placeholder names in brackets match in any letter case, and TermsAndConditions and
        // Office expand to whole passages of config text.
        String filled = AppConfig.fillPlaceholders("[productname] ([PRODUCTSHORTNAME] v[ProductVersion]) [ProductKey]: [TermsAndConditions] [Office]");
        assertEquals("StudyAce (utme v1) " + AppConfig.productKey + ": An activation key for StudyAce works on one device "
                + "and is not transferable. For help, contact support@studyace.example or 08000000001, 08000000002. 1 Example Street, Lagos", filled);
        // A bracketed name that is not a placeholder stays as written.
        assertEquals("[Unknown] stays", AppConfig.fillPlaceholders("[Unknown] stays"));
        AppSession.getInstance().country = "UNITED STATES";
        // UnitPrice follows the session's country, so a user in UNITED STATES sees the dollar
        // price.
        assertEquals("UTME costs $1.00", AppConfig.fillPlaceholders("[ExamName] costs [UnitPrice]"));
    }

    @Test
    public void localPhoneNumbersGetTheNigerianPrefix() {
        // Numbers may be split by slashes or semicolons and are joined with ", ". With true, a
        // number that starts with 0 has that 0 replaced by +234, so 08011112222 becomes
        // +2348011112222, and numbers with a leading + are kept. With false, every number stays as
        // written.
        AppConfig.supportPhone = "08011112222 / +447700900123;07033334444";
        assertEquals("+2348011112222, +447700900123, +2347033334444", AppConfig.getPhoneNumbers(true));
        assertEquals("08011112222, +447700900123, 07033334444", AppConfig.getPhoneNumbers(false));
        assertArrayEquals(new String[]{"+2348011112222", "+447700900123", "+2347033334444"}, AppConfig.getPhoneNumberArray(true));
        // The primary phone is the first number in the list, and the SMS number is the first of a
        // comma-separated list.
        assertEquals("+2348011112222", AppConfig.getPrimaryPhone());
        assertEquals("08011112222", AppConfig.getPrimaryPhoneFormatted(false));
        AppConfig.smsNumber = "08000000003, 08000000004";
        assertEquals("08000000003", AppConfig.getSmsNumber());
    }

    @Test
    public void aChangedAppVersionClearsThePreferences() {
        // Reloading with the same stored version keeps preferences. Storing "0" under
        // _app_version_ makes the next load clear them all and store the current version, "1".
        Preferences preferences = Preferences.getInstance();
        preferences.putString("kept", "yes");
        AppConfig.configLoaded = false;
        AppConfig.loadConfig();
        assertEquals("yes", preferences.getString("kept"));

        preferences.putString("_app_version_", "0");
        AppConfig.configLoaded = false;
        AppConfig.loadConfig();
        assertNull(preferences.getString("kept"));
        assertEquals("1", preferences.getString("_app_version_"));
    }

    @Test
    public void onlyTheGeneratedKeyLicensesAndItDependsOnTheProduct() {
        // Storing the product key as the activation key does not license the app, and loading
        // leaves Term.activationKey non-empty.
        Preferences.getInstance().setActivationKey(AppConfig.productKey);
        AppConfig.configLoaded = false;
        AppConfig.loadConfig();
        assertFalse(AppConfig.isLicensed);
        assertFalse(Term.activationKey.isEmpty());

        String productKey = Term.productKey;
        // Regenerating with another productVersion gives another productKey, so the key depends on
        // the version.
        Term.productVersion = "2";
        Term.generate();
        assertNotEquals(productKey, Term.productKey);
    }
}
