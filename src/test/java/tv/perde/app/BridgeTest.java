/*
 * Calls the PerdeAndroid bridge the way the page does, through the object registered on the
 * WebView. Calls that change the UI are posted, so tests idle the main looper before checking
 * windows, intents or stored preferences. The xxhdpi qualifier fixes density at 3, which the inset
 * test uses to turn pixels into CSS pixels.
 */
package tv.perde.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The PerdeAndroid bridge, called as the page calls it, through the instance the WebView holds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class BridgeTest {
    MainActivity activity;
    MainActivity.Bridge bridge;

    @Before
    public void setUp() {
        activity = Apps.launch().get();
        // The instance the WebView exposes as PerdeAndroid, not a new one, so calls reach this
        // activity.
        bridge = (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("PerdeAndroid");
    }

    @After
    public void tearDown() {
        Apps.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String lastJs() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void playNativeStartsThePlayerAndReportsHowItClosed() {
        // Valid JSON with an https URL is accepted, and every field is passed on as an intent
        // extra.
        assertTrue(bridge.playNative("{\"url\":\"https://cdn.test/a.m3u8\",\"title\":\"T\",\"subtitle\":\"S\","
                + "\"ua\":\"U\",\"ref\":\"R\",\"startMs\":90500,\"live\":true}"));
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The player is started for a result with request code 42, so its result can be matched on
        // return.
        assertEquals(42, started.requestCode);
        Intent intent = started.intent;
        assertEquals(NativePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://cdn.test/a.m3u8|T|S|U|R|90500|true", intent.getStringExtra("url") + "|" + intent.getStringExtra("title")
                + "|" + intent.getStringExtra("subtitle") + "|" + intent.getStringExtra("ua") + "|" + intent.getStringExtra("ref")
                + "|" + intent.getLongExtra("startMs", 0) + "|" + intent.getBooleanExtra("live", false));
        // Malformed JSON and a file: URL are both refused with false.
        assertFalse(bridge.playNative("{bad"));
        assertFalse(bridge.playNative("{\"url\":\"file:///sdcard/a.mp4\"}"));

        // A result of -1 (RESULT_OK) with pos, dur and ended reaches the page as a closed event
        // with error false.
        shadowOf(activity).receiveResult(intent, -1, new Intent().putExtra("pos", 5000L).putExtra("dur", 60000L).putExtra("ended", true));
        assertEquals("window.PerdeNative&&PerdeNative({\"event\":\"closed\",\"pos\":5000,\"dur\":60000,\"ended\":true,\"error\":false})", lastJs());
        // A cancelled result with no data reports zeros and error true.
        activity.onActivityResult(42, 0, null);
        assertTrue(lastJs().endsWith("\"pos\":0,\"dur\":0,\"ended\":false,\"error\":true})"));
    }

    @Test
    public void openExternalHandsTheStreamOverWithHeaders() {
        // The scheme check ignores case, and the user agent and referer travel as a flat
        // name/value array.
        bridge.openExternal("HTTPS://cdn.test/a.m3u8", "Film", "UA/1", "https://site/");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("Film", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(new String[] {"User-Agent", "UA/1", "Referer", "https://site/"}, intent.getStringArrayExtra("headers"));

        // A javascript: address starts nothing and shows a toast. The page is then told it has
        // resumed.
        bridge.openExternal("javascript:alert(1)", "", "", "");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("This address can't be opened in an external player.", ShadowToast.getTextOfLatestToast());
        assertEquals("window.PerdeResumed&&PerdeResumed()", lastJs());
    }

    @Test
    public void shareOpensAChooserForOneToTwoThousandCharacters() {
        assertTrue(bridge.share("watch this", "Perde"));
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("watch this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Perde", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Empty text and 2001 characters are both refused.
        assertFalse(bridge.share("", "x"));
        assertFalse(bridge.share(new String(new char[2001]).replace('\0', 'a'), "x"));
    }

    @Test
    public void licenseIsStoredAndItsGiftKeptApart() {
        // A gift in the license is also stored apart, under perde_hak.
        bridge.licenseSet("{\"gift\":\"early\",\"n\":1}");
        assertEquals("early", activity.getSharedPreferences("perde_hak", 0).getString("gift", ""));
        // A later license without a gift has the stored gift merged back in.
        bridge.licenseSet("{\"n\":2}");
        assertEquals("{\"n\":2,\"gift\":\"early\"}", bridge.licenseGet());
        // The license now carries gift forever, but the separately stored gift stays early, as the
        // final assertion shows.
        bridge.licenseSet("{\"gift\":\"forever\"}");
        // Text that is not JSON leaves the stored license as it was.
        bridge.licenseSet("n=3");
        assertEquals("{\"gift\":\"forever\"}", bridge.licenseGet());
        assertEquals("early", activity.getSharedPreferences("perde_hak", 0).getString("gift", ""));
    }

    @Test
    public void themeEdgeScreenAndKeyboardFollowThePage() {
        SharedPreferences preferences = activity.getSharedPreferences("perde", 0);
        bridge.setDark(false);
        bridge.setEdge(false);
        idle();
        assertFalse(preferences.getBoolean("dark", true) || preferences.getBoolean("edge", true));
        // -592914 is the WebView background color the light theme sets.
        assertEquals(-592914, shadowOf(activity.webView).getBackgroundColor());
        assertEquals(0, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // With dark already stored as true, a later setDark(false) leaves the stored value true.
        preferences.edit().putBoolean("dark", true).commit();
        bridge.setDark(false);
        idle();
        assertTrue(preferences.getBoolean("dark", false));
        bridge.setEdge(true);
        idle();
        // 0 and 3 are the platform's default and always display-cutout modes, chosen by the edge
        // setting.
        assertEquals(3, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        assertFalse(bridge.systemDark());
        // systemDark follows the night qualifier of the current configuration.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(bridge.systemDark());
        assertFalse(bridge.isTv());

        bridge.keepScreenOn(true);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.keepScreenOn(false);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bridge.showKeyboard();
        idle();
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void insetsReachThePageInCssPixelsOncePerChange() {
        // At density 3, a top inset of 84 px and a bottom inset of 42 px become 28 and 14 CSS
        // pixels.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 84, 0, 42)).build();
        new WindowInsetsListener(activity).onApplyWindowInsets(activity.contentLayout, insets);
        assertEquals("{\"edge\":true,\"t\":28,\"r\":0,\"b\":14,\"l\":0}", bridge.insets());
        assertEquals("window.PerdeInsets&&PerdeInsets(" + bridge.insets() + ")", lastJs());
        // The marker shows that applying the same insets again evaluates no new script.
        activity.evalJs("marker");
        new WindowInsetsListener(activity).onApplyWindowInsets(activity.contentLayout, insets);
        assertEquals("marker", lastJs());
        WindowInsets keyboard = new WindowInsets.Builder(insets).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900)).build();
        // The keyboard height goes to the content's bottom padding, and the bottom inset reported
        // to the page drops to 0.
        new WindowInsetsListener(activity).onApplyWindowInsets(activity.contentLayout, keyboard);
        assertEquals(900, activity.contentLayout.getPaddingBottom());
        assertTrue(bridge.insets().endsWith("\"b\":0,\"l\":0}"));
    }

    @Test
    public void deviceFactsAndBillingOff() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-T220");
        // The lower-case manufacturer is capitalised and placed before the model.
        assertEquals("Samsung SM-T220", bridge.deviceName());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7");
        // For this manufacturer only the model is returned.
        assertEquals("Pixel 7", bridge.deviceName());
        ShadowBuild.setManufacturer("acme");
        // A 70-character model gives a name cut to 60 characters.
        ShadowBuild.setModel(new String(new char[70]).replace('\0', 'x'));
        assertEquals(60, bridge.deviceName().length());
        assertEquals("1.7.0", bridge.version());
        assertEquals(MainActivity.token, bridge.token());
        assertEquals(32, bridge.token().length());
        assertEquals("direct", bridge.store());
        assertTrue(bridge.canPlayNative());
        // Billing is disabled: buying fails, and refresh or restore leave the empty billing object
        // in place.
        assertEquals("{\"enabled\":false}", bridge.billingState());
        assertFalse(bridge.buyPremium());
        bridge.billingRefresh();
        bridge.restorePurchases();
        idle();
        assertTrue(activity.billing instanceof EmptyBase);
    }

    @Test
    public void pictureInPictureIsEnteredAndReported() {
        // Without the picture-in-picture system feature, PiP is neither available nor entered.
        assertFalse(bridge.pipAvailable());
        assertFalse(bridge.enterPip());
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        assertTrue(bridge.pipAvailable());
        bridge.setPipAuto(true);
        idle();
        assertTrue(activity.pipAuto);
        // enterPip is posted, so the mode shows only after idling.
        assertTrue(bridge.enterPip());
        idle();
        assertTrue(activity.isInPictureInPictureMode());
        // Entering the mode is reported to the page as PerdePip(true).
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        assertEquals("window.PerdePip&&PerdePip(true)", lastJs());
    }
}
