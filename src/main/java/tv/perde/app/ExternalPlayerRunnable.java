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

    @Override
    public final void run() {
        MainActivity activity = bridge.activity;
        // A null or empty URL returns silently, with no toast and no resume hook.
        if (url == null || url.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(url);
        // Lower-casing with Locale.ROOT lets "HTTP" match a lowercase entry and avoids
        // locale-specific case rules.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean ok = false;
        String[] allowedSchemes = MainActivity.SCHEMES;
        // The loop ORs every comparison instead of stopping at the first match, so ok ends true if
        // any entry equals the scheme.
        for (int i = 0; i < allowedSchemes.length; i++) {
            ok |= allowedSchemes[i].equals(scheme);
        }
        if (!ok) {
            activity.toast(MainActivity.localize("Bu adres harici oynatıcıda açılamıyor.", "This address can't be opened in an external player."));
            activity.evalJs("window.PerdeResumed&&PerdeResumed()");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        if (title != null && !title.isEmpty()) {
            intent.putExtra("title", title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        // Header name/value pairs understood by external players such as MX Player
        ArrayList<String> headers = new ArrayList<>();
        if (userAgent != null && !userAgent.isEmpty()) {
            headers.add("User-Agent");
            headers.add(userAgent);
        }
        if (referer != null && !referer.isEmpty()) {
            headers.add("Referer");
            headers.add(referer);
        }
        if (!headers.isEmpty()) {
            // Headers are sent as one flat array of alternating names and values, e.g.
            // {"User-Agent", ua, "Referer", ref}. The extra is left out when both values are
            // empty.
            intent.putExtra("headers", headers.toArray(new String[0]));
        }
        activity.pipAuto = false;
        // On API 31 and later the PiP params are rebuilt with false. A RuntimeException from that
        // call is swallowed so the player launch still goes ahead.
        if (activity.isPipSupported() && Build.VERSION.SDK_INT >= 31) {
            try {
                activity.setPictureInPictureParams(PipParams.build(false));
            } catch (RuntimeException ignored) {
            }
        }
        try {
            // A RuntimeException here, such as no activity handling the intent, leads to the toast
            // and the resume hook instead of a crash.
            activity.startActivity(intent);
        } catch (RuntimeException ignoredStart) {
            activity.toast(MainActivity.localize("Yayını açabilecek bir oynatıcı bulunamadı. VLC ya da MX Player kurabilirsin.", "No player found that can open this stream. You can install VLC or MX Player."));
            activity.evalJs("window.PerdeResumed&&PerdeResumed()");
        }
    }
}
