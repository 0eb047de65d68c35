/*
 * The app's start. Views are built in code (R holds no layouts), one screen at a time: home, a
 * night's report, statistics and settings; back returns home. Starting closes a night left
 * interrupted (Store.recover) and prunes old clips. Home starts and stops MonitorService and,
 * while it records, shows the recorder's live readings once a second.
 */
package com.selsalix.sueno;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Inicio de la app: una pantalla a la vez, construida en código. */
public class MainActivity extends Activity {
    /**
     * KEYS and LABELS are parallel: LABELS[i] describes the setting stored under KEYS[i].
     * settings() walks both by the same index, so their order is also the order of the fields on
     * screen and of the values saved.
     */
    static final String[] KEYS = {"name", "goal", "moveSens", "loudRel", "offset", "saver", "autoMode", "autoTime"};
    static final String[] LABELS = {"Nombre", "Meta de sueño (min, 240-720)", "Sensibilidad al movimiento (1-5)",
            "Ruido fuerte: dB sobre el fondo (10-25)", "Compensación del micrófono (dB, 0-140)",
            "Modo ahorro de batería", "Parada automática: none (nunca), alarm (alarma del sistema) o time (a la hora)",
            "Hora de parada (HH:mm)"};
    // Text size (sp) by ReportText line kind.
    static final float[] SIZE = {22, 14, 13, 18, 15, 15, 12, 15};

    /**
     * tick re-posts itself through this main-thread handler, and page() and onPause remove it, so
     * the refresh runs only while home is shown.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final ZoneId zone = ZoneId.systemDefault();
    /**
     * atHome records whether home is on screen, for onResume and back. was holds whether the
     * service was running at the previous tick, to catch the moment a night ends.
     */
    private boolean atHome, was;
    private Button toggle;
    private TextView live;

    /** Refreshes home each second: the button, the live readings, and the list once a night ends. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            boolean on = MonitorService.running;
            // When the service stopped since the last tick, home is rebuilt so the newly saved
            // night is listed. Returning here without re-posting matters, because home() starts
            // its own loop and there must be only one.
            if (was && !on) { home(); return; }
            was = on;
            toggle.setText(on ? "Detener" : "Comenzar la noche");
            Recorder r = MonitorService.rec;
            // rec is read once into a local, since the service can clear it between two reads.
            live.setText(r == null ? "" : reading(r));
            h.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        // The theme is set before super.onCreate so that every view created afterwards uses it.
        setTheme(android.R.style.Theme_DeviceDefault);
        super.onCreate(b);
        // This runs before onResume builds home, so a night recovered here already shows in the
        // list.
        Store.recover(this);
        Store.cleanClips(this);
        // onCreate sets no content view; because atHome is true, the first onResume builds home.
        atHome = true;
    }

    /**
     * Resuming rebuilds home, which refreshes the list and restarts tick after onPause removed it.
     * Any other screen is left as it was.
     */
    @Override protected void onResume() { super.onResume(); if (atHome) home(); }
    @Override protected void onPause() { super.onPause(); h.removeCallbacks(tick); }

    @Override
    public void onBackPressed() {
        if (atHome) super.onBackPressed();
        else home();
    }

    static String reading(Recorder r) {
        // calibratedFrames is multiplied by 100 before the integer division, so the result is a
        // whole percent rather than 0.
        if (!r.cal.done())
            return "Calibrando el ruido de fondo… " + r.cal.calibratedFrames() * 100 / Calibration.CAL_FRAMES + " %";
        // Locale.ROOT keeps the number format independent of the device locale, and %+ always
        // prints the sign. A negative liveLux, meaning no light reading yet, is shown as "sin
        // datos".
        return String.format(Locale.ROOT, "Nivel %.0f dB (%+.0f dB sobre el fondo)\nEventos: %d · Ronquido: %s\n"
                        + "Movimiento: %d s · Notificaciones: %d\nLuz: %s", r.liveDb, r.liveRel, r.eventCount(),
                r.det.snoring() ? "sí" : "no", r.moveSeconds(), r.notifCount(),
                r.liveLux < 0 ? "sin datos" : Math.round(r.liveLux) + " lux");
    }

