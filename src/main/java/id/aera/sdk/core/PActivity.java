/*
 * Collects a four-digit PIN on an on-screen keypad and returns a result to the calling activity,
 * in one of two modes chosen in onCreate from which request extra the launching Intent carries.
 * Each keypad tap writes into whichever of four single-character fields has focus, and each
 * field's text watcher moves focus on. The fourth field's watcher joins the fields into a PIN and
 * dispatches by mode. In init mode the PIN must be entered twice alike and must not be in a fixed
 * list; a PIN block derived from it is then returned with RESULT_OK. In sign mode the PIN signs
 * the request either locally (offline) or after an asynchronous online check whose callbacks set
 * the result; savedPinCode, field focus and errorText are state shared by all these handlers.
 */
package id.aera.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.KeyType;
import id.aera.sdk.R;
import id.aera.sdk.SignType;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Poller;
import id.aera.sdk.util.Verify;

import java.util.Arrays;
import java.util.UUID;

public class PActivity extends Activity {
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Holds the first PIN entry during init. Empty means no first entry has been accepted yet;
     * four characters means the screen is asking for the repeat. The back button resets it to
     * empty.
     */
    private String savedPinCode = "";
    /**
     * Init rejects a first entry found here: repeated digits and ascending or descending runs.
     * Matching is exact string equality, so only a complete four-character PIN can match.
     */
    private final String[] forbiddenPins = new String[] { "0000", "1111", "2222", "3333", "4444",
            "5555", "6666", "7777", "8888", "9999", "0123", "1234", "2345", "3456", "4567",
            "5678", "6789", "9876", "8765", "7654", "6543", "5432", "4321", "3210" };
    /**
     * Mode codes stored in intentType. The value 0 means no mode was set, and
     * handleLastDigitTextChanged finishes the activity in that case.
     */
    private final int INIT_INTENT = 1;
    private final int SIGN_INTENT = 2;
    private int intentType = 0;
    /**
     * Mirrors the bio checkbox and starts true to match setChecked(true) in init mode. It is only
     * returned ANDed with bioSelection, so it has no effect when the checkbox is hidden.
     */
    private boolean addBioChecked = true;
    /**
     * One field per PIN digit; focus marks the field that receives the next keypad tap.
     */
    private EditText digit1;
    private EditText digit2;
    private EditText digit3;
    private EditText digit4;
    private TextView title;
    private TextView subtitle;
    private TextView errorText;
    private Button backButton;
    private Button bioButton;
    private Button forgotPinButton;
    private CheckBox bioSkipCheckbox;
    // buttons
    private TextView t9_key_0;
    private TextView t9_key_1;
    private TextView t9_key_2;
    private TextView t9_key_3;
    private TextView t9_key_4;
    private TextView t9_key_5;
    private TextView t9_key_6;
    private TextView t9_key_7;
    private TextView t9_key_8;
    private TextView t9_key_9;
    private TextView t9_key_backspace;
    private TextView t9_key_clear;

