/*
 * Holds the app's global settings as static fields, each starting with a default and overwritten
 * once by loadConfig. loadConfig reads a decoded JSON asset plus the currency and country asset
 * files. It also ties the stored preferences to the product version, has Term derive the product
 * and activation keys that set isLicensed, records first run and launch, and subscribes to
 * messaging topics. The remaining helpers read these fields: price labels convert the unit price
 * through the loaded currency converters, the phone helpers split the support numbers, and
 * fillPlaceholders swaps bracketed tokens for setting values. Fields with no default, such as
 * productShortName and productKey, are unset until loadConfig runs.
 */
package app.numeric;

import android.content.Context;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.AppController;
import com.testdriller.db.AppSession;
import com.testdriller.db.Bookmark;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.analytics.InstallTracker;
import app.status.ReadinessCheck;

public class AppConfig {

    public static String productName;
    public static String activationKey;
    public static String productKey;
    public static String productVersion;
    public static String authorId;
    /**
     * Set by loadConfig to whether the stored activation key equals the key that Term generates.
     */
    public static boolean isLicensed;
    public static String revision="1";
    public static String questionCount;
    public static String objectiveCount;
    public static String theoryCount;
    public static String supportEmail = "";
    public static String supportPhone = "08000000001, 08000000002";
    public static String facebookPage = "https://www.facebook.com/studyace";
    public static String primaryColor = "";
    public static String secondaryColor = "";
    public static String menuColor = "";
    public static String aboutText = "";
    public static String websitePages = "";
    public static String smsNumber = "08000000003";
    public static String examName = "";
    public static String activateUrl = "https://www.studyace.example/activate";
    public static String salesUrl = "https://www.studyace.example/sales";
    /**
     * Price as a whole number string in naira; getPriceLabel and getPriceWithCurrency parse it and
     * convert it for other countries.
     */
    public static String unitPrice = "1500";
    public static String displayPrice = "1,500";
    public static String platform = "ANDROID";
    public static String bankDetails = "Bank Name: GTBank\r\nAccount Number: 0000000001\r\nAccount Name: Acme Learning Limited\r\nAccount Type: Current\r\n\r\n"
            +"Bank Name: Zenith\r\nAccount Number: 0000000001\r\nAccount Name: Acme Learning Limited\r\nAccount Type: Current";
    public static String officeAddress = "";
    public static String shareLink = "";
    public static Boolean allowPin=true;
    public static Boolean allowBuy=true;
    public static Boolean allowSalesPointPay=true;
    public static Boolean allowCardPay =true;
    public static Boolean allowBankPay=true;
    public static Boolean allowCommon=true;
    /**
     * Filled by loadConfig from the "bank name" lines of bankDetails; entries are added, never
     * cleared.
     */
    public static List<String> bankNames=new ArrayList<>();
    public static Boolean enabled=true;
    /**
     * Maps each link label to its target in file order, which LinkedHashMap keeps.
     */
    public static LinkedHashMap<String, String> websiteLinks = new LinkedHashMap<>();
    public static String storageDir = "acmelearning";
    public static final String ducFile=TextUtil.joinPath("app", "duc.txt");
    public static final String vadFile =TextUtil.joinPath("app", "vad.txt");
    public static String dataJson;
    public static String[] dataArray;
    public static String notActivatedPracticeText="";
    public static String dictionaryNotActivatedText="";
    /**
     * Becomes true only after loadConfig has finished without an exception, and the guard at the
     * top of loadConfig reads it.
     */
    public static boolean configLoaded=false;
    public static boolean gcontAvailable=true;
    public static boolean ready=true;
    public static boolean litAvailable=true;
    public static boolean ducAvailable=true;
    public static boolean repConfAvailable=true;
    public static boolean lectureAvailable=false;
    public static boolean challengeEnabled=true;

