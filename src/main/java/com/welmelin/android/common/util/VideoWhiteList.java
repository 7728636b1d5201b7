/*
 * Tells whether the device model, Build.MODEL, appears case-insensitively as the name attribute of
 * a device element in R.xml.white_list. The first call parses the resource and caches the answer
 * in this instance's fields; later calls return the cached value. Parse errors are swallowed, and
 * the device then counts as not listed.
 */
package com.welmelin.android.common.util;

import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;

import org.xmlpull.v1.XmlPullParser;

public class VideoWhiteList {

  private boolean isInit;
  private boolean isDeviceInList;

  public boolean isDeviceInList() {
    if (isInit) return isDeviceInList;
    XmlResourceParser parser =
        ClientCommonApplication.getInstance().getResources().getXml(R.xml.white_list);
    String model = Build.MODEL;
    try {
      parser.next();
      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if ("device".equals(name)) {
            String device = parser.getAttributeValue(null, "name");
            if (!TextUtils.isEmpty(device) && model.equalsIgnoreCase(device)) {
              isDeviceInList = true;
              break;
            }
          }
        }
        eventType = parser.next();
      }

    } catch (Exception e) {
    }
    // Set even after an exception, so a failed parse is not retried.
    isInit = true;
    return isDeviceInList;
  }
}
