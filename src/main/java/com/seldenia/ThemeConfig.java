package com.seldenia;

import android.content.Context;

import com.seldenia.util.AppState;
import com.seldenia.util.PrefsHelper;

/**
 * Theme config
 */
@SuppressWarnings("unused")
public class ThemeConfig {

  /**
   * Lazily created singleton. Only the Context from the first getInstance call is used to load
   * settings, and later Contexts are ignored.
   */
  private static ThemeConfig instance;

  private ThemeConfig(Context context) {
    loadSettings(context);
  }

  public static ThemeConfig getInstance(Context context) {
    if (instance == null) {
      instance = new ThemeConfig(context);
    }
    return instance;
  }

  /**
   * Color of header
   */
  private int headerColor;

  /**
   * Icon color, default color is white
   */
  private int iconColor;

  /**
   * Icon set for local notification
   */
  private int notificationIcon;

  // Theme for text message

  /**
   * Text size of text message in chat screen
   */
  private int textChatSize;

  /**
   * Text color of sent text message in chat screen
   */
  private int textChatSendColor;

  /**
   * Text color of received text message in chat screen
   */
  private int textChatToColor;

  /**
   * Background text message color of sent text message in chat screen
   */
  private int bubbleSentColor;

  /**
   * Background text message color of received text message in chat screen
   */
  private int bubbleToColor;

  /**
   * Chat info icon
   */
  private int chatInfoIcon;

  /**
   * Chat call icon
   */
  private int chatCallIcon;

  /**
   * Starts as an empty array, so getExtraColorsList returns null only after setExtraColors(null).
   */
  private int[] extraColors = new int[0];

  /**
   * Get {@link #headerColor}
   *
   * @return headerColor
   */
  public int getHeaderColor() {
    return headerColor;
  }

  /**
   * Each setter stores the preference before updating the field, so a later loadSettings reads the
   * same value back.
   */
  public void setHeaderColor(int headerColor) {
    PrefsHelper.putInt("azui_color_header", headerColor);
    this.headerColor = headerColor;
  }

  /**
   * Get {@link #iconColor}
   *
   * @return iconColor
   */
  public int getIconColor() {
    return iconColor;
  }

  public void setIconColor(int iconColor) {
    PrefsHelper.putInt("azui_icon_color", iconColor);
    this.iconColor = iconColor;
  }

  /**
   * Get {@link #notificationIcon}
   *
   * @return notificationIcon
   */
  public int getNotificationIcon() {
    return notificationIcon;
  }

  public void setNotificationIcon(int notificationIcon) {
    PrefsHelper.putInt("azui_notification_icon", notificationIcon);
    this.notificationIcon = notificationIcon;
  }

  /**
   * Get {@link #textChatSize}
   *
   * @return textChatSize
   */
  public int getTextChatSize() {
    return textChatSize;
  }

  /**
   * Get {@link #textChatSendColor}
   *
   * @return textChatSendColor
   */
  public int getTextChatSendColor() {
    return textChatSendColor;
  }

  /**
   * Get {@link #textChatToColor}
   *
   * @return textChatToColor
   */
  public int getTextChatToColor() {
    return textChatToColor;
  }

  /**
   * Get {@link #bubbleSentColor}
   *
   * @return bubbleSentColor
   */
  public int getBubbleSentColor() {
    return bubbleSentColor;
  }

  /**
   * Get {@link #bubbleToColor}
   *
   * @return bubbleToColor
   */
  public int getBubbleToColor() {
    return bubbleToColor;
  }

  /**
   * Get {@link #chatCallIcon}
   *
   * @return chatCallIcon
   */
  public int getChatCallIcon() {
    return chatCallIcon;
  }

  /**
   * The caller's array is stored itself, not a copy, so the caller's later writes show through
   * getExtraColorsList.
   */
  public void setExtraColors(int[] extraColors) {
    this.extraColors = extraColors;
  }

  public int[] getExtraColorsList() {
    return extraColors;
  }

  /**
   * AppState.prefs is created here only when no one has set it yet, and always before the reads
   * below.
   */
  private void loadSettings(Context context) {
    if (AppState.prefs == null) {
      AppState.prefs = context.getSharedPreferences("com.seldenia.preference",
          Context.MODE_PRIVATE);
    }
    // A default applies only when its key is absent. The top byte 0xff makes each default color
    // fully opaque.
    headerColor = PrefsHelper.getInt("azui_color_header", 0xff3598dc);
    iconColor = PrefsHelper.getInt("azui_icon_color", 0xffffffff);
    notificationIcon = PrefsHelper.getInt("azui_notification_icon",
        R.drawable.seldenia_notify_icon);

    // Text size, text colors and bubble colors have no setters here, so only stored preferences or
    // these defaults decide them.
    textChatSize = PrefsHelper.getInt("azui_text_chat_size", 16);
    textChatSendColor = PrefsHelper.getInt("azui_text_chat_send_color", 0xff303030);
    textChatToColor = PrefsHelper.getInt("azui_text_chat_to_color", 0xff303030);
    bubbleSentColor = PrefsHelper.getInt("azui_bubble_sent_color", 0xffe6f3ca);
    bubbleToColor = PrefsHelper.getInt("azui_bubble_to_color", 0xffffffff);

    chatInfoIcon = PrefsHelper.getInt("azui_chat_info_icon",
        R.drawable.seldenia_ic_menu_info);
    chatCallIcon = PrefsHelper.getInt("azui_chat_call_icon",
        R.drawable.seldenia_ic_menu_call_white);
  }

}