    public static String feedbackDir="feedback";
    public static String cacheKey;
    public static String resDir="res";
    public static String miscDir="misc";
    public static String dataDir="data";
    public static String imgsDir="imgs";
    public static String advDir="adv";
    public static String productShortName;
    public static String settingFile="ssetting.tds";
    public static String mconfFile="mconf.tdl";
    public static String appName = "StudyAce";
    public static Gson gson = new Gson();
    public static String graphShareFile = "graph_share.png";
    public static String repPath="";
    public static String repDir="rep";
    public static String countriesFile="countries.txt";
    public static String currencyFile="currency.txt";
    public static final String mapConfFile= TextUtil.joinPath("map", "map.conf");
    /**
     * Keyed by upper-case country name, which is how loadConfig builds it and how getPriceLabel
     * looks it up.
     */
    public static Map<String, CurrencyConverter> currencies=new HashMap<>();
    public static ArrayList<String> countryList=new ArrayList<>();
    public static String correctionPath="";

    public static String ownerName="Robin";
    public static String aiChatFile="webres/ai_chat_html.txt";
    public static String defaultRevision="1";

    /**
     * Puts the score and time, as given and without escaping, into two green spans inside one div.
     * For example, "8/10" and "2:05" produce the labelled spans "Score: 8/10" and "Time Spent:
     * 2:05".
     */
    public static String formatScoreHtml(String score, String timeSpent, String extra){
        String scoreHtml=String.format("<span style='margin:0;padding:3px 3px 3px 3px;background:#8BC34A;'> <b>Score:</b> %1$s </span>", score);
        String timeHtml=String.format("<span style='margin:0;padding:3px 3px 3px 3px;background:#8BC34A;'> <b>Time Spent:</b> %1$s </span>", timeSpent);
        return String.format("<div style='color:#000000;font-size:12px;font-weight:normal;font-family:verdana;padding:0;margin:0;'>%1$s <span>&nbsp</span> %2$s</div>", scoreHtml, timeHtml);
    }

    /**
     * findStrings and replaceStrings are paired by index. Each token is matched literally
     * (Pattern.quote) and regardless of case, so "[productname]" is replaced too. quoteReplacement
     * makes any '$' or '\' in a value literal. Tokens are handled in array order, so a value that
     * contains a later token has that token replaced as well. getPriceLabel is worked out on every
     * call, which needs currencies to be loaded.
     */
    public static String fillPlaceholders(String text) {
        String[] findStrings={"[TermsAndConditions]", "[SupportEmailAddress]", "[SupportPhoneNumber]",
                "[SMSParserNumber]", "[ProductKey]", "[ProductName]", "[ProductShortName]", "[ProductVersion]", "[UnitPrice]", "[ExamName]", "[Device]", "[States]", "[BankAccount]", "[Office]", "[DownloadLink]"};
        String[] replaceStrings={FormatUtils.termsAndConditions, supportEmail, supportPhone, smsNumber, productKey, productName, productShortName, productVersion, getPriceLabel(), examName, platform, TextUtil.states, bankDetails, officeAddress, shareLink};
        int len=findStrings.length;
        for (int i=0;i<len;i++){
            Pattern pattern=Pattern.compile(Pattern.quote(findStrings[i]), Pattern.CASE_INSENSITIVE);
            Matcher matcher=pattern.matcher(text);
            text=matcher.replaceAll(Matcher.quoteReplacement(replaceStrings[i]));
        }
        return text;
    }