    // biometric options passed in with the init request
    private boolean bioFallback = false;
    /**
     * bioSelection decides whether the skip checkbox is shown and gates the AB result; bioFallback
     * decides whether the bio button is shown.
     */
    private boolean bioSelection = false;
    /**
     * Last cooldown text shown after a failed online check. Backspace compares errorText against
     * it so the cooldown notice is not wiped. It stays null until a cooldown occurs, and
     * equals(null) on the error text is false.
     */
    private String cooldownMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_activity);
        final Intent intent = getIntent();
        // Without an Intent there is no request to serve, so the activity closes without setting a
        // result.
        if (intent == null) {
            finish();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The sign extra is tested first, so an Intent that carries both extras is treated as a
        // signing request.
        if (intent.hasExtra(SdkConstants.signReq)) {
            intentType = SIGN_INTENT;
        } else if (intent.hasExtra(SdkConstants.initReq)) {
            intentType = INIT_INTENT;
        } else {
            finish();
            return;
        }

        // Order matters here. Views must be looked up before listeners and focus are set, and the
        // keypad views must be found before their click listeners are attached.
        setUpComponents();
        setUpEditTextListeners(intent);
        setUpButtonOnClicksListeners(intent);
        focusDigits();
        setUpKeyboardButtons();
        setUpKeyboardOnClickListeners();

        // Sign mode checks an existing PIN in one pass, so back, the bio checkbox and forgot-PIN
        // are hidden. The bio button is shown when the signing request enables fallback.
        if (intentType == SIGN_INTENT) {
            title.setText(R.string.aera_sdk_pin_verify);
            subtitle.setText("");
            backButton.setVisibility(View.INVISIBLE); // hide back button
            // hasExtra was checked above; the cast relies on the caller having stored a
            // SigningRequest under this key.
            SigningRequest sigReq = (SigningRequest)intent
                    .getSerializableExtra(SdkConstants.signReq);
            boolean fbIsEnabled = sigReq.isEnableFallback();
            bioButton.setVisibility(fbIsEnabled ? View.VISIBLE : View.INVISIBLE);
            bioButton.setText(getText(R.string.aera_sdk_biometric_label_sign));
            bioSkipCheckbox.setVisibility(View.INVISIBLE);
            forgotPinButton.setVisibility(View.INVISIBLE);
        } else {
            title.setText(R.string.aera_sdk_pin_title);
            subtitle.setText(R.string.aera_sdk_pin_body);
            // Init mode reads its biometric options from plain boolean extras, and each defaults
            // to false when absent.
            bioSelection = intent.getBooleanExtra("bioSelection", false);
            bioSkipCheckbox.setVisibility(bioSelection ? View.VISIBLE : View.INVISIBLE);
            bioSkipCheckbox.setChecked(true);

            bioFallback = intent.getBooleanExtra("bioFallback", false);
            bioButton.setVisibility(bioFallback ? View.VISIBLE : View.INVISIBLE);
            bioButton.setText(getText(R.string.aera_sdk_biometric_label));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the fixed views; every other setup method reads these fields, so this must run first.
     */
    private void setUpComponents() {
        digit1 = findViewById(R.id.digit1);
        digit2 = findViewById(R.id.digit2);
        digit3 = findViewById(R.id.digit3);
        digit4 = findViewById(R.id.digit4);
        title = findViewById(R.id.pin_title);
        subtitle = findViewById(R.id.pin_subtitle);
        errorText = findViewById(R.id.errorView);
        backButton = findViewById(R.id.backButton);
        bioButton = findViewById(R.id.bioButton);
        bioSkipCheckbox = findViewById(R.id.bioSkipCheckbox);
        forgotPinButton = findViewById(R.id.forgotPinButton);
    }

    /**
     * Turns off the system soft keyboard for the four fields, because input comes from the
     * on-screen keypad. It then resets focus so that digit1 is the one focusable and focused
     * field. Called after each clear to start the entry over.
     */
    private void focusDigits() {
        digit1.setShowSoftInputOnFocus(false);
        digit2.setShowSoftInputOnFocus(false);
        digit3.setShowSoftInputOnFocus(false);
        digit4.setShowSoftInputOnFocus(false);
        setFocusForEditText(true, digit1);
        setFocusForEditText(false, digit2);
        setFocusForEditText(false, digit3);
        setFocusForEditText(false, digit4);
    }

    private void setUpKeyboardButtons() {
        t9_key_0 = findViewById(R.id.t9_key_0);
        t9_key_1 = findViewById(R.id.t9_key_1);
        t9_key_2 = findViewById(R.id.t9_key_2);
        t9_key_3 = findViewById(R.id.t9_key_3);
        t9_key_4 = findViewById(R.id.t9_key_4);
        t9_key_5 = findViewById(R.id.t9_key_5);
        t9_key_6 = findViewById(R.id.t9_key_6);
        t9_key_7 = findViewById(R.id.t9_key_7);
        t9_key_8 = findViewById(R.id.t9_key_8);
        t9_key_9 = findViewById(R.id.t9_key_9);
        t9_key_backspace = findViewById(R.id.t9_key_backspace);
        t9_key_clear = findViewById(R.id.t9_key_clear);
        // The clear key is made non-clickable and gets no listener below, so the ten digit keys
        // and backspace are the keys that act.
        t9_key_clear.setClickable(false);
    }

    /**
     * Chains the fields together. When a field reaches one character, focus moves to the next
     * field and the current one is made non-focusable, so the next keypad tap lands in the next
     * field. Only digit4 starts PIN handling, from afterTextChanged.
     */
    private void setUpEditTextListeners(final Intent intent) {
        digit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = digit1.getText().toString().length();
                // The check is for exactly one character, so clearing a field (length zero) does
                // not move focus forward.
                if (len == 1) {
                    setFocusForEditText(true, digit2);
                    setFocusForEditText(false, digit1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        digit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = digit2.getText().toString().length();
                if (len == 1) {
                    setFocusForEditText(true, digit3);
                    setFocusForEditText(false, digit2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        digit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = digit3.getText().toString().length();
                if (len == 1) {
                    setFocusForEditText(true, digit4);
                    setFocusForEditText(false, digit3);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        digit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                digit4.getText().toString().length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change to digit4, including the setText("") calls from clearDigits
                // and backspace. In those cases the PIN is shorter than four characters and the
                // handlers do nothing. The same holds when a handler's own clearDigits re-enters
                // this watcher with an empty PIN.
                handleLastDigitTextChanged(intent);
            }
        });
    }

    private void setUpButtonOnClicksListeners(final Intent intent) {
        // Goes back from the repeat step to the first entry. It forgets savedPinCode, restores the
        // first-step texts, shows the bio button again according to the init extra, and clears the
        // fields.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title.setText(R.string.aera_sdk_pin_title);
                subtitle.setText(R.string.aera_sdk_pin_body);
                errorText.setText("");
                savedPinCode = "";
                backButton.setVisibility(View.INVISIBLE);

                final boolean bioFallback = intent
                        .getBooleanExtra("bioFallback", false);
                bioButton.setVisibility(bioFallback ? View.VISIBLE : View.INVISIBLE);

                clearDigits();

                digit1.setFocusableInTouchMode(true);
                digit1.requestFocus();
            }
        });
        bioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns RESULT_CODE_FALLBACK_TO_B with an Intent that has no extras, so no PIN
                // data goes back to the caller.
                final Intent i = new Intent();
                setResult(SdkConstants.RESULT_CODE_FALLBACK_TO_B, i);
                finish();
            }
        });
        bioSkipCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only recorded here; init reads it when it builds its result.
                addBioChecked = isChecked;
            }
        });
        forgotPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Handles backspace from a later field by emptying both the focused field and the one before
     * it. A field keeps focus only while it is empty, so the character to delete sits in the
     * previous field. Example: after 1, 2, 3 are entered, digit4 is focused and empty; backspace
     * clears digit4 and digit3 and focuses digit3, leaving 1 and 2.
     */
    private void handleBackKeyboardButtonPressed(EditText digitToClear, EditText digitToFocus) {
        digitToClear.setText("");
        digitToFocus.setText("");
        // Keeps the error text if it shows a cooldown or the PIN-blocked message, so those notices
        // survive editing. Any other error is cleared while the user corrects the input.
        if (!(errorText.getText().toString().equals(cooldownMessage)
                || errorText.getText().toString().equals(getResources()
                .getString(R.string.aera_sdk_pin_blocked_error)))) {
            errorText.setText("");
        }
        // The earlier field is focused first, so the cleared field no longer holds focus when it
        // is made non-focusable.
        setFocusForEditText(true, digitToFocus);
        setFocusForEditText(false, digitToClear);
    }

    private void setUpKeyboardOnClickListeners() {
        // All ten digit keys share one handler, which copies the key's own label into the focused
        // field; each key's label is therefore the digit it enters.
        t9_key_0.setOnClickListener(this::checkForInputField);
        t9_key_1.setOnClickListener(this::checkForInputField);
        t9_key_2.setOnClickListener(this::checkForInputField);
        t9_key_3.setOnClickListener(this::checkForInputField);
        t9_key_4.setOnClickListener(this::checkForInputField);
        t9_key_5.setOnClickListener(this::checkForInputField);
        t9_key_6.setOnClickListener(this::checkForInputField);
        t9_key_7.setOnClickListener(this::checkForInputField);
        t9_key_8.setOnClickListener(this::checkForInputField);
        t9_key_9.setOnClickListener(this::checkForInputField);
        t9_key_backspace.setOnClickListener(view -> {
            // Fields are checked from last to first. When digit1 is focused, only that field is
            // emptied, since no field comes before it.
            if (digit4.isFocused()) {
                handleBackKeyboardButtonPressed(digit4, digit3);
            } else if (digit3.isFocused()) {
                handleBackKeyboardButtonPressed(digit3, digit2);
            } else if (digit2.isFocused()) {
                handleBackKeyboardButtonPressed(digit2, digit1);
            } else if (digit1.isFocused()) {
                digit1.setText("");
            }
        });
    }

    /**
     * Sign mode acts only on a full four-character PIN. The offline extra (default false) picks
     * local signing or the online check.
     */
    private void handleLastDigitTextChangedSign(Intent intent, String pin) {
        if (pin.length() == 4) {
            SigningRequest sigReq = (SigningRequest)intent
                    .getSerializableExtra(SdkConstants.signReq);
            usage(intent.getStringExtra("sdkId"),
                    intent.getStringExtra("sid"), sigReq, pin,
                    intent.getBooleanExtra("offline", false));
        }
    }

    /**
     * Init works as a two-step state machine driven by savedPinCode. Step one: a complete PIN not
     * in forbiddenPins is stored and the screen switches to the repeat prompt. Step two: the
     * repeat must equal the stored PIN; otherwise an error is shown and the repeat starts again
     * with savedPinCode kept.
     */
    private void handleLastDigitTextChangedInit(Intent intent, String pin) {
        if (savedPinCode.length() == 4 && pin.length() == 4) {
            // Example: a first entry of 1357 is stored. A repeat of 1357 calls init; a repeat of
            // 1358 shows the not-alike error and clears the fields for another repeat.
            if (pin.equals(savedPinCode)) {
                init(intent.getStringExtra("sdkId"), pin);
            } else {
                errorText.setText(R.string.aera_sdk_pin_repeat_not_alike_error);
                clearDigits();
                focusDigits();
            }
        } else {
            // Runs only while no PIN is saved. For example, 1234 is rejected with the too-easy
            // error, the fields are cleared, and savedPinCode stays empty.
            if (Arrays.asList(forbiddenPins).contains(pin)) {
                errorText.setText(R.string.aera_sdk_pin_too_easy_error);
                clearDigits();
                focusDigits();
            } else if (pin.length() == 4 && savedPinCode.length() == 0) {
                title.setText(R.string.aera_sdk_pin_repeat_title);
                subtitle.setText("");
                backButton.setVisibility(View.VISIBLE);
                // The repeat step hides the biometric options and shows back, so the user can
                // restart the first entry.
                bioButton.setVisibility(View.INVISIBLE);
                bioSkipCheckbox.setVisibility(View.INVISIBLE);
                savedPinCode = pin;
                clearDigits();
                focusDigits();
            }
        }
    }

    /**
     * The PIN is the four fields joined in order, so its length counts the filled fields; the mode
     * handlers act only when it is four.
     */
    private void handleLastDigitTextChanged(final Intent intent) {
        String pin = digit1.getText().toString() + digit2.getText().toString()
                + digit3.getText().toString() + digit4.getText().toString();

        switch (intentType) {
            case INIT_INTENT:
                handleLastDigitTextChangedInit(intent, pin);
                break;
            case SIGN_INTENT:
                handleLastDigitTextChangedSign(intent, pin);
                break;
            default:
                log.info("Intent type is neither sign or init. Finishing");
                finish();
        }
    }

    private void clearDigits() {
        digit1.setText("");
        digit2.setText("");
        digit3.setText("");
        digit4.setText("");
    }

    /**
     * Sets both focusable flags together and requests focus only when enabling. Passing false
     * takes the field out of focus so keypad input cannot land there.
     */
    private void setFocusForEditText(Boolean action, EditText editText) {
        editText.setFocusable(action);
        editText.setFocusableInTouchMode(action);
        if (action) {
            editText.requestFocus();
        }
    }

    /**
     * Writes the tapped key's text into the first focused field, checked in order; if no field has
     * focus, the tap is ignored. The setText fires that field's watcher, which moves focus on.
     */
    private void checkForInputField(View view) {
        if (digit1.isFocused()) {
            digit1.setText(((TextView)view).getText());
        } else if (digit2.isFocused()) {
            digit2.setText(((TextView)view).getText());
        } else if (digit3.isFocused()) {
            digit3.setText(((TextView)view).getText());
        } else if (digit4.isFocused()) {
            digit4.setText(((TextView)view).getText());
        }
    }

    /**
     * Returns, under PB, the value PUtil.calcm derives from the sdkId's UUID bytes and the PIN. AB
     * is true only when the checkbox was offered and left ticked. Any exception, for example a
     * malformed sdkId rejected by UUID.fromString, is turned into RESULT_CODE_ERROR with a
     * SIGNING_ERROR response instead.
     */
    private void init(String sdkId, String pin) {
        final InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        final View view = findViewById(R.id.pin_act);
        // Hides any soft input attached to the window of the root pin_act view before the activity
        // finishes.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        final Intent i = new Intent();
        try {
            i.putExtra("PB",
                    PUtil.calcm(PUtil.UUIDasBytes(UUID.fromString(sdkId)), pin));
            i.putExtra("AB", addBioChecked && bioSelection);
            setResult(Activity.RESULT_OK, i);
        } catch (final Exception e) {
            log.info("Failed", e);
            i.putExtra(SdkConstants.usageResponseBundleName,
                    UsageResponse.failure(new AeraError(
                            AeraErrorCode.SIGNING_ERROR, "Pin init failed")));
            setResult(SdkConstants.RESULT_CODE_ERROR, i);
        }
        finish();
    }

    /**
     * Signs the request with the PIN. Offline mode signs at once and finishes. Online mode first
     * builds an auth block from the request's nonce and hands it to AppPinOnlineCheck; the result
     * is set in its success or failure callback, so the activity stays open until one of them
     * runs.
     */
    private void usage(final String sdkId, final String sid,
            final SigningRequest signingRequest, final String pin, boolean offline) {
        final InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        final View view = findViewById(R.id.pin_act);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        final Intent i = new Intent();

        if (offline) {
            try {
                String response = signOff(sdkId, signingRequest, pin);
                //noinspection unchecked
                i.putExtra(SdkConstants.usageResponseBundleName, UsageResponse.success(response));
                setResult(Activity.RESULT_OK, i);
            } catch (final Exception e) {
                log.info("Failed", e);
                i.putExtra(SdkConstants.usageResponseBundleName,
                        UsageResponse.failure(new AeraError(
                                AeraErrorCode.SIGNING_ERROR, "Failed to sign offline")));
                setResult(SdkConstants.RESULT_CODE_ERROR, i);
            }
            finish();
        } else {
            // Stay null until the try block succeeds; on failure the method returns before they
            // are used.
            byte[] toScramble = null;
            byte[] pb = null;
            try {
                // The nonce comes from the TBS TLV of the request. Any failure while reading it or
                // building the block ends the activity with a SIGNING_ERROR result.
                TlvMap tlv = TlvMap.unpack(signingRequest.getTbs());
                toScramble = tlv.findEntry(TagDefs.TAG_SIGN_NONCE).getData();
                pb = signOn(sdkId, signingRequest, pin, toScramble);
            } catch (final Exception e) {
                log.info("Failed", e);
                i.putExtra(SdkConstants.usageResponseBundleName,
                        UsageResponse.failure(
                                new AeraError(AeraErrorCode.SIGNING_ERROR,
                                "Failed to sign")));
                setResult(SdkConstants.RESULT_CODE_ERROR, i);
                finish();
                return;
            }

            // The check receives sid, the nonce and the packed block. On success it passes back
            // bytes that signAfterOn adds to the request as the PIN token.
            new AppPinOnlineCheck().check(this, sid, toScramble, pb, new Func1<byte[]>() {
                @Override
                public void apply(byte[] param) {
                    try {
                        String response = signAfterOn(sdkId, signingRequest, param);
                        //noinspection unchecked
                        i.putExtra(SdkConstants.usageResponseBundleName,
                                UsageResponse.success(response));
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        i.putExtra(SdkConstants.usageResponseBundleName,
                                UsageResponse.failure(
                                        new AeraError(AeraErrorCode.SIGNING_ERROR,
                                                "Failed to signAfterOn")));
                        setResult(SdkConstants.RESULT_CODE_ERROR, i);
                        finish();
                    }
                }
            }, new Func2<Integer, Integer>() {
                @Override
                public void apply(Integer failCode, Integer addInfo) {
                    log.debug("Failed: " + failCode + " " + addInfo);
                    AeraErrorCode error;
                    String message = "AppPIN failed";

                    // failCode 1 means a wrong PIN. The activity stays open and the fields are
                    // cleared for another try. A positive addInfo replaces the message with a
                    // cooldown text formatted with that number; for example, addInfo 30 fills the
                    // cooldown string with 30 and stores it in cooldownMessage, so backspace keeps
                    // it on screen.
                    if (failCode == 1) {
                        errorText.setText(R.string.aera_sdk_pin_verify_error);
                        focusDigits();
                        clearDigits();
                        if (addInfo != null && addInfo > 0) {
                            cooldownMessage = getResources()
                                    .getString(R.string.aera_sdk_pin_cooldown, addInfo);
                            errorText.setText(cooldownMessage);
                        }

                        return;
                    } else if (failCode == 60043) { // SDK is blocked
                        error = AeraErrorCode.SDK_BLOCKED;
                    } else if (failCode == 60044) { // SDK is revoked
                        error = AeraErrorCode.SDK_REVOKED;
                        // Revocation also sets the stored app value to 0 through removeAppPin
                        // before the error result is returned.
                        removeAppPin();
                    } else if (failCode == 60047) { // App PIN is blocked
                        errorText.setText(R.string.aera_sdk_pin_blocked_error);
                        error = AeraErrorCode.APP_PIN_REVOKED;
                        removeAppPin();
                    } else {
                        // Any other code is reported through ReportUtil with the code in the text,
                        // and the activity ends with a SIGNING_ERROR result.
                        error = AeraErrorCode.SIGNING_ERROR;
                        ReportUtil.submitUsageError(PActivity.this, sid, sdkId,
                                "AppPIN:code:" + failCode, null);
                        message = "Failed to send";
                    }

                    //noinspection unchecked
                    i.putExtra(SdkConstants.usageResponseBundleName,
                            UsageResponse.failure(new AeraError(error, message)));
                    setResult(SdkConstants.RESULT_CODE_ERROR, i);
                    finish();
                }
            });
        }
    }

    /**
     * Loads the stored temps string. When it is non-empty, Poller parses it, its app value is set
     * to 0, and the updated form is saved back. Failures are only logged, so the caller still
     * returns its error result.
     */
    private void removeAppPin() {
        try {
            DataStore ds = new KeyValueDataStore(this);
            String temps = ds.getTemps();
            if (Verify.hasLength(temps)) {
                DPol pol = Poller.load(temps);
                pol.setApp(0);
                ds.saveTemps(Poller.update(pol));
            }
        } catch (final Exception e) {
            log.debug("Failed to remove appPin: " + e.toString());
        }
    }

    /**
     * Unpacks two TLV forms of the request, the full TBS and the TBS for sending, and adds the
     * same PIN block to each. It packs both and passes them to signBase with the request's compat
     * report and key type. The PIN block is computed once, so both forms carry identical bytes.
     */
    private String signOff(String sdkId, SigningRequest signingRequest, String pin)
            throws Exception {
        log.debug("signingRequest: " + signingRequest);
        SdkImplementation impl = new SdkImplementation(this);
        TlvMap withoutSignatureAtIndexSevenUnpacked = TlvMap
                .unpack(signingRequest.getTbsForSending());
        TlvMap withSignatureAtIndexSevenUnpacked = TlvMap.unpack(signingRequest.getTbs());
        byte[] pinBlock = PUtil.calcm(PUtil.UUIDasBytes(UUID.fromString(sdkId)), pin);
        withSignatureAtIndexSevenUnpacked.addEntry(TagDefs.TAG_SIGN_PIN_BLOCK, pinBlock);
        byte[] withSignatureAtIndexSevenPacked = withSignatureAtIndexSevenUnpacked.pack();
        withoutSignatureAtIndexSevenUnpacked.addEntry(TagDefs.TAG_SIGN_PIN_BLOCK, pinBlock);
        byte[] withoutSignatureAtIndexSevenPacked = withoutSignatureAtIndexSevenUnpacked.pack();
        log.info("TLV: " + withSignatureAtIndexSevenUnpacked.getKeySet());

        return impl
                .signBase(withSignatureAtIndexSevenPacked,
                        withoutSignatureAtIndexSevenPacked,
                        CompatReport.load(signingRequest.getCompatReport()),
                        signingRequest.getKeyType(), true);
    }

    /**
     * Builds an AUTH-type block holding the nonce and the PIN block, plus a second form without
     * the nonce, and signs them with the BASE key. It then packs the base64-decoded signature, the
     * nonce and the PIN block under tags 8, 10 and 7 for the online check.
     */
    private byte[] signOn(String sdkId, SigningRequest signingRequest, String pin,
            byte[] toScramble) throws Exception {
        log.debug("signingRequestOn: " + signingRequest);
        SdkImplementation impl = new SdkImplementation(this);

        TlvMap tlvMapping = new TlvMap();
        tlvMapping.addEntry(TagDefs.TAG_SIGN_TYPE, SignType.AUTH.getValue());
        tlvMapping.addEntry(TagDefs.TAG_SIGN_NONCE, toScramble);
        byte[] pinBlock = PUtil.calcm(PUtil.UUIDasBytes(UUID.fromString(sdkId)), pin);
        tlvMapping.addEntry(TagDefs.TAG_SIGN_PIN_BLOCK, pinBlock);

        TlvMap tlvCode = new TlvMap();
        tlvCode.addEntry(TagDefs.TAG_SIGN_TYPE, SignType.AUTH.getValue());
        tlvCode.addEntry(TagDefs.TAG_SIGN_PIN_BLOCK, pinBlock);

        String pbSigZ = impl.signBase(tlvMapping.pack(), tlvCode.pack(),
                CompatReport.load(signingRequest.getCompatReport()), KeyType.BASE, false);

        TlvMap tlvBin = new TlvMap();
        tlvBin.addEntry(8, CommonUtil.base64decode(pbSigZ));
        tlvBin.addEntry(10, toScramble);
        tlvBin.addEntry(7, pinBlock);

        return tlvBin.pack();
    }

    /**
     * Works like signOff, but adds the bytes returned by the online check under TAG_SIGN_PIN_TOKEN
     * instead of a PIN block; the PIN itself is not part of this signing input.
     */
    private String signAfterOn(String sdkId, SigningRequest signingRequest, byte[] pbSigZ)
            throws Exception {
        log.debug("signingRequest: " + signingRequest);
        SdkImplementation impl = new SdkImplementation(this);
        TlvMap withoutSignatureAtIndexEightUnpacked = TlvMap
                .unpack(signingRequest.getTbsForSending());
        TlvMap withSignatureAtIndexEightUnpacked = TlvMap.unpack(signingRequest.getTbs());
        withSignatureAtIndexEightUnpacked.addEntry(TagDefs.TAG_SIGN_PIN_TOKEN, pbSigZ);
        byte[] withSignatureAtIndexEightPacked = withSignatureAtIndexEightUnpacked.pack();
        withoutSignatureAtIndexEightUnpacked.addEntry(TagDefs.TAG_SIGN_PIN_TOKEN, pbSigZ);

        return impl.signBase(withSignatureAtIndexEightPacked,
                withoutSignatureAtIndexEightUnpacked.pack(),
                CompatReport.load(signingRequest.getCompatReport()),
                signingRequest.getKeyType(), true);
    }
}