    /** A new screen: a scrolling column with a title. */
    LinearLayout page(String title) {
        // Every screen change goes through here, so leaving home stops the live refresh. home()
        // sets atHome back to true after this call.
        h.removeCallbacks(tick);
        atHome = false;
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        // The 16 dp padding is converted to pixels with the screen density.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        p.setPadding(pad, pad, pad, pad);
        ScrollView s = new ScrollView(this);
        s.addView(p);
        // The ScrollView replaces whatever screen was shown before.
        setContentView(s);
        line(p, ReportText.TITLE, title, null);
        return p;
    }

    /** One line styled by its ReportText kind, with the right column beside it. */
    TextView line(LinearLayout p, int kind, String text, String right) {
        TextView t = new TextView(this);
        t.setText(kind == ReportText.BULLET ? "• " + text : text);
        // SIZE is indexed by the line kind, so every kind must be from 0 to 7.
        t.setTextSize(SIZE[kind]);
        if (kind == ReportText.TITLE || kind == ReportText.SECTION || kind == ReportText.SCORE)
            t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(kind == ReportText.SECTION ? PdfReport.CYAN
                : kind == ReportText.SUB || kind == ReportText.SMALL ? PdfReport.MUT : PdfReport.TXT);
        if (kind == ReportText.SECTION) t.setPadding(0, 24, 0, 4);
        if (right == null) { p.addView(t); return t; }
        LinearLayout row = new LinearLayout(this);
        // Width 0 with weight 1 (and -2, wrap content, for height) lets the left text take the
        // free space, which pushes the right value to the end of the row. The method returns the
        // left text in both cases.
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        TextView r = new TextView(this);
        r.setText(right);
        r.setTextSize(SIZE[kind]);
        r.setTextColor(PdfReport.CYAN);
        row.addView(r);
        p.addView(row);
        return t;
    }

    Button button(LinearLayout p, String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(text);
        b.setOnClickListener(l);
        p.addView(b);
        return b;
    }

    void home() {
        // The greeting depends on the current hour and the stored name.
        LinearLayout p = page(Fmt.greet(LocalTime.now().getHour(), Store.name(this)));
        atHome = true;
        // The button starts with no text; tick fills it in, together with the live line, on its
        // first run.
        toggle = button(p, "", v -> {
            // Stopping the service makes its onDestroy save the night. The next tick then sees
            // running turn false and rebuilds home.
            if (MonitorService.running) stopService(new Intent(this, MonitorService.class));
            else start();
        });
        live = line(p, ReportText.TEXT, "", null);
        // The secure setting lists the enabled notification listeners as flattened component
        // names. The button appears only while this app's NotifListener is not among them.
        String on = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (on == null || !on.contains(new ComponentName(this, NotifListener.class).flattenToString()))
            button(p, "Permitir acceso a las notificaciones",
                    v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        button(p, "Estadísticas de 7 días", v -> stats(7));
        button(p, "Estadísticas de 30 días", v -> stats(30));
        button(p, "Ajustes", v -> settings());
        line(p, ReportText.SECTION, "Noches", null);
        List<Summary> all = Store.summaries(this);
        // Nights are sorted by start, newest first.
        all.sort((a, b) -> Long.compare(b.start, a.start));
        if (all.isEmpty()) line(p, ReportText.SMALL, "Aún no hay noches guardadas.", null);
        for (Summary s : all)
            button(p, Titles.title(s.start, s.end, zone) + " · " + s.score + "/100", v -> night(s.start));
        // With was cleared, the first tick does not rebuild home at once. tick.run() fills in the
        // button and the live line, then starts the one-second loop.
        was = false;
        tick.run();
    }

    void start() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions only the
        // microphone is requested.
        String[] need = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        for (String q : need)
            if (checkSelfPermission(q) != PackageManager.PERMISSION_GRANTED) { requestPermissions(need, 1); return; }
        startForegroundService(new Intent(this, MonitorService.class));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Notifications may be refused; the microphone may not.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            startForegroundService(new Intent(this, MonitorService.class));
    }

