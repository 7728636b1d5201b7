/*
 * Regex-based HTML cleanup; filterFont strips every font tag in any case, so <FONT
 * color="red">hi</font> becomes hi.
 */
package com.welmelin.android.common.util;

public class HtmlUtils
{
    /**
     * Removes the font tags (for example those Html.toHtml adds for colours) and keeps their
     * content.
     */
    public static String filterFont(String html)
    {
        return html.replaceAll("(?i)</?font[^>]*>", "");
    }
}
