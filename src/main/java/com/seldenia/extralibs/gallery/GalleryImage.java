/*
 * Bean with private fields and plain getters and setters; selected tracks whether this picture is
 * picked.
 */
package com.seldenia.extralibs.gallery;

import java.io.Serializable;

/**
 * One picture of the device gallery. Serializable, because the picker returns the selection as
 * the "listImageSelected" extra.
 */
public class GalleryImage implements Serializable {
    /**
     * Fixed so that a serialized selection can still be read back by this class after compatible
     * changes to it.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String path;
    private String name;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
