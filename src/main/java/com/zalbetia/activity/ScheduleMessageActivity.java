/*
 * Shows the user's scheduled messages in a paged pull-to-refresh list and lets them open, add or
 * delete one. Requests go out as packets through PacketSender, and answers arrive as local
 * broadcasts. The list receiver merges each page into the messages list shared with the adapter.
 * The delete receiver removes the matching entry and its local database rows, then starts a
 * CallbackTask whose runWork rebuilds or deletes the conversation summary for that user id. The
 * page, loading and canRefresh fields coordinate scrolling, pull-to-refresh and replies, so only
 * one next-page load is pending at a time.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbetia.adapter.ScheduleMessageAdapter;
import com.zalbetia.database.helper.DatabaseHelper;
import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScheduleMessageActivity extends BaseActivity implements TaskCallback{

	private ProgressBar loadingBar;
	private PullToRefreshListView listView;
	private BroadcastReceiver getMessagesReceiver, deleteMessageReceiver;
	private ScheduleMessageAdapter adapter;
	private TextView emptyText;
	/**
	 * Page last requested; when it is 1, the reply handler rebuilds the list from scratch.
	 */
	private int page = 1;
	/**
	 * True from the moment the scroll listener asks for the next page until a list reply arrives,
	 * so further scrolling queues no more loads.
	 */
	private boolean loading = false;
	private Handler handler = new Handler();
	/**
	 * Shared with the adapter; every change here is followed by notifyDataSetChanged.
	 */
	private List<IMMessage> messages = new ArrayList<IMMessage>();
	/**
	 * Loading row added to the list while a next page is fetched.
	 */
	private View footerView;
	private final int addRequestCode = 1;
	/**
	 * User id whose conversation runWork recomputes; the delete receiver sets it just before
	 * requestConversationUpdate and resets it to -1 otherwise.
	 */
	private int userId = -1;
	private final String updateConversationAction = "update_conversation";
	/**
	 * False until the first list reply arrives, so pull-to-refresh does nothing before then.
	 */
	boolean canRefresh = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_message);
		setupActionBar();
		initViews();
		setupListListeners();
		registerReceivers();
		// Only the first page is requested here; receivers are registered just above so its reply
		// is not missed.
		loadMessages(page);
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.schedule_message);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
		
		ImageButton btnAdd = (ImageButton) findViewById(R.id.btn_menu_right);
		btnAdd.setImageResource(R.drawable.ic_add);
		btnAdd.setVisibility(View.VISIBLE);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScheduleMessageActivity.this, AddScheduleMessageActivity.class);
				// A RESULT_OK return with addRequestCode makes onActivityResult reload from page
				// 1.
				startActivityForResult(intent, addRequestCode);
			}
		});
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so it can be added to and removed from the list repeatedly.
		footerView = inflater.inflate(R.layout.loading_footer, null);
		listView = (PullToRefreshListView) findViewById(R.id.lv_messages);
		adapter = new ScheduleMessageAdapter(this, messages);
		listView.setAdapter(adapter);
		// Registered on the inner ListView, whose positions include the pull-to-refresh header
		// row.
		registerForContextMenu(listView.getRefreshableView());
		loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
		emptyText = (TextView) findViewById(R.id.tv_no_message);
	}
	
	private void setupListListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions are shifted by one for the header: with 3 messages, positions 1 to 3
				// map to indices 0 to 2, and position 4, such as the loading footer, is ignored.
				if (position > messages.size()) {
					return;
				}
				IMMessage message = messages.get(position - 1);
				// The detail screen reads these five extra keys; the message fields feed them
				// exactly as written here.
				Intent intent = new Intent(ScheduleMessageActivity.this, ScheduleMessageDetailActivity.class);
				intent.putExtra("fullname", message.getLocation());
				intent.putExtra("text", message.getContent());
				intent.putExtra("is_sent", message.isRead());
				intent.putExtra("date", message.getTagLine());
				intent.putExtra("hour", message.getDescription());
				startActivity(intent);
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting page to 1 makes the reply handler clear the list before adding the
				// fresh first page.
				if(canRefresh) {
					Log.i("TAG", "pull to refresh");
					page = 1;
					loadMessages(page);
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Needs a scrolled list with the last row in view: with 10 rows, firstVisibleItem
				// 5 and 5 visible, 5 + 5 >= 10 starts one load, and loading blocks repeats.
				if (firstVisibleItem > 0) {
					if (firstVisibleItem + visibleItemCount >= totalItemCount
							&& !loading) {
						loading = true;
						((ListView) listView.getRefreshableView())
								.addFooterView(footerView);
						// The next page is requested after a one-second delay; page is incremented
						// only when the runnable runs.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								loadMessages(++page);
							}
						}, 1000);
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Receivers are removed on back as well as in onDestroy.
		super.onBackPressed();
		unregisterReceivers();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case addRequestCode:
				page = 1;
				// Clearing before the reload avoids showing stale rows while page 1 is fetched.
				messages.clear();
				adapter.notifyDataSetChanged();
				loadMessages(page);
				break;

			default:
				break;
			}
		}
	}
	
	private void registerReceivers() {
		IntentFilter getMessagesFilter = new IntentFilter(
				NotifyAction.GET_SCHEDULE_MESSAGE.getActionName());
		getMessagesReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Uses the page field rather than the reply's page extra, so a reply to a page-1
				// request replaces the list and later pages are appended.
				if(page==1) {
					messages.clear();
				}
				loadingBar.setVisibility(View.GONE);
				listView.onRefreshComplete();
				// Lets the scroll listener request another page.
				loading = false;
				final int resultCode = intent.getIntExtra(
						"result_code", 0);
				final int pageNumber = intent.getIntExtra("page", 0);
				final ArrayList<IMMessage> listMessage = intent
						.getParcelableArrayListExtra("list_message");
				
				messages.addAll(listMessage);
				// result_code 1 means success; for page 1, an empty list shows the empty text,
				// otherwise the footer is removed.
				if (resultCode == 1) {
					if(pageNumber==1) {
						if(messages.size()==0) {
							emptyText.setVisibility(View.VISIBLE);
						} else {
							emptyText.setVisibility(View.GONE);
							((ListView) listView.getRefreshableView()).removeFooterView(footerView);
						}
					}
				} else {
					SeldeNiaUtils.showCenteredToast(ScheduleMessageActivity.this, getString(R.string.get_schedule_msg_fail));
				}

				// The footer added for a later page is removed whether or not that request
				// succeeded.
				if (pageNumber > 1) {
					((ListView) listView.getRefreshableView()).removeFooterView(footerView);
				}
				adapter.notifyDataSetChanged();
				// From the first reply on, pull-to-refresh is allowed.
				canRefresh = true;
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				getMessagesReceiver, getMessagesFilter);
		
		IntentFilter deleteMessageFilter = new IntentFilter(NotifyAction.DELETE_SCHEDULE_MESSAGE.getActionName());
		deleteMessageReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				// Cleared before the search, so a reply with no matching message leaves userId at
				// -1.
				userId = -1;
				int resultCode = intent.getIntExtra("result_code", 0);
				int id = intent.getIntExtra("message_id", 0);
				if(resultCode == 1) {
					for(int i = 0; i < messages.size(); i++) {
						// Messages are matched by getReadStatus against message_id, the same value
						// sent as msgId when deleting; only the first match is removed.
						if (messages.get(i).getReadStatus() == id) {
							DatabaseHelper dbhelper = new DatabaseHelper(context);
							dbhelper.deleteMessages(messages.get(i).getToId(), messages.get(i).getReadStatus());
							userId = messages.get(i).getToId();
							// Started before the entry leaves the list; runWork reads userId from
							// the field when it runs, so userId must not change before then.
							requestConversationUpdate();
							messages.remove(i);
							break;
						}
					}
					adapter.notifyDataSetChanged();
					
					if(messages.size()==0) {
						emptyText.setVisibility(View.VISIBLE);
					}
				} else {
					SeldeNiaUtils.showCenteredToast(ScheduleMessageActivity.this, getString(R.string.delete_schedule_msg_fail));
				}
			}
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(deleteMessageReceiver, deleteMessageFilter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, R.id.menu_delete_schedule_message, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the list's first row is the pull-to-refresh header, as in onItemClick
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		IMMessage message = messages.get(info.position - 1);
		showProgressById(R.string.loading);
		// Only sends the delete request; the row disappears when deleteMessageReceiver gets a
		// success reply.
		Packet packet = new Packet(PacketType.SCHEDULE_MESSAGE_DELETE);
		packet.putValue("msgId", message.getReadStatus());
		PacketSender.getInstance().enqueue(packet);
		return true;
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				deleteMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				getMessagesReceiver);
	}
	
	/**
	 * The reply is handled by getMessagesReceiver as a GET_SCHEDULE_MESSAGE broadcast.
	 */
	private void loadMessages(int page) {
		Packet packet = new Packet(PacketType.SCHEDULE_MESSAGE_VIEW_LIST);
		packet.putValue("page", page);
		PacketSender.getInstance().enqueue(packet);
	}
	
	/**
	 * A single action string tells runWork which work to do.
	 */
	private void requestConversationUpdate() {
		Object[] params = new Object[1];
		params[0] = updateConversationAction;
		new CallbackTask(this, this).execute(params);
	}

	/**
	 * No progress is shown for the conversation update.
	 */
	@Override
	public void onTaskStart() {
	}

	@Override
	public void runWork(Object... params) {
		// Recomputes the stored conversation summary for userId after a local delete.
		final String action = (String) params[0];
		if (action.equals(updateConversationAction)) {
			// kept separate from the schedule list shown by the adapter
			List<IMMessage> conversationMessages = AppState.dbHelper.getMessages(userId);
			boolean empty = false;
			ConversationConfig config = AppState.dbHelper
					.getConversation(userId);
			// With messages left, the list is reversed and date separators are inserted; its last
			// element then supplies the preview.
			if (conversationMessages.size() == 0) {
				empty = true;
			} else {
				Collections.reverse(conversationMessages);
				conversationMessages = Utils.insertDateSeparators(conversationMessages);
			}
			boolean wrong = false;
			// wrong is true only when a conversation record exists; with none, nothing is changed
			// or broadcast.
			if (config != null) {
				wrong = true;
			}
			if (wrong) {
				// With no messages left, the conversation is deleted and a DELETE_CONVERSATION
				// broadcast carries the user id to listeners.
				if (empty) {
					AppState.dbHelper.deleteConversation(userId);
					final Intent intent2 = new Intent(
							NotifyAction.DELETE_CONVERSATION.getActionName());
					intent2.putExtra("userId", userId);
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent2);
				}
				else {
					IMMessage m = conversationMessages.get(conversationMessages.size() - 1);

					config.setMaxRetries(userId);

					String preview = "";
					// Send status values come in pairs mapped to one preview: 1-2 use the text
					// itself, 3-4 photo, 5-6 location, 7-8 voice, 9-10 emotion; any other value
					// leaves the preview empty.
					switch (m.getSendStatus()) {
					case 1:
					case 2:
						preview = m.getContent();
						break;
					case 3:
					case 4:
						preview = getString(R.string.photo_message);
						break;
					case 5:
					case 6:
						preview = getString(R.string.location_msg);
						break;
					case 7:
					case 8:
						preview = getString(R.string.voice_msg);
						break;
					case 9:
					case 10:
						preview = getString(R.string.emotion);
						break;
					}

					// Fields of the last message are copied into the config before it is saved and
					// UPDATE_CONVERSATION is broadcast with no extras.
					config.setHost(preview);
					config.setToken(m.getSenderName());
					config.setPort(m.getSendStatus());
					config.setVersion(1);
					config.setBatchSize(m.getReadStatus());
					config.setThreads(1);
					config.setEndpoint(SeldeNiaUtils.formatMessageDate(m.getSenderName(), this));
					config.setLastSeq(m.getSeq());
					if (wrong) {
						AppState.dbHelper.updateConversation(config);
						final Intent intent2 = new Intent(
								NotifyAction.UPDATE_CONVERSATION
										.getActionName());
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								intent2);
					}
				}
			}
		}
	}

	/**
	 * Empty because results reach the screen through broadcasts.
	 */
	@Override
	public void onResult(Object[] returnObj) {
		
	}
}
