/*
 * Runs on the UI thread with the outcome a ServerStartTask passed in. It either points the WebView
 * at the local server, shows a port-conflict page with retry and new-address buttons, or shows an
 * error. The branch is chosen in order: a positive port wins, then a positive conflictPort, and
 * otherwise message is shown.
 */
package tv.perde.app;

import android.webkit.WebView;

public final class ServerStartResultRunnable implements Runnable {
    public final ServerStartTask starter;
    public final int port;
    public final int conflictPort;

    public final String message;

    public ServerStartResultRunnable(
            ServerStartTask starter,
            int port,
            int conflictPort,
            String message
    ) {
        this.starter = starter;
        this.port = port;
        this.conflictPort = conflictPort;
        this.message = message;
    }

    @Override
    public void run() {
        MainActivity activity = starter.activity;
        // The activity may have been destroyed while the server was starting; in that case nothing
        // is touched.
        if (activity.destroyed) {
            return;
        }
        if (port > 0) {
            // For example, port 8080 makes baseUrl the loopback address with :8080, and the page
            // loaded is that with a trailing slash.
            activity.baseUrl = "http://127.0.0.1:" + port;
            WebView webView = activity.webView;
            if (webView != null) {
                // Load only once the activity has started; otherwise load later.
                if (activity.started) {
                    webView.loadUrl(activity.baseUrl + "/");
                } else {
                    // pendingLoad records that the start page still has to be loaded once the
                    // activity starts.
                    activity.pendingLoad = true;
                }
            }
        } else if (conflictPort > 0) {
            // Another app holds the address. Saved data is bound to it, so the
            // user chooses between retrying and opening with a new address.
            activity.showPage(
                    MainActivity.localize(
                            "Perde'nin adresi kullanımda",
                            "Perde's address is in use"
                    ),
                    MainActivity.localize(
                            "<p>Perde, verilerini saklamak için bu cihazda <b>127.0.0.1:"
                                    + conflictPort
                                    + "</b> adresini kullanıyor. "
                                    + "Bu adres şu an başka bir uygulama tarafından tutuluyor.</p>"
                                    + "<p>O uygulamayı kapatıp <b>Tekrar dene</b>'ye dokun.</p>"
                                    + "<p class=m>Yeni adresle açarsan Perde çalışır ama "
                                    + "kayıtlı listelerin, favorilerin ve izleme geçmişin "
                                    + "görünmez; bunlar eski adrese bağlıdır.</p>",
                            "<p>Perde stores its data at <b>127.0.0.1:"
                                    + conflictPort
                                    + "</b> on this device. "
                                    + "Another app is using this address right now.</p>"
                                    + "<p>Close that app and tap <b>Try again</b>.</p>"
                                    + "<p class=m>If you open with a new address, Perde works, "
                                    + "but your saved playlists, favorites and watch history "
                                    + "won't show up; they belong to the old address.</p>"
                    ),
                    "<button class=a autofocus onclick='PerdeAndroid.retry()'>"
                            + MainActivity.localize("Tekrar dene", "Try again")
                            + "</button>"
                            + "<button class=b onclick='PerdeAndroid.newPort()'>"
                            + MainActivity.localize(
                            "Yeni adresle aç",
                            "Open with a new address"
                    )
                            + "</button>"
            );
        } else {
            // message holds the IOException text, and is null when startServer returned a
            // non-positive port without throwing.
            MainActivity.showError(activity, message);
        }
    }
}
