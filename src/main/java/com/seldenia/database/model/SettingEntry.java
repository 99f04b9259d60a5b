/*
 * Key/value setting with a version, an update time and a dirty flag that starts false.
 */
package com.seldenia.database.model;

/**
 * 配置项实体
 */
public final class SettingEntry {
    public String key;
    public String value;
    public int version;
    public boolean dirty = false;
    public long updatedAt;
}
