/*
 * Tests LightTv both through Analyzer.analyze on built nights and by direct calls. The cases cover
 * a lamp and a TV in one night, a missing sensor, a light already on at the start, and flicker
 * with snoring or too little talk.
 */
package com.selsalix.sueno;

import static org.junit.Assert.*;

import java.time.ZoneId;
import java.util.Arrays;
import org.junit.Test;

public class LightTvTest {
    static final long T0 = 1_700_000_000_000L, MIN = 60_000;

    /** A still, quiet night of L minutes with a light sensor reading 1 lux, laid out as Recorder.fill does. */
    static Night night(int L) {
        Night n = new Night();
        // end is the start of the last minute, and lux holds one bin per 10 s from start to end
        // inclusive. For L = 120 that is 119·6 + 1 = 715 bins.
        n.start = T0; n.end = T0 + (L - 1) * MIN;
        n.sndMax = new int[L]; n.sndSec = new int[L]; n.movSec = new int[L];
        n.moveAvail = true; n.lightAvail = true;
        n.lux = new int[(L - 1) * 6 + 1]; n.luxChg = new int[n.lux.length];
        // With 1 lux everywhere the baseline is 1, so a bin is lit only at 11 lux or more, since
        // max(1 + 10, 1 × 2) = 11.
        Arrays.fill(n.lux, 1);
        return n;
    }

    @Test public void lampAndTvInAnalysedNight() {
        Night n = night(120);
        // Bins 180 to 209 are 30 bins at 150 lux, a 5-minute lamp.
        Arrays.fill(n.lux, 30 * 6, 35 * 6, 150);                 // lamp, minutes 30-34
        for (int b = 60 * 6; b < 80 * 6; b++) {                  // TV, minutes 60-79: flicker and talk
            // Two changes per bin give 12 per minute, above FLICKER_CHG. Both 20 and 40 lux also
            // pass the lit rule, yet only one light event is expected.
            n.lux[b] = b % 2 == 0 ? 20 : 40; n.luxChg[b] = 2;
        }
        for (int m = 60; m < 80; m++) {
            // 30 s of sound per minute is above TV_SOUND_SEC, and a talk event is added to each
            // minute as well.
            n.sndSec[m] = 30;
            n.events.add(new Night.Ev("talk", T0 + m * MIN, 5000, 12));
        }
        Summary s = Analyzer.analyze(n, 420, ZoneId.of("UTC"));
        assertTrue(s.lightAvail);
        assertEquals(1.0, s.luxBase, 0);
        assertFalse(s.litAtStart);
        assertEquals(1, s.lightOn);                              // the TV's light is not a lamp
        assertEquals(5, s.lightMin);
        assertArrayEquals(new long[]{T0 + 30 * MIN, 5 * MIN}, s.lightEvents.get(0));
        assertEquals(20, s.tvMin);
        assertEquals(20, s.tvAsleepMin);
        assertEquals(1, s.tv.size());
        assertArrayEquals(new long[]{T0 + 60 * MIN, 20 * MIN}, s.tv.get(0));
        assertEquals(0, s.talk);
        assertTrue(s.hints.contains("La luz se encendió 1 vez (5 min)."));
        assertTrue(s.hints.contains("Probable TV encendida 20 min, 20 min mientras dormías. Prueba el temporizador de apagado (sleep timer) del televisor."));
    }

    @Test public void noSensorLitAtStartAndSnoring() {
        Night n = night(30);
        n.lightAvail = false;
        Arrays.fill(n.lux, -1);
        // With 18 changes per minute and 40 s of sound, only the missing baseline keeps these
        // minutes from being TV.
        Arrays.fill(n.luxChg, 3);
        Arrays.fill(n.sndSec, 40);
        assertTrue(Double.isNaN(LightTv.baseline(n.lux)));
        Summary s = Analyzer.analyze(n, 420, ZoneId.of("UTC"));
        assertFalse(s.lightAvail);
        assertEquals(-1, s.luxBase, 0);
        assertTrue(s.lightEvents.isEmpty());
        assertEquals(0, s.tvMin);

        // A light already on when the recording began is not an event.
        int[] lux = night(30).lux;
        // The first reading is bin 12, already at 200 lux, so the baseline stays 1 and the opening
        // episode is skipped.
        Arrays.fill(lux, 0, 12, -1);
        Arrays.fill(lux, 12, 60, 200);
        double base = LightTv.baseline(lux);
        assertEquals(1, base, 0);
        assertTrue(LightTv.litAtStart(lux, base));
        assertTrue(LightTv.lightEvents(T0, lux, base).isEmpty());

        // Flicker with snoring is not TV, nor is a strip shorter than three minutes.
        int L = 30;
        int[] chg = new int[L * 6], snd = new int[L], snore = new int[L], talk = new int[L];
        // Sound 50 minus snore 45 leaves 5 s per minute, so only the talk minutes 10 and 11
        // qualify. That 2-minute strip is shorter than MIN_TV_MIN and is cleared.
        Arrays.fill(chg, 2);
        Arrays.fill(snd, 50);
        Arrays.fill(snore, 45);
        talk[10] = talk[11] = 5;
        boolean[] tv = new boolean[L];
        assertTrue(LightTv.tv(T0, L, new int[L * 6], chg, 0, snd, snore, talk, tv).isEmpty());
        for (boolean b : tv) assertFalse(b);
    }
}
