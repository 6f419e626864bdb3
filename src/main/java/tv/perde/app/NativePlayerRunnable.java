/*
 * Starts NativePlayerActivity for the URL with request code 42. It copies title, subtitle, ua,
 * ref, startMs and live from the JSON params, using "", 0 and false when a key is missing. If the
 * launch throws, the page's PerdeNative hook gets a closed event with error true and zero position
 * and duration.
 */
package tv.perde.app;

import android.content.Intent;

import org.json.JSONObject;

public final class NativePlayerRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final JSONObject params;
    public final String url;

    public NativePlayerRunnable(MainActivity.Bridge bridge, String url, JSONObject params) {
        this.bridge = bridge;
        this.url = url;
        this.params = params;
    }

    @Override
    public final void run() {
        if (bridge.activity.destroyed) {
            return;
        }
        Intent intent = new Intent(bridge.activity, NativePlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", params.optString("title", ""));
        intent.putExtra("subtitle", params.optString("subtitle", ""));
        intent.putExtra("ua", params.optString("ua", ""));
        intent.putExtra("ref", params.optString("ref", ""));
        intent.putExtra("startMs", params.optLong("startMs", 0L));
        intent.putExtra("live", params.optBoolean("live", false));
        try {
            bridge.activity.startActivityForResult(intent, 42);
        } catch (Exception ex) {
            bridge.activity.evalJs("window.PerdeNative&&PerdeNative({\"event\":\"closed\",\"pos\":0,\"dur\":0,\"ended\":false,\"error\":true})");
        }
    }
}
