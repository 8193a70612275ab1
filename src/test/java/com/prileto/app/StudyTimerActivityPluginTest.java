/*
 * Robolectric tests that drive StudyTimerActivityPlugin through MainActivity's Capacitor bridge,
 * covering its sync, setBackground and getDynamicColors methods. Each test gets a fresh activity
 * from launch(). In each call, call() posts a JSON message into the WebView's androidBridge
 * interface and answer() runs the queued work and parses the callback JavaScript. Notifications
 * are read from the shadow NotificationManager under id 4101. Permission prompts are read from the
 * shadow activity, and the tests resolve them by calling onRequestPermissionsResult themselves.
 * The calls counter is state shared by both helpers: call() bumps it, and answer() accepts only a
 * reply that carries its current value.
 */
package com.prileto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

// Plays the web app's part: each call goes to the bridge as Capacitor's JavaScript sends it, and the
// answer is read where the web app gets it, window.Capacitor.fromNative(...).
@RunWith(RobolectricTestRunner.class)
public class StudyTimerActivityPluginTest {
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowNotificationManager notifications;
    /**
     * The last callback id handed out, starting from zero in each fresh test instance; it lets
     * answer() tell the newest call's reply from an older one still recorded on the WebView.
     */
    private int calls;

    @Before
    public void launch() {
        // setup() drives the activity through create, start and resume, so the bridge and its
        // plugins exist before any test posts a message.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private JSONObject call(String method, String options) throws JSONException {
        // The message carries a fresh callbackId, the plugin's registered name, the method and its
        // options; the options strings use unquoted keys and single quotes, which org.json's
        // parser accepts.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            new JSONObject().put("callbackId", String.valueOf(++calls)).put("pluginId", "StudyTimerActivity")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        // Yields null when the method has not resolved yet, for example while it waits on a
        // permission prompt.
        return answer();
    }

    // The answer to the latest call, or null while that call is open.
    private JSONObject answer() throws JSONException {
        // Idles any looper whose thread is named CapacitorPlugins, then the main looper, so work
        // posted to either has run before the last evaluated JavaScript is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith(FROM_NATIVE)) return null;
        // Drops the prefix and the closing parenthesis, so fromNative({...}) leaves just the {...}
        // argument.
        JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
        // A reply for an earlier callbackId counts as no reply, so a pending call reads as null
        // rather than as its predecessor's answer.
        return answer.getString("callbackId").equals(String.valueOf(calls)) ? answer : null;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void activeSyncPostsTheRunningTimer() throws JSONException {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        assertTrue(call("sync", "{active: true, topicName: 'Math', topicColor: '#FF0000', startDate: 1000,"
            + " todaySeconds: 3720, goalSeconds: 7200}").getBoolean("success"));
        Notification notification = notifications.getNotification(4101);
        assertEquals("study_timer", notification.getChannelId());
        assertEquals("Math", notification.extras.getString(Notification.EXTRA_TITLE));
        // 3720 s prints as 1h 2m, and the 7200 s goal prints as 2h with no minutes part.
        assertEquals("Focusing \u00b7 Today 1h 2m of 2h", text(notification));
        // '#FF0000' comes back as an ARGB int with a full alpha byte.
        assertEquals(0xFFFF0000, notification.color);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // when carries startDate, which is the point the chronometer counts from.
        assertEquals(1000, notification.when);
        assertEquals(3720, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(7200, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pausedSyncReplacesTheTimerWithFallbacksAndRoundedNumbers() throws JSONException {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        call("sync", "{active: true, topicName: 'Math', startDate: 1000}");
        call("sync", "{active: true, paused: true, topicColor: 'blue-ish', startDate: 1000, pausedAt: 95000,"
            + " todaySeconds: 7199.6, goalSeconds: 3600}");
        // Both syncs post under id 4101, so the second replaces the first instead of adding a
        // notification.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(4101);
        // With no topicName, the title falls back to Studying.
        assertEquals("Studying", notification.extras.getString(Notification.EXTRA_TITLE));
        // pausedAt 95000 minus startDate 1000 leaves 94000 ms, shown as 1:34; 7199.6 s rounds to
        // 7200 and so reads 2h.
        assertEquals("Paused at 1:34 \u00b7 Today 2h of 1h", text(notification));
        // The unparseable 'blue-ish' gives the fallback colour 0xFF007AFF.
        assertEquals(0xFF007AFF, notification.color);
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // Progress is clamped to the 3600 goal rather than reporting 7200.
        assertEquals(3600, notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void inactiveSyncCancelsTheTimer() throws JSONException {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // active alone, with every other field missing, is enough to post a notification.
        call("sync", "{active: true}");
        assertEquals(1, notifications.size());
        assertTrue(call("sync", "{active: false}").getBoolean("success"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void firstSyncAsksForPermissionAndPostsOnceGranted() throws JSONException {
        // Without the permission, the call stays open while the prompt is shown, so no answer is
        // available yet.
        assertNull(call("sync", "{active: true, todaySeconds: 60}"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, request.requestedPermissions);
        assertEquals(0, notifications.size());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // The permission is granted first, and then the result is delivered by hand; this lets the
        // plugin finish the held call and post.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(answer().getBoolean("success"));
        // With no goalSeconds the text ends at the day total, so 60 s reads as 1m.
        assertEquals("Focusing \u00b7 Today 1m", text(notifications.getNotification(4101)));
    }

    @Test
    public void deniedPermissionResolvesWithoutPostingAndIsNotAskedAgain() throws JSONException {
        call("sync", "{active: true}");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        // A denial still resolves the call with success, just without posting.
        assertTrue(answer().getBoolean("success"));
        assertTrue(call("sync", "{active: true}").getBoolean("success"));
        // The same request object means the second sync raised no new prompt.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, notifications.size());
    }

    // The colours drawn a quarter and three quarters down the middle of the window.
    private static int[] halves(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Both samples lie on the vertical midline, away from any edge.
        int x = view.getWidth() / 2;
        return new int[] {bitmap.getPixel(x, view.getHeight() / 4), bitmap.getPixel(x, view.getHeight() * 3 / 4)};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setBackgroundSplitsAndRecoloursTheWindow() throws JSONException {
        assertTrue(call("setBackground", "{top: '#FF0000', bottom: '#0000FF'}").getBoolean("success"));
        View decor = activity.getWindow().getDecorView();
        // The drawable is kept to check later that recolouring reuses it.
        Drawable background = decor.getBackground();
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF}, halves(decor));
        call("setBackground", "{top: '#00FF00'}");
        // Later calls recolour the same drawable rather than replacing it, and a missing bottom
        // takes the top colour.
        assertSame(background, decor.getBackground());
        assertArrayEquals(new int[] {0xFF00FF00, 0xFF00FF00}, halves(decor));
        call("setBackground", "{top: 'reddish', bottom: '#0000FF'}");
        // An unparseable top falls back to 0xFF007AFF, while the valid bottom colour is still
        // applied.
        assertArrayEquals(new int[] {0xFF007AFF, 0xFF0000FF}, halves(decor));
    }

    @Test
    public void getDynamicColorsReportsTheSystemPalette() throws JSONException {
        JSONObject colors = call("getDynamicColors", "{}").getJSONObject("data");
        // 5 palettes of 13 tones, and 19 tokens in light and dark.
        assertEquals(103, colors.length());
        for (Iterator<String> names = colors.keys(); names.hasNext(); ) {
            // Every value must be six uppercase hex digits with no alpha part.
            assertTrue(colors.getString(names.next()).matches("#[0-9A-F]{6}"));
        }
    }
}
