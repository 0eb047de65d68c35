/*
 * Turns one audio frame into three features kept in public fields: level in dB of full scale, the
 * share of energy below about 500 Hz, and zero-crossing rate. The low-pass state and the last
 * sample carry over between analyze calls. So frames from one stream should go through one
 * instance, in order. centroid and fft are stateless and work on a single frame.
 */
package com.selsalix.sueno;

/**
 * Análisis por frame: nivel en dB relativo al full scale del ADC, fracción de
 * energía en baja frecuencia y zero-crossing rate.
 *
 * La energía grave sale de un low-pass IIR de un polo (corte ≈ 500 Hz) cuyo
 * coeficiente se calcula a partir de Fs en el constructor. El estado del
 * filtro se mantiene entre frames.
 */
public final class FrameAnalyzer {
    public final int fs;
    /**
     * These hold the results of the last analyze call only.
     */
    public double db, low, zcr;
    // Low-pass de un polo y su estado
    private final double alpha;
    private double y;
    private int prev;

    public FrameAnalyzer(int fs) {
        this.fs = fs;
        // 1 - e^(-2π·500/fs)
        this.alpha = 1.0 - Math.exp(-2 * Math.PI * 500 / fs);
    }

    public void analyze(short[] s, int n) {
        double sum = 0, lowSum = 0;
        int zc = 0, p = prev;
        for (int i = 0; i < n; i++) {
            double x = s[i];
            sum += x * x;
            y += alpha * (x - y);
            lowSum += y * y;
            // Zero counts as non-negative. The comparison with p, which starts from the previous
            // frame's last sample, counts a crossing at the frame edge.
            if ((s[i] >= 0) != (p >= 0)) zc++;
            p = s[i];
        }
        prev = p;
        // max(1, n) avoids dividing by zero for an empty frame, which then reads as -120 dB.
        double rms = Math.sqrt(sum / Math.max(1, n));
        // rms 32768 gives 0 dB, and rms 3277 gives about -20 dB.
        db = rms < 1e-3 ? -120 : 20 * Math.log10(rms / 32768.0);
        low = sum <= 0 ? 0 : Math.min(1, lowSum / sum);
        zcr = n == 0 ? 0 : (double) zc / n;
    }

    /** Centroide espectral (Hz) de hasta 512 muestras, con ventana de Hann y
     *  FFT radix-2 interna. 0 si el frame tiene menos de 64 muestras. */
    public static double centroid(short[] s, int n, int fs) {
        int len = 1;
        while (len * 2 <= Math.min(512, n)) len *= 2;
        if (len < 64) return 0;
        double[] re = new double[len], im = new double[len];
        for (int i = 0; i < len; i++) {              // ventana de Hann
            double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (len - 1));
            re[i] = s[i] * w;
        }
        fft(re, im);
        double num = 0, den = 0;
        // Skips bin 0 (DC) and stops below Nyquist. Bin k is k·fs/len Hz, so at fs=16000 and
        // len=512 each bin is 31.25 Hz.
        for (int k = 1; k < len / 2; k++) {
            double mag = Math.hypot(re[k], im[k]);
            num += k * mag * fs / len;
            den += mag;
        }
        return den <= 0 ? 0 : num / den;
    }

    /** FFT radix-2 in-place. */
    static void fft(double[] re, double[] im) {
        // Needs re and im of the same power-of-two length. The result replaces the input.
        int n = re.length;
        // Bit-reversal reorder: j is i with its bits mirrored, and each pair is swapped once
        // because only i < j swaps.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly stages of growing size. The twiddle factor cr + i·ci is rotated by the stage
        // angle with each k, instead of calling cos and sin each time.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = a + len / 2;
                    double xr = re[b] * cr - im[b] * ci, xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                    double ncr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = ncr;
                }
            }
        }
    }
}
