/*
 * Shares plain text through a system chooser of ACTION_SEND apps. A non-empty subject is added as
 * EXTRA_SUBJECT and is also the chooser title. A null or empty subject adds no extra and gives a
 * null title. If the launch throws, a localized toast says no app was found.
 */
package tv.perde.app;

import android.content.Intent;

public final class ShareTextRunnable implements Runnable {
    public final MainActivity.Bridge bridge;
    public final String subject;
    public final String text;

    public ShareTextRunnable(MainActivity.Bridge bridge, String text, String subject) {
        this.bridge = bridge;
        this.text = text;
        this.subject = subject;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null && !subject.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        try {
            // The subject is checked again so an empty string is never used as the chooser title.
            bridge.activity.startActivity(Intent.createChooser(intent, subject == null || subject.isEmpty() ? null : subject));
        } catch (RuntimeException ignored) {
            bridge.activity.toast(MainActivity.localize("Paylaşacak bir uygulama bulunamadı.", "No app found to share with."));
        }
    }
}
