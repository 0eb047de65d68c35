/*
 * Drives MainActivity under Robolectric and checks its screens by the text they show: starting and
 * stopping the night monitor, notification access, recovery of an interrupted night from its
 * checkpoint, the night list and report, the 7- and 30-day statistics, and settings. Helpers save
 * analyzed nights through Store before launch. They flatten the content view into a depth-first
 * list of TextViews and find views by exact text, and after() relies on that order to read the
 * view that follows a label. The click() helper idles the main looper after each click. The static
 * MonitorService.running and rec fields are read by the activity and reset around each test.
 */
package com.selsalix.sueno;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One hour in milliseconds, used to place nights hours or days before now.
     */
    static final long H = 3_600_000L;
    final Application app = RuntimeEnvironment.getApplication();
    final ZoneId zone = ZoneId.systemDefault();
    /**
     * Taken once per test instance, so every night a test builds is placed against the same
     * instant.
     */
    final long now = System.currentTimeMillis();
    MainActivity a;

    /**
     * Runs both before and after each test: both fields are static, so a running flag or live
     * recorder left by one test would otherwise carry into the next.
     */
    @Before @After public void noMonitor() { MonitorService.running = false; MonitorService.rec = null; }

    /** A quiet night of the given minutes, awake (noisy) for its first minutes. */
    static Night night(long start, int minutes, int awake) {
        // Each minute array gets one slot per minute, and only the first awake minutes get 30
        // seconds of sound. For example, minutes 120 and awake 0 give end = start + 7,200,000 ms
        // and arrays of 120 zeros; awake must not exceed minutes.
        Night n = new Night();
        n.start = start;
        n.end = start + minutes * 60_000L;
        n.sndMax = new int[minutes]; n.sndSec = new int[minutes]; n.movSec = new int[minutes];
        for (int i = 0; i < awake; i++) n.sndSec[i] = 30;
        return n;
    }

    Night saved(long start, int minutes, int awake) {
        Night n = night(start, minutes, awake);
        // Analysis runs before saving so the stored night carries n.sum, which label() and
        // statistics() read.
        Analyzer.analyze(n, 420, zone);
        Store.saveNight(app, n);
        return n;
    }

    /**
     * Builds a fresh activity through its full lifecycle to resumed; tests call it again to see
     * state the activity reads at start, such as the checkpoint or the listener setting.
     */
    void launch() { a = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Pre-order walk: a view comes before its children, and siblings keep layout order, so an
     * index here matches the same index in texts().
     */
    List<TextView> views(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (TextView t : views(a.findViewById(android.R.id.content))) out.add(t.getText().toString());
        return out;
    }

    TextView view(String text) {
        // Matches the whole text exactly and takes the first match; when the text is missing, the
        // failure message lists every text on screen.
        int i = texts().indexOf(text);
        assertTrue("no view " + text + " in " + texts(), i >= 0);
        return views(a.findViewById(android.R.id.content)).get(i);
    }

    /** The view just after the one reading label: a row's right column, a field after its label. */
    TextView after(String label) {
        // indexOf gives -1 for a missing label, which returns the first view instead of failing,
        // so callers must pass a label that is shown.
        return views(a.findViewById(android.R.id.content)).get(texts().indexOf(label) + 1);
    }

    void click(String text) {
        view(text).performClick();
        // Idling runs the work the click posted, such as a screen change or a service start,
        // before the test inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The exact text of a night's row in the list: its title, a middle dot, and its score out of
     * 100.
     */
    String label(Night n) { return Titles.title(n.start, n.end, zone) + " · " + n.sum.score + "/100"; }

    @Test public void startStopAndLiveReadings() {
        ShadowApplication sa = shadowOf(app);
        launch();
        click("Comenzar la noche");
        // Without the microphone it asks first and starts nothing.
        assertNull(sa.getNextStartedService());
        assertEquals(RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        sa.grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
        // Delivers the permission result by hand with request code 1 and two grants (0 is
        // PERMISSION_GRANTED) in place of the system dialog; the activity then starts
        // MonitorService.
        a.onRequestPermissionsResult(1, new String[]{RECORD_AUDIO, POST_NOTIFICATIONS}, new int[]{0, 0});
        assertEquals(MonitorService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        // Now that the grant is held, a second tap starts the service directly.
        click("Comenzar la noche");
        assertEquals(MonitorService.class.getName(), sa.getNextStartedService().getComponent().getClassName());

        // The service runs: home follows its recorder each second.
        Recorder r = new Recorder(now, 15, 7, 3, 0, false, 16000);
        MonitorService.rec = r;
        MonitorService.running = true;
        // 30 frames 100 ms apart at -60 dB, which home reports as 10 % of calibration.
        for (int i = 0; i < 30; i++) r.audio(now + i * 100L, -60, -60, -60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts().contains("Calibrando el ruido de fondo… 10 %"));
        // The remaining calibration frames at the same level make the background equal to the
        // level, hence +0 dB over it and no events.
        for (int i = 30; i < Calibration.CAL_FRAMES; i++) r.audio(now + i * 100L, -60, -60, -60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The third text on screen carries the live level; on failure the message prints the whole
        // screen.
        assertTrue(texts().toString(), texts().get(2).startsWith("Nivel -60 dB (+0 dB sobre el fondo)\nEventos: 0"));

        click("Detener");
        // Only the stop request is checked here; the lines below save the night and clear the
        // fields, as the service does when it finishes.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // When the service has saved the night, home lists it.
        Night n = saved(now - 2 * H, 120, 0);
        MonitorService.running = false;
        MonitorService.rec = null;
        // The next refresh sees no running service and rebuilds home with the saved night and the
        // start button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts().contains(label(n)));
        assertTrue(texts().contains("Comenzar la noche"));
    }

    @Test public void notificationAccess() {
        launch();
        click("Permitir acceso a las notificaciones");
        // The button opens the system screen for notification listeners.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Writing NotifListener's component into the secure setting marks it as enabled, so a
        // fresh launch no longer shows the button.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifListener.class).flattenToString());
        launch();
        assertFalse(texts().contains("Permitir acceso a las notificaciones"));
    }

    @Test public void recoversInterruptedNight() throws Exception {
        // A 90-minute night with 10 noisy minutes, written as the checkpoint a monitor leaves
        // while it records.
        Night cp = night(now - 3 * H, 90, 10);
        Store.write(Store.checkpoint(app), cp.toJson().toString());
        // A monitor still running keeps its checkpoint.
        MonitorService.running = true;
        launch();
        assertTrue(Store.checkpoint(app).exists());
        assertTrue(texts().contains("Aún no hay noches guardadas."));

        MonitorService.running = false;
        // With no monitor running, the launch turns the checkpoint into a saved night and deletes
        // the file.
        launch();
        assertFalse(Store.checkpoint(app).exists());
        // The recovered night is the only saved one, and its summary supplies the score for the
        // row text.
        Summary s = Store.summaries(app).get(0);
        click(Titles.title(cp.start, cp.end, zone) + " · " + s.score + "/100");
        // The recovered night's report has a line ending with the interrupted-session suffix.
        assertTrue(texts().stream().anyMatch(t -> t.endsWith(" · sesión interrumpida")));

        // Under 5 minutes it is dropped.
        Store.write(Store.checkpoint(app), night(now - H, 4, 0).toJson().toString());
        launch();
        assertFalse(Store.checkpoint(app).exists());
        // Still one night: the 4-minute checkpoint was deleted without adding a night.
        assertEquals(1, Store.summaries(app).size());
    }

    @Test public void listShowAndDeleteNights() {
        // Nights three days and one day before now, so the newer one should be listed above the
        // older.
        Night older = saved(now - 72 * H, 420, 20), newer = saved(now - 24 * H, 400, 10);
        launch();
        int i = texts().indexOf(label(newer)), j = texts().indexOf(label(older));
        // Newest first: the newer row has the smaller index.
        assertTrue(texts().toString(), i >= 0 && i < j);

        click(label(older));
        List<String> lines = new ArrayList<>();
        // Expected screen: each report line's text, with bullets prefixed by "• ", then its right
        // column when it has one; the report is rebuilt with an empty second argument.
        for (ReportText.Line ln : ReportText.build(older, "", zone)) {
            lines.add(ln.kind == ReportText.BULLET ? "• " + ln.text : ln.text);
            if (ln.right != null) lines.add(ln.right);
        }
        // The report must fill the top of the screen in this exact order; texts after it are not
        // checked.
        assertEquals(lines, texts().subList(0, lines.size()));
        a.onBackPressed();
        assertTrue(texts().contains(label(newer)));

        click(label(older));
        // Deleting from the report removes the row and keeps the other night; it also deletes the
        // stored night, so Store.night returns null.
        click("Borrar");
        assertFalse(texts().contains(label(older)));
        assertTrue(texts().contains(label(newer)));
        assertNull(Store.night(app, older.start));
    }

    @Test public void statistics() {
        // Three nights within the last 7 days, with 10, 40 and 70 noisy minutes, so their scores
        // and sleep differ.
        Night[] ns = {saved(now - 24 * H, 420, 10), saved(now - 48 * H, 420, 40), saved(now - 72 * H, 420, 70)};
        // Ten days ago: outside the 7-day window but inside the 30-day one.
        saved(now - 240 * H, 420, 0);
        int sleep = 0, score = 0;
        // Expected averages come only from the three recent nights, rounded to the nearest whole
        // number; for example, scores summing to 205 give 68.33, shown as 68/100.
        for (Night n : ns) { sleep += n.sum.sleepMin; score += n.sum.score; }
        launch();
        click("Estadísticas de 7 días");
        assertEquals("3", after("Noches").getText().toString());
        assertEquals(Fmt.hm(Math.round(sleep / 3f)), after("Sueño medio").getText().toString());
        assertEquals(Math.round(score / 3f) + "/100", after("Puntuación media").getText().toString());
        a.onBackPressed();
        click("Estadísticas de 30 días");
        // Four nights in 30 days, counting the one from ten days ago.
        assertEquals("4", after("Noches").getText().toString());
    }

    @Test public void settingsComeBack() {
        launch();
        click("Ajustes");
        // Each field is reached through the label before it. LABELS entries 0, 1 and 7 are edited
        // as text, and entry 5 is a checkbox toggled by clicking it.
        after(MainActivity.LABELS[0]).setText("Ana");
        after(MainActivity.LABELS[1]).setText("480");
        after(MainActivity.LABELS[7]).setText("06:30");
        click(MainActivity.LABELS[5]);
        click("Guardar");
        // After saving, home's first line ends with the entered name.
        assertTrue(texts().get(0).endsWith(", Ana"));

        click("Ajustes");
        // Reopening settings shows the saved values again.
        assertEquals("Ana", after(MainActivity.LABELS[0]).getText().toString());
        assertEquals("480", after(MainActivity.LABELS[1]).getText().toString());
        assertTrue(((android.widget.CheckBox) view(MainActivity.LABELS[5])).isChecked());
        // A malformed time leaves the old one.
        after(MainActivity.LABELS[7]).setText("7:00");
        click("Guardar");
        click("Ajustes");
        assertEquals("06:30", after(MainActivity.LABELS[7]).getText().toString());
    }
}
