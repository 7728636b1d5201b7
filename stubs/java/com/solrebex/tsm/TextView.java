package com.solrebex.tsm;

import android.util.DisplayMetrics;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the video renderer's GL text overlay (video statistics), not the Android widget.
 * The stand-in draws no text, so the lines and place ViewPort gives it are not kept.
 */
public class TextView {

  public void SetText(String[] text, DisplayMetrics metrics) {
  }

  public void SetPosition(GL11 gl, float left, float top, int fullWidth, int fullHeight) {
  }

  public void draw(GL11 gl) {
  }
}
