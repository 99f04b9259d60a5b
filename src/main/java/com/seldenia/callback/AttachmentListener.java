/*
 * One callback per button, each without arguments or a result, so an implementer must gather any
 * input it needs from its own state.
 */
package com.seldenia.callback;

/**
 * The chat screen's answers to the buttons of the chat bar and its attach panel, as
 * ChatInputController calls them.
 */
public interface AttachmentListener {
    void onSend();

    void onPhoto();

    void onCamera();

    void onLocation();

    void onFile();

    void onVoice();

    void onDraw();

    /**
     * The sticker-store button of the sticker panel.
     */
    void onDownload();

    void onVideo();

    void onTask();
}
