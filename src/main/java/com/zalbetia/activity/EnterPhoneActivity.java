/*
 * Collects a phone number and dial code, asks the user to confirm them and sends a registration
 * request in the background. The dial code can come from preferences, from
 * ChooseCountryCodeActivity via onActivityResult, or from detectCountry run through CallbackTask,
 * and each source ends up in the countryCode field and the country label. A Continue tap validates
 * the input and shows a ConfirmDialog. Its OK button calls startRegister, whose CallbackTask runs
 * runWork and then onResult, which passes the server reply to handleRegisterResponse. A local
 * ACTION_FINISH broadcast closes the screen; its receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetia.activity.more.ChooseCountryCodeActivity;
import com.zalbetia.database.model.Country;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for processing phone number to register.
 *
 */
public class EnterPhoneActivity extends BaseActivity implements TaskCallback {
    /**
     * Action tags stored in params[0], so runWork and onResult, which both background jobs share,
     * can tell the registration job from the country detection job.
     */
    private final String registerAction = "register";
    private final String countryCodeAction = "get_country_code";
    /**
     * Must stay a final int initialized from a literal, because onActivityResult uses it as a
     * switch case label, and a case label needs a compile-time constant.
     */
    private final int requestCode = 1;
    private View continueButton;
    private EditText phoneInput;
    private TextView errorText;
    private TextView agreeText;
    private CheckBox agreeCheckBox;
    private TextView countryCodeText;
    private View countryCodeButton;
    /**
     * Holds the dial code as shown or saved, possibly with a leading '+'. The Continue handler
     * strips the '+' in place, so after one tap it holds digits only. Null means no code is known
     * yet, and Continue then shows an error.
     */
    private String countryCode;
    /**
     * Holds the trimmed input with one leading zero removed, kept in a field so the confirm
     * dialog's OK listener can read it.
     */
    private String phoneNumber;
    private BroadcastReceiver finishReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_phonenumber);
        countryCodeText = (TextView) findViewById(R.id.tv_country_code);
        countryCodeButton = findViewById(R.id.btn_country_code);
        countryCodeButton.setOnClickListener(this);
        continueButton = findViewById(R.id.btn_continue);
        // Starts disabled; the text watcher, the checkbox listener or a restored number enables
        // it.
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(this);
        phoneInput = (EditText) findViewById(R.id.et_phone_number);
        errorText = (TextView) findViewById(R.id.tv_error);
        agreeText = (TextView) findViewById(R.id.tv_agree);
        agreeText.setOnClickListener(this);
        agreeCheckBox = (CheckBox) findViewById(R.id.chk_agree);
        // Add listener to check conditions in order to enable 'Next' button.
        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the last error message.
                errorText.setVisibility(View.GONE);
                // Input under seven characters keeps Continue disabled; from seven on, the
                // agreement checkbox decides. Example: a sixth digit leaves it off, and the
                // seventh turns it on if the box is checked.
                if (s.toString().length() < 7) {
                    continueButton.setEnabled(false);
                } else if (agreeCheckBox.isChecked())
                    continueButton.setEnabled(true);
                else
                    continueButton.setEnabled(false);
            }
        });

        // Add listener to enable/disable 'next' button when changing state of
        // agreement checkbox
        agreeCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Unchecking always disables Continue. Checking enables it as soon as the
                        // field is non-empty; this listener only tests for emptiness, not the
                        // seven-character length the text watcher uses.
                        if (!isChecked)
                            continueButton.setEnabled(false);
                        else {
                            if (phoneInput.getText().toString().length() == 0)
                                continueButton.setEnabled(false);
                            else
                                continueButton.setEnabled(true);
                        }
                    }
                });

        // Show old phone number if exists
        SharedPreferences prefs = getSharedPreferences(
                "com.bchat.preference", MODE_PRIVATE);
        // A stored number longer than two characters is restored with the cursor at its end, and
        // Continue is enabled directly without looking at the checkbox.
        String oldPhone = prefs.getString("com.bchat.phone_number", "");
        if (oldPhone != null && oldPhone.length() > 2) {
            phoneInput.setText(oldPhone);
            phoneInput.setSelection(phoneInput.getText().toString().length());
            continueButton.setEnabled(true);
        }

        // Registered here and unregistered in onDestroy, so a finish broadcast can close this
        // screen for its whole lifetime.
        registerFinishReceiver();
        // Use the country code saved before or detect it in background
        countryCode = prefs.getString("countryCode", null);

        // A saved dial code is shown at once. Otherwise detection runs through CallbackTask, and
        // onResult stores what it finds via saveCountry. If nothing is found, countryCode stays
        // null.
        if (countryCode != null)
            showCountryCode(countryCode);
        else
            requestCountryCode();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int mRequestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled pick keeps the current code.
        if (resultCode == RESULT_OK)
            switch (mRequestCode) {
                case requestCode:
                    Country country = data.getParcelableExtra("country");

                    // Set phone number with a specific country code
                    String sCountry = country.getName();
                    // Updates the field, the label and the same preference keys that saveCountry
                    // writes, so the pick is reused on the next launch.
                    countryCode = country.getDialCode();
                    countryCodeText.setText(sCountry + "(" + countryCode + ")");
                    // Save it to shared preference
                    SharedPreferences pref = getSharedPreferences(
                            "com.bchat.preference", MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("countryCode", countryCode);
                    edit.putString("countryName", country.getName());
                    edit.commit();
                    break;
            }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is dispatched first, so the touched view still receives it; the keyboard check
        // runs afterwards and only on ACTION_UP.
        boolean retVal = super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Hide soft keyboard when user touches outside the input views
            List<View> views = new ArrayList<View>();
            views.add(phoneInput);
            views.add(agreeCheckBox);
            views.add(countryCodeButton);
            views.add(agreeText);
            boolean shouldHide = true;

            for (View view : views) {
                int[] viewLocation = new int[2];
                view.getLocationOnScreen(viewLocation);
                // Converts the raw screen point into the frame of the view's parent. Raw position
                // minus the view's screen position gives the offset inside the view, and adding
                // getLeft/getTop shifts it into the frame of the bounds test. Example: a view at
                // screen x 100 with left 20, touched at raw x 150, gives x = 70, which is inside
                // if right is above 70.
                float x = event.getRawX() + view.getLeft() - viewLocation[0];
                float y = event.getRawY() + view.getTop() - viewLocation[1];
                if (x > view.getLeft() && x < view.getRight()
                        && y > view.getTop() && y < view.getBottom()) {
                    shouldHide = false;
                    break;
                }
            }

            // A touch on any of the four views keeps the keyboard open; a touch anywhere else
            // hides it.
            if (shouldHide) {
                Utils.forceHideKeyboard(this);
            }
        }

        return retVal;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_country_code:
                Intent i = new Intent(this, ChooseCountryCodeActivity.class);
                // The picked country comes back to onActivityResult under requestCode.
                startActivityForResult(i, requestCode);
                break;
            case R.id.btn_continue:
                // countryCode is null only while nothing was saved or picked and detection has not
                // produced a country.
                if (countryCode == null) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.country_code_empty);
                    return;
                }

                // Pattern.quote is needed because '+' is a regex quantifier in replaceAll.
                // Example: "+84" becomes "84".
                countryCode = countryCode.replaceAll(Pattern.quote("+"), "");
                phoneNumber = phoneInput.getText().toString().trim();

                // Utils.isPhoneNumberLike checks the format before the zero is dropped. Only one
                // leading zero is removed, so "0912345678" becomes "912345678".
                if (!Utils.isPhoneNumberLike(phoneNumber)) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.phone_invalid);
                    return;
                } else if (phoneNumber.startsWith("0")) {
                    // Drop the leading 0
                    phoneNumber = phoneNumber.substring(1);
                }

                // Without a network, only a toast is shown and no dialog opens.
                if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {

                    final ConfirmDialog dialog = new ConfirmDialog(this);

                    dialog.setContent(getString(R.string.confirm_phone_no,
                            Utils.formatPhoneNumber(countryCode, phoneNumber)));
                    // Edit closes the dialog and puts the cursor at the end of the number so the
                    // user can correct it.
                    dialog.setNegativeButton(getString(R.string.edit),
                            new ConfirmDialog.OnMessageButtonListener() {
                                @Override
                                public void onConfirm() {
                                    dialog.dismiss();
                                    phoneInput.requestFocus();
                                    phoneInput.setSelection(phoneInput.getText()
                                            .toString().length());
                                }
                            });
                    // OK starts registration with the code and number held in the fields.
                    dialog.setPositiveButton(getString(R.string.ok),
                            new ConfirmDialog.OnMessageButtonListener() {
                                @Override
                                public void onConfirm() {
                                    startRegister(countryCode, phoneNumber);
                                }
                            });

                    // Outside taps cannot dismiss the dialog, so the user must choose Edit or OK.
                    dialog.setCanceledOnTouchOutside(false);

                    dialog.show();
                } else {
                    Toast.makeText(getBaseContext(), R.string.no_connection,
                            Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.tv_agree:
                Intent terms = new Intent(this, TermsAndConditionsActivity.class);
                startActivity(terms);
                break;
        }
    }

    /**
     * Process response from server. If everything is fine, start Verifying Code
     * Activity.
     *
     * @param code  country code
     * @param phone phone number
     * @param rp    response from server
     */
    private void handleRegisterResponse(String code, String phone, String rp) {
        // A null reply ends here without any message; onResult has already hidden the progress.
        if (rp == null)
            return;
        try {
            JSONObject json = new JSONObject(rp);
            // The integer "r" selects the outcome. A value not listed below changes nothing, and a
            // missing or non-integer "r" ends in the JSONException handler.
            switch (json.getInt("r")) {
                case 0:
                    SharedPreferences prefs = getSharedPreferences(
                            "com.bchat.preference", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Counts activation requests in a rolling window. If the previous one was less
                    // than 43200000 ms (12 hours) ago, the stored total goes up by one; otherwise
                    // it restarts at 1. The timestamp then moves to now, so the window counts from
                    // the latest request. Example: two requests 6 hours apart give 2, and one 13
                    // hours after the last resets the total to 1.
                    long lastTime = prefs.getLong(
                            "com.bchat.activate_time", 0);
                    if (System.currentTimeMillis() - lastTime < 43200000L) {
                        int t = prefs.getInt(
                                "com.bchat.total_activate", 0);
                        editor.putInt("com.bchat.total_activate",
                                ++t);
                    } else {
                        editor.putInt("com.bchat.total_activate", 1);
                    }
                    editor.putLong("com.bchat.activate_time",
                            System.currentTimeMillis());
                    editor.commit();
                    // The verification screen gets the same code and number that were sent, and
                    // this screen finishes so back navigation skips it.
                    Intent intent = new Intent(this, VerifyCodeActivity.class);
                    intent.putExtra("country_code", code);
                    intent.putExtra("phone_no", phone);
                    startActivity(intent);
                    finish();
                    break;
                // Codes 1, 2, 3 and 8 all show the generic error message.
                case 1:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.error_occured);
                    break;
                case 2:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.error_occured);
                    break;
                case 3:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.error_occured);
                    break;
                case 4:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.phone_invalid);
                    break;
                case 5:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.country_code_not_support);
                    break;
                // Opens sign-in with the same code and number but keeps this screen open.
                case 6:
                    Intent toSignin = new Intent(this, SigninActivity.class);
                    toSignin.putExtra("country_code", code);
                    toSignin.putExtra("phone_no", phone);
                    startActivity(toSignin);
                    break;
                case 7:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.sms_too_much);
                    break;
                case 8:
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.error_occured);
                    break;
            }

        } catch (JSONException e) {
            // Malformed JSON is only logged, and no error is shown to the user.
            e.printStackTrace();
        }
    }

    /**
     * Start sending register request in background.
     *
     * @param code  country code
     * @param phone phone number
     */
    private void startRegister(String code, String phone) {
        // The progress shown here is hidden in onResult before the reply is handled.
        showProgressById(R.string.wait_for_activate);
        // The last slot receives the server response
        Object[] params = new Object[4];
        params[0] = registerAction;
        params[1] = code;
        params[2] = phone;
        // params[0] tags the job, and slots 1 and 2 carry the values that onResult later passes to
        // handleRegisterResponse.
        new CallbackTask(this, this).execute(params);
    }

    @Override
    public void onTaskStart() {
    }

    @Override
    public void runWork(Object... params) {
        // Runs the job named by params[0] and writes its outcome into the same array: slot 3 gets
        // a registration reply and slot 1 gets a detected country.
        String action = (String) params[0];
        if (action.equals(registerAction)) {
            String code = (String) params[1];
            String phone = (String) params[2];
            String language = Locale.getDefault().getLanguage();
            String response = Utils.requestPhoneRegistration(code, phone, 0,
                    language);
            params[3] = response;
        } else if (action.equals(countryCodeAction)) {
            // Find best country code for this device based on carrier or local
            // country
            Country c = detectCountry();
            params[1] = c;
        }

    }

    @Override
    public void onResult(Object[] result) {
        // Reads the slots that runWork filled. Only registration hides a progress indicator,
        // because detection shows none.
        String action = (String) result[0];
        if (action.equals(registerAction)) {
            hideProgress();
            handleRegisterResponse((String) result[1], (String) result[2],
                    (String) result[3]);
        } else if (action.equals(countryCodeAction)) {
            Country country = (Country) result[1];
            // A null country leaves countryCode unset and the label unchanged.
            if (country != null)
                saveCountry(country);
        }

    }

    /**
     * Listen to finish action to finish this activity.
     */
    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter(NotifyAction.ACTION_FINISH.getActionName());
        finishReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any ACTION_FINISH sent through LocalBroadcastManager closes this activity.
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                finishReceiver, filter);
    }

    /**
     * Request to send to background thread to process current country code of
     * this device.
     */
    private void requestCountryCode() {
        // The second slot receives the detected country
        Object[] params = new Object[2];
        params[0] = countryCodeAction;
        new CallbackTask(this, this).execute(params);
    }

    /**
     * Show country code to UI
     *
     * @param dialCode country dialing code
     */
    private void showCountryCode(String dialCode) {
        // Looks up the full Country for the saved dial code, so the label shows both name and code
        // and countryCode takes the Country's own form of the code.
        Country c = Utils.findCountryByDialCode(dialCode, this);
        countryCode = c.getDialCode();
        countryCodeText.setText(c.getName() + "(" + c.getDialCode() + ")");
    }

    /**
     * Get best country based on the network country or the default locale
     *
     * @return Country object
     */
    private Country detectCountry() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The mobile network's ISO country is preferred; when it is null or empty, the default
        // locale's country is used instead.
        String no = tm.getNetworkCountryIso();
        if (no == null || no.length() == 0) {
            no = Locale.getDefault().getCountry();
        }
        Country c = Utils.findCountryByCode(no, this);
        return c;
    }

    /**
     * Save country code and name to preference and show it to UI
     */
    private void saveCountry(Country c) {
        SharedPreferences prefs = getSharedPreferences(
                "com.bchat.preference", MODE_PRIVATE);
        // Writes the same keys that onCreate reads, so later launches skip detection.
        countryCode = c.getDialCode();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("countryCode", countryCode);
        edit.putString("countryName", c.getName());
        edit.commit();
        countryCodeText.setText(c.getName() + "(" + c.getDialCode() + ")");
    }


}
