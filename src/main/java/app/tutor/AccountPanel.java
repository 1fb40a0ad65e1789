/*
 * Builds and drives a bottom-sheet account panel with an email field and its verify and reset
 * buttons, the paid and free token balances with buy and refresh buttons, and spinners for the
 * tutor model and chat history. Every server action follows the same path: hide the sheet with
 * showPanel(false), open a dialog or loading dialog, and call ApiClient. The callback then
 * dismisses the loading dialog, copies the returned values into the shared LectureSettings and
 * saves it, redraws the labels and reopens the sheet. buildContent must run before any handler,
 * because every handler uses the buttons and text views it creates.
 */
package app.tutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.danalienyi.nicev.DialogBuilder;
import com.danalienyi.nicev.FormBuilder;
import com.danalienyi.nicev.LineTextView;
import com.danalienyi.nicev.RoundButton;
import com.danalienyi.nicev.WrappedInputBox;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.db.AppSession;

import b5.ApiClient;
import b5.ApiResponse;
import d5.HelpLauncher;
import app.numeric.Browser;
import app.numeric.TextUtil;
import app.numeric.Numbers;
import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import y4.Notifier;

import java.util.HashMap;
import java.util.Map;

public class AccountPanel {
    Activity activity;
    private ViewGroup container;
    WrappedInputBox modelInput;
    TextView emailField, freeTokensView, paidTokensView;
    BottomSheetDialog dialog = null;
    RoundButton createButton, resetButton, buyButton, refreshButton;
    Spinner modelSpinner;
    /**
     * Settings object shared by every handler; each change that comes from the server or a spinner
     * is written here and then saved.
     */
    private LectureSettings account;

    /**
     * Only stores the activity and loads the settings; no views exist until buildContent is
     * called.
     */
    public AccountPanel(Activity activity) {
        this.activity = activity;
        account = new LectureSettings();
    }

    /**
     * Callback for the purchase request. On failure the sheet is reopened and the server message
     * shown; on success the URL from data.url is offered in a confirm dialog and opened in the
     * browser only if the user chooses Proceed.
     */
    private void onPaymentLinkResponse(AlertDialog loadingDialog, String title, ApiResponse response) {
        loadingDialog.dismiss();
        if (!response.isSuccess()) {
            showPanel(true);
            Notifier.showMessage(activity, title, response.message());
            return;
        }
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        String url = data.get("url").toString();
        showPanel(true);
        HelpLauncher.showConfirm(activity, response.message(), title, "Proceed", () -> openPaymentUrl(url), "Cancel");
    }

    /**
     * The dialog's own button closes it, so invalid input reopens a new buy dialog rather than
     * only warning. The loading dialog created here stays up until onPaymentLinkResponse dismisses
     * it.
     */
    private void onBuyQuantityConfirmed(WrappedInputBox inputBox, EditText input, String title, DialogInterface dialog, int which) {
        if (inputBox.hasInputError()) {
            showBuyTokensDialog();
            Toast.makeText(activity, "Invalid quantity", Toast.LENGTH_LONG).show();
            return;
        }
        int buytokens = Numbers.toInt(input.getText());
        ApiClient client = new ApiClient();
        AlertDialog loadingDialog = HelpLauncher.createLoadingDialog(activity);
        // The purchase request is sent with the stored auth key.
        client.purchase(buytokens, account.authKey, (resp) -> {
            onPaymentLinkResponse(loadingDialog, title, resp);
        });
    }

    private void onBuyDialogCancel(DialogInterface dialog, int which) {
        showPanel(true);
    }

    private void openPaymentUrl(String url) {
        Browser.openUrl(activity, url);
    }

    private void onCreateClicked(View v) { onCreateAccount(); }
    private void onResetClicked(View v) { showResetDialog(); }
    private void onBuyClicked(View v) { showBuyTokensDialog(); }
    private void onRefreshClicked(View v) { refreshTokens(); }

    private void onVerifyCancel(DialogInterface dialog, int which) {
        showPanel(true);
    }

    /**
     * Callback for the reset request. The reset button is re-enabled whatever the outcome; on
     * success the new auth key and both balances replace the stored ones before the labels are
     * redrawn.
     */
    private void onAuthResult(AlertDialog loadingDialog, String title, ApiResponse response) {
        loadingDialog.dismiss();
        resetButton.setEnabled(true);
        if (!response.isSuccess()) {
            showPanel(true);
            Notifier.showMessage(activity, title, response.message());
            return;
        }

        // Success
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        account.authKey = data.get("auth_key").toString();
        account.freeTokens = Numbers.toInt(data.get("free_token"));
        account.paidTokens = Numbers.toInt(data.get("paid_token"));
        account.save();
        Analytics.log(title, response.message(), AnalyticsEvent.OTHER.toString(), null);
        refreshLabels();
        showPanel(true);
    }

