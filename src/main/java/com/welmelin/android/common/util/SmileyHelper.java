/*
 * Loads smiley definitions from two XML resources into static maps and converts message text
 * between plain form and an HTML form in which smileys are <img> tags. initSmileysMap fills
 * smileysMap (key to Smiley) and smileysKeyMap (text to key) and must run before any lookup, or
 * every lookup finds nothing. strToHtml escapes text and turns smiley texts into <img src='key'/>.
 * filterHtml goes the other way: it strips p, u and br tags, turns known img tags back into smiley
 * text and decodes entities.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.bo.Smiley;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SmileyHelper {
  private static final String TAG = Log.getTagClient(SmileyHelper.class);

  public static final String smily_html_format = "<img src='%1$s'/>";
  /**
   * Placeholder put around a key before escaping, so the tag's <, > and space are not turned into
   * entities; toXmlCharacter leaves its brackets and letters alone.
   */
  public static final String temp_smiley_html_format =
      "[SMILYIMG_START]%1$s[SMILYIMG_END]";

  /**
   * Named entities that filterHtml decodes, looked up with the leading & and trailing ; included;
   * any entity not listed stays in the text.
   */
  private static final Map<String, String> htmlCharMap =
      new HashMap<String, String>() {
        public static final long serialVersionUID = -6640726621902367739L;

        {
          put("&lt;", "<");
          put("&gt;", ">");
          put("&amp;", "&");
          put("&quot;", "\"");
          put("&copy;", "©");
          put("&reg;", "®");
          put("&reg;", "®");
          put("&euro;", "€");
          put("&nbsp;", " ");
        }
      };

  /**
   * Keyed by the name attribute from R.xml.smiley, in insertion order, so getSmilys returns
   * smileys in file order.
   */
  private static final Map<String, Smiley> smileysMap =
      Collections.synchronizedMap(new LinkedHashMap<String, Smiley>());
  /**
   * Maps a smiley's text from R.xml.smileylist to its key in smileysMap; a text listed twice keeps
   * the last key.
   */
  private static final Map<String, String> smileysKeyMap =
      Collections.synchronizedMap(new LinkedHashMap<String, String>());
  private static Smiley[] nullSmily = new Smiley[0];

  /**
   * The maps are never cleared, so a second call only overwrites entries with the same key or
   * text. A parse error propagates and leaves whatever was read before it.
   */
  public static void initSmileysMap(Context context)
      throws XmlPullParserException, IOException {
    Log.started(TAG, "initSmileysMap()#started   context=" + context);
    XmlResourceParser xpp =
        context.getResources().getXml(R.xml.smiley);
    // Moves past START_DOCUMENT so the first event tested is the root element.
    xpp.next();
    int eventType = xpp.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG) {

        String name = xpp.getName();
        String key = xpp.getAttributeValue(null, "name");
        if ("item".equals(name) && !TextUtils.isEmpty(key)) {
          String text = xpp.getAttributeValue(null, "text");
          String image_ResName = xpp.getAttributeValue(null, "image");

          Smiley s = new Smiley();
          s.setKey(key);
          s.setText(text);

          s.setDrawableName(image_ResName);
          s.setDrawableResId(ResUtils.getResourceId(context, image_ResName));

          smileysMap.put(key, s);
        }
      }
      eventType = xpp.next();

    }

    xpp = context.getResources()
        .getXml(R.xml.smileylist);
    xpp.next();
    eventType = xpp.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG) {
        String name = xpp.getName();
        if ("item".equals(name)) {
          String key = xpp.getAttributeValue(null, "key");
          String text = xpp.getAttributeValue(null, "text");
          // Neither attribute is checked here, so an item without text is stored under a null key,
          // which strToHtml skips.
          smileysKeyMap.put(text, key);
        }
      }
      eventType = xpp.next();
    }

  }

  public static Smiley[] getSmilys() {
    return smileysMap.values().toArray(nullSmily);
  }

  public static Smiley findSimelyByKey(String key) {
    return smileysMap.get(key);
  }

  public static String getSimelyKeyByText(String text) {
    return smileysKeyMap.get(text);
  }

  public static Smiley findSimelyByText(String text) {
    Log.started(TAG, "findSimelyByText()#started   text=" + text);
    String key = smileysKeyMap.get(text);
    if (key != null) {
      return smileysMap.get(key);
    }
    return null;
  }

  /**
   * This getter and getSimelyMap return the live maps, not copies, so any change a caller makes
   * affects every later lookup.
   */
  public static Map<String, String> getSmileyTextMap() {
    return smileysKeyMap;
  }

  public static Map<String, Smiley> getSimelyMap() {
    return smileysMap;
  }

  /**
   * Group 1 is the src value between the quotes, matched lazily; the rest of the tag up to > is
   * consumed and dropped.
   */
  private static final String regxpForImgSrc =
      "<img\\s+src=['\"]((.)*?)['\"](.)*?>";
  /**
   * Opening and closing p and u tags with any attributes, plus <br> and <br/>; matching is
   * case-sensitive, so <BR> stays.
   */
  private static final String regxpreplace =
      "(</?p[^>]*>)|(</?u[^>]*>)|(<br>)|(<br/>)";

  /**
   * Null or empty input is returned as is. Decoding entities runs last, so entities inside smiley
   * texts become characters too.
   */
  public static String filterHtml(String str) {
    Log.started(TAG, "filterHtml()#started   str=" + str);
    if (!TextUtils.isEmpty(str)) {
      Pattern pattern_pTag = Pattern.compile(regxpreplace);
      Matcher matcher_pTag = pattern_pTag.matcher(str);
      StringBuffer sbPTag = new StringBuffer();
      while (matcher_pTag.find()) {
        String leftPad = "";
        String mathStr = matcher_pTag.group(0);
        // Both branches delete the whole tag; the longer case only logs its first three
        // characters.
        if (mathStr.length() > 3) {
          leftPad = mathStr.substring(0, 3);
          Log.i(TAG, "leftPad=" + leftPad);
          matcher_pTag.appendReplacement(sbPTag, "");
        } else {
          matcher_pTag.appendReplacement(sbPTag, "");
        }
      }
      matcher_pTag.appendTail(sbPTag);

      Pattern patternImgSrc = Pattern.compile(regxpForImgSrc,
          Pattern.CASE_INSENSITIVE);
      Matcher matcherImgSrc = patternImgSrc.matcher(sbPTag.toString());
      StringBuffer sbImgSrc = new StringBuffer();
      Map<String, Smiley> smilyMap = getSimelyMap();
      // An img whose src is not a known key gets no replacement, so the next appendReplacement or
      // appendTail copies it through unchanged.
      while (matcherImgSrc.find()) {
        Log.i(TAG,
            "matcherImgSrc.group(0)=" + matcherImgSrc.group(0)
                + " matcherImgSrc.group(1)=" + matcherImgSrc.group(1));
        String key = matcherImgSrc.group(1);
        if (smilyMap.containsKey(key)) {
          matcherImgSrc.appendReplacement(sbImgSrc, smilyMap.get(key).getText());
        }
      }
      matcherImgSrc.appendTail(sbImgSrc);
      if (sbImgSrc.length() > 0) {
        int index = sbImgSrc.indexOf("&");
        if (index >= 0) {
          do {
            int endindex = sbImgSrc.indexOf(";", index + 1);
            // With no ';' after this '&', no later '&' can have one either, so decoding stops.
            if (endindex > 0) {
              // Example: in "&&lt;", index 0 gives endindex 4 and aindex 1, so the search moves to
              // the second '&' and decodes "&lt;" from there.
              int aindex = sbImgSrc.indexOf("&", index + 1);
              if (aindex > 0 && aindex < endindex) {
                // Every escape character is ended with ";",
                index = aindex;
              } else {
                String mp = sbImgSrc.substring(index, index + 2);
                // Only decimal references are decoded: "&#x41;" fails parseInt and stays as text,
                // and the search resumes after its ';'.
                if (mp.equals("&#")) {
                  String value =
                      sbImgSrc.substring(index + 2, endindex);
                  int v;
                  try {
                    v = Integer.parseInt(value);
                  } catch (NumberFormatException e) {
                    index = sbImgSrc.indexOf("&", endindex);
                    continue;
                  }
                  char c = (char) v;
                  sbImgSrc.replace(index, endindex + 1, c + "");
                  // Example: "x&#65;y" gives index 1, endindex 5 and value "65". The text becomes
                  // "xAy", and endindex becomes 5-2-1 = 2, just past the 'A'.
                  endindex = endindex - value.length() - 1;
                  index = sbImgSrc.indexOf("&", endindex);
                } else {
                  // Start to find the replace key.
                  String value = sbImgSrc.substring(index, endindex + 1);
                  if (htmlCharMap.containsKey(value)) {
                    sbImgSrc.replace(index, endindex + 1,
                        htmlCharMap.get(value));
                    // Example: "&lt;" at index i gives endindex i+3, which becomes i+3-4+2 = i+1,
                    // just past the single replacement char. Every value in htmlCharMap is one
                    // char. For an unknown entity the search resumes from its ';'.
                    endindex = endindex - value.length() + 2;
                  }
                  index = sbImgSrc.indexOf("&", endindex);
                }
              }
            } else {
              break;
            }
          } while (index >= 0);
        }
      }
      str = sbImgSrc.toString();
    }
    return str;
  }

  /**
   * & is replaced first so the & of entities added later is not escaped again: "a<b" gives
   * "a&lt;b", not "a&amp;lt;b". \n becomes <br> only after < and > are escaped, so that tag
   * survives.
   */
  public static String toXmlCharacter(String str) {
    Log.started(TAG, "toXmlCharacter()#started   str=" + str);
    if (!TextUtils.isEmpty(str)) {
      str = str.replace("&", "&amp;")
          .replace("<", "&lt;")
          .replace(">", "&gt;")
          .replace("\"", "&quot;")
          .replace(" ", "&nbsp;")
          .replace("\n", "<br>")
          .replace("©", "&copy;")
          .replace("®", "&reg;")
          .replace("€", "&euro;");
    }
    return str;
  }

  /**
   * Example, with ":)" mapped to key "smile": "hi :)" becomes "hi
   * [SMILYIMG_START]smile[SMILYIMG_END]", escaping then gives
   * "hi&nbsp;[SMILYIMG_START]smile[SMILYIMG_END]", and the marker swap ends with "hi&nbsp;<img
   * src='smile'/>".
   */
  public static String strToHtml(String str) {
    Log.started(TAG, "strToHtml()#started   str=" + str);
    if (!TextUtils.isEmpty(str)) {
      String ret = str;
      boolean result = false;
      Map<String, String> sMap = getSmileyTextMap();
      Iterator<String> it = sMap.keySet().iterator();
      // Texts are tried in smileylist order, and replace acts on every occurrence; once a text is
      // wrapped, a later text that contains it can no longer be found.
      while (it.hasNext()) {
        String text = it.next();
        if (!TextUtils.isEmpty(text)) {
          int index = ret.indexOf(text);
          if (index >= 0) {
            String s =
                String.format(temp_smiley_html_format, sMap.get(text));
            ret = ret.replace(text, s);
            result = true;
          }
        }
      }
      ret = SmileyHelper.toXmlCharacter(ret);
      if (result) {
        ret = ret.replace("[SMILYIMG_START]", "<img src='").replace("[SMILYIMG_END]", "'/>");
      }
      Log.i(TAG, "strToHtml=" + ret);
      return ret;
    }
    return str;
  }

}
