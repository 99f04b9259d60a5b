/*
 * Shows the signed-in user's profile and a menu of friend-finding and settings screens, and starts
 * the matching activity for each tapped view. onCreate opens the preference store and registers
 * three local broadcast receivers, which onDestroy removes. onCreateView binds the views that
 * those receivers and onResume write to. The Facebook row reads a stored name and opens the friend
 * list when the name is set, or the connect screen when it is empty. The nearby entry goes through
 * a network check, a location permission request on Android 6.0 and later, and a one-time
 * confirmation before it opens.
 */
package com.zalbetia.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetia.activity.AddFriendByPhoneActivity;
import com.zalbetia.activity.CalloutSettingActivity;
import com.zalbetia.activity.ConnectFbActivity;
import com.zalbetia.activity.FriendFacebookActivity;
import com.zalbetia.activity.FriendWifiActivity;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.activity.NearbyActivity;
import com.zalbetia.activity.SettingActivity;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

import net.appkraft.parallax.ParallaxScrollView;

public class MoreFragment extends LoadingFragment implements View.OnClickListener {

    /**
     * This is the same preference file that onCreateView reads the Facebook name from, and it also
     * holds the nearby-consent flag. It is set in onCreate, before the receivers are registered.
     */
    private SharedPreferences preferences;
    private TextView nameView, facebookNameView, notifyView;
    private ImageView avatarView;
    private ParallaxScrollView parallaxView;
    /**
     * An empty string means no Facebook account is connected, and this decides which screen the
     * Facebook row opens. The login and clear receivers keep it current.
     */
    private String facebookName;
    /**
     * These are registered in onCreate and unregistered in onDestroy, so they stay active for the
     * whole fragment lifetime, not just while it is visible.
     */
    private BroadcastReceiver clearFbReceiver, loginFbReceiver, notifyReceiver;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        preferences = getActivity().getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes to the cached contact show when the user comes back. If
        // the cache has no contact for the current user id, the previous name and avatar stay.
        Contact contact = ContactCache.getInstance().getContact(AppState.myUserId);
        if (contact != null) {
            nameView.setText(contact.getName());
            Utils.loadContactAvatar(getActivity(), contact.getAvatarLarge(), avatarView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        view.findViewById(R.id.btn_setting).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_info).setOnClickListener(this);
        view.findViewById(R.id.v_nearby).setOnClickListener(this);
        view.findViewById(R.id.v_wifi_friend).setOnClickListener(this);
        view.findViewById(R.id.v_fb_friend).setOnClickListener(this);
        view.findViewById(R.id.v_phone_friend).setOnClickListener(this);
        view.findViewById(R.id.btn_callout).setOnClickListener(this);

        notifyView = (TextView) view.findViewById(R.id.tv_notify);

        nameView = (TextView) view.findViewById(R.id.tv_name);
        avatarView = (ImageView) view.findViewById(R.id.im_avatar);
        facebookNameView = (TextView) view.findViewById(R.id.tv_fb_text);
        parallaxView = (ParallaxScrollView) view.findViewById(R.id.parallax);
        // The empty-string default means the length checks below never see null when the key is
        // absent. This is the same file and key that the login receiver re-reads later.
        facebookName = getActivity().getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).getString("com.bchat.fb_name", "");

        if (facebookName.length() > 0)
            facebookNameView.setText(facebookName);
        else
            facebookNameView.setText(R.string.use_fb_to_find);

