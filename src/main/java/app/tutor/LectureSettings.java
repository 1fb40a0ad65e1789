/*
 * Holds the lecture settings as public fields that load fills from stored preferences and the app
 * session, and that save writes back. The constructor calls load, so a new instance already holds
 * what was stored; callers change the fields and then call save. The two static arrays give the
 * option lists for context size and model.
 */
package app.tutor;

import com.testdriller.db.AppSession;

import app.numeric.Preferences;

//represents all the lecture session settings
public class LectureSettings {
    public String pendingEmail = "",
            document = "";
    public int pendingPaidTokens = 0;
    public String apiKey =  "", authKey = "";
    /**
     * The constructor's call to load replaces the starting value of 8 for maxContext, and load
     * falls back to 6 when nothing is stored.
     */
    public int freeTokens = 0,
            paidTokens = 0,
            maxContext = 8;
    public String model = "";

    public static String[] getContextChoices(){
        return new String[]{
                "2", "4", "6", "8", "10", "12"
        };
    }

    public static String [] getModelChoices(){
        return new String[]{
                "GPT-3.5", "GPT-4"
        };
    }

    public LectureSettings() {
        load();
    }

    /**
     * Clears only the pending verification fields. Keys, tokens and model are left untouched.
     */
    public void clearPending(){
        document = "";
        pendingPaidTokens = 0;
        pendingEmail = "";
    }

    public String getModelDescription(){
        // Any model value other than exactly "GPT-3.5", an empty one included, gets the second
        // description.
        return  (model.equals("GPT-3.5")) ? "Affordable and accurate" : "Extremely accurate but 30x more expensive";
    }

    public boolean hasAuthKey(){
        return !authKey.isEmpty();
    }

    public void load(){
        Preferences preferences = Preferences.getInstance();
        // The API key lives on the shared AppSession, not in these preferences, so save writes it
        // back there and saves that session.
        apiKey = AppSession.getInstance().apiKey;
        authKey = preferences.getString("lecture_set_auth", "");
        model = preferences.getString("lecture_set_model", "GPT-3.5");
        freeTokens = preferences.getInt("lecture_set_free_tok");
        paidTokens = preferences.getInt("lecture_set_paid_tok");
        maxContext = preferences.getInt("lecture_set_max_context", 6);
    }

    public void save() {
        Preferences preferences = Preferences.getInstance();
        AppSession.getInstance().apiKey = apiKey;
        AppSession.save(AppSession.getInstance(), null);

        preferences.putString("lecture_set_auth", authKey);
        preferences.putString("lecture_set_model", model);
        preferences.putInt("lecture_set_free_tok", freeTokens, false);
        preferences.putInt("lecture_set_paid_tok", paidTokens, false);
        preferences.putInt("lecture_set_max_context", maxContext, false);
    }
}
