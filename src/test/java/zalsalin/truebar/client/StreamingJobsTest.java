package zalsalin.truebar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalsalin.truebar.client.RestJobsTest.inCauses;
import static zalsalin.truebar.client.RestJobsTest.metadata;
import static zalsalin.truebar.client.RestJobsTest.pipeline;
import static zalsalin.truebar.client.RestJobsTest.texts;
import static zalsalin.truebar.client.RestJobsTest.toneThenSilence;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import truebar.standin.StandInMicrophone;
import truebar.standin.TruebarStandIn;
import zalsalin.truebar.client.exception.TruebarClientWsException;
import zalsalin.truebar.client.misc.Pipeline;
import zalsalin.truebar.client.model.ServiceParameters;
import zalsalin.truebar.client.model.pipeline.Task;
import zalsalin.truebar.client.model.pipeline.TextSegmentDto;

class StreamingJobsTest {

    static TruebarStandIn standIn;
    static TruebarClient client;

    final BlockingQueue<TextSegmentDto> segments = new LinkedBlockingQueue<>();
    final BlockingQueue<String> warnings = new LinkedBlockingQueue<>();
    final BlockingQueue<TruebarClientWsException> errors = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() {
        standIn = new TruebarStandIn("demo", "secret", Duration.ofMinutes(5), Duration.ofMinutes(30)).start(0);
        var serviceParameters = new ServiceParameters(false, "localhost", standIn.port(), 5000);
        client = new TruebarClient(new TruebarAuthenticator(serviceParameters, "demo", "secret"), serviceParameters);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * The three queues' add methods are passed in as the callbacks. A null sessionId starts a new
     * session; any other value asks to resume that session.
     */
    TruebarClient.StreamingSession recognition(Pipeline pipeline, Long sessionId) throws Exception {
        return client.process(pipeline, segments::add, warnings::add, errors::add, metadata, sessionId).get(5, TimeUnit.SECONDS);
    }

    @Test
    void recognizesLiveAndResumesTheSession() throws Exception {
        var pipeline = pipeline(Task.ASR, Task.NLP_tc, Task.NLP_pc);
        var session = recognition(pipeline, null);
        session.sendData(toneThenSilence(1000, 0));
        var first = segments.poll(5, TimeUnit.SECONDS);
        session.sendData(toneThenSilence(0, 500));
        var second = segments.poll(5, TimeUnit.SECONDS);
        assertEquals(List.of("Speech", "."), texts(first));
        assertEquals(List.of(1000L, 1500L), List.of(second.startTimeMs(), second.endTimeMs()));
        assertEquals(List.of("Silence", "."), texts(second));
        // The finished length covers all audio sent: 48,000 bytes at 32 per millisecond is 1500
        // ms.
        assertEquals(1500L, session.finish(false).get(5, TimeUnit.SECONDS));

        var resumed = recognition(pipeline, session.getSessionId());
        assertEquals(session.getSessionId(), resumed.getSessionId());
        assertNotEquals(session.getRecordingId(), resumed.getRecordingId());
        resumed.finish(false).get(5, TimeUnit.SECONDS);
    }

    @Test
    void reportsWarningsAndErrors() throws Exception {
        var session = recognition(pipeline(Task.ASR), null);
        session.sendData(new byte[3201]);
        assertEquals("The chunk's last byte is not a whole sample and was left out.", warnings.poll(5, TimeUnit.SECONDS));
        assertEquals(100L, session.finish(false).get(5, TimeUnit.SECONDS));

        // The stage check fails while the session is being configured, so opening the session
        // fails, yet the server's message still reaches the error callback.
        assertThrows(Exception.class, () -> recognition(pipeline(Task.ASR, Task.NLP_nmt), null));
        assertEquals("Stage NLP_nmt is not offered.", errors.poll(5, TimeUnit.SECONDS).getTruebarErrorIn().message());

        // An unknown session id is refused at configuration, and the failure carries a
        // TruebarClientWsException along with the server's message.
        var e = assertThrows(Exception.class, () -> recognition(pipeline(Task.ASR), 999_999L));
        inCauses(e, TruebarClientWsException.class);
        assertEquals("Session 999999 does not exist.", errors.poll(5, TimeUnit.SECONDS).getTruebarErrorIn().message());

        // The first call signs in while this server is running. Once the server is stopped,
        // opening a session must fail with a ConnectException among the causes.
        var stopped = new TruebarStandIn("demo", "secret", Duration.ofMinutes(5), Duration.ofMinutes(30)).start(0);
        var parameters = new ServiceParameters(false, "localhost", stopped.port(), 5000);
        var stoppedClient = new TruebarClient(new TruebarAuthenticator(parameters, "demo", "secret"), parameters);
        stoppedClient.getApiInfo().get();
        stopped.stop();
        e = assertThrows(Exception.class, () -> stoppedClient.process(pipeline(Task.ASR), segments::add, warnings::add,
                errors::add, metadata, null).get(5, TimeUnit.SECONDS));
        inCauses(e, ConnectException.class);
    }

    @Test
    void dictatesFromTheMicrophone(@TempDir Path dir) throws Exception {
        var file = Files.write(dir.resolve("tone.pcm"), toneThenSilence(1000, 0));
        System.setProperty(StandInMicrophone.fileProperty, file.toString());

        var session = recognition(pipeline(Task.ASR), null);
        try (var recorder = new AudioRecorder(AudioRecorder.findAudioMixerByName("Stand-in microphone").orElseThrow())) {
            // Only each chunk's remaining bytes are sent, as in AudioRecorderTest.
            recorder.start(chunk -> session.sendData(Arrays.copyOf(chunk.array(), chunk.remaining())));
            // The pipeline has only ASR, so the token stays lower-case. A 12,800-byte chunk is
            // well under a second, so it gives a single token.
            assertEquals(List.of("speech"), texts(segments.poll(5, TimeUnit.SECONDS)));
            recorder.stop();
        }
        // At least one 400 ms chunk must have been sent before finishing; more may arrive before
        // stop.
        assertTrue(session.finish(false).get(5, TimeUnit.SECONDS) >= 400);
    }

    @Test
    void synthesizesStreamingSpeech() throws Exception {
        var audio = new LinkedBlockingQueue<byte[]>();
        // A TTS-only pipeline sends text in binary messages and gets speech back as binary; this
        // overload takes no session id.
        var session = client.process(pipeline(Task.TTS), audio::add, warnings::add, errors::add, metadata).get(5, TimeUnit.SECONDS);
        session.sendData("hello world".getBytes(StandardCharsets.UTF_8));
        // Two words at 12,800 bytes each.
        assertEquals(25_600, audio.poll(5, TimeUnit.SECONDS).length);
        assertEquals(800L, session.finish(true).get(5, TimeUnit.SECONDS));
    }
}
