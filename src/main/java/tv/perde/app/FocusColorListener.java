/*
 * Focus listener for a player action button. On focus it switches the button's background and text
 * to the focused colours and shows the player controls, so moving the D-pad across buttons keeps
 * them on screen. On focus loss it restores the normal colours.
 */
package tv.perde.app;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

public final class FocusColorListener implements View.OnFocusChangeListener {
        // Colors of an action button with and without D-pad focus.
        private static final int FG_FOCUSED = 0xFF160D02;
        private static final int FG_NORMAL = 0xFFFFFFFF;
        private static final int BG_FOCUSED = 0xFFF3B447;
        private static final int BG_NORMAL = 0x33FFFFFF;

        public final NativePlayerActivity activity;
        public final GradientDrawable background;
        public final Button button;

        public FocusColorListener(
                NativePlayerActivity activity,
                GradientDrawable background,
                Button button
        ) {
            this.activity = activity;
            this.background = background;
            this.button = button;
        }
        @Override
        public void onFocusChange(View focusedView, boolean hasFocus) {
            background.setColor(hasFocus ? BG_FOCUSED : BG_NORMAL);
            button.setTextColor(hasFocus ? FG_FOCUSED : FG_NORMAL);

            // Only gaining focus calls showControls; losing it hides nothing.
            if (hasFocus) {
                activity.showControls();
            }
        }
    }
