/*
 * Plain holder filled through setters. The drawable name is stored but has no getter here, so
 * callers read only the resolved resource id, which stays 0 until setDrawableResId is called.
 */
package com.welmelin.android.common.bo;

/**
 * One smiley from the smiley XML resource: its key (the img src in chat HTML), its text and its
 * drawable.
 */
public class Smiley {

    private String key;
    private String text;
    private String drawableName;
    private int drawableResId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDrawableName(String drawableName) {
        this.drawableName = drawableName;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public void setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
    }
}
