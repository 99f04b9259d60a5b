/*
 * Lists the friend requests the user has received, page by page, and lets the user accept or
 * reject one request or all of them. Pages are requested with VIEW_PENDDING_FRIEND packets and
 * shown from LOAD_FRIEND_REQUEST broadcasts. The fields page, isLoading and noMore coordinate the
 * pull-to-refresh reload with the next-page load triggered by scrolling. Accepting or rejecting
 * sends MAKE_FRIEND_RESPONSE packets, and the matching broadcast removes that request from the
 * list. Opening the screen also resets the unread room count and the badge.
 */
package com.zalbetia.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbetia.adapter.RequestReceivedAdapter;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.service.NotificationHelper;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestReceivedActivity extends BaseActivity implements RequestReceivedAdapter.RequestActionListener {
	private View loadingFooter;
	private List<Contact> requests = new ArrayList<Contact>();
	private PullToRefreshListView requestListView;
	private RequestReceivedAdapter requestAdapter;
	private ProgressBar loadingBar;
	private TextView emptyText;
	private BroadcastReceiver loadReceiver;
	private BroadcastReceiver responseReceiver;
	/**
	 * While page is 1, the next reply replaces the list; for higher pages the reply is appended.
	 */
	private int page = 1;
	private boolean isLoading = false;
	/**
	 * Set from is_nomore on each reply; while true, scrolling fetches no further page.
	 */
	private boolean noMore;
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request_received);
		
		// Clears the room unread count and republishes the counts, keeping only the group count.
		AppState.unreadRoomCount = 0;
		BroadcastSender.sendNumberNotification(0, AppState.unreadGroupCount);
		NotificationHelper.updateBadgeCount();
		
		setupActionBar();
		findViews();
		setupListeners();
		registerReceivers();
		
		requestPendingFriends(page, 0);
	}
	
	private void setupActionBar(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.friend_req_receive);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_suggest_friend, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
			case android.R.id.home:{
				onBackPressed();
				break;
			}
			case R.id.action_add_all:{
				try{
	    			// Accepts every listed request with res 1. The progress is hidden in
	    			// responseReceiver when a response arrives.
	    			if(requests.size() > 0){
	    				showProgressById(R.string.loading);
	    				for(Contact contact : requests){
	    					Packet packet = new Packet(PacketType.MAKE_FRIEND_RESPONSE);
		    				packet.putValue("res", 1);
		    				packet.putValue("username", "");
		    				packet.putValue("userId", contact.getUserId());
		    				PacketSender.getInstance().enqueue(packet);
	    				}
	    			}
	    		}catch(Exception e){}
				break;
			}
			case R.id.action_delete_all:{
				ConfirmDialog confirmDialog = new ConfirmDialog(this);
				confirmDialog.setContent(getString(R.string.delete_friend_suggestion));
				confirmDialog.setNegativeButton(getString(R.string.cancel), null);
				confirmDialog.setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnMessageButtonListener() {
					@Override
					public void onConfirm() {
						try{
			    			if(requests.size() > 0){
			    				showProgressById(R.string.loading);
			    				for(Contact contact : requests){
			    					Packet packet = new Packet(PacketType.MAKE_FRIEND_RESPONSE);
				    				// After the user confirms, every listed request is rejected
				    				// with res 0.
				    				packet.putValue("res", 0);
				    				packet.putValue("username", "");
				    				packet.putValue("userId", contact.getUserId());
				    				PacketSender.getInstance().enqueue(packet);
			    				}
			    			}
			    		}catch(Exception e){}
					}
				});
				confirmDialog.setCanceledOnTouchOutside(true);
				confirmDialog.show();
				break;
			}
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}
	
	@SuppressLint("InflateParams")
	private void findViews(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingFooter = inflater.inflate(R.layout.loading_footer, null);
		
		requestListView = (PullToRefreshListView) findViewById(R.id.lv_requests);
		loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
		emptyText = (TextView) findViewById(R.id.tv_no_reuqest);
	}
	
	private void setupListeners(){
		requestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions are offset by one: position 1 maps to requests[0], and positions
				// outside 1..size are ignored.
				if(position < 1 || position > requests.size()){
					return;
				}
				Contact request = requests.get(position - 1);
				Intent intent = new Intent(FriendRequestReceivedActivity.this, FriendInfoActivity.class);
				intent.putExtra("userId", request.getUserId());
				startActivity(intent);
			}
		});
		
		requestListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires only after the list has scrolled (firstVisibleItem > 0) and the last item
				// is visible. isLoading blocks repeats until loadReceiver clears it.
				if(firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount){
					if(!isLoading && !noMore){
						isLoading = true;
						ListView listView = (ListView)requestListView.getRefreshableView();
						listView.addFooterView(loadingFooter);
						// The footer shows for one second before page is incremented and the next
						// page is requested.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								requestPendingFriends(++page, 0);
							}
						}, 1000);
					}
				}
			}
		});
		
		requestListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refresh restarts at page 1, so the reply rebuilds the adapter.
				page = 1;
				requestPendingFriends(page, 0);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Both receivers are unregistered on this back path and again in onDestroy.
		unregisterReceivers();
	}
	
	@Override
	public void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}
	
	private void registerReceivers(){
		IntentFilter intentFilter = new IntentFilter(NotifyAction.LOAD_FRIEND_REQUEST.getActionName());
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every reply ends the refresh and clears isLoading, even when request_type is not
				// 0.
				requestListView.onRefreshComplete();
				isLoading = false;
				int type = intent.getIntExtra("request_type", -1);
				noMore = intent.getBooleanExtra("is_nomore", false);
				
				if(type == 0){
					// On page 1 the list and adapter are replaced. On later pages the footer is
					// removed and the users are appended to the same list.
					if(page == 1){
						loadingBar.setVisibility(View.GONE);
						requests = intent.getParcelableArrayListExtra("users");
						requestAdapter = new RequestReceivedAdapter(FriendRequestReceivedActivity.this, requests);
						requestListView.setAdapter(requestAdapter);
						if(requests.size() == 0){
							emptyText.setVisibility(View.VISIBLE);
						}
					}else{
						ListView listView = (ListView)requestListView.getRefreshableView();
						listView.removeFooterView(loadingFooter);
						ArrayList<Contact> users = intent.getParcelableArrayListExtra("users");
						requests.addAll(users);
						requestAdapter.notifyDataSetChanged();
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, intentFilter);
		
		intentFilter = new IntentFilter(NotifyAction.MAKE_FRIEND_RESPONSE.getActionName());
		responseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				int resultCode = intent.getIntExtra("result_code", -1);
				if(resultCode == 1){
					int userId = intent.getIntExtra("userId", 0);
					// Only the first request with the matching userId is removed. Type 1 means it
					// was accepted, which gives role 2 in ContactCache and triggers a LOAD_FRIEND
					// reload.
					for(int i=0; i<requests.size(); i++){
						if(requests.get(i).getUserId() == userId){
							Contact contact = requests.get(i);
							requests.remove(i);
							
							int type = intent.getIntExtra("type", -1);
							if(type == 1){
								//accept
								contact.setRole(2);
								ContactCache.getInstance().putContact(contact);
								
								//send a broadcast to load friend again
								LocalBroadcastManager.getInstance(FriendRequestReceivedActivity.this).sendBroadcast(new Intent(NotifyAction.LOAD_FRIEND.getActionName()));
							}
							
							break;
						}
					}
					
					requestAdapter.notifyDataSetChanged();
					
					if(requests.size() == 0){
						emptyText.setVisibility(View.VISIBLE);
					}
				}else{
					// Any result_code other than 1, including a missing one (-1), only shows a
					// failure toast.
					SeldeNiaUtils.showCenteredToast(FriendRequestReceivedActivity.this, getString(R.string.make_friend_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, intentFilter);
	}
	
	private void unregisterReceivers(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
	}
	
	/**
	 * Static, so it can be called without an instance. loadReceiver acts only on request_type 0,
	 * which is the type this screen passes.
	 */
	public static void requestPendingFriends(int page, int requestType){
		Packet p = new Packet(PacketType.VIEW_PENDDING_FRIEND);
        p.putValue("page", page);
        p.putValue("requestType", requestType);
        PacketSender.getInstance().enqueue(p);
	}

	@Override
	public void onAction(int position, int action) {
		showProgressById(R.string.loading);
		// position indexes requests directly, without the one-item offset used by the click
		// listener. action is sent as res, as the menu's add-all sends 1 and delete-all sends 0.
		Contact contact = requests.get(position);
		Packet packet = new Packet(PacketType.MAKE_FRIEND_RESPONSE);
		packet.putValue("res", action);
		packet.putValue("username", "");
		packet.putValue("userId", contact.getUserId());
		PacketSender.getInstance().enqueue(packet);
	}
}
