/*
 * Shows the call history with one party and offers call, message, contact-info and delete actions.
 * onCreate reads the intent extras, builds or looks up an AzContact whose remark is passed as the
 * party id to each SeldeNiaSdk call, and wires the buttons. onResume reloads the messages field
 * and rebuilds the history rows every time the screen comes back, so the list follows database
 * changes made while it was hidden. The delete button acts on whatever the last onResume loaded,
 * and the Android lifecycle runs onResume before the user can tap anything.
 */
package com.seldenia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.storage.MessageDatabase;
import com.seldenia.util.AppState;
import com.seldenia.util.DateUtils;
import com.seldenia.view.dialog.ConfirmDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentDetailActivity extends BaseActivity {
    private String seldeNiaUserId;
    private String contactName;
    String phoneNumber;
    /**
     * Defaults to 20 when the extra is absent. Type 20 selects the intent-built contact, the
     * call-out path and the phone-number query; any other value uses the cached contact, free
     * calls and loadRecentMessages.
     */
    int type;
    /**
     * Key for both the ContactCache2 lookup and loadRecentMessages; defaults to 0 when the extra
     * is missing.
     */
    private int userId;
    AzContact contact = null;
    private View btnCall, btnMessage, btnViewContactInfo, btnDeleteHistory;
    private TextView tvName, tvPhoneNumber;
    private LinearLayout historyLayout;
    /**
     * Replaced by each onResume. The delete action walks this list, so it removes the rows loaded
     * last time, including any whose row failed to render.
     */
    List<IMMessage> messages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_recent_detail);
        seldeNiaUserId = getIntent().getStringExtra("seldeNiaUserId");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        contactName = getIntent().getStringExtra("name");
        userId = getIntent().getIntExtra("userId", 0);
        type = getIntent().getIntExtra("type", 20);
        // For type 20 there is no cache lookup; the contact lives only for this screen and is
        // built from the name and id extras.
        if (type == 20) {
            contact = new AzContact();
            contact.setName(contactName);
            // The remark holds the seldeNiaUserId, and every button passes getRemark() as the other
            // party's id.
            contact.setRemark(seldeNiaUserId);
        } else {
            // Any other type takes the contact from the shared cache by the int userId extra.
            contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
        }

       getSupportActionBar().setTitle(R.string.seldenia_call_details);
        btnCall = findViewById(R.id.btn_call);
        btnMessage = findViewById(R.id.btn_message);
        btnViewContactInfo = findViewById(R.id.btn_view_contact_info);
        btnDeleteHistory = findViewById(R.id.btn_delete_history);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvPhoneNumber = (TextView) findViewById(R.id.tv_phone_number);
        historyLayout = (LinearLayout) findViewById(R.id.v_history);
        // Type 20 hides messaging and contact info, leaving call and delete, and the name label
        // gets the call-out prefix instead of the call prefix.
        if (type == 20) {
            btnMessage.setVisibility(View.GONE);
            btnViewContactInfo.setVisibility(View.GONE);
            tvName.setText(getString(R.string.seldenia_call_out) + " " + contact.getName());
        } else {
            tvName.setText(getString(R.string.seldenia_call) + " " + contact.getName());
        }
        tvPhoneNumber.setText(phoneNumber);
        // An absent or empty number hides the label rather than leaving a blank line.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            tvPhoneNumber.setVisibility(View.GONE);
        }
        btnCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 20 dials through startCallOut, which also receives the phone number; other
                // types use startFreeCall with only id, name and sort name.
                if (type == 20) {
                    SeldeNiaSdk.getInstance().startCallOut(RecentDetailActivity.this, contact.getRemark(), contact.getName(), contact.getSortName(), phoneNumber);
                } else {
                    SeldeNiaSdk.getInstance().startFreeCall(RecentDetailActivity.this, contact.getRemark(), contact.getName(), contact.getSortName());
                }
            }
        });
        btnMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SeldeNiaSdk.getInstance().startChatActivity(RecentDetailActivity.this, contact.getRemark(), contact.getName(), contact.getSortName());
            }
        });
        btnViewContactInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No screen is opened here; the remark id is handed to the SDK's connection-state
                // listener through onText.
                SeldeNiaSdk.getInstance().getConnectionStateListener().onText(contact.getRemark());
            }
        });
        btnDeleteHistory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog dialog = new ConfirmDialog(RecentDetailActivity.this);
                dialog.setMessage(getString(R.string.seldenia_discard_change));
                dialog.setNegativeButton(getString(R.string.seldenia_cancel), null);
                dialog.setPositiveButton(getString(R.string.seldenia_ok), new ConfirmDialog.ButtonCallback() {
                    @Override
                    public void onClick() {
                        // Deletes each message by msgId from the latest onResume load, then closes
                        // the screen.
                        for (IMMessage msg : messages) {
                            AppState.dbHelper.deleteMessage(msg.msgId);
                        }
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public void onResume() {
        super.onResume();
        // Type 20 history comes from a direct query: at most 100 rows with the same phone_number
        // and type 20, highest id first.
        if (type == 20) {
            MessageDatabase dbHelper = AppState.dbHelper;
            List<IMMessage> history = new ArrayList<>();
            String[] args = {String.valueOf(phoneNumber), "20"};
            Cursor cursor = dbHelper.writableDb.rawQuery("SELECT * FROM messages WHERE phone_number =? AND type = ?  ORDER BY id DESC LIMIT 100",
                    args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        history.add(MessageDatabase.cursorToMessage(cursor));
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // When the cursor is null, history stays empty, so no rows are shown and delete
            // removes nothing.
            messages = history;
        } else {
            // Other types load through loadRecentMessages keyed by the userId extra.
            messages = AppState.dbHelper.loadRecentMessages(userId);
        }
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        historyLayout.removeAllViews();
        for (IMMessage message : messages) {
            try {
                ImageView imstatus;
                TextView tvNote, tvDate, tvTime;
                View row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.seldenia_row_call_history,null);
                tvDate = row.findViewById(R.id.tv_date);
                tvTime = row.findViewById(R.id.tv_time);
                tvNote = row.findViewById(R.id.tv_call_time);
                imstatus = row.findViewById(R.id.im_state);
                // localPath carries the timestamp as a 14-digit yyyyMMddHHmmss string; a parse
                // failure jumps to the catch below, which skips only that row and keeps looping.
                Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(message.localPath);
                tvDate.setText(DateUtils.getDayOfWeekName(date, getBaseContext()) + ", " + DateUtils.formatDate(date.getTime(), "dd/MM/yyyy"));
                tvTime.setText(DateUtils.formatDate(date.getTime(), "HH:mm"));
                tvNote.setText(message.content);
                // msgType 16 shows seldenia_ic_call_miss when duration is 7 and
                // seldenia_ic_call_to otherwise, 17 shows seldenia_ic_call_sent, and any other
                // type hides the icon.
                switch (message.msgType) {
                    case 16:
                        imstatus.setVisibility(View.VISIBLE);
                        if (message.duration == 7) {
                            imstatus.setImageResource(R.drawable.seldenia_ic_call_miss);
                        } else {
                            imstatus.setImageResource(R.drawable.seldenia_ic_call_to);
                        }
                        break;
                    case 17:
                        imstatus.setVisibility(View.VISIBLE);
                        imstatus.setImageResource(R.drawable.seldenia_ic_call_sent);
                        break;
                    default:
                        imstatus.setVisibility(View.GONE);
                        break;
                }
                historyLayout.addView(row);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation behaves like back. Every item is reported as handled, since true is
        // returned even when the id is not home.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
