/*
 * Mutable holder for one user's profile: gender, level, age, last-seen time, unread count, status,
 * nickname, score, avatar URL, bio, location, followers, rating, signature and display name.
 * Numbers start at zero and strings at null until they are set.
 */
package com.seldenia;

public class UserProfile {

  private int gender;

  private int level;

  private int age;

  /**
   * Unlike the int fields, this is a long, so it can hold values beyond the int range.
   */
  private long lastSeen;

  private int unreadCount;

  private int status;

  private String nickname;

  private int score;

  private String avatarUrl;

  private String bio;

  private String location;

  private int followers;

  /**
   * Stored as a double, so a fractional rating is kept exactly as it was set.
   */
  private double rating;

  private String signature;

  private String displayName;

  /**
   * Gender, level, unread count, status, bio and followers have setters but no getters, so this
   * class never hands them back.
   */
  public void setGender(int gender) {
    this.gender = gender;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getAge() {
    return age;
  }

  public void setAge(int age) {
    this.age = age;
  }

  public long getLastSeen() {
    return lastSeen;
  }

  public void setLastSeen(long lastSeen) {
    this.lastSeen = lastSeen;
  }

  public void setUnreadCount(int unreadCount) {
    this.unreadCount = unreadCount;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public int getScore() {
    return score;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public void setBio(String bio) {
    this.bio = bio;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public void setFollowers(int followers) {
    this.followers = followers;
  }

  public double getRating() {
    return rating;
  }

  public void setRating(double rating) {
    this.rating = rating;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
}
