/*
 * Lets the user pick a sound for either incoming messages or calls, listing the app's bundled
 * sound followed by the system notification sounds. The constructor reads the current choice for
 * the given type from the stored profile, builds the list with that entry ticked, and shows it;
 * tapping a row ticks only that row and plays a preview. OK reports the tapped sound's URI through
 * the listener method matching the type, while Cancel just closes.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalbetia.adapter.RingtoneAdapter;
import com.zalbetia.database.model.Ringtone;
import com.zalbetia.util.AppState;
import com.zalbetia.util.MediaPlayerHelper;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

public class RingtoneDialog extends Dialog {
	public static int TYPE_MESSAGE = 1;
	public static int TYPE_CALL = 2;
	private int type = TYPE_MESSAGE;
	private OnRingtoneSelectedListener listener;
	private ListView listView;
	/**
	 * Set only by a row tap, so pressing OK without tapping reports nothing even though one entry
	 * is shown ticked.
	 */
	private Ringtone selected;
	private RingtoneAdapter adapter;
	/**
	 * Stays null when there is no profile or no stored sound for this type, in which case no entry
	 * matches and the first one is ticked.
	 */
	private String currentUri = null;
	private List<Ringtone> ringtones;
	private int selectedIndex = 0;
    private Context context;
	
	public  RingtoneDialog(Context context, int item, int type, final OnRingtoneSelectedListener listener) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.ringtone_dialog);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.windowAnimations = android.R.style.Animation_Dialog;
		this.context=context;
		this.listener = listener;
		this.type = type;
		ringtones = new ArrayList<Ringtone>();

        if(AppState.myProfile !=null){
            if(this.type==TYPE_MESSAGE && AppState.myProfile.getNotifySound() !=null){
                currentUri = AppState.myProfile.getNotifySound();
            }else if(this.type==TYPE_CALL && AppState.myProfile.getCallSound() !=null){
                currentUri = AppState.myProfile.getCallSound();
            }
        }

		// Runs after currentUri is set, because loading decides which entry is ticked by comparing
		// against it.
		loadRingtones();
        listView = (ListView) findViewById(R.id.list_ringtone);

        adapter = new RingtoneAdapter(this.context, ringtones);
        listView.setAdapter(adapter);
        listView.setSelection(selectedIndex);
        adapter.notifyDataSetChanged();

        // Checks the tapped ringtone, unchecks the others and plays a preview
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (Ringtone ringtone : ringtones) {
                    if (ringtones.indexOf(ringtone) == position) {
                        ringtone.setChecked(true);
                        selected = ringtone;
                        // A fresh MediaPlayerHelper is created on each tap to play the preview.
                        MediaPlayerHelper helper=new MediaPlayerHelper();
                        helper.play(RingtoneDialog.this.context, ringtone.getUri());
                    } else
                        ringtone.setChecked(false);
                }
                selected = ringtones.get(position);
                adapter.notifyDataSetChanged();
            }
        });

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RingtoneDialog.this.dismiss();
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A type other than TYPE_MESSAGE or TYPE_CALL sends no callback; the dialog closes
				// either way.
				if (selected != null && selected.getUri() != null) {
					if (RingtoneDialog.this.type == RingtoneDialog.TYPE_MESSAGE) {
                        RingtoneDialog.this.listener.onMessageRingtoneSelected(selected.getUri().toString());
                    }
                    else if (RingtoneDialog.this.type == RingtoneDialog.TYPE_CALL)
						RingtoneDialog.this.listener.onCallRingtoneSelected(selected.getUri().toString());
				}
				RingtoneDialog.this.dismiss();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	// Lists the app's bundled sound first, then the system notification sounds
	public void loadRingtones() {
        // Entries are appended without clearing the list, so calling this again adds a second copy
        // of every sound.
        boolean isSelected = false;
		// Builds a URI to the raw sound resource msg_received in this app's package; its string
		// form is compared with currentUri and is what OK reports if this entry is chosen.
		Uri customRingtoneUri = Uri.parse("android.resource://" + AppState.appContext.getPackageName() + "/raw/msg_received");
		if (customRingtoneUri.toString().equals(currentUri)) {
            ringtones.add(new Ringtone("IMService", customRingtoneUri, true));
			isSelected = true;
        }else{
            ringtones.add(new Ringtone("IMService", customRingtoneUri, false));
        }

        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtoneManager.getCursor();
        // Each cursor row gives a title from the title column and a content URI from
        // RingtoneManager for that row's position.
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri ringtoneUri = ringtoneManager.getRingtoneUri(cursor.getPosition());
            if(ringtoneUri.toString().equals(currentUri)){
                selectedIndex = cursor.getPosition();
                ringtones.add(new Ringtone(title, ringtoneUri, true));
                isSelected = true;
            }else{
                ringtones.add(new Ringtone(title, ringtoneUri, false));
            }
        }
        // When nothing matched currentUri, the bundled sound at index 0 is ticked as the default.
        if(isSelected == false)
            try {
                ringtones.get(0).setChecked(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
	}

	public interface OnRingtoneSelectedListener {
		public void onMessageRingtoneSelected(String path);

        public void onCallRingtoneSelected(String path);
	}
}
