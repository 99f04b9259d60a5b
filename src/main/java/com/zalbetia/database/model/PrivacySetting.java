/*
 * Pairs a setting value and its label with the server key. The key is fixed at construction, while
 * value and label can be changed. Only value and key can be read back.
 */
package com.zalbetia.database.model;

/**
 * A privacy setting of PrivateSettingActivity: its value, the label shown for it and the key sent
 * to the server.
 */
public class PrivacySetting {
    private int value;
    private String label;
    private String key;

    public PrivacySetting(int value, String label, String key) {
        this.value = value;
        this.label = label;
        this.key = key;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }
}
