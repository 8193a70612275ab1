/*
 * Connects a study timer in the web app to Android. sync posts, updates or cancels one ongoing
 * stopwatch notification. On Android 13 and later it asks once for notification permission, and
 * the permission callback posts the notification if the user grants it. setBackground paints the
 * window's decor view with a two-color SplitDrawable, which later calls reuse. getDynamicColors
 * reads system color resources by name into a map of hex strings. show builds the notification
 * from the call's data, using the helpers to read numbers, format text and fall back to a default
 * color.
 */
package com.prileto.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

@CapacitorPlugin(
    name = "StudyTimerActivity",
    permissions = @Permission(
        alias = "notifications",
        strings = { "android.permission.POST_NOTIFICATIONS" }
    )
)
public class StudyTimerActivityPlugin extends Plugin {
    private static final String CHANNEL_ID = "study_timer";
    private static final String PREFS = "study_timer_activity";
    private static final String ASKED_KEY = "asked_notifications";
    private static final int NOTIFICATION_ID = 4101;

    @PluginMethod
    public void sync(PluginCall call) {
        // A missing or false active flag clears the notification by its fixed id and resolves.
        if (!call.getBoolean("active", false)) {
            NotificationManagerCompat.from(getContext()).cancel(NOTIFICATION_ID);
            call.resolve();
            return;
        }
        if (needsPermission()) {
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The asked flag is stored in shared preferences, so the system prompt is requested at
            // most once while it is stored; later syncs without permission resolve without
            // posting.
            if (!prefs.getBoolean(ASKED_KEY, false)) {
                prefs.edit().putBoolean(ASKED_KEY, true).apply();
                // Returns without resolving because permissionCallback completes the call, and its
                // method name must match the string passed here.
                requestPermissionForAlias("notifications", call, "permissionCallback");
                return;
            }
            call.resolve();
            return;
        }
        show(call);
        call.resolve();
    }

