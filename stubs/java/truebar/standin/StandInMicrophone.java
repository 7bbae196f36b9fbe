/*
 * Stand-in for a microphone, for tests and tries of AudioRecorder where no capture device can be had. A Java Sound
 * MixerProvider with one mixer, "Stand-in microphone", whose one TargetDataLine "hears" 16 kHz 16-bit signed
 * little-endian mono PCM: the audio file named by the system property truebar.standin.microphone (raw PCM, or a
 * WAV whose header is skipped), then silence. Reads are paced in real time, 32 bytes a millisecond since start.
 */
package truebar.standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMicrophone extends MixerProvider {

    public static final String fileProperty = "truebar.standin.microphone";

    private static final AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
    private static final int bufferSize = 64000;
    private static final long nanosPerByte = 31_250;
    private static final Mixer.Info mixerInfo = new Mixer.Info(
            "Stand-in microphone", "Truebar client", "Plays an audio file as a microphone would hear it", "1.0") {
    };
    private static final Microphone mixer = new Microphone();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{mixerInfo};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (!mixerInfo.equals(info)) {
            throw new IllegalArgumentException("Mixer not provided: " + info);
        }
        return mixer;
    }

    // What both the mixer and its line answer plainly: no controls, no listeners.
    private abstract static class PlainLine implements Line {
        boolean open;

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        /**
         * This stub keeps no listeners, so no OPEN, CLOSE, START or STOP LineEvent ever reaches
         * them, unlike Java Sound lines, which send these events to their registered listeners.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    private static class Microphone extends PlainLine implements Mixer {
        private final CaptureLine line = new CaptureLine();

        public Mixer.Info getMixerInfo() {
            return mixerInfo;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
            open = true;
        }

        public void close() {
            line.close();
            open = false;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[]{CaptureLine.info};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(CaptureLine.info) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(CaptureLine.info);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            return line;
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? 1 : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return line.isOpen() ? new Line[]{line} : new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    private static class CaptureLine extends PlainLine implements TargetDataLine {
        static final DataLine.Info info = new DataLine.Info(TargetDataLine.class, format, bufferSize);

        private byte[] heard = new byte[0];
        private volatile boolean running;
        private long startNanos;
        private long position;

        public Line.Info getLineInfo() {
            return info;
        }

        public synchronized void open() throws LineUnavailableException {
            try {
                var file = System.getProperty(fileProperty);
                heard = file == null ? new byte[0] : StandInStages.pcm(Files.readAllBytes(Path.of(file)));
            } catch (Exception e) {
                throw (LineUnavailableException) new LineUnavailableException("Can't read " + fileProperty).initCause(e);
            }
            position = 0;
            open = true;
        }

        public void open(AudioFormat requested, int size) throws LineUnavailableException {
            open(requested);
        }

        public void open(AudioFormat requested) throws LineUnavailableException {
            if (!format.matches(requested)) {
                throw new LineUnavailableException("Format not supported: " + requested);
            }
            open();
        }

        public void close() {
            running = false;
            open = false;
        }

        public synchronized void start() {
            if (open && !running) {
                startNanos = System.nanoTime() - position * nanosPerByte;
                running = true;
            }
        }

        public void stop() {
            running = false;
        }

        public synchronized void flush() {
            if (running) {
                position = Math.max(position, heardBytes());
            }
        }

        public void drain() {
        }

        // Blocks until len bytes have been heard; returns 0 once the line is stopped.
        public int read(byte[] bytes, int off, int len) {
            // Here an odd len is rounded down to whole 2-byte frames, whereas Java Sound's
            // TargetDataLine.read throws IllegalArgumentException when len is not a whole number
            // of frames.
            len -= len % 2;
            while (running && heardBytes() < position + len) {
                LockSupport.parkNanos(Math.min(10_000_000, (position + len - heardBytes()) * nanosPerByte));
            }
            synchronized (this) {
                int count = running ? len : 0;
                for (int i = 0; i < count; i++) {
                    bytes[off + i] = position + i < heard.length ? heard[(int) position + i] : 0;
                }
                position += count;
                return count;
            }
        }

        private long heardBytes() {
            return (System.nanoTime() - startNanos) / nanosPerByte / 2 * 2;
        }

        public int available() {
            return running ? (int) Math.min(bufferSize, heardBytes() - position) : 0;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public int getFramePosition() {
            return (int) (position / 2);
        }

        public long getLongFramePosition() {
            return position / 2;
        }

        public long getMicrosecondPosition() {
            return position * nanosPerByte / 1000;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
