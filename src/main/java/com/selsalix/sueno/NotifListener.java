/*
 * Records each notification posted during a recording by reading the static MonitorService.rec;
 * when it is null nothing is kept. A kept post is ranked through the RankingMap, classified by
 * NotifAgg.alertFlags and stored through Recorder.notif. The returned Notif then gets lit set if
 * the screen went from off to on within 1.5 s. Interruption-filter changes are forwarded to
 * Recorder.dnd.
 */
package com.selsalix.sueno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

/**
 * Records notifications posted while a night is being recorded, with whether they sounded,
 * vibrated, were filtered, and whether they lit the screen.
 */
public class NotifListener extends NotificationListenerService {

    // Last post time per notification key, to drop quick re-deliveries.
    private final Map<String, Long> seen = new HashMap<>();
    /**
     * Runs the delayed screen check on the main looper.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap map) {
        Recorder rec = MonitorService.rec;
        // Clearing here keeps old keys from suppressing the first posts of the next recording.
        if (rec == null) { seen.clear(); return; }
        if (sbn == null) return;
        Notification n = sbn.getNotification();
        String pkg = sbn.getPackageName();
        // The app's own notifications are ignored.
        if (n == null || pkg == null || pkg.equals(getPackageName())) return;
        int fl = n.flags;
        // skip ongoing, foreground-service and group-summary posts
        if ((fl & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_GROUP_SUMMARY)) != 0) return;
        long now = System.currentTimeMillis();
        Long last = seen.get(sbn.getKey());
        // The stamp is refreshed even for dropped posts, so a key reposted every 20 s is recorded
        // only once.
        seen.put(sbn.getKey(), now);
        if (last != null && now - last < 30_000) return; // re-delivery of the same post
        // A key seen 30 s or more ago with FLAG_ONLY_ALERT_ONCE counts as an update, and
        // alertFlags then reports no alert.
        boolean updated = last != null && (fl & Notification.FLAG_ONLY_ALERT_ONCE) != 0;

        // Without a ranking, assume default importance and no channel.
        Ranking r = new Ranking();
        // getRanking fills r and returns false when the key is not in the map.
        boolean resolved = map != null && map.getRanking(sbn.getKey(), r);
        boolean nonInterrupt = resolved && !r.matchesInterruptionFilter();
        // IMPORTANCE_DEFAULT is 3, so an unranked post passes the importance < 3 check in
        // alertFlags.
        int importance = resolved ? r.getImportance() : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel ch = resolved ? r.getChannel() : null;
        // Without a channel, assume it may sound.
        boolean hasSound = ch == null || ch.getSound() != null;
        boolean chVibrate = ch != null && ch.shouldVibrate();
        boolean[] fire = NotifAgg.alertFlags(nonInterrupt,
                        ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode(),
                        importance, hasSound, chVibrate, updated);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Interactivity is sampled before recording, so a screen that was already on never sets
        // lit.
        boolean was = pm.isInteractive();
        Night.Notif posted = rec.notif(now, pkg, label(pkg), fire[0], fire[1], nonInterrupt);
        // Check after 1.5 s whether the screen came on from off.
        h.postDelayed(() -> { if (!was && pm.isInteractive()) posted.lit = true; }, 1500);
    }

    String label(String pkg) {
        PackageManager pm = getPackageManager();
        // Falls back to the package name when the app info lookup fails, e.g. for an uninstalled
        // package.
        try { return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))); }
        catch (Exception e) { return pkg; }
    }

    @Override
    public void onInterruptionFilterChanged(int filter) { // DND toggled — INTERRUPTION_FILTER_*
        Recorder rec = MonitorService.rec;
        // The filter counts as on for PRIORITY, NONE and ALARMS, which are all above ALL (1).
        // UNKNOWN (0) and ALL count as off.
        if (rec != null) rec.dnd(System.currentTimeMillis(), filter > NotificationManager.INTERRUPTION_FILTER_ALL);
    }
}
