/*
 * Sends a password-reset request for an entered email and shows how the reset will be delivered.
 * The Done menu item validates the text and starts a CallbackTask. onTaskStart shows progress,
 * runWork posts the request and stores the reply in responseBody, and onResult hides progress and
 * lets showResetResult parse that field. responseBody is the only state shared by the background
 * step and the UI step, so runWork must set it before onResult reads it.
 */
package com.zalbetia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbetia.util2.HttpUtil;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.TaskCallback;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity for processing reset password request to server.
 *
 */
public class ForgotPasswordActivity extends BaseActivity implements
        TaskCallback {
    private EditText emailInput;
    private String email;
    private TextView resultText;
    /**
     * Holds the raw server reply, written by sendResetRequest and read by showResetResult.
     */
    private String responseBody;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-in animation is paired with the reverse animation in onBackPressed.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.forgot_password);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);

        bar.setBackgroundDrawable(getResources().getDrawable(R.color.app_color));
        bar.setTitle(R.string.reset_password);
        emailInput = (EditText) findViewById(R.id.txt_text);
        resultText = (TextView) findViewById(R.id.tv_result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                // The text is trimmed before validation, so input made only of spaces counts as
                // empty.
                email = emailInput.getText().toString().trim();
                if (isEmailValid()) startResetRequest(email);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean retVal = super.dispatchTouchEvent(ev);

        int[] viewLocation = new int[2];
        emailInput.getLocationOnScreen(viewLocation);
        // Only the vertical position is tested. The raw Y is converted into the parent frame of
        // emailInput, and an ACTION_UP above or below the field's band hides the keyboard,
        // wherever it falls horizontally.
        float y = ev.getRawY() + emailInput.getTop() - viewLocation[1];
        if (ev.getAction() == MotionEvent.ACTION_UP
                && (y < emailInput.getTop() || y > emailInput.getTop()
                + emailInput.getHeight())) {
            SeldeNiaUtils.hideKeyboard(this);
        }
        return retVal;
    }

    private boolean isEmailValid() {
        boolean valid = false;
        // Checks length only: empty input and input under 5 characters show different toasts. No
        // format is checked, so "abcde" passes.
        if (email.length() == 0) {
            SeldeNiaUtils.showCenteredToast(this, getString(R.string.usename_email_empty));
        } else if (email.length() < 5) {
            SeldeNiaUtils.showCenteredToast(this, getString(R.string.usename_email_invalid));
        } else
            valid = true;
        return valid;
    }

    private void startResetRequest(String email) {
        new CallbackTask(this, this).execute(email);
    }

    private void sendResetRequest(String email) {
        Map<String, String> headers = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        String url = com.seldenia.util.ApiUrls.serverUrl("https://api.example/api/public_html/user/forgotpassword");
        // The email is posted as the multipart field "email", and the reply replaces any earlier
        // one.
        responseBody = HttpUtil.httpPostMultipart(url, null, params);
    }

    private void showResetResult() {
        String body = responseBody;
        try {
            // A null reply shows nothing and keeps the previous result text.
            if (body == null) return;

            JSONObject json = new JSONObject(responseBody);
            int r = json.getInt("r");

            // r == 1 means success, and "type" picks the message: 1 uses phoneNumber, 2 uses
            // email, and 3 uses email and username. Any other type shows empty text. r == -1 shows
            // the invalid-email message, and any other r shows the failure text.
            if (r == 1) {
                int type = json.getInt("type");
                String content = "";
                switch (type) {
                    case 1:
                        content = getString(R.string.reset_pass_by_phone,
                                json.getString("phoneNumber"));
                        break;
                    case 2:
                        content = getString(R.string.reset_pass_by_email,
                                json.getString("email"));
                        break;
                    case 3:
                        content = getString(R.string.reset_pass_by_username,
                                json.getString("email"),
                                json.getString("username"));
                        break;
                }
                resultText.setText(content);
                // Makes the phone number or email inside the message tappable.
                Linkify.addLinks(resultText, Linkify.ALL);
            } else if (r == -1) {
                resultText.setText(getString(R.string.invalid_email));
            } else {
                resultText.setText(getString(R.string.reset_pass_fail));
            }

        } catch (Exception e) {
            // Malformed responses are ignored
        }
    }

    /**
     * TaskCallback overriding methods
     **/
    @Override
    public void onTaskStart() {
        showProgressById(R.string.loading);
    }

    @Override
    public void runWork(Object... params) {
        String email = (String) params[0];
        sendResetRequest(email);
    }

    @Override
    public void onResult(Object[] result) {
        hideProgress();
        showResetResult();
    }
}
