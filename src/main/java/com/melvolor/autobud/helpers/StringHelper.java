/*
 * Turns text with #-delimited segments into styled text. Each segment between a pair of # markers
 * gets the given font and, unless color is -1, the given color resource. The markers themselves
 * are then removed.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {
    public static SpannableStringBuilder getFormattedMessage(Context context, String msg, String font, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(msg);
        Pattern pattern = Pattern.compile("#(.*?)#");
        Matcher matcher = pattern.matcher(msg);
        // Two markers per match, and each match takes at least two characters
        int[] startsIndex = new int[msg.length()];
        int[] endIndex = new int[msg.length()];
        int h = 0;
        int offset = 0;
        // Spans cover each whole match, markers included. For "a #bc# d", the match covers 2..6,
        // and the markers are recorded at 2..3 and 5..6.
        while (matcher.find()) {
            builder.setSpan(new TypefaceSpan(font),
                    matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // -1 serves as the "no color" value; any other value is treated as a color resource
            // id.
            if(color != -1) {
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)),
                        matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            startsIndex[h] = matcher.start();
            endIndex[h++] = matcher.start() + 1;
            startsIndex[h] = matcher.end() -1;
            endIndex[h++] = matcher.end();

        }
        // Remove the '#' markers; each removal shifts the following indices left by one
        for (int i = 0; i < h; i++) {
            // Continuing the example, removing 2..3 shifts the text left by one, so the second
            // marker is removed at 4..5 with offset -1. The existing spans shrink with the text.
            builder.replace(startsIndex[i]+offset, endIndex[i]+offset, "");
            offset--;

        }
        return builder;
    }

}
