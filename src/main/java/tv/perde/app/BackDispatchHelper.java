/*
 * Registers a BackCallback with an OnBackInvokedDispatcher at default priority. Both methods make
 * the same call, and the dispatcher class exists only from API 33.
 */
package tv.perde.app;

import android.window.OnBackInvokedDispatcher;

public abstract class BackDispatchHelper {

    public static void registerBackCallback(
            OnBackInvokedDispatcher dispatcher,
            BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void registerLegacyBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
