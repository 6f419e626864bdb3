/*
 * A WebChromeClient that keeps its state in fields of the activity. Fullscreen video is placed in
 * the activity's fullscreen layout, and the screen is locked to landscape except in TV mode.
 * Hiding the video is handed to MainActivity.hideCustomView. File requests open the system content
 * picker with request code 41, and the pending callback is stored in activity.fileCallback.
 */
package tv.perde.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        // A 1x1 ARGB bitmap is made on first use and cached on the activity, so later calls return
        // the same object.
        if (activity.videoPoster == null) {
            activity.videoPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return activity.videoPoster;
    }

    @Override
    public final void onHideCustomView() {
        MainActivity.hideCustomView(activity);
    }

    @Override
    public final void onShowCustomView(View customView, WebChromeClient.CustomViewCallback customViewCallback) {
        // Only one custom view is shown at a time. A second request is turned down at once by
        // telling its callback that the view is hidden.
        if (activity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        activity.customView = customView;
        activity.customViewCallback = customViewCallback;
        // The video fills the fullscreen layout.
        activity.fullscreenLayout.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.fullscreenLayout.setVisibility(View.VISIBLE);
        activity.fullscreenLayout.bringToFront();
        activity.applyFullscreen(true);
        // After the switch to fullscreen, the content layout is asked to dispatch insets again.
        activity.contentLayout.requestApplyInsets();
        // TV mode keeps its orientation. Other devices lock to sensor landscape, which allows
        // either landscape direction.
        if (!activity.tvMode) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Focus moves to the video view so it gets key input.
        customView.requestFocus();
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        ValueCallback<Uri[]> valueCallback = activity.fileCallback;
        if (valueCallback != null) {
            // A callback that is still pending is answered with null before it is replaced, which
            // closes the earlier request as cancelled.
            valueCallback.onReceiveValue(null);
        }
        activity.fileCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            activity.startActivityForResult(intent, 41);
        } catch (RuntimeException ignored) {
            // With no picker available, the callback is cleared and answered with null, and a
            // toast suggests pasting the list instead.
            activity.fileCallback = null;
            filePathCallback.onReceiveValue(null);
            activity.toast(MainActivity.localize("Bu cihazda dosya seçici yok. Liste bağlantısını ya da içeriğini yapıştırabilirsin.", "This device has no file picker. You can paste the playlist link or its contents instead."));
        }
        // True is returned even when the launch failed, because the callback has already been
        // answered.
        return true;
    }
}
