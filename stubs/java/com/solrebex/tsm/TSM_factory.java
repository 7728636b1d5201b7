package com.solrebex.tsm;

import android.app.Activity;

/**
 * Stand-in for the video renderer's factory: hands out the stand-in TSM.
 */
public class TSM_factory {

  public static TSM createTSM(Activity activity) {
    return new TSM();
  }
}