    @PluginMethod
    public void setBackground(PluginCall call) {
        int top = parseColor(call.getString("top", "#F2F2F7"));
        // Bottom falls back to top and then to the default, so sending only top paints both halves
        // the same.
        int bottom = parseColor(call.getString("bottom", call.getString("top", "#F2F2F7")));
        // Window views must be changed on the UI thread; the call is resolved below without
        // waiting for this to run.
        getActivity().runOnUiThread(() -> {
            final View decorView = getActivity().getWindow().getDecorView();
            // A SplitDrawable from an earlier call is only recolored, which also skips the insets
            // work below.
            if (decorView.getBackground() instanceof SplitDrawable) {
                ((SplitDrawable) decorView.getBackground()).setColors(top, bottom);
            } else {
                decorView.setBackground(new SplitDrawable(top, bottom));
                // Re-apply the current window insets to the decor view.
                final WindowInsetsCompat insets =
                    ViewCompat.getRootWindowInsets(decorView);
                // Root insets are null while the view is detached, so the dispatch is skipped
                // then, and the request below still schedules a pass.
                if (insets != null) {
                    ViewCompat.dispatchApplyWindowInsets(decorView, insets);
                }
                ViewCompat.requestApplyInsets(decorView);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void getDynamicColors(PluginCall call) {
        final JSObject colors = new JSObject();
        // Dynamic system colors exist from Android 12 (API 31), so older versions get an empty
        // object.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            call.resolve(colors);
            return;
        }
        final Context context = getContext();
        final String[] palettes = {
            "accent1", "accent2", "accent3", "neutral1", "neutral2"
        };
        final int[] tones = { 0, 10, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };
        // Five palettes times thirteen tones gives 65 names such as system_accent1_500; put skips
        // any the platform lacks.
        for (final String palette : palettes) {
            for (final int tone : tones) {
                put(context, colors, "system_" + palette + "_" + tone);
            }
        }
        // Each token is queried in a light and a dark variant, e.g. system_surface_light and
        // system_surface_dark.
        for (final String token : new String[] {
            "primary", "on_primary", "primary_container", "on_primary_container",
            "secondary_container", "on_secondary_container", "tertiary_container",
            "on_tertiary_container", "surface", "surface_container_lowest",
            "surface_container_low", "surface_container", "surface_container_high",
            "surface_container_highest", "on_surface", "on_surface_variant",
            "outline", "outline_variant", "error"
        }) {
            put(context, colors, "system_" + token + "_light");
            put(context, colors, "system_" + token + "_dark");
        }
        call.resolve(colors);
    }

    private static void put(final Context context, final JSObject colors, final String name) {
        // getIdentifier returns 0 when the android package has no color by that name, so missing
        // entries are absent from the result.
        final int id = context.getResources().getIdentifier(name, "color", "android");
        if (id != 0) {
            // Masking drops the alpha byte, so a color of 0x80123456 becomes #123456.
            colors.put(name, String.format(Locale.US, "#%06X", context.getColor(id) & 0xFFFFFF));
        }
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // Resolves whether or not the user granted; only a grant posts the notification.
        if (!needsPermission()) show(call);
        call.resolve();
    }

    private boolean needsPermission() {
        // Before Android 13 there is no runtime notification permission, so this is false there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED;
    }

    private void show(PluginCall call) {
        Context context = getContext();
        createChannel(context);
        boolean paused = call.getBoolean("paused", false);
        long now = System.currentTimeMillis();
        // Missing times default to now, so a paused timer given neither time shows 0:00.
        long startDate = number(call, "startDate", now);
        long pausedAt = number(call, "pausedAt", now);
        String topic = call.getString("topicName", "Studying");
        int todaySeconds = (int) number(call, "todaySeconds", 0);
        int goalSeconds = (int) number(call, "goalSeconds", 0);
        Intent launch = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(
            context, 0, launch == null ? new Intent() : launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle(topic)
            .setColor(parseColor(call.getString("topicColor")))
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(pending);
        String progress = "Today " + duration(todaySeconds);
        // Example: today 3900 and goal 7200 give "Today 1h 5m of 2h".
        if (goalSeconds > 0) progress += " of " + duration(goalSeconds);
        if (paused) {
            // This is the elapsed time up to the pause, clamped at 0 when pausedAt precedes
            // startDate; times 65000 ms apart show "Paused at 1:05".
            long pausedSeconds = Math.max(0, (pausedAt - startDate) / 1000);
            builder.setUsesChronometer(false).setShowWhen(false)
                .setContentText("Paused at " + clock(pausedSeconds) + " \u00b7 " + progress);
        } else {
            // The chronometer counts up from the when time, so the system shows live elapsed time
            // without further syncs.
            builder.setUsesChronometer(true).setShowWhen(true).setWhen(startDate)
                .setContentText("Focusing \u00b7 " + progress);
        }
        if (goalSeconds > 0) {
            // Progress is capped at the goal so the bar stays full once today's time exceeds it.
            builder.setProgress(goalSeconds, Math.min(todaySeconds, goalSeconds), false);
        }
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // Notification permission may be missing; skip posting.
        }
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so edits to the settings below don't reach a
        // channel already created.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "Study timer", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows the running study timer while you focus.");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    private static long number(PluginCall call, String key, long fallback) {
        Object value = call.getData().opt(key);
        // Values from JS may be any Number type and are rounded, so 1.6 gives 2; absent or
        // non-numeric values use the fallback.
        return value instanceof Number ? Math.round(((Number) value).doubleValue()) : fallback;
    }

    private static int parseColor(String color) {
        // A null or unparseable string yields the default color instead of throwing.
        try { return Color.parseColor(color == null ? "#007AFF" : color); }
        catch (IllegalArgumentException ignored) { return Color.parseColor("#007AFF"); }
    }

    // Leftover seconds are dropped: 59 gives 0m, 3600 gives 1h and 3660 gives 1h 1m.
    private static String duration(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        if (h == 0) return m + "m";
        if (m == 0) return h + "h";
        return h + "h " + m + "m";
    }

    // Hours appear only when nonzero: 65 gives 1:05 and 3725 gives 1:02:05.
    private static String clock(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h > 0
            ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
            : String.format(Locale.US, "%d:%02d", m, s);
    }

    // Fills the top half of its bounds with one color and the bottom half with another.
    private static class SplitDrawable extends Drawable {
        private final Paint paint = new Paint();
        private int top;
        private int bottom;

        SplitDrawable(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        void setColors(int top, int bottom) {
            // A redraw is requested only when a color actually changes.
            if (this.top == top && this.bottom == bottom) return;
            this.top = top;
            this.bottom = bottom;
            invalidateSelf();
        }

        @Override public void draw(Canvas canvas) {
            final Rect b = getBounds();
            // Integer division gives an odd extra row to the bottom half: a height of 101 puts 50
            // rows on top and 51 below.
            final int middle = b.top + b.height() / 2;
            paint.setColor(top);
            canvas.drawRect(b.left, b.top, b.right, middle, paint);
            paint.setColor(bottom);
            canvas.drawRect(b.left, middle, b.right, b.bottom, paint);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
