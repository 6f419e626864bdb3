package tv.perde.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (its name keeps it out of the test run): launches MainActivity under
 * Robolectric, prints the page's address and keeps the server up until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void serve() {
        MainActivity activity = Apps.launch().get();
        System.out.println("Perde is serving " + activity.baseUrl + "/ (Ctrl-C stops it)");
        while (!activity.destroyed) {
            Apps.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
