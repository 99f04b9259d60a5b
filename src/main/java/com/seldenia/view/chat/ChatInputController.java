/*
 * Ties a chat input bar, its slide-up drawer (the CusKeyboardWidget) and the soft keyboard
 * together so that only one of them fills the space under the bar. Two global layout listeners
 * follow the chat bar height and the screen area the keyboard covers. From these they derive
 * topOffset, the drawer's top position, store it in preferences and report a pixel position to
 * heightListener, always adding the action bar height. Button clicks switch which of the sticker,
 * attach and voice panels is visible, or pass the action to the AttachmentListener. Keyboard
 * events from CusRelativeLayout and the drawer's open, close and scroll callbacks coordinate
 * through the suppressKeyboard, keyboardHidden and pendingShowKeyboard flags.
 */
package com.seldenia.view.chat;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.activity.BaseActivity;
import com.seldenia.callback.AttachmentListener;
import com.seldenia.callback.Callbacks;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

/**
 * Acts as listener for four sources: touches on the input field, the drawer's open, close and
 * scroll events, and the container's keyboard shown and hidden events.
 */
public class ChatInputController implements
        View.OnTouchListener,
        CusKeyboardWidget.OnDrawerOpenListener,
        CusKeyboardWidget.OnDrawerCloseListener,
        CusKeyboardWidget.OnDrawerScrollListener,
        CusRelativeLayout.KeyboardListener {

    private BaseActivity activity;
    private AttachmentListener chatActionListener;
    /**
     * Receives a pixel position: either topOffset plus the action bar height, or the root height
     * minus the chat bar height plus the action bar height.
     */
    private Callbacks.IndexListener heightListener;
    CusKeyboardWidget keyboardWidget;
    private View rootLayout;

    private View chatBarView;
    private View stickerButtonView;
    private View attachPanelView;
    private View voicePanelView;

    private EditText inputEditText;
    private View emojiMenuView;
    private View moreMenuView;
    private View sendButtonView;

    private View attachVoiceView;
    private View attachPhotoView;
    private View attachCameraView;
    private View attachFileView;
    private View attachLocationView;
    private View attachDrawView;
    private View attachVideoView;
    private View attachTaskView;
    private View downloadView;

    /**
     * Each view looked up here is dereferenced without a null check, so the container and widget
     * layouts must contain every id used below.
     */
    public ChatInputController(BaseActivity activity, final CusRelativeLayout layoutContainer, CusKeyboardWidget keyboardWidget,
                               AttachmentListener listener, Callbacks.IndexListener callback) {
        this.activity = activity;
        this.chatActionListener = listener;
        this.heightListener = callback;
        this.rootLayout = layoutContainer;
        this.keyboardWidget = keyboardWidget;

        // The stored value includes the chat bar height (see the commit below); with no stored
        // value the default is half the screen height, e.g. 1920 gives 960.
        topOffset = AppState.prefs.getInt("chat_top_offset",
                AppState.screenSize.y / 2);
        new StringBuilder("CREATE mTopOffset = ").append(topOffset);
        this.keyboardWidget.setTopOffset(topOffset);
        keyboardWidget.keepOpen = true;
        // Registers so that CusRelativeLayout's measure pass calls onKeyboardShown and
        // onKeyboardHidden here.
        layoutContainer.keyboardListeners.add(this);

        final View chatBar = layoutContainer.findViewById(R.id.v_chatbar);
        chatBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
                // chatBarHeight reads 0 if the bar was not laid out when the constructor ran, so
                // the first pass subtracts the whole bar height. This turns the stored value back
                // into a drawer top, e.g. stored 1100 with a 120 px bar gives 980.
                if (chatBarHeight != chatBar.getHeight()) {
                    int heightDif = chatBar.getHeight() - chatBarHeight;
                    chatBarHeight = chatBar.getHeight();
                    // Moves the drawer top by the same amount the bar grew, e.g. the bar going
                    // from 120 to 180 moves topOffset from 900 to 840.
                    topOffset = topOffset - heightDif;
                    new StringBuilder("setOffsetKeyboard mTopOffset = ").append(topOffset);
                    ChatInputController.this.keyboardWidget.setTopOffset(topOffset);

                    // With the drawer open, the reported edge is the drawer top; with it closed,
                    // it is the top of the chat bar in the last known root height.
                    if (ChatInputController.this.keyboardWidget.isOpen)
                        ChatInputController.this.heightListener.onIndex(topOffset + actionBarHeight);
                    else
                        ChatInputController.this.heightListener.onIndex(lastRootHeight - chatBarHeight + actionBarHeight);
                }
            }
        });

        final View containerAlias = layoutContainer;
        layoutContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
                Rect windowVisibleDisplayFrame = new Rect();
                containerAlias.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                int screenHeight = containerAlias.getRootView().getHeight();

                // The keyboard covers the strip between the bottom of the visible frame and the
                // bottom of the root view, e.g. 1920 - 1100 = 820 px.
                int keyboardHeight = screenHeight - windowVisibleDisplayFrame.bottom;

                // Zero means no keyboard. A repeated height is skipped, so the offset is
                // recomputed and saved only when the keyboard size changes.
                if (keyboardHeight > 0)
                    if (keyboardHeight != lastKeyboardHeight) {
                        lastKeyboardHeight = keyboardHeight;

                        // Only a covered area above 15% of the screen counts as a soft keyboard
                        if (lastKeyboardHeight > screenHeight * 0.15) {
                            // The drawer is sized to the keyboard: its top goes right above the
                            // chat bar in the container's current height, e.g. with the 15%
                            // threshold on 1920 being 288, an 820 px keyboard passes.
                            topOffset = containerAlias.getHeight() - chatBarHeight;

                            // Posted so it runs after the current layout pass; it then waits 50 ms
                            // on the UI thread before applying the new offset and hiding the
                            // drawer.
                            containerAlias.post(new Runnable() {

                                @Override
                                public final void run() {
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception ignored) { }
                                    new StringBuilder("setOffsetKeyboard mTopOffset = ").append(topOffset);
                                    ChatInputController.this.keyboardWidget.setTopOffset(topOffset);
                                    ChatInputController.this.keyboardWidget.hideDrawer();

                                    if (ChatInputController.this.keyboardWidget != null) {
                                        heightListener.onIndex(topOffset + actionBarHeight);
                                    }
                                }
                            });

                            SharedPreferences.Editor editor = AppState.prefs.edit();
                            // Saved with the chat bar height added back, which is the form the
                            // constructor reads and the chat bar listener later subtracts.
                            editor.putInt("chat_top_offset", topOffset + chatBarHeight);
                            editor.commit();
                        }
                    }

                // Root height changes are reported only while the drawer is closed. lastRootHeight
                // is cached for onDrawerOpened and for the chat bar listener's closed case.
                if (containerAlias.getHeight() > 0 && lastRootHeight != containerAlias.getHeight()) {
                    if (ChatInputController.this.keyboardWidget != null) {
                        if (!ChatInputController.this.keyboardWidget.isOpen && heightListener != null)
                            heightListener.onIndex(containerAlias.getHeight() - chatBarHeight + actionBarHeight);
                    }

                    lastRootHeight = containerAlias.getHeight();
                }
            }
        });

        // The sticker, attach and voice panels are the three drawer panels; every click handler
        // below that changes them makes at most one visible.
        chatBarView = keyboardWidget.findViewById(R.id.v_chatbar);
        stickerButtonView = keyboardWidget.findViewById(R.id.v_sticker);
        attachPanelView = keyboardWidget.findViewById(R.id.v_attach);
        voicePanelView = keyboardWidget.findViewById(R.id.v_voice);

        inputEditText = (EditText) keyboardWidget.findViewById(R.id.et_chat);
        emojiMenuView = keyboardWidget.findViewById(R.id.menu_chat_attach_emoji);
        moreMenuView = keyboardWidget.findViewById(R.id.menu_chat_attach_more);
        sendButtonView = keyboardWidget.findViewById(R.id.btn_send);

        attachVoiceView = keyboardWidget.findViewById(R.id.btn_attach_voice);
        attachPhotoView = keyboardWidget.findViewById(R.id.btn_attach_photo);
        attachCameraView = keyboardWidget.findViewById(R.id.btn_attach_camera);
        attachFileView = keyboardWidget.findViewById(R.id.btn_attach_file);
        attachLocationView = keyboardWidget.findViewById(R.id.btn_attach_location);
        attachDrawView = keyboardWidget.findViewById(R.id.btn_attach_draw);
        attachVideoView = keyboardWidget.findViewById(R.id.btn_attach_video);
        attachTaskView = keyboardWidget.findViewById(R.id.btn_attach_task);
        downloadView = keyboardWidget.findViewById(R.id.btn_download);

        ImageView im_Photo = (ImageView) keyboardWidget
                .findViewById(R.id.im_attach_photo);
        ImageView im_Camera = (ImageView) keyboardWidget
                .findViewById(R.id.im_attach_camera);
        ImageView im_File = (ImageView) keyboardWidget
                .findViewById(R.id.im_attach_file);
        ImageView im_Location = (ImageView) keyboardWidget
                .findViewById(R.id.im_attach_location);
        ImageView im_Voice = (ImageView) keyboardWidget
                .findViewById(R.id.im_attach_voice);
        ImageView im_Paint = (ImageView) keyboardWidget
                .findViewById(R.id.im_attach_paint);
        ImageView im_Video = (ImageView) keyboardWidget
                .findViewById(R.id.im_attach_video);
        ImageView im_Task = (ImageView) keyboardWidget
                .findViewById(R.id.im_attach_task);

        // Icons are replaced only when this config value is 1; otherwise the layout's own images
        // stay.
        if (ServerConfig.TYPE_AUTO == 1) {
            im_Photo.setImageResource(R.drawable.emma_attach_photo);
            im_Camera.setImageResource(R.drawable.emma_attach_camera);
            im_File.setImageResource(R.drawable.emma_attach_file);
            im_Location.setImageResource(R.drawable.emma_attach_location);
            im_Voice.setImageResource(R.drawable.emma_attach_voice);
            im_Paint.setImageResource(R.drawable.emma_attach_paint);
            im_Video.setImageResource(R.drawable.seldenia_ic_video);
            im_Task.setImageResource(R.drawable.emma_attach_task);
        }

        moreMenuView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Set before hiding the keyboard, so the following onKeyboardHidden skips closing
                // the drawer and the attach panel stays open.
                suppressKeyboard = true;
                ChatInputController.this.keyboardWidget.hideDrawer();
                SeldeNiaUtils.hideKeyboard(ChatInputController.this.activity, inputEditText);
                attachPanelView.setVisibility(View.VISIBLE);
                stickerButtonView.setVisibility(View.GONE);
                voicePanelView.setVisibility(View.GONE);
            }
        });

        emojiMenuView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Same sequence as the more menu, but the sticker panel is the one left visible.
                suppressKeyboard = true;
                ChatInputController.this.keyboardWidget.hideDrawer();
                SeldeNiaUtils.hideKeyboard(ChatInputController.this.activity, inputEditText);
                stickerButtonView.setVisibility(View.VISIBLE);
                attachPanelView.setVisibility(View.GONE);
                voicePanelView.setVisibility(View.GONE);
            }
        });

        sendButtonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                chatActionListener.onSend();
            }
        });

        inputEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // The same hide-drawer, show-keyboard step also runs on focus change and in
                // onTouch, so any way into the field brings the keyboard back.
                ChatInputController.this.keyboardWidget.hideDrawer();
                SeldeNiaUtils.showKeyboard(ChatInputController.this.activity, inputEditText);
            }
        });

        attachPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                chatActionListener.onPhoto();
            }
        });
        attachCameraView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                chatActionListener.onCamera();
            }
        });
        attachLocationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                chatActionListener.onLocation();
            }
        });
        attachFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                chatActionListener.onFile();
            }
        });
        attachVoiceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Unlike the emoji and more menus, this leaves suppressKeyboard unchanged, so
                // whether the keyboard hide also closes the drawer depends on its earlier value.
                ChatInputController.this.keyboardWidget.hideDrawer();
                SeldeNiaUtils.hideKeyboard(ChatInputController.this.activity, inputEditText);
                stickerButtonView.setVisibility(View.GONE);
                attachPanelView.setVisibility(View.GONE);
                voicePanelView.setVisibility(View.VISIBLE);
                chatActionListener.onVoice();
            }
        });
        attachDrawView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                chatActionListener.onDraw();
            }
        });
        downloadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                chatActionListener.onDownload();
            }
        });
        attachVideoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                chatActionListener.onVideo();
            }
        });
        attachTaskView.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                chatActionListener.onTask();
            }
        });
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                ChatInputController.this.keyboardWidget.hideDrawer();
                SeldeNiaUtils.showKeyboard(ChatInputController.this.activity, inputEditText);
            }
        });

        keyboardWidget.setOnDrawerOpenListener(this);
        keyboardWidget.setOnDrawerCloseListener(this);
        keyboardWidget.setOnDrawerScrollListener(this);

        // Baseline used by the chat bar listener to compute height differences; actionBarHeight is
        // added to every position reported to heightListener.
        chatBarHeight = chatBarView.getHeight();
        actionBarHeight = (int) activity.getResources().getDimension(
                R.dimen.seldenia_actionbar_height);
    }

    /**
     * True from an emoji or more click until the keyboard shows again or the drawer is scrolled;
     * while true, a keyboard hide leaves the drawer open.
     */
    boolean suppressKeyboard = false;
    /**
     * Starts true and is updated only by the container's keyboard callbacks.
     */
    private boolean keyboardHidden = true;
    /**
     * Set by showKeyboardIfNeeded and onDrawerOpened, cleared in onDrawerClosed, so
     * showKeyboardIfNeeded acts at most once per drawer opening.
     */
    boolean pendingShowKeyboard = false;

    @Override
    public final void onKeyboardShown() {
        keyboardHidden = false;
        keyboardWidget.hideDrawer();
        // Cleared so that the next keyboard hide closes the drawer again, unless a panel click
        // sets it first.
        suppressKeyboard = false;
    }

    @Override
    public final void onKeyboardHidden() {
        keyboardHidden = true;
        // If hide keyboard when was clicked on other panel, do not hide other panel and keep my PanelWidget opened
        if (!suppressKeyboard) {
            hideKeyboardDelayed();
        }
    }

    /**
     * Acts only while the drawer is open and no request is pending. With the keyboard hidden it
     * clears the panels and closes the drawer; otherwise it hides the keyboard, and the resulting
     * hide event closes the drawer unless suppressKeyboard is set.
     */
    public final synchronized void showKeyboardIfNeeded() {
        if (keyboardWidget.isOpen && !pendingShowKeyboard) {
            pendingShowKeyboard = true;

            if (keyboardHidden) {
                hideAttachPanels();
            } else {
                SeldeNiaUtils.hideKeyboard(activity, inputEditText);
            }
        }
    }

    private synchronized void hideAttachPanels() {
        if (keyboardWidget != null && keyboardWidget.isOpen) {
            stickerButtonView.setVisibility(View.GONE);
            attachPanelView.setVisibility(View.GONE);
            voicePanelView.setVisibility(View.GONE);
            hideKeyboardDelayed();
        }
    }

    private final String TAG = ChatInputController.class.getSimpleName();

    /**
     * Posted to the root layout so the close runs after the current event; isOpen is checked again
     * at run time because the drawer may have closed in the meantime.
     */
    private void hideKeyboardDelayed() {
        rootLayout.post(new Runnable() {

            @Override
            public final void run() {
                if (keyboardWidget != null && keyboardWidget.isOpen) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    keyboardWidget.closeDrawer();
                }
            }
        });
    }

    /**
     * Last non-zero container height seen by the container's layout listener.
     */
    private int lastRootHeight;
    /**
     * Last positive keyboard height; starts at 0, so any first keyboard triggers a recompute.
     */
    private int lastKeyboardHeight;
    private int chatBarHeight;
    private int actionBarHeight;

    @Override
    public final void onDrawerClosed() {
        // After closing, the reported edge is the drawer's top position.
        if (heightListener != null) {
            heightListener.onIndex(topOffset + actionBarHeight);
        }

        // Clearing this lets showKeyboardIfNeeded act again on the next opening.
        pendingShowKeyboard = false;
    }

    /**
     * The drawer's top position in pixels, shared by both layout listeners, the keyboard callbacks
     * and the drawer callbacks.
     */
    private int topOffset;

    @Override
    public final synchronized void onDrawerScrolled() {
        // A manual drag ends the panel-click suppression, so a later keyboard hide can close the
        // drawer.
        suppressKeyboard = false;
    }

    @Override
    public final synchronized void onDrawerOpened() {
        if (heightListener != null) {
            // While the drawer is open, the reported edge is the top of the chat bar within the
            // last root height.
            heightListener.onIndex(lastRootHeight - chatBarHeight + actionBarHeight);
        }
        pendingShowKeyboard = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.et_chat) {
            keyboardWidget.hideDrawer();
            SeldeNiaUtils.showKeyboard(ChatInputController.this.activity, inputEditText);
        }
        // Returning false leaves the event unconsumed, so the EditText still handles it normally,
        // including its click listener.
        return false;
    }
}
