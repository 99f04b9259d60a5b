/*
 * Holds a ringtone's title and sound uri, both fixed at construction, with a checked flag that can
 * be toggled as rows are picked.
 */
package com.zalbetia.database.model;

import android.net.Uri;

/**
 * A ringtone row of RingtoneDialog: its title, its sound uri and whether it is checked.
 */
public class Ringtone {
    private String name;
    private Uri uri;
    private boolean checked;

    public Ringtone(String name, Uri uri, boolean checked) {
        this.name = name;
        this.uri = uri;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
