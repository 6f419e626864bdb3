/*
 * Computes bar, cutout and keyboard insets and splits them between the view's padding and the web
 * page. A showing custom view is padded only by the cutout. Edge-to-edge mode outside TV pads only
 * for a keyboard and sends the bar insets to the page. The remaining mode pads by every inset from
 * API 35 and uses none below it. The insets are consumed afterwards, except in that pre-35 case.
 */
package tv.perde.app;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public WindowInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(
            View view,
            WindowInsets insets
    ) {
        int top;
        int right;
        int bottom;
        int left;
        int overlayBottom;

        // From API 30, the bars and cutout come as one combined Insets, and the keyboard height is
        // read separately from the ime type.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets systemBars = insets.getInsets(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
            );

            top = systemBars.top;
            right = systemBars.right;
            bottom = systemBars.bottom;
            left = systemBars.left;

            Insets ime = insets.getInsets(
                    WindowInsets.Type.ime()
            );

            overlayBottom = ime.bottom;
        } else {
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            left = insets.getSystemWindowInsetLeft();

            // Below API 30 the stable bottom is the bar height alone. A larger system window
            // bottom means something such as the keyboard covers more, and then the whole system
            // window bottom is used. For example, stable 48 and window 800 give 752, so
            // overlayBottom becomes 800; equal values give 0.
            int stableBottom = insets.getStableInsetBottom();
            bottom = stableBottom;
            overlayBottom = Math.max(
                    0,
                    insets.getSystemWindowInsetBottom()
                            - stableBottom
            );

            if (overlayBottom > 0) {
                overlayBottom = insets.getSystemWindowInsetBottom();
            }
        }

        int cutoutTop = 0;
        int cutoutRight = 0;
        int cutoutBottom = 0;
        int cutoutLeft = 0;

        // Each side takes the larger of the bar inset and the cutout inset. The raw cutout values
        // are also kept for the custom view case.
        if (Build.VERSION.SDK_INT >= 28
            && insets.getDisplayCutout() != null) {
            DisplayCutout cutout =
                    insets.getDisplayCutout();

            cutoutTop = cutout.getSafeInsetTop();
            cutoutRight = cutout.getSafeInsetRight();
            cutoutBottom = cutout.getSafeInsetBottom();
            cutoutLeft = cutout.getSafeInsetLeft();

            top = Math.max(top, cutoutTop);
            right = Math.max(right, cutoutRight);
            bottom = Math.max(bottom, cutoutBottom);
            left = Math.max(left, cutoutLeft);
        }

        boolean edge = activity.edgeToEdge && !activity.tvMode;

        if (activity.customView != null) {
            view.setPadding(cutoutLeft,
                    cutoutTop,
                    cutoutRight,
                    cutoutBottom
            );
            MainActivity.dispatchInsets(activity, false,
                    0,
                    0,
                    0,
                    0
            );
        } else if (edge) {
            int paddingBottom;
            int realBottom;

            // A keyboard taller than the bars covers them, so the view is padded by its height and
            // the page is told bottom 0. Otherwise the page receives the bar height, for example
            // 48, and the view gets no padding.
            if (overlayBottom > bottom) {
                paddingBottom = overlayBottom;
                realBottom = 0;
            } else {
                realBottom = bottom;
                paddingBottom = 0;
            }
            view.setPadding(0,
                    0,
                    0,
                    paddingBottom
            );
            MainActivity.dispatchInsets(activity, true,
                    top,
                    right,
                    realBottom,
                    left
            );
        } else {
            if (Build.VERSION.SDK_INT < 35) {
                view.setPadding(0,
                        0,
                        0,
                        0
                );
                MainActivity.dispatchInsets(activity, false,
                        0,
                        0,
                        0,
                        0
                );
                // The insets are returned unconsumed here, so views below still receive them.
                return insets;
            }
            view.setPadding(left,
                    top,
                    right,
                    Math.max(bottom, overlayBottom)
            );
            MainActivity.dispatchInsets(activity, false,
                    0,
                    0,
                    0,
                    0
            );
        }
        // Consuming the insets keeps child views from receiving them; WindowInsets.CONSUMED exists
        // from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            return WindowInsets.CONSUMED;
        }
        return insets.consumeSystemWindowInsets();
    }
}