        // The avatar is the image that the scroll view moves for the parallax effect.
        parallaxView.setImageViewToParallax(avatarView);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // granted ends true only when there is at least one result and every result is
        // PERMISSION_GRANTED. An empty array, as when the request is cancelled, leaves it false.
        // For example, {GRANTED, DENIED} sets true, then false, and stops.
        boolean granted = false;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                    break;
                }
            }
        }
        // Request code 0 is the code the nearby click passes to requestPermissions, so only that
        // path continues to openNearby after the user answers.
        switch (requestCode) {
            case 0:
                if (granted) openNearby();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_callout:
                startActivity(new Intent(getActivity(), CalloutSettingActivity.class));
                break;
            case R.id.v_nearby:
                // The network check comes before any permission request, so an offline user sees a
                // toast and no dialogs.
                if (!SeldeNiaUtils.isNetworkAvailable(getActivity())) {
                    SeldeNiaUtils.showCenteredToast(getActivity(), getString(R.string.network_error));
                    return;
                }
                // Runtime permissions exist from API 23. On older versions the manifest permission
                // is granted at install, so the flow goes straight on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> permissions = new ArrayList<>();
                    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    }

                    // An empty list means fine location is already granted. Otherwise the answer
                    // arrives in onRequestPermissionsResult with code 0.
                    if (permissions.size() == 0) {
                        openNearby();
                    } else {
                        String[] array = new String[permissions.size()];
                        for(int i = 0; i < permissions.size(); i++) array[i] = permissions.get(i);
                        requestPermissions(array, 0);
                    }
                } else {
                    openNearby();
                }
                break;
            case R.id.v_wifi_friend:
                startActivity(new Intent(getActivity(), FriendWifiActivity.class));
                break;
            case R.id.v_fb_friend:
                // Uses the cached name, which the receivers keep current, instead of reading
                // preferences again.
                if (facebookName.length() > 0) {
                    startActivity(new Intent(getActivity(), FriendFacebookActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), ConnectFbActivity.class));
                }
                break;
            case R.id.v_phone_friend:
                startActivity(new Intent(getActivity(), AddFriendByPhoneActivity.class));
                break;
            case R.id.btn_edit_info:
                startActivity(new Intent(getActivity(), InfoActivity.class));
                break;
            case R.id.btn_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
        }
    }

    private void openNearby() {
        // The flag defaults to false, so the first visit shows the dialog. After OK it is stored,
        // and later visits open NearbyActivity directly. Cancel has no listener and stores
        // nothing, so the dialog appears again next time.
        if (!preferences.getBoolean("vn.obberex.is_allow_nearby", false)) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.confirm), getString(R.string.nearby_confirm));
            confirmDialog.setNegativeButton(getString(R.string.cancel), null);
            confirmDialog.setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnMessageButtonListener() {
                @Override
                public void onConfirm() {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("vn.obberex.is_allow_nearby", true);
                    // commit writes synchronously, so the flag is saved before the activity
                    // starts.
                    editor.commit();
                    startActivity(new Intent(getActivity(), NearbyActivity.class));
                }
            });
            confirmDialog.show();
        } else {
            startActivity(new Intent(getActivity(), NearbyActivity.class));
        }
    }

    /**
     * Called from onCreate, where getActivity() is available. unregisterReceivers removes these
     * three receivers from the same LocalBroadcastManager.
     */
    private void registerReceivers() {
        IntentFilter clearFbFilter = new IntentFilter(NotifyAction.CLEAR_FB.getActionName());
        clearFbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clearing the name makes the next tap on the Facebook row open the connect
                // screen.
                facebookName = "";
                facebookNameView.setText(R.string.use_fb_to_find);
            }

        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clearFbReceiver, clearFbFilter);

        IntentFilter loginFbFilter = new IntentFilter(NotifyAction.LOGINED_FB.getActionName());
        loginFbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The name is read from preferences, not from the intent, so the sender of this
                // broadcast must save it first.
                facebookName = preferences.getString("com.bchat.fb_name", "");
                facebookNameView.setText(facebookName);
            }

        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginFbReceiver, loginFbFilter);

        IntentFilter notifyFilter = new IntentFilter(NotifyAction.GET_NUMBER_NOTIFICATION.getActionName());
        notifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This is the count of pending friend requests. A missing extra gives 0, and 0 or
                // less hides the badge. Any count of two or more digits shows as 9+: 7 shows "7",
                // 12 shows "9+".
                int notify = intent.getIntExtra("requestMakeFriend", 0);
                if (notify > 0) {
                    notifyView.setVisibility(View.VISIBLE);
                    String value = String.valueOf(notify);
                    if(value.length() > 1) value = "9+";
                    notifyView.setText(value);
                } else {
                    notifyView.setVisibility(View.GONE);
                }
            }

        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notifyReceiver, notifyFilter);
    }

    /**
     * Pairs with registerReceivers. Each receiver registered in onCreate is removed here in
     * onDestroy.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(clearFbReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginFbReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notifyReceiver);
    }

}
