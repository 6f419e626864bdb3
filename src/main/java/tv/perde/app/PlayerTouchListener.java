/*
 * Touch listener for the player surface that toggles the controls each time a finger lifts.
 * Visible controls are hidden at once; hidden ones are shown through showControls.
 */
package tv.perde.app;

import android.view.MotionEvent;
import android.view.View;

public final class PlayerTouchListener implements View.OnTouchListener {
        public final NativePlayerActivity activity;

        public PlayerTouchListener(NativePlayerActivity activity) {
            this.activity = activity;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (activity.controls.getVisibility() == View.VISIBLE) {
                    activity.controls.setVisibility(View.GONE);
                } else {
                    activity.showControls();
                }
            }
            // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture,
            // and so ACTION_UP, coming to this listener.
            return true;
        }
    }
