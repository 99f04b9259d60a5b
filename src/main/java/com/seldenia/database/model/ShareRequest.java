/*
 * Bundles the inputs of one share action: contact, text fields, Intent, request code, flags
 * starting at 0, and an image-path list that starts empty.
 */
package com.seldenia.database.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享消息体包装实体
 */

public final class ShareRequest {

    public int flags = 0;
    public int requestCode;
    public AzContact contact;
    public String url, text, subject, title;
    public Intent intent;
    public List<String> imagePaths = new ArrayList<>();
}
