/*
 * Plain holder for one media item's id, path, name, size, width, height and duration, written only
 * through setters; with no getters, the unused-warning suppression covers fields that are never
 * read.
 */
package com.seldenia;

/**
 * Media info
 *
 */
@SuppressWarnings("unused")
public class MediaInfo {

  private int mediaId;

  private String path;

  private String name;

  private long size;

  private int width;

  private int height;

  private int duration;

  public void setMediaId(int mediaId) {
    this.mediaId = mediaId;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }
}
