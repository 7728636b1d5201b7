package com.solrebex.tsm;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the video renderer's call-quality scale overlay. The stand-in draws no overlay, so
 * the level and place ViewPort gives it are not kept.
 */
public class QualityScale {

  public void SetLevel(int qualityLevel) {
  }

  public void InitScale(float right, float top, int fullWidth, int fullHeight) {
  }

  public void draw(GL11 gl) {
  }
}
