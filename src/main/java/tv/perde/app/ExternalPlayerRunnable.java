package tv.perde.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;

public final class ExternalPlayerRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final String referer;
    public final String title;
    public final String url;
    public final String userAgent;

    public ExternalPlayerRunnable(MainActivity.Bridge bridge, String url, String title, String userAgent, String referer) {
        this.bridge = bridge;
        this.url = url;
        this.title = title;
        this.userAgent = userAgent;
        this.referer = referer;
    }

    /**
     * Hands the stream to another app. It bails out on an empty URL, rejects unlisted schemes, and
     * forwards the user agent and referer as headers.
     */
    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        String u = url;
        String t = title;
        String ua = userAgent;
        String ref = referer;
        if (u == null || u.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(u);
        // The scheme is lowercased, so "HTTP" matches "http".
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean ok = false;
        String[] allowedSchemes = MainActivity.SCHEMES;
        // Only the first eight entries of MainActivity.SCHEMES are checked, so that array must
        // hold at least eight.
        for (int i = 0; i < 8; i++) {
            ok |= allowedSchemes[i].equals(scheme);
        }
        if (!ok) {
            activity.toast(MainActivity.localize("Bu adres harici oynatıcıda açılamıyor.", "This address can't be opened in an external player."));
            // The && guard keeps this from failing when the page defines no PerdeResumed.
            activity.evalJs("window.PerdeResumed&&PerdeResumed()");
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(uri, "video/*");
        if (t != null && !t.isEmpty()) {
            intent.putExtra("title", t);
            intent.putExtra("android.intent.extra.TITLE", t);
        }
        // Header name/value pairs understood by external players such as MX Player
        ArrayList<String> headers = new ArrayList<>();
        if (ua != null && !ua.isEmpty()) {
            headers.add("User-Agent");
            headers.add(ua);
        }
        if (ref != null && !ref.isEmpty()) {
            headers.add("Referer");
            headers.add(ref);
        }
        if (!headers.isEmpty()) {
            intent.putExtra("headers", (String[]) headers.toArray(new String[0]));
        }
        // Automatic picture-in-picture is switched off before leaving for the other app. The
        // params are reset only on API 31 and up.
        activity.pipAuto = false;
        if (activity.isPipSupported() && Build.VERSION.SDK_INT >= 31) {
            try {
                activity.setPictureInPictureParams(android.support.v4.media.session.a_2.a(false));
            } catch (RuntimeException ignored) {
            }
        }
        try {
            activity.startActivity(intent);
        } catch (RuntimeException ignoredStart) {
            activity.toast(MainActivity.localize("Yayını açabilecek bir oynatıcı bulunamadı. VLC ya da MX Player kurabilirsin.", "No player found that can open this stream. You can install VLC or MX Player."));
            // The page is told the hand-off failed, just as with a rejected scheme.
            activity.evalJs("window.PerdeResumed&&PerdeResumed()");
        }
    }
}
