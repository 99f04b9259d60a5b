/*
 * Shows an outgoing file attachment as a list row and drives its transfer display. bind fills the
 * name, time, file type and size, picks the status icon from message.duration and the attachment
 * icon from message.retryCount. When UnreadCountCache holds a percentage under message.chatType,
 * bind polls it every 100 ms with a Timer whose ticks are posted through the row's Handler.
 * Clicking the content starts a FileDownloadTask and polls it the same way, or opens the file,
 * depending on retryCount. Clicking the progress ring cancels a registered upload task. Both
 * polling paths share and replace the timer and handler fields.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.FileDownloadTask;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.UnreadCountCache;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.ColorPalette;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class FileSendRow extends MessageRow {
    Context context;
    View progressLayout;
    DonutProgress progress;
    Timer timer;
    /**
     * Timer ticks run on a background thread; posting through this Handler moves each view update
     * onto the thread that created the row.
     */
    Handler handler;
    private View resendButton;
    ImageView statusView;
    ImageView openIcon;
    private TextView timeView;
    private TextView nameView;
    private TextView messageView;
    private TextView typeView;
    private ImageView broadcastIcon;

    @SuppressLint("InflateParams")
    public FileSendRow(Context context, LayoutInflater inflater) {
        this.timer = new Timer();
        this.handler = new Handler();
        this.context = context;
		if( ServerConfig.TYPE_AUTO == 0 ){
			this.rowView = inflater.inflate(R.layout.seldenia_row_file_send, null);
		}
		if( ServerConfig.TYPE_AUTO == 1 ){
			this.rowView = inflater.inflate(R.layout.emma_row_file_send, null);
			// broadcastIcon is only looked up in the mode-1 layout, and bind uses it only under
			// the same mode.
			this.broadcastIcon = this.rowView.findViewById(R.id.imv_broadcast);
		}
        this.timeView = this.rowView.findViewById(R.id.tv_time);
        this.nameView = this.rowView.findViewById(R.id.tv_name);
        this.messageView = this.rowView.findViewById(R.id.tv_message);
        this.messageView.setMaxWidth(AppState.maxRowWidth);
        this.statusView = this.rowView.findViewById(R.id.im_status_sent);
        this.resendButton = this.rowView.findViewById(R.id.btn_resend);
        this.progressLayout = this.rowView.findViewById(R.id.v_pr_upload);
        this.openIcon = this.rowView.findViewById(R.id.im_open_file);
        this.progress = this.rowView.findViewById(R.id.pr_upload);
        this.typeView = this.rowView.findViewById(R.id.tv_type_file);
        this.typeView.setMaxWidth(AppState.maxRowWidth);
		if( ServerConfig.TYPE_AUTO == 1 ){
			View fileView = rowView.findViewById(R.id.v_file);
			LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) fileView.getLayoutParams();
			// The file box keeps a 3:2 width-to-height ratio. Multiplying before dividing limits
			// truncation: 300 gives 300*2/3 = 200, and 100 gives 200/3 = 66.
			mp.width = AppState.photoBoxSize;
			mp.height = AppState.photoBoxSize * 2/3;
			fileView.setLayoutParams(mp);
		}
        this.rowView.setTag(this);
    }

    @Override
    public final void bind( final IMMessage message ) {
	    if( ServerConfig.TYPE_AUTO == 1) {
	        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
	        if (contact != null) {
	            this.nameView.setText(contact.getName());
	        }
	        this.nameView.setTextColor(ColorPalette.instance.getColor(AppState.myUserId));
	        // A positive priorityLevel shows the broadcast icon; zero or below hides it.
	        if(message.priorityLevel > 0){
				this.broadcastIcon.setVisibility(View.VISIBLE);
			}
	        else{
				this.broadcastIcon.setVisibility(View.GONE);
			}
	    }
        this.timeView.setText(message.title);
        this.messageView.setText(message.content);
        String type = "";
        try {
            // The type label is the text after the last dot of the name: report.final.pdf gives
            // "pdf file", and a name with no dot gives the whole name followed by " file". Any
            // exception leaves the label empty.
            if(message.content!=null) {
                String tempTitle = message.content;
                String[] arrayTitleType = tempTitle.split("\\.");
                if (arrayTitleType != null && arrayTitleType.length > 0) {
					type = arrayTitleType[arrayTitleType.length - 1] + " file";
                }
            }
        } catch (Exception e) {
            type = "";
        }
        // message.offset holds the size. Values of 1024 or more are divided by 1024 and labelled
        // MB; smaller ones are shown unchanged with KB. For example, 2048 gives 2.00MB and 500
        // gives 500.00KB, with the decimal separator taken from the default locale.
        int length = message.offset;
        String lengh = "";
        if (length / 1024 > 0)
            lengh = String.format("%.2f", length / 1024f) + "MB";
        else
            lengh = String.format("%.2f", (float) length) + "KB";

        this.typeView.setText(type + " - " + lengh);
        // retryCount 0 shows the download icon and 1 shows the open icon; any other value leaves
        // the icon image as it was.
        if (message.retryCount == 0) {
            this.openIcon.setImageResource(R.drawable.seldenia_ic_download_file);
        } else if (message.retryCount == 1) {
            this.openIcon.setImageResource(R.drawable.seldenia_ic_open_file);
        }
        // A count under chatType is read as the percentage of a running transfer. The polling task
        // starts at once and repeats every 100 ms, and each tick hops to the Handler's thread
        // before it touches any view.
        if(UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(message.chatType)){
            statusView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            openIcon.setVisibility(View.GONE);
            TimerTask tt = new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if(UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(message.chatType)){
                                progress.setVisibility(View.VISIBLE);
                                progressLayout.setVisibility(View.VISIBLE);
                                statusView.setVisibility(View.GONE);
                                openIcon.setVisibility(View.GONE);
                                int nlen = UnreadCountCache.UnreadCountCacheHolder.getInstance().getCount(message.chatType);
                                StringBuilder append = new StringBuilder("Running progress: messageId=").append(message.chatType).append(" progress=").append(nlen).append("%");
                                progress.setProgress(nlen);
                                // At 100 the message is set to duration 1 and saved, the count is
                                // removed so later ticks and binds see no transfer, the normal
                                // icons return, and the timer is stopped.
                                if(nlen == 100){
                                    message.duration = 1;
									AppState.dbHelper.updateMessageDelivery(message);
                                    UnreadCountCache.UnreadCountCacheHolder.getInstance().removeCount(message.chatType);
                                    progress.setVisibility(View.GONE);
                                    progressLayout.setVisibility(View.GONE);
                                    statusView.setVisibility(View.VISIBLE);
                                    openIcon.setVisibility(View.VISIBLE);
                                    if(timer != null) {
                                        timer.cancel();
                                        timer.purge();
                                    }
                                }
                            }else{
                                progress.setVisibility(View.GONE);
                                progressLayout.setVisibility(View.GONE);
                                statusView.setVisibility(View.VISIBLE);
                                openIcon.setVisibility(View.VISIBLE);
                                // This cancel belongs to the enclosing TimerTask, so only this
                                // task stops repeating once the count is gone.
                                cancel();
                            }
                        }
                    });
                }
            };
            // Cancelling the previous timer first stops an earlier polling task from updating
            // these views alongside the new one.
            if(timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer();
            timer.schedule(tt,  0, 100);
        } else if(timer != null) {
            timer.cancel();
        }
        // These resets are applied synchronously, so any progress display comes from the posted
        // ticks that run afterwards and override them.
        this.resendButton.setVisibility(View.GONE);
        this.progress.setVisibility(View.GONE);
        this.progressLayout.setVisibility(View.GONE);
        this.openIcon.setVisibility(View.VISIBLE);
        this.statusView.setVisibility(View.VISIBLE);
        // duration selects the status icon: -3 shows error plus the resend button, -2 hides it, -1
        // shows blocked, 1 sending, 2 sent, 3 delivered, and 6 hides it and shows the progress
        // ring. Other values leave it visible with its previous image.
        switch (message.duration) {
            case -3:
                this.statusView.setImageResource(R.drawable.seldenia_message_error);
                this.resendButton.setVisibility(View.VISIBLE);
                break;
            case -2:
                this.statusView.setVisibility(View.GONE);
                break;
            case -1:
                this.statusView.setImageResource(R.drawable.seldenia_message_block);
                break;
            case 1:
                this.statusView.setImageResource(R.drawable.seldenia_message_sending);
                break;
            case 2:
                // Sent messages with msgStatus 4 or 2 hide the status icon, although its image is
                // still set.
                if(message.msgStatus == 4 || message.msgStatus == 2){
                    this.statusView.setVisibility(View.GONE);
                }
                this.statusView.setImageResource(R.drawable.seldenia_message_sent);
                break;
            case 3:
                this.statusView.setImageResource(R.drawable.seldenia_message_delivered);
                break;
            case 6:
                this.statusView.setVisibility(View.GONE);
                this.progress.setVisibility(View.VISIBLE);
                this.openIcon.setVisibility(View.GONE);
                break;
        }
        this.getContentView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(message != null){
                    // A copy in the cache "file" directory, named after message.content, counts as
                    // downloaded while thumbnail still equals jumpUrl. The row then records the
                    // local path and retryCount 1 before deciding what the click does.
                    File nfile = new File(SeldeNiaUtils.getCacheSubDir(AppState.appContext, "file"), message.content);
                    if(nfile.exists() && message.thumbnail.equals(message.jumpUrl)){
                        message.thumbnail = nfile.getAbsolutePath();
                        message.retryCount = 1;
                        AppState.dbHelper.updateMessageAttachment(message);
                    }
                    StringBuilder path = new StringBuilder("Open file: path=").append(message.thumbnail);
					if (message.retryCount == 0) {
						// A download starts only when no count is held for this chatType, so
						// clicks during a running transfer start nothing.
						if (!UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(message.chatType)) {
							FileDownloadTask task = new FileDownloadTask(message);
							// From API 11 onward the task runs on the shared thread pool rather
							// than the serial default executor.
							if (Build.VERSION.SDK_INT >= 11) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								task.execute();
							}
							// The progress-ring click below looks tasks up in this same registry
							// by chatType.
							DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, task);
							final IMMessage pending = message;
							timer = new Timer();
							handler = new Handler();
							final TimerTask tt = new TimerTask() {
								public void run() {
									handler.post(new Runnable() {
										public void run() {
											if (UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(pending.chatType)) {
												progress.setVisibility(View.VISIBLE);
												progressLayout.setVisibility(View.VISIBLE);
												openIcon.setVisibility(View.GONE);
												int nlen = UnreadCountCache.UnreadCountCacheHolder.getInstance().getCount(pending.chatType);
												StringBuilder append = new StringBuilder("Running progress: messageId=").append(pending.chatType).append(" progress=").append(nlen).append("%");
												progress.setProgress(nlen);
												// Completion removes the count, switches to the open
												// icon, saves retryCount 1 so later binds show the
												// file as downloaded, stops polling and shows the
												// saved path in a toast.
												if (nlen == 100) {
													UnreadCountCache.UnreadCountCacheHolder.getInstance().removeCount(pending.chatType);
													progress.setVisibility(View.GONE);
													progressLayout.setVisibility(View.GONE);
													openIcon.setVisibility(View.VISIBLE);
													openIcon.setImageResource(R.drawable.seldenia_ic_open_file);
													try {
														pending.retryCount = 1;
														AppState.dbHelper.updateMessageAttachment(pending);
													} catch (Exception e) {
														e.printStackTrace();
													}
													if (timer != null) {
														timer.cancel();
														timer.purge();
													}
													File nfile = new File(SeldeNiaUtils.getCacheSubDir(AppState.appContext, "file"), pending.content);
													SeldeNiaUtils.showCenteredToast(context, context.getString(R.string.seldenia_done_download, nfile.getAbsolutePath()));
												}
											} else {
												progress.setVisibility(View.GONE);
												progressLayout.setVisibility(View.GONE);
												openIcon.setVisibility(View.VISIBLE);
											}
										}
									});
								}
							};
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							timer = new Timer();
							timer.schedule(tt, 0, 100);
						}
					}
					else if (message.retryCount == 1) {
						// If the local copy is gone, the message goes back to retryCount 0, the
						// change is broadcast and saved, and the row shows the download icon again
						// with a notice.
						if (nfile.exists()) {
							SeldeNiaUtils.openFile(nfile.getAbsolutePath());
						} else {
							message.retryCount = 0;
							BroadcastSender.broadcastDownloadComplete(message.chatType, message.retryCount);
							AppState.dbHelper.updateMessageAttachment(message);
							progressLayout.setVisibility(View.GONE);
							openIcon.setVisibility(View.VISIBLE);
							openIcon.setImageResource(R.drawable.seldenia_ic_download_file);
							SeldeNiaUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.seldenia_file_not_found_download_again));
						}
					}
					else if (message.retryCount == 2) {
						// retryCount 2 opens the path held in thumbnail directly, without checking
						// the cache directory.
						SeldeNiaUtils.openFile(message.thumbnail);
					}
                }
            }
        });
        this.progress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Cancels the task registered under chatType and broadcasts a local deletion.
                    // If no task is registered, or it is not a FileUploadTask, the exception is
                    // swallowed and nothing is broadcast.
                    FileUploadTask task = (FileUploadTask) DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().getTask(message.chatType);
                    task.cancel();
                    BroadcastSender.broadcastMessageDeletedLocally(message.chatType);
                } catch (Exception ex) {

                }
            }
        });
    }

    @Override
    public final View getRowView() {
        return this.rowView;
    }
}
