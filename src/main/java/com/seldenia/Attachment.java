/*
 * Plain holder for an attachment's title, count, URL and MIME type, filled through setters; no
 * code here reads the fields back.
 */
package com.seldenia;

public class Attachment {

  private String title;

  private int count;

  private String url;

  private String mimeType;

  public void setTitle(String title) {
    this.title = title;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }
}