    /**
     * Saves the bookmark first and then shows a confirmation dialog whose button just closes it.
     */
    public static void showBookmarkAdded(Context context, Bookmark bookmark){
        Bookmark.save(bookmark, null);
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(R.string.bookmark_name);
        builder.setPositiveButton(R.string.got_it, null);
        builder.setMessage(context.getString(R.string.bookmark_just_added));
        builder.show();
    }
    /**
     * Subscribes to three topics: the author id, the product key and the package name. Each is
     * tried only while its preference flag is false. The flag is then set to whether the task
     * succeeded, so a failed subscription is tried again on the next call.
     */
    public static void syncFirebaseTopics() {
        Preferences preferences = Preferences.getInstance();
        if (preferences.isAuthorTopicSubscribed() == false) {
            FirebaseMessaging.getInstance().subscribeToTopic(authorId).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Preferences.getInstance().setAuthorTopicSubscribed(task.isSuccessful());
                }
            });
        }
        if (preferences.isProductTopicSubscribed() == false) {
            FirebaseMessaging.getInstance().subscribeToTopic(productKey).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Preferences.getInstance().setProductTopicSubscribed(task.isSuccessful());
                }
            });
        }
        if (preferences.isAppTopicSubscribed() == false) {
            FirebaseMessaging.getInstance().subscribeToTopic(AppController.getInstance().getPackageName()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Preferences.getInstance().setAppTopicSubscribed(task.isSuccessful());
                }
            });
        }
    }
    public static String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + AppController.getInstance().getPackageName();
    }

    /**
     * Takes the country from the session, using "NIGERIA" when it is empty, and uses that
     * country's converter if there is one, or the "UNITED STATES" one if not. For example, a
     * country missing from currencies gets the price in the US currency.
     */
    public static String getPriceLabel() {
        double unitPriceInNaira = Double.valueOf(AppConfig.unitPrice);
        String currency = AppSession.getInstance().country;

        if (currency == null || currency.length() == 0) currency = "NIGERIA";
        CurrencyConverter currencyConverter = AppConfig.currencies.containsKey(currency) ? AppConfig.currencies.get(currency) : AppConfig.currencies.get("UNITED STATES");
        return currencyConverter.format(unitPriceInNaira);
    }

    /**
     * Returns the price in naira unchanged for users in Nigeria; for everyone else it converts it
     * through the "UNITED STATES" converter and labels it USD.
     */
    public static Pair<String, Double> getPriceWithCurrency() {
        double unitPriceInNaira = Double.valueOf(AppConfig.unitPrice);
        String currency = "NGN";

        if (!AppSession.getInstance().isInNigeria()) {
            CurrencyConverter currencyConverter = AppConfig.currencies.get("UNITED STATES");
            currency = "USD";
            unitPriceInNaira = currencyConverter.convert(unitPriceInNaira);
        }
        return new Pair<>(currency, unitPriceInNaira);
    }

    /**
     * The token is stored only when the task succeeds; a failure leaves the stored token as it
     * was.
     */
    public static void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                Preferences.getInstance().setNotifyToken(token);
            }
        });
    }

    /**
     * An install time of 0 means the app was never marked as installed, so install tracking runs
     * once, on the first launch.
     */
    public static void checkFirstRun() {
        Preferences preferences = Preferences.getInstance();
        if (preferences.getInstallTime() == 0) {
            preferences.markInstalled();
            InstallTracker.track();
        }
    }


    /**
     * Removes spaces, then splits on every run of characters other than digits and '+'. With
     * prefix, each number without '+' loses its first character (the leading 0) and gets "+234" in
     * front. For example, "0123, +4456" gives "+234123, +4456".
     */
    public static String getPhoneNumbers(boolean prefix) {
        String[] phones = supportPhone.replace(" ", "").split("[^\\d\\+]+");
        String result = "";
        for (String phone : phones) {
            if (result.length() > 0) result += ", ";
            if (prefix && !phone.startsWith("+")) result += "+234" + phone.trim().substring(1);
            else result += phone.trim();
        }
        return result;
    }

    /**
     * Same splitting and prefixing as getPhoneNumbers, but returns the numbers as an array in the
     * same order instead of joining them.
     */
    public static String[] getPhoneNumberArray(boolean prefix) {
        String[] phones = supportPhone.replace(" ", "").split("[^\\d\\+]+");
        String[] phoneNumbers = new String[phones.length];
        int index = 0;
        for (String phone : phones) {
            if (prefix && !phone.startsWith("+")) phoneNumbers[index++] = "+234" + phone.trim().substring(1);
            else phoneNumbers[index++] = phone.trim();
        }
        return phoneNumbers;
    }

    /**
     * Creates the app-specific external folder named by storageDir if it does not exist yet.
     */
    public static File getExternalDir() {
        File externalFilesDir = AppController.getInstance().getExternalFilesDir(storageDir);
        if (!externalFilesDir.exists()) externalFilesDir.mkdirs();
        return externalFilesDir;
    }

    /**
     * The timestamp only goes down to the second, so two calls within the same second return the
     * same name.
     */
    public static String newGraphFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateAndTime = sdf.format(new Date());
        return "graph_" + currentDateAndTime + ".png";
    }

    /**
     * Returns the first number in smsNumber, split the same way as the support phones but never
     * given a prefix.
     */
    public static String getSmsNumber(){
        String[] splits = smsNumber.replace(" ", "").split("[^\\d\\+]+");
        return splits.length>0?splits[0]:"";
    }

    public static String getPrimaryPhone(){
        return getPrimaryPhoneFormatted(true);
    }

    /**
     * With prefix, the first character of a number not starting with '+' is replaced by "+234";
     * without it, the number is returned as split.
     */
    public static String getPrimaryPhoneFormatted(boolean prefix){
        String[] splits = supportPhone.replace(" ", "").split("[^\\d\\+]+");
        String number = (splits.length>0?splits[0]:"");
        return prefix && !number.startsWith("+")?     "+234"+number.substring(1): number;
    }


    public static boolean isLicensedFlag(){
        return isLicensed;
    }

    public static boolean isAnyExam(){
        return isUtme() || isSsce() || isJsce() || isNcee();
    }

    public static boolean isUtmeOrSsce() {
        return isUtme() || isSsce();
    }
    public static boolean isNceeExam(){
        return isNcee();
    }
    public static boolean isJsce() {
        return productShortName.equalsIgnoreCase("jsce");
    }

    public static boolean isNcee(){
        return productShortName.equalsIgnoreCase("ncee");
    }

    public static boolean isSsce(){
        return productShortName.equalsIgnoreCase("ssce");
    }

    public static boolean isUtme(){
        return productShortName.equalsIgnoreCase("utme");
    }

    /**
     * For example, "UTME" with version "5" gives "utme5".
     */
    public static String getAppKey(){
        return productShortName.toLowerCase()+productVersion;
    }

    /**
     * The number goes into the link exactly as given, with nothing removed or added.
     */
    public static String getWhatsAppLink(String number){
        return String.format("https://wa.me/%s", number);
    }

    /**
     * Reads only isLicensed; the context is not used.
     */
    public static boolean isValid(Context context) {
        return isLicensed;
    }

    public static void loadConfig() {
        Context context = AppController.getInstance();
        // Returns early only after an earlier call has finished; a call that threw keeps
        // configLoaded false, so the next call runs the whole load again.
        if (configLoaded) return;
        String content = AssetReader.readAsset(context, AppConfig.resDir + "/" + mconfFile, true);
        try {
            // The asset is stored encoded, so it has to be decoded before it can be parsed as
            // JSON.
            content = HashUtil.decode(content);
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(content, new HashMap<String, String>().getClass());

            // Each entry of the currency file maps a country name to an object with "currency" and
            // "rate". Keys are upper-cased so they match the lookups in getPriceLabel.
            currencies =new HashMap<>();
            Map<String, LinkedTreeMap<String, Object>> currenciesTree = gson.fromJson(AssetReader.readText(context,"app/" + AppConfig.currencyFile), new HashMap<String, LinkedTreeMap>().getClass());
            for (String country:currenciesTree.keySet()){
                LinkedTreeMap<String, Object> currencyObj = currenciesTree.get(country);
                currencies.put(country.toUpperCase(), new CurrencyConverter((String)currencyObj.get("currency"), country.toUpperCase(), Numbers.toDouble(currencyObj.get("rate"))));
            }

            // Country names are upper-cased and kept in the order of the file, which LinkedHashMap
            // keeps.
            countryList=new ArrayList<>();
            LinkedHashMap<String, String> countries = gson.fromJson(AssetReader.readText(context,"app/" + AppConfig.countriesFile), new LinkedHashMap<String, String>().getClass());
            for (String country: countries.values()){
                countryList.add(country.toUpperCase());
            }

            productName=map.get("ProductName");
            productShortName=map.get("ProductShortName");
            productVersion=map.get("ProductVersion");
            authorId=map.get("AuthorID");
            // Without a "Revision" key the default revision is kept.
            if (map.containsKey("Revision")) revision=map.get("Revision");

            Preferences preferences=Preferences.getInstance();

            String storedVersion=preferences.getString("_app_version_");
            // a changed app version clears the stored preferences
            if (storedVersion!=null && storedVersion.length()>0 && !storedVersion.equalsIgnoreCase(productVersion)) {
                Preferences.getInstance().clear();
                Preferences.getInstance().putString("_app_version_", productVersion);
            }
            if (storedVersion ==null || storedVersion.length() ==0) Preferences.getInstance().putString("_app_version_", productVersion);

            supportEmail=map.get("SupportEmailAddress");
            supportPhone=map.get("SupportPhoneNumber");
            facebookPage=map.get("FacebookPage");

            primaryColor=map.get("PrimaryColor");
            secondaryColor=map.get("SecondaryColor");
            menuColor=map.get("MenuColor");
            aboutText=map.get("About");
            websitePages=map.get("WebsitePages");
            websitePages=websitePages.trim();
            smsNumber=map.get("SMSParserNumber");
            examName=map.get("ExamName");
            bankDetails=map.get("BankAccount");
            officeAddress=map.get("Office");
            shareLink=getStoreUrl();
            // Boolean.valueOf gives true only for "true" in any case, so a missing key turns that
            // payment option off.
            allowPin=Boolean.valueOf(map.get("AllowPin"));
            allowBuy=Boolean.valueOf(map.get("AllowBuy"));
            allowSalesPointPay=Boolean.valueOf(map.get("AllowSalesPointPay"));
            allowCardPay=Boolean.valueOf(map.get("AllowCardPay"));
            allowBankPay=Boolean.valueOf(map.get("AllowBankPay"));
            // Lines are separated by CRLF, and each holds "label|target". A line without exactly
            // one '|' is skipped, so "About|page" is added while "About" alone is not.
            if (websitePages.length()>0){
                String[] tempPages=websitePages.split(Pattern.quote("\r\n"));
                for (String s:tempPages){
                    String[] pair=s.split(Pattern.quote("|"));
                    if (pair.length==2) websiteLinks.put(pair[0], pair[1]);
                }
            }
            unitPrice=map.get("UnitPrice");
            questionCount=map.get("questioncount");
            objectiveCount=map.get("objective_questioncount");
            theoryCount=map.get("theory_questioncount");

            // The cache key joins the short name and the version, so each product version gets its
            // own key.
            cacheKey=productShortName+productVersion;
            Preferences.storeKey = cacheKey;
            File baseCache = new File(context.getCacheDir(), "Correction");
            AppConfig.correctionPath=baseCache.getPath();
            if (!baseCache.exists()){
                baseCache.mkdirs();
            }
            // When this preference is on, the bank details, phone and email from the config are
            // replaced by fixed alternates. This happens before the bank names are read, so
            // bankNames comes from whichever details are in use.
            boolean useAlternateContacts = Preferences.getInstance().useAlternateContacts();
            if (useAlternateContacts){
                bankDetails="Bank Name: GTBank\n" +
                        "Account Name: Acme Learning Limited - StudyAce\n" +
                        "Account Number: 0000000002\n" +
                        "Account Type: Current";
                supportPhone = "08000000001";
                supportEmail = "support@studyace.example";
            }

            // Term reads these static fields when it generates, so they must be set before
            // generate, and productKey can only be read after it.
            Term.productName=productName;
            Term.productShortName=productShortName;
            Term.productVersion=productVersion;
            Term.authorId=authorId;
            Term.charset=context.getString(R.string.pchar);
            Term.generate();
            productKey=Term.productKey;
            activationKey=Preferences.getInstance().getActivationKey();
            // Compares the stored key with the generated one exactly, so any difference leaves the
            // app unlicensed.
            isLicensed=activationKey.equals(Term.activationKey);
            checkFirstRun();
            Preferences.getInstance().recordLaunch();
            // A token is fetched only when none is stored yet.
            if (Preferences.getInstance().getNotifyToken().length() == 0) {
                fetchFcmToken();
            }

            // The placeholders are filled only after Term.generate and the currency load, because
            // fillPlaceholders uses productKey and getPriceLabel.
            AppConfig.notActivatedPracticeText=context.getString(R.string.not_activated_practice);
            AppConfig.dictionaryNotActivatedText=context.getString(R.string.dictionary_not_activated);

            // A plain number format of the price, which getPriceLabel later replaces with its
            // currency label.
            AppConfig.displayPrice=Numbers.formatNumber(Integer.valueOf(map.get("UnitPrice")));
            AppConfig.aboutText=fillPlaceholders(AppConfig.aboutText);
            AppConfig.notActivatedPracticeText=fillPlaceholders(AppConfig.notActivatedPracticeText);
            AppConfig.dictionaryNotActivatedText=fillPlaceholders(AppConfig.dictionaryNotActivatedText);
            AppConfig.dataJson = map.get("data");
            // The one-element array only gives Gson the String[] class; the parsed array then
            // replaces it.
            AppConfig.dataArray = new String[]{"hold"};
            AppConfig.dataArray = gson.fromJson(AppConfig.dataJson, AppConfig.dataArray.getClass());
            // The rest of the flags record whether the matching optional assets are present.
            AppConfig.ready=ReadinessCheck.check();
            AppConfig.gcontAvailable=AssetReader.assetExists("app/gcont.txt");
            AppConfig.litAvailable=AssetReader.assetExists("app/lit.txt");
            AppConfig.ducAvailable=AssetReader.assetExists(ducFile);
            repPath=TextUtil.joinPath(repDir);
            AppConfig.repConfAvailable=AssetReader.assetExists(TextUtil.joinPath(AppConfig.repPath, mconfFile));
            AppConfig.lectureAvailable=AssetReader.assetExists(TextUtil.joinPath("lecture", mconfFile));
            // Splits the bank details on LF or CRLF. The pattern takes the word characters and
            // spaces after "bank name" and an optional colon, so "Bank Name: First Bank" adds
            // "First Bank".
            String[] bankDetailsBits=bankDetails.split("\r?\n");
            for (String bit:bankDetailsBits){
                Pattern pattern = Pattern
                        .compile("bank\\s+name:?\\s?([\\w\\s]+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(bit);
                if (matcher.find()) {
                    String bankName = matcher.group(1);
                    bankNames.add(bankName);
                }
            }
            AppConfig.displayPrice=AppConfig.getPriceLabel();
            syncFirebaseTopics();
            // Set last, so the flag is true only when every step above has completed.
            AppConfig.configLoaded=true;
        } catch (Exception e) {
        }
    }

    /**
     * The input is upper-cased and the output has the same length. If pchar had 10 characters, 'Z'
     * (90) would map to index (90-48) mod 10 = 2. floorMod keeps the index non-negative for
     * characters below '0': a space (32) gives -16 mod 10 = 4.
     */
    public static String encodeAnswer(String rawAnswer){
        // characters outside the pchar set are mapped to a pchar character by their offset from '0'
        String encoded="";
        rawAnswer=rawAnswer.toUpperCase();
        String seed=AppController.getInstance().getApplicationContext().getString(R.string.pchar);
        int seedLen=seed.length();
        int rawAnsLen=rawAnswer.length();

        for (int i=0;i<rawAnsLen;i++){
            char num=rawAnswer.charAt(i);
            if (seed.contains(String.valueOf(num))){
                encoded+=num;
            }else {
                int offset=Math.floorMod(num-48, seedLen);
                encoded+=(seed.charAt(offset));
            }
        }
        return encoded;

    }

    /**
     * Builds the device identity from config fields and the stored notification token. loadConfig
     * must have run first, or the product values and keys are still unset.
     */
    public static Map<String, String> getDeviceParams() {
        Map<String, String> params=new HashMap<>();
        params.put("product_name", productShortName);
        params.put("product_key", productKey);
        params.put("product_version", productVersion);
        params.put("activation_key", activationKey);
        params.put("app_id", AppController.getInstance().getPackageName());
        params.put("notify_token", Preferences.getInstance().getNotifyToken());
        return params;
    }
}
