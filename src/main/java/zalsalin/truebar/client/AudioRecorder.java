/*
 * Captures microphone audio as 16 kHz, 16-bit, mono, signed little-endian PCM and hands it to a
 * caller's callback in chunks on a separate thread. Static helpers list mixers that can deliver
 * that format or find one by name. The constructor opens a target line on the chosen mixer,
 * falling back to the mixer's other target lines if the preferred one is unavailable. Then start
 * and stop control one background capture thread at a time, and close stops any capture and closes
 * the line.
 */
package zalsalin.truebar.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import zalsalin.truebar.client.exception.AudioInitException;

public class AudioRecorder implements AutoCloseable {
    /**
     * 2 bytes per frame at 16000 frames per second gives 32000 bytes per second; the capture
     * thread converts whatever the opened line delivers into this format.
     */
    private static final AudioFormat requiredAudioFormat = new AudioFormat(16000f, 16, 1, true, false);
    /**
     * Used both to request the preferred line and to decide which mixers findAvailableAudioMixers
     * reports.
     */
    private static final DataLine.Info requiredDataLineInfo = new DataLine.Info(TargetDataLine.class, requiredAudioFormat);

    private TargetDataLine audioLine;
    private AudioCaptureThread audioCaptureThread;

    public AudioRecorder(Mixer.Info mixerInfo) {
        try {
            Objects.requireNonNull(mixerInfo, "Can not construct audio recorder without selected audio mixer.");
            Mixer mixer = null;
            try {
                // getting selected mixer
                mixer = AudioSystem.getMixer(mixerInfo);
                mixer.open();
                // getting target data line from mixer
                audioLine = (TargetDataLine) mixer.getLine(requiredDataLineInfo);
                audioLine.open();
            } catch (LineUnavailableException e) { // in case default / preferred line is not available, trying the other target lines of the mixer.
                // The mixer is set here, because only open and getLine throw this exception. Each
                // fallback line may have any format, and the first one that opens is kept.
                for (Line.Info lineInfo : mixer.getTargetLineInfo()) {
                    try {
                        audioLine = (TargetDataLine) mixer.getLine(lineInfo);
                        audioLine.open();
                        return;
                    } catch (LineUnavailableException ex) {
                        // Every failed fallback attempt is attached to the first failure, so the
                        // final exception shows why each line was refused.
                        e.addSuppressed(ex);
                    }
                }
                // The outer catch wraps this and any other failure, such as a null mixerInfo or a
                // failed cast, so callers only ever see AudioInitException.
                throw new RuntimeException("No data lines available for given mixer.", e);
            }
        } catch (Exception e) {
            throw new AudioInitException("Error initializing audio recorder.", e);
        }
    }

    public static List<Mixer.Info> findAvailableAudioMixers() {
        List<Mixer.Info> availableAudioMixers = new LinkedList<>();
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            if (0 < AudioSystem.getMixer(mixerInfo).getTargetLineInfo(requiredDataLineInfo).length) { // if there're supported input lines.
                availableAudioMixers.add(mixerInfo);
            }
        }
        return availableAudioMixers;
    }

    public static Optional<Mixer.Info> findAudioMixerByName(String mixerName) {
        // Matches exact, case-sensitive names and returns the first in AudioSystem order; unlike
        // findAvailableAudioMixers, it does not check format support.
        return Arrays.stream(AudioSystem.getMixerInfo()).filter(info -> info.getName().equals(mixerName)).findFirst();
    }

    /**
     * The callback runs on the capture thread, not on the caller's thread.
     */
    public void start(Consumer<ByteBuffer> chunkProcessingCallback) {
        if (isCapturing()) {
            throw new RuntimeException("Audio capture thread is already running.");
        }
        audioCaptureThread = new AudioCaptureThread(audioLine, chunkProcessingCallback);
        audioCaptureThread.start();
    }

    public void stop() {
        if (!isCapturing()) {
            throw new RuntimeException("Audio capture thread is not running.");
        }
        audioCaptureThread.stopCapturing();
        try {
            // The thread sees the cleared flag only after its current blocking read returns, so
            // this waits at most 3 seconds; an interrupt is swallowed.
            audioCaptureThread.join(3000L);
        } catch (InterruptedException ignored) {}
        // Cleared whether or not the thread finished within the wait.
        audioCaptureThread = null;
    }

    public boolean isCapturing() {
        // Reflects only whether start was called without a matching stop; a thread that ended on a
        // read error still counts as capturing.
        return audioCaptureThread != null;
    }

    @Override
    public void close() {
        // Failures are collected so the line is closed even when stop throws.
        var closeExceptions = new LinkedList<Exception>();

        try {
            if (isCapturing()) {
                stop();
            }
        } catch (Exception e) {
            closeExceptions.add(e);
        }
        try {
            audioLine.close();
        } catch (Exception e) {
            closeExceptions.add(e);
        }

        if (!closeExceptions.isEmpty()) {
            var ex = new RuntimeException("Error closing AudioRecorder.");
            for (var exception : closeExceptions) {
                ex.addSuppressed(exception);
            }
            throw ex;
        }
    }

    private static class AudioCaptureThread extends Thread {
        /**
         * Written from the caller's thread by stopCapturing and read by the capture loop, hence
         * atomic.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        private final TargetDataLine audioLine;
        private final Consumer<ByteBuffer> chunkProcessingCallback;

        public AudioCaptureThread(TargetDataLine audioLine, Consumer<ByteBuffer> chunkProcessingCallback) {
            this.audioLine = audioLine;
            this.chunkProcessingCallback = chunkProcessingCallback;
        }

        public void stopCapturing() {
            running.set(false);
        }

        @Override
        public void run() {
            // A chunk is a fifth of the line buffer, for example a 32000-byte buffer gives
            // 6400-byte chunks, which is 0.2 s of converted audio.
            byte[] data = new byte[audioLine.getBufferSize() / 5];
            int numBytesRead;

            // Discards anything buffered before capture begins.
            audioLine.flush();
            audioLine.start();

            try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(requiredAudioFormat, new AudioInputStream(audioLine))) {
                while (running.get()) {
                    try {
                        numBytesRead = audioInputStream.read(data, 0, data.length);
                        if (numBytesRead > 0) {
                            // The same array is wrapped on every read, so its contents are
                            // overwritten by the next read; the whole array is wrapped even after
                            // a short read.
                            chunkProcessingCallback.accept(ByteBuffer.wrap(data));
                        }
                    } catch (Exception e) {
                        // A failure in the read or in the callback ends the loop quietly.
                        running.set(false);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Error opening audio stream.", e);
            }

            // Reached only when the loop ends, not when the stream fails to open.
            audioLine.stop();
        }
    }
}
