package com.solrebex.tsm;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the video renderer (TSM). No video is decoded here, so the view for a call is a
 * plain View, the same for audio and video calls.
 */
public class TSM {

  TSM() {
  }

  public View createVideoView(Activity activity) {
    return new View(activity);
  }
}
