/*
 * Static helpers that read the width in pixels from the context's resources. hasScreenWidth is
 * false whenever that width is zero or less.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import android.content.Context;

/**
 * The screen's size, from the context's display metrics.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean hasScreenWidth(Context context) {
        return getScreenWidth(context) > 0;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