    private void startReset(String title, DialogInterface dialog, int which) {
        // Disabling the button stops a second reset from starting while one is in flight.
        resetButton.setEnabled(false);
        AlertDialog loadingDialog = HelpLauncher.createLoadingDialog(activity);
        ApiClient client = new ApiClient();
        client.resetAccount(account.authKey, (resp) -> {
            onAuthResult(loadingDialog, title, resp);
        });
    }

    /**
     * The sheet is reopened before the result is checked, so it returns on both success and
     * failure, and the server message is shown in both cases.
     */
    private void onRefreshBalanceResult(AlertDialog loadingDialog, String title, ApiResponse response) {
        loadingDialog.dismiss();
        showPanel(true);
        refreshButton.setEnabled(true);
        if (!response.isSuccess()) {
            Notifier.showMessage(activity, title, response.message());
            return;
        }
        // Success
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        account.freeTokens = Numbers.toInt(data.get("free_token"));
        account.paidTokens = Numbers.toInt(data.get("paid_token"));
        account.save();
        Notifier.showMessage(activity, title, response.message());
        refreshLabels();
    }

    /**
     * Detaches the shared container from its current parent so a later sheet can add it again,
     * because an Android view can have only one parent. It then clears dialog so that
     * showPanel(true) creates a new sheet.
     */
    private void dismissDialog() {
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
            this.dialog = null;
        }
    }

    private void addSectionHeader(FormBuilder builder, String title) {
        LineTextView header = builder.addLabel(1.0f, title, true, "");
        header.setTextSize(18);
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        header.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    private void showBuyTokensDialog() {
        // The sheet stays hidden while the modal buy dialog is open; each exit from the dialog
        // leads back to showPanel(true).
        showPanel(false);
        DialogBuilder builder = HelpLauncher.newBuilder(activity);
        int innerHeight = (int) activity.getResources().getDimension(R.dimen.wrapped_view_height);
        TextView priceView = builder.addText(1.0f, "", true, "");
        String title = "Buy Tokens";
        WrappedInputBox inputView = builder.addInputBox("Token Quantity", 1.0f, innerHeight, "", true, "");
        EditText input = (EditText) inputView.getInputBox();
        builder.setCancelable(false);
        // Validation runs after every edit and stores its result in the input box's error flag,
        // which onBuyQuantityConfirmed checks when Buy is pressed.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = input.getText().toString().trim();
                if (!TextUtil.isInteger(inputText)) {
                    inputView.setFeedbackText("Invalid quantity");
                    inputView.setInputError(true);
                    return;
                }
                int value = Numbers.toInt(inputText);
                // The accepted range is 50,000 to 10,000,000 tokens, both ends included.
                int min = 50000;
                int max = 10000000;
                if (value < min || value > max) {
                    inputView.setFeedbackText("Quantity must be between 50k and 10M");
                    inputView.setInputError(true);
                    return;
                }
                // Valid input clears the feedback and updates the price. Integer division drops
                // the remainder, so 150,050 tokens shows a price of 1,500.
                inputView.setFeedbackText("");
                inputView.setInputError(false);
                // Price shown in naira, one naira per 100 tokens
                priceView.setText("₦" + Numbers.format(value / 100));
                priceView.invalidate();
            }
        });
        // Setting the default text fires afterTextChanged, so the dialog opens already validated
        // and priced at 100,000 tokens, which is 1,000.
        input.setText("100000");
        builder.setTitle(title);
        builder.setNegativeButton("Cancel", (dialog, which) -> onBuyDialogCancel(dialog, which));
        builder.setPositiveButton("Buy", (dialog, which) -> onBuyQuantityConfirmed(inputView, input, title, dialog, which));
        builder.show();
    }

    /**
     * Builds a white-text action button sized from the medium_button_width and button_height
     * dimensions, with the icon and colour applied by HelpLauncher.
     */
    private RoundButton createRoundButton(String caption, int iconId, int colorId) {
        int width = (int) activity.getResources().getDimension(R.dimen.medium_button_width);
        int height = (int) activity.getResources().getDimension(R.dimen.button_height);
        RoundButton button = new RoundButton(activity);
        button.setTextColor(Color.WHITE);
        button.setText(caption);
        button.setWidth(width);
        button.setHeight(height);
        HelpLauncher.setIconAndColor(button, iconId, colorId);
        return button;
    }

    /**
     * Assembles the whole panel with FormBuilder and keeps references to the widgets that later
     * handlers update. It then wires the buttons and shows the sheet.
     */
    private void buildFields() {
        int height = (int) activity.getResources().getDimension(R.dimen.wrapper_height);
        int innerHeight = (int) activity.getResources().getDimension(R.dimen.wrapped_view_height);
        FormBuilder builder = new FormBuilder(activity);

        // Email section
        addSectionHeader(builder, "Account");
        // The email field shows account.apiKey, which is where onCreateAccount stores the email
        // the user enters.
        WrappedInputBox inputView = builder.addTextBox("Email Address", 1.0f, height, account.apiKey, true, "");
        emailField = (TextView) inputView.getInputBox();
        createButton = createRoundButton("Create", R.drawable.ic_edit, R.color.colorBlue);
        resetButton = createRoundButton("Reset", R.drawable.reset, R.color.colorGreen);
        builder.addView(createButton, .5f, false);
        builder.addView(resetButton, .5f, false);

        // Token balances
        addSectionHeader(builder, "AI Tokens");
        // Balances appear in read-only boxes; refreshLabels rewrites them after each server
        // update.
        inputView = builder.addTextBox("Paid", .5f, height, Numbers.format(account.paidTokens), false, "");
        paidTokensView = (TextView) inputView.getInputBox();
        inputView = builder.addTextBox("Free", .5f, height, Numbers.format(account.freeTokens), false, "");
        freeTokensView = (TextView) inputView.getInputBox();
        buyButton = createRoundButton("Buy", R.drawable.ic_buy, R.color.colorBlue);
        refreshButton = createRoundButton("Refresh", R.drawable.transaction, R.color.colorGreen);
        builder.addView(buyButton, .5f, false);
        builder.addView(refreshButton, .5f, false);

        // Preferences
        addSectionHeader(builder, "Preference");

        // Model selection
        String[] models = LectureSettings.getModelChoices();
        // The listener reads the modelInput field when it fires, after the assignment has
        // completed. It maps the position back through the same choice list the spinner shows.
        modelInput = builder.addSpinner("AI Tutor Model", 1.0f, innerHeight, LectureSettings.getModelChoices(), account.model, true, "", new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                account.model = models[position];
                modelInput.setFeedbackText(account.getModelDescription());
                modelInput.invalidate();
                account.save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        modelInput.setAddFeedback(true);
        modelInput.setFeedbackText(account.getModelDescription());
        modelSpinner = (Spinner) modelInput.getInputBox();

        // Chat history
        String[] contextChoices = LectureSettings.getContextChoices();
        // The current value is passed as text so that it matches an entry in contextChoices; every
        // choice must parse as an integer for the selection handler.
        WrappedInputBox historyBox = builder.addSpinner("Max. Prior Messages", 1.0f, innerHeight, contextChoices, "" + account.maxContext, true, "", new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This value sets how many earlier messages ChatSession sends with each request.
                account.maxContext = Integer.valueOf(contextChoices[position]);
                account.save();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        historyBox.setAddFeedback(true);
        historyBox.setFeedbackText("Max. no. of prior messages used in AI response");

        // Callbacks
        createButton.setOnClickListener(v -> onCreateClicked(v));
        resetButton.setOnClickListener(v -> onResetClicked(v));
        buyButton.setOnClickListener(v -> onBuyClicked(v));
        refreshButton.setOnClickListener(v -> onRefreshClicked(v));
        // refreshLabels needs the buttons and token views assigned above, so it can only run after
        // they exist.
        refreshLabels();

        // container must be set before showPanel, which hands it to the sheet.
        container = (ViewGroup) builder.build();
        showPanel(true);
    }

    /**
     * Runs verification in two steps: this method collects the email and requests a code, and
     * showVerificationCodeDialog then collects the code.
     */
    private void onCreateAccount() {
        // An email awaiting its verification code means the email step is already done
        if (account.pendingEmail != null && account.pendingEmail.length() > 0) {
            showVerificationCodeDialog();
            return;
        }
        int innerHeight = (int) activity.getResources().getDimension(R.dimen.wrapped_view_height);
        DialogBuilder builder = HelpLauncher.newBuilder(activity);
        WrappedInputBox inputView = builder.addInputBox("Email Address", 1.0f, innerHeight, account.apiKey, true, "");
        builder.setTitle("Account Verification");
        builder.setNegativeButton("Cancel", (dialog, which) -> onVerifyCancel(dialog, which));
        builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = (EditText) inputView.getInputBox();
                String email = editText.getText().toString().trim();
                if (!TextUtil.isValidEmail(email)) {
                    Toast.makeText(activity, "Invalid email address", Toast.LENGTH_LONG).show();
                    // An invalid email restarts this method, which reopens the email dialog.
                    onCreateAccount();
                    return;
                }

                // The email is written to the shared session and saved before the code request is
                // sent.
                AppSession session = AppSession.getInstance();
                session.email = email;
                account.apiKey = email;
                AppSession.save(AppSession.getInstance(), null);

                // API call to request code
                ApiClient client = new ApiClient();
                client.requestVerificationCode(r -> handleVerifyResponse("Account Verification", r));
            }

            // On success the email becomes pending and the free balance is applied at once. The
            // paid balance is held in pendingPaidTokens until the code is confirmed.
            private void handleVerifyResponse(String title, ApiResponse response) {
                if (!response.isSuccess()) {
                    showPanel(true);
                    Notifier.showMessage(activity, title, response.message());
                    return;
                }
                Map<String, Object> data = (Map<String, Object>) response.get("data");
                account.pendingEmail = account.apiKey;
                account.freeTokens = Numbers.toInt(data.get("free_token"));
                account.pendingPaidTokens = Numbers.toInt(data.get("paid_token"));
                showVerificationCodeDialog();
            }
        });
        showPanel(false);
        builder.show();
    }

    /**
     * Shows a warning and starts the reset only if the user confirms; Cancel just reopens the
     * sheet.
     */
    private void showResetDialog() {
        DialogBuilder builder = HelpLauncher.newBuilder(activity);
        String text = "You are about to reset the code of your account. By resetting your code, any other device using your email account will be disconnected and required to re-verify.";
        builder.addText(1.0f, text, true, "");
        builder.setTitle("Reset Account");
        builder.setNegativeButton("Cancel", (dialog, which) -> showPanel(true));
        showPanel(false);
        builder.setPositiveButton("Reset", (dialog, which) -> startReset("Reset Account", dialog, which));
        builder.show();
    }

    /**
     * The refresh button stays disabled until onRefreshBalanceResult re-enables it, which prevents
     * overlapping balance requests.
     */
    private void refreshTokens() {
        refreshButton.setEnabled(false);
        ApiClient client = new ApiClient();
        showPanel(false);
        AlertDialog loadingDialog = HelpLauncher.createLoadingDialog(activity);
        client.refreshBalance(account.authKey, (r) -> {
            onRefreshBalanceResult(loadingDialog, "Refresh Tokens Balance", r);
        });
    }

    /**
     * Button captions and visibility depend on whether an auth key is stored. When one is stored
     * the caption is "Change" and Reset is shown; otherwise the caption is "Verify" and Reset is
     * hidden.
     */
    private void refreshLabels() {
        createButton.setText(account.hasAuthKey() ? "Change" : "Verify");
        resetButton.setVisibility(account.hasAuthKey() ? View.VISIBLE : View.GONE);
        freeTokensView.setText(Numbers.format(account.freeTokens));
        paidTokensView.setText(Numbers.format(account.paidTokens));
        refreshButton.setEnabled(true);
        buyButton.setEnabled(true);
    }

    /**
     * Opens a sheet only if none is open and dismisses one only if it exists. The dialog field is
     * set to null by dismissDialog, the callback passed to showSheet, not here.
     */
    private void showPanel(boolean show) {
        if (show) {
            if (dialog != null) return;
            dialog = HelpLauncher.showSheet(activity, container, false, () -> dismissDialog());
        } else {
            if (dialog == null) return;
            dialog.dismiss();
        }
    }

    private void showVerificationCodeDialog() {
        DialogBuilder builder = HelpLauncher.newBuilder(activity);
        String text = "A verification code has been sent to your email address. Please provide it below.";
        builder.addText(1.0f, text, true, "");
        int innerHeight = (int) activity.getResources().getDimension(R.dimen.wrapped_view_height);
        WrappedInputBox inputView = builder.addInputBox("Verification Code", 1.0f, innerHeight, "", true, "");
        builder.setTitle("Account Verification");
        showPanel(false);
        builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = (EditText) inputView.getInputBox();
                String code = editText.getText().toString().trim();
                // An empty code ends the click without sending anything.
                if (code.length() == 0) return;
                String message = "Your account has been successfully verified.";
                // On success the auth key is stored, the pending paid balance becomes the real
                // one, and the pending fields are cleared before saving. On failure the sheet
                // returns and the server message is shown as a toast.
                new ApiClient().confirmVerificationCode(code, response -> {
                    if (!response.isSuccess()) {
                        showPanel(true);
                        Toast.makeText(activity, response.message(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    account.authKey = ((Map<String, Object>) response.get("data")).get("auth_key").toString();
                    account.paidTokens = account.pendingPaidTokens;
                    account.clearPending();
                    account.save();
                    HashMap<String, String> params = new HashMap<>();
                    Analytics.log("Account Verification", message, AnalyticsEvent.OTHER.toString(), params);
                    refreshLabels();
                    showPanel(true);
                });
            }
        });

        builder.show();
    }

    /**
     * Public entry point; it must be called before the panel is used, since every handler relies
     * on the views built here.
     */
    public void buildContent() {
        buildFields();
    }
}
