/*
 * Plain mutable holder of two flags, audio and video, both false until set, with no rule linking
 * one to the other.
 */
package com.welmelin.android.common.module;

public class License {
    private boolean isAudioEnabled;
    private boolean isVideoEnabled;

    public boolean isAudioEnabled() {
        return isAudioEnabled;
    }

    public void setAudioEnabled(boolean isAudioEnabled) {
        this.isAudioEnabled = isAudioEnabled;
    }

    public boolean isVideoEnabled() {
        return isVideoEnabled;
    }

    public void setVideoEnabled(boolean isVideoEnabled) {
        this.isVideoEnabled = isVideoEnabled;
    }
}
