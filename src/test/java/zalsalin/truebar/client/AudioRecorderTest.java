package zalsalin.truebar.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import truebar.standin.StandInMicrophone;

class AudioRecorderTest {

    @Test
    void capturesFromTheMicrophone(@TempDir Path dir) throws Exception {
        var audio = RestJobsTest.toneThenSilence(500, 0);
        System.setProperty(StandInMicrophone.fileProperty, Files.write(dir.resolve("tone.pcm"), audio).toString());

        var mixerInfo = AudioRecorder.findAudioMixerByName("Stand-in microphone").orElseThrow();
        assertTrue(AudioRecorder.findAvailableAudioMixers().contains(mixerInfo));

        var captured = new ByteArrayOutputStream();
        try (var recorder = new AudioRecorder(mixerInfo)) {
            // The callback may run on a thread other than the test's, so both the writes and the
            // final read lock on captured.
            recorder.start(chunk -> {
                synchronized (captured) {
                    captured.write(chunk.array(), 0, chunk.remaining());
                }
            });
            assertThrows(RuntimeException.class, () -> recorder.start(chunk -> { }));

            Thread.sleep(1000);
            recorder.stop();
            assertThrows(RuntimeException.class, recorder::stop);
        }
        assertEquals(0, AudioSystem.getMixer(mixerInfo).getTargetLines().length);

        synchronized (captured) {
            // The test expects audio to arrive in whole 12,800-byte chunks, which is 400 ms at 32
            // bytes per millisecond (16 kHz, 16-bit mono).
            assertEquals(0, captured.size() % 12_800);
            // Only the first 16,000 bytes are compared, the file's 500 ms at 32 bytes each,
            // because recording for a second captures more than the file holds.
            assertArrayEquals(audio, Arrays.copyOf(captured.toByteArray(), audio.length));
        }
    }
}
