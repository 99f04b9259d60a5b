/*
 * Shows the user's Facebook friends who also have the app, and lets the user send or cancel friend
 * requests to them. On create it opens a Facebook session. Once the session is open with the
 * user_friends permission, loadFacebookFriends keeps the friends marked installed and uploads them
 * in batches through Utils. The list on screen comes from a SUGGEST_FRIEND local broadcast, which
 * sets contacts and friendAdapter together. The other receivers then update single rows by userId
 * as MAKE_FRIEND_DONE, MAKE_FRIEND_FAIL and UNFRIEND broadcasts come in. All four receivers are
 * registered in onCreate and unregistered in onDestroy.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbetia.adapter.SuggestionAdapter;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.zalbetia.util2.CommonUtil;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.imchat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the SuggestionAdapter's action listener, so the row actions call onAddFriend and
 * onCancelFriend here.
 */
public class FriendFacebookActivity extends BaseActivity implements SuggestionAdapter.SuggestionActionListener{
	private Session.StatusCallback sessionCallback;
	private UiLifecycleHelper uiHelper;
	private ListView friendListView;
	private ProgressBar loadingBar;
	private SuggestionAdapter friendAdapter;
	/**
	 * Null until the first SUGGEST_FRIEND broadcast. Each such broadcast replaces it together with
	 * friendAdapter, so a non-null contacts means friendAdapter is set too.
	 */
	private List<Contact> contacts;
	private TextView noFriendText;
	private BroadcastReceiver suggestReceiver;
	private BroadcastReceiver makeFriendDoneReceiver;
	private BroadcastReceiver makeFriendFailReceiver;
	private BroadcastReceiver unfriendReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion_friend);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.add_friend_by_fb);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
		
		friendListView = (ListView) findViewById(R.id.lv_friends);
		friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {

				// pos indexes contacts directly; rows only exist once the adapter built from
				// contacts has been set.
				Contact contact = contacts.get(pos);
				// A contact whose id equals AppState.myUserId opens InfoActivity instead of
				// FriendInfoActivity.
				if (contact.getUserId() != AppState.myUserId) {
					Intent i = new Intent(FriendFacebookActivity.this,
							FriendInfoActivity.class);
					i.putExtra("userId", contact.getUserId());
					startActivity(i);
				} else {
					startActivity(new Intent(FriendFacebookActivity.this,
							InfoActivity.class));
				}

			}
		});
		loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
		noFriendText = (TextView) findViewById(R.id.tv_no_friend);
		registerReceivers();

		// Acts only when the session is open. If user_friends is already granted it loads friends;
		// otherwise it requests that read permission and loads nothing on this call.
		sessionCallback = new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				if (state.isOpened()) {
					boolean hasPermission = false;
					List<String> permissions = Session.getActiveSession()
							.getPermissions();
					if (permissions != null && permissions.size() > 0) {

						for (int i = 0; i < permissions.size(); i++) {
							String temp = permissions.get(i);
							if (temp != null
									&& temp.equals("user_friends")) {
								hasPermission = true;
								break;
							}
						}
					}
					if (hasPermission) {
						loadFacebookFriends(session);
					} else {
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
								FriendFacebookActivity.this,
								Arrays.asList("user_friends"));
						Session.getActiveSession().requestNewReadPermissions(
								newPermissionsRequest);
					}
				}
			}
		};

		// The helper gets the same callback passed to openFacebookSession; onActivityResult and
		// onSaveInstanceState below forward to it.
		uiHelper = new UiLifecycleHelper(this, sessionCallback);
		uiHelper.onCreate(savedInstanceState);
		Utils.openFacebookSession(this, sessionCallback);
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The broadcast receivers are unregistered here, however the activity finishes.
		unregisterReceivers();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the Facebook SDK complete the login and permission dialogs started from
		// this activity.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_fb_friend, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:{
				onBackPressed();
				return true;
			}
			case R.id.menu_add_all:{
				// Only contacts with role 0 get a request, and the username is sent empty. Role 1
				// is set by makeFriendDoneReceiver, so contacts already added are skipped.
				if(contacts != null && contacts.size() > 0){
					for(int i=0; i<contacts.size(); i++){
						Contact contact = contacts.get(i);
						if(contact.getRole() == 0){
							sendFriendRequest(contact.getUserId(), "");
						}
					}
				}
				return true;
			}
			case R.id.menu_logout:{
				// The stored Facebook name defaults to an empty string and is only used in the
				// confirmation text.
				SharedPreferences prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
				String fbName = prefs.getString("com.bchat.fb_name", "");
				
				ConfirmDialog confirmDialog = new ConfirmDialog(this);
				confirmDialog.setContent(getString(R.string.logout_fb_confirm, fbName));
				confirmDialog.setNegativeButton(getString(R.string.no), null);
				confirmDialog.setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnMessageButtonListener() {
					
					@Override
					public void onConfirm() {
						// On confirm, logs out of Facebook, announces CLEAR_FB by local broadcast,
						// then replaces this screen with ConnectFbActivity.
						CommonUtil.logoutFacebook(FriendFacebookActivity.this);
						LocalBroadcastManager.getInstance(FriendFacebookActivity.this).sendBroadcast(new Intent(NotifyAction.CLEAR_FB.getActionName()));
						startActivity(new Intent(FriendFacebookActivity.this, ConnectFbActivity.class));
						finish();
					}
				});
				confirmDialog.setCanceledOnTouchOutside(true);
				confirmDialog.show();
				
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void registerReceivers(){
		//suggestion friend
		IntentFilter intentFilter = new IntentFilter(NotifyAction.SUGGEST_FRIEND.getActionName());
		suggestReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Hides the spinner shown since creation. An empty list shows the no-friend text
				// instead of rows.
				loadingBar.setVisibility(View.GONE);
				contacts = intent.getParcelableArrayListExtra("list_contact");
				if (contacts.size() > 0) {
					noFriendText.setVisibility(View.GONE);
				} else {
					noFriendText.setVisibility(View.VISIBLE);
				}
				friendAdapter = new SuggestionAdapter(
						FriendFacebookActivity.this, contacts);
				friendListView.setAdapter(friendAdapter);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(suggestReceiver, intentFilter);
		
		intentFilter = new IntentFilter(NotifyAction.MAKE_FRIEND_DONE.getActionName());
		makeFriendDoneReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// userId defaults to 0 when the extra is missing, and only the first contact with
				// that id is updated.
				final int userId = intent.getIntExtra("userId", 0);
				if(contacts != null){
					for(int i=0; i<contacts.size(); i++){
						Contact contact = contacts.get(i);
						if(contact.getUserId() == userId){
							// State 2 marks the row in the adapter and role 1 marks the contact
							// itself. The contact is then stored in ContactCache, and LOAD_FRIEND
							// asks for the friend list to be loaded again.
							friendAdapter.setState(userId, 2);
							
							contact.setRole(1);
							ContactCache.getInstance().putContact(contact);
							
							//send a broadcast to load friend again
							LocalBroadcastManager.getInstance(FriendFacebookActivity.this).sendBroadcast(new Intent(NotifyAction.LOAD_FRIEND.getActionName()));
							break;
						}
					}
					
					friendAdapter.notifyDataSetChanged();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendDoneReceiver, intentFilter);

		intentFilter = new IntentFilter(NotifyAction.MAKE_FRIEND_FAIL.getActionName());
		makeFriendFailReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// A failure resets the row's state to 0, the same state a cancelled request gets.
				final int userId = intent.getIntExtra("userId", 0);
				if(contacts == null){
					return;
				}
				
				for(int i=0; i<contacts.size(); i++){
					Contact contact = contacts.get(i);
					if(contact.getUserId() == userId){
						friendAdapter.setState(userId, 0);
						break;
					}
				}
				
				friendAdapter.notifyDataSetChanged();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendFailReceiver, intentFilter);
		
		intentFilter = new IntentFilter(NotifyAction.UNFRIEND.getActionName());
		unfriendReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Missing extras default to -1, so only a broadcast carrying result_code 1 and
				// type 1 changes anything.
				int result = intent.getIntExtra("result_code", -1);
				int type = intent.getIntExtra("type", -1);
				int userId = intent.getIntExtra("userId", -1);
				if(contacts == null){
					return;
				}
				
				if(result == 1){
					if(type == 1){
						//cancel request
						for(int i=0; i<contacts.size(); i++){
							Contact contact = contacts.get(i);
							if(contact.getUserId() == userId){
								friendAdapter.setState(userId, 0);
								
								// Role 0 makes the contact eligible for add-all again.
								contact.setRole(0);
								ContactCache.getInstance().putContact(contact);
								
								//send a broadcast to load friend again
								LocalBroadcastManager.getInstance(FriendFacebookActivity.this).sendBroadcast(new Intent(NotifyAction.LOAD_FRIEND.getActionName()));
								break;
							}
						}
						
						friendAdapter.notifyDataSetChanged();
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(unfriendReceiver, intentFilter);
	}
	
	private void unregisterReceivers(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(suggestReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendDoneReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendFailReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unfriendReceiver);
	}
	
	/**
	 * Needs friendAdapter, which exists once a SUGGEST_FRIEND broadcast has arrived. The row goes
	 * to state 1 before the MAKE_FRIEND packet is queued, and the done or fail receivers later
	 * move it to 2 or 0.
	 */
	private void sendFriendRequest(int userId, String username){
		friendAdapter.notifyDataSetChanged();
		friendAdapter.setState(userId, 1);
		friendAdapter.notifyDataSetChanged();
		
		//send request
		Packet p = new Packet(PacketType.MAKE_FRIEND);
		p.putValue("to", userId);
		p.putValue("toUsername", username);
		p.putValue("content", "");
		PacketSender.getInstance().enqueue(p);
	}
	
	//implement SuggestionActionListener
	@Override
	public void onAddFriend(int userId, String username) {
		sendFriendRequest(userId, username);
	}

	/**
	 * Type 1 is the value unfriendReceiver checks in its cancel branch, which returns the row to
	 * state 0 and the contact to role 0.
	 */
	@Override
	public void onCancelFriend(int userId) {
		friendAdapter.notifyDataSetChanged();
		Utils.sendUnfriendRequest(userId, 1);
	}
	
	/**
	 * Runs the friends request asynchronously. If the result is empty or any exception is thrown,
	 * the callback hides the spinner and shows the no-friend text.
	 */
	private void loadFacebookFriends(final Session currentSession){
		Request friendsRequest = Utils.buildFriendsRequest(currentSession);
		friendsRequest.setCallback(new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				try{
					List<GraphUser> friends = Utils.extractFriendList(response);
					List<Contact> fbContacts = new ArrayList<Contact>();
					if(friends.size() > 0){
						// Friends are walked from last to first, so fbContacts ends up in reverse
						// response order.
						for(int i=friends.size()-1; i>=0; i--){
							GraphUser fbFriend = friends.get(i);
							// Only friends whose installed property is present and true are kept.
							if(fbFriend.getProperty("installed") != null){
								if((Boolean)fbFriend.getProperty("installed")){
									Contact contact = new Contact();
									// The Facebook id is carried in the contact's lastMessage
									// field and sent as "id" in the upload below.
									contact.setLastMessage((String)fbFriend.getProperty("id"));
									contact.setName(((String)fbFriend.getProperty("name")));
									// A friend without picture.data.url is kept with no avatar.
									try{
										contact.setAvatarSmall(((JSONObject)fbFriend.getProperty("picture")).getJSONObject("data").getString("url"));
									}catch(Exception e){}
									String gender = (String)fbFriend.getProperty("gender");
									
									// Gender 2 is given only for "male" (any case). Female,
									// missing or any other value becomes 1.
									if(gender != null && gender.equalsIgnoreCase("male")){
										contact.setGender(2);
									}else{
										contact.setGender(1);
									}
									fbContacts.add(contact);
								}
							}
							
						}
					}
					
					if(fbContacts != null && fbContacts.size() > 0){
						// count is the number of full chunks of 20. For 45 contacts count is 2 and
						// the loop runs for i = 0, 1, 2, sending 20, 20 and 5 entries. For 7
						// contacts count is 0 and the else branch sends all 7 at once. Both paths
						// call sendFacebookContactDone after the last batch.
						int count = fbContacts.size()/20;
						
						if(count > 0){
							//send contact list to server in chunks of 20, including the last partial chunk
							for(int i=0; i*20<fbContacts.size(); i++){
								JSONArray arr = new JSONArray();
								// j always runs to the end of the chunk, but the bound check skips
								// indexes past the list in the final partial chunk.
								for(int j=i*20; j<(i+1)*20; j++){	
									if(j < fbContacts.size()){
										Contact contact = fbContacts.get(j);
										try{
											JSONObject obj = new JSONObject();
											obj.put("id", contact.getLastMessage());
											obj.put("name", contact.getName());
											obj.put("gender", contact.getGender());
											obj.put("picture", contact.getAvatarSmall());
											arr.put(obj);
										}catch(Exception e){}
									}
								}
								Utils.sendFacebookContacts(arr);
							}
							Utils.sendFacebookContactDone();
						}else{
							JSONArray arr = new JSONArray();
							for(int j=0; j<fbContacts.size(); j++){	
									Contact contact = fbContacts.get(j);
									try{
										JSONObject obj = new JSONObject();
										obj.put("id", contact.getLastMessage());
										obj.put("name", contact.getName());
										obj.put("gender", contact.getGender());
										obj.put("picture", contact.getAvatarSmall());
										arr.put(obj);
									}catch(Exception e){}
							}
							
							Utils.sendFacebookContacts(arr);
							Utils.sendFacebookContactDone();
						}
						
					}else{
						// Nothing is uploaded in this case, so the loading state is ended here
						// directly.
						loadingBar.setVisibility(View.GONE);
						noFriendText.setVisibility(View.VISIBLE);
					}
				}catch(Exception e){
					e.printStackTrace();
					loadingBar.setVisibility(View.GONE);
					noFriendText.setVisibility(View.VISIBLE);
				}
			}
		});
		friendsRequest.executeAsync();
	}


}
