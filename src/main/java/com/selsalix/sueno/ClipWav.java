/*
 * Writes a clip as a complete WAV file in one write: a 44-byte RIFF header followed by
 * little-endian 16-bit mono samples. Rates of 16 kHz and above are halved by averaging each pair
 * of samples.
 */
package com.selsalix.sueno;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Empaquetado WAV (RIFF/PCM16 mono) de un clip de audio, directo a bytes.
 *  Desde 16 kHz la tasa se reduce a la mitad promediando pares de muestras. */
final class ClipWav {
    private ClipWav() {}

    static void write(File f, short[] pcm, int count, int sampleRate) throws Exception {
        // At 16000 Hz the output is 8000 Hz with count/2 frames, and an odd trailing sample is
        // dropped.
        int div = sampleRate >= 16000 ? 2 : 1;
        int frames = count / div;
        int outRate = sampleRate / div;
        int dataLen = frames * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields, in order: RIFF size 36+data, fmt chunk length 16, format 1 (PCM), 1
        // channel, the rate, byte rate rate·2, block align 2, and 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(outRate).putInt(outRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLen);
        for (int i = 0; i < frames; i++) {
            // The pair is added as ints, so it cannot overflow. Division truncates toward zero.
            int v = div == 2 ? (pcm[i * 2] + pcm[i * 2 + 1]) / 2 : pcm[i];
            b.putShort((short) v);
        }
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
    }
}
