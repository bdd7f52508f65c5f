/*
 * Removes every curly brace from a string, or adds braces to its ends; both methods throw a
 * NullPointerException on null text.
 */
package com.lanravex.android.arc.util;

/**
 * {} 을 처리하는 method 들을 모아놓은 class
 */
public class BraceUtils {
    /**
     * { or } 가 있는 경우 이를 제거시킨다.
     */
    public static String stripBraces(String text) {
        // Braces are regex metacharacters for replaceAll, so they are escaped. Every brace
        // anywhere in the text is removed, not only those at the ends.
        text = text.replaceAll("\\{", "");
        text = text.replaceAll("\\}", "");

        return text;
    }

    /**
     * text 에 { } 을 붙여서 return
     */
    public static String addBraces(String text) {

        // "abc}" gets only an opening brace, giving "{abc}", and "{abc" gets only a closing one.
        // Any other text, such as "abc", is wrapped on both sides.
        if (!text.startsWith("{") && text.endsWith("}")) {
            return String.format("{%s", text);
        } else if (text.startsWith("{") && !text.endsWith("}")) {
            return String.format("%s}", text);
        } else {
            return String.format("{%s}", text);
        }
    }
}