    void night(long start) {
        Night n = Store.night(this, start);
        String name = Store.name(this);
        List<ReportText.Line> lines = ReportText.build(n, name, zone);
        // The first built line becomes the screen title, so ReportText.build must return at least
        // one line.
        LinearLayout p = page(lines.get(0).text);
        for (ReportText.Line ln : lines.subList(1, lines.size())) line(p, ln.kind, ln.text, ln.right);
        button(p, "Exportar PDF", v -> {
            try {
                File f = PdfReport.write(this, n, name, zone);
                // The PDF file is shared as a ReportProvider URI, and the read-grant flag lets the
                // app the user picks open it. Any failure while writing or sharing only shows a
                // toast.
                Intent s = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, ReportProvider.uriFor(f))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(s, "Compartir informe"));
            } catch (Exception e) {
                Toast.makeText(this, "No se pudo crear el PDF", Toast.LENGTH_LONG).show();
            }
        });
        // After the night is deleted, home is rebuilt so it no longer appears in the list.
        button(p, "Borrar", v -> { Store.deleteNight(this, start); home(); });
    }

    void stats(int days) {
        Stats s = Stats.compute(Store.summaries(this), System.currentTimeMillis(), days, Store.goal(this), zone);
        LinearLayout p = page("Últimos " + days + " días");
        // ROW lines put the label on the left and the value in the right column.
        int k = ReportText.ROW;
        line(p, k, "Noches", String.valueOf(s.count));
        line(p, k, "Sueño medio", Fmt.hm(s.avgSleep));
        line(p, k, "Puntuación media", s.avgScore + "/100");
        line(p, k, "Eficiencia", Fmt.pct(s.eff));
        line(p, k, "Conciliación", s.avgLatency + " min");
        line(p, k, "Hora de dormir", Stats.clock(s.bedMean) + " · " + s.bedLabel);
        line(p, k, "Hora de despertar", Stats.clock(s.wakeMean) + " · " + s.wakeLabel);
        line(p, k, "Deuda de sueño", Fmt.hm(s.debtMin));
        line(p, k, "Noches bajo la meta", String.valueOf(s.nightsBelowGoal));
        // worst is read only when best is set.
        if (s.best != null) {
            line(p, k, "Mejor noche", Titles.title(s.best.start, s.best.end, zone) + " · " + s.best.score);
            line(p, k, "Peor noche", Titles.title(s.worst.start, s.worst.end, zone) + " · " + s.worst.score);
        }
        line(p, k, "Tendencia", s.trend.isEmpty() ? "pocos datos" : s.trend);
        line(p, ReportText.SECTION, "Periodo anterior", null);
        line(p, k, "Noches", String.valueOf(s.prev.count));
        line(p, k, "Sueño medio", Fmt.hm(s.prev.avgSleep));
        line(p, k, "Puntuación media", s.prev.avgScore + "/100");
        if (!s.topApps.isEmpty()) line(p, ReportText.SECTION, "Apps que más notificaron", null);
        for (NotifAgg.AppRow a : s.topApps) line(p, k, a.app, String.valueOf(a.n));
    }

    void settings() {
        LinearLayout p = page("Ajustes");
        JSONObject o = Store.settings(this);
        List<TextView> fields = new ArrayList<>();
        // A Boolean value gets a CheckBox whose text is its label. Any other value gets a small
        // label line, then an EditText, with a numeric keyboard for Integer values.
        for (int i = 0; i < KEYS.length; i++) {
            Object v = o.opt(KEYS[i]);
            TextView f;
            if (v instanceof Boolean) {
                CheckBox c = new CheckBox(this);
                c.setChecked((Boolean) v);
                f = c;
            } else {
                line(p, ReportText.SMALL, LABELS[i], null);
                f = new EditText(this);
                if (v instanceof Integer) f.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            f.setText(v instanceof Boolean ? LABELS[i] : String.valueOf(v));
            p.addView(f);
            // fields keeps the same index as KEYS, which the save button relies on.
            fields.add(f);
        }
        button(p, "Guardar", v -> {
            JSONObject out = new JSONObject();
            try {
                for (int i = 0; i < KEYS.length; i++) {
                    TextView f = fields.get(i);
                    // Checkbox states are saved as booleans; every other field is saved as its
                    // typed string, numeric keys included.
                    out.put(KEYS[i], f instanceof CheckBox ? ((CheckBox) f).isChecked() : f.getText().toString());
                }
            } catch (Exception ignored) {
            }
            Store.saveSettings(this, out);
            // After saving, the app goes back to home.
            home();
        });
    }
}
