/*
 * Runs TruebarClient's REST calls against a TruebarStandIn that is started once for the class on a
 * free port. It covers sign-in and token renewal, API info, stage listings, file, text and speech
 * jobs, asynchronous jobs, a hand-built request and pipelines the server refuses. Every client
 * call returns a future, and failures surface wrapped when get is called, so inCauses walks the
 * cause chain to find the expected exception. The streaming test reuses the helpers pipeline,
 * toneThenSilence, inCauses and texts, as well as metadata.
 */
package zalsalin.truebar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import truebar.standin.TruebarStandIn;
import zalsalin.truebar.client.exception.TruebarAuthInvalidCredentialsException;
import zalsalin.truebar.client.exception.TruebarClientRequestException;
import zalsalin.truebar.client.misc.Pipeline;
import zalsalin.truebar.client.model.Metadata;
import zalsalin.truebar.client.model.ServiceParameters;
import zalsalin.truebar.client.model.pipeline.StageOut;
import zalsalin.truebar.client.model.pipeline.Tag;
import zalsalin.truebar.client.model.pipeline.Task;
import zalsalin.truebar.client.model.pipeline.TextSegmentDto;
import zalsalin.truebar.client.model.pipeline.TokenDto;
import zalsalin.truebar.client.model.pipeline.config.StageParameterLongInfo;
import zalsalin.truebar.client.model.rest.ApiInfoIn;

class RestJobsTest {

    static final Tag tag = new Tag("STANDIN:sl-SI:GEN:1.0");
    static final Metadata metadata = new Metadata("tests", "test session");

    static TruebarStandIn standIn;
    static ServiceParameters serviceParameters;
    static TruebarClient client;

    @BeforeAll
    static void start() {
        // Port 0 lets the server pick a free port, which is then read back through port(). Access
        // tokens live five minutes and refresh tokens thirty.
        standIn = new TruebarStandIn("demo", "secret", Duration.ofMinutes(5), Duration.ofMinutes(30)).start(0);
        serviceParameters = new ServiceParameters(false, "localhost", standIn.port(), 5000);
        client = new TruebarClient(new TruebarAuthenticator(serviceParameters, "demo", "secret"), serviceParameters);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    static Pipeline pipeline(Task... tasks) {
        var pipeline = new Pipeline();
        for (var task : tasks) {
            pipeline.addStage(task, tag, StageOut.ExceptionHandlingPolicy.THROW, Map.of());
        }
        return pipeline;
    }

    // 16 kHz 16-bit mono PCM: a 440 Hz tone, then silence.
    static byte[] toneThenSilence(int toneMs, int silenceMs) {
        // There are 32 bytes per millisecond: 16 samples of 2 bytes. The buffer is sized for tone
        // plus silence, but only the tone samples are written, and the zero bytes left after them
        // are the silence. For example, toneThenSilence(1000, 1000) gives 64,000 bytes, of which
        // the first 32,000 are tone.
        var pcm = ByteBuffer.allocate((toneMs + silenceMs) * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < toneMs * 16; i++) {
            pcm.putShort((short) (10000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        // The backing array covers the whole buffer, so the result has the full length whatever
        // position the writes reached.
        return pcm.array();
    }

    /**
     * Stops at the first throwable that is an instance of type. If the chain runs out first, t is
     * null and the assertion fails, so callers never get null back.
     */
    static <T extends Throwable> T inCauses(Throwable t, Class<T> type) {
        while (t != null && !type.isInstance(t)) {
            t = t.getCause();
        }
        assertTrue(type.isInstance(t), type.getSimpleName() + " is not among the causes");
        return type.cast(t);
    }

    static List<String> texts(TextSegmentDto segment) {
        return segment.tokens().stream().map(TokenDto::text).toList();
    }

    @Test
    void signsInAndRenewsExpiredTokens() throws Exception {
        var shortLived = new TruebarStandIn("demo", "secret", Duration.ofSeconds(1), Duration.ofMinutes(1)).start(0);
        try {
            var parameters = new ServiceParameters(false, "localhost", shortLived.port(), 5000);
            var shortLivedClient = new TruebarClient(new TruebarAuthenticator(parameters, "demo", "secret"), parameters);
            assertEquals("Truebar stand-in", shortLivedClient.getApiInfo().get().name());
            Thread.sleep(1500);
            assertEquals("Truebar stand-in", shortLivedClient.getApiInfo().get().name());
        } finally {
            shortLived.stop();
        }

        // A wrong password makes the token endpoint answer 401 invalid_grant. The test expects
        // this to show up among the causes as TruebarAuthInvalidCredentialsException.
        var wrongPassword = new TruebarClient(new TruebarAuthenticator(serviceParameters, "demo", "wrong"), serviceParameters);
        var e = assertThrows(Exception.class, () -> wrongPassword.getApiInfo().get());
        inCauses(e, TruebarAuthInvalidCredentialsException.class);
    }

    @Test
    void getsApiInfo() throws Exception {
        ApiInfoIn info = client.getApiInfo().get();
        assertEquals("Truebar stand-in", info.name());
        assertEquals("1.0.0", info.version());
        assertEquals(2026, info.buildDate().getYear());
    }

    @Test
    void getsStages() throws Exception {
        var ttt = client.getStages(Task.Type.TTT).get();
        assertEquals(List.of(Task.NLP_tc, Task.NLP_pc), ttt.stream().map(s -> s.task()).toList());
        assertEquals(4, client.getStages().get().size());

        var tts = client.getStage(Task.TTS).get().configOptions().get(0);
        assertEquals("STANDIN", tts.tag().getFramework());
        var frequency = (StageParameterLongInfo) tts.parameters().get("frequency");
        // The Long parameter's options and default are read as Long values, which is why the test
        // uses 220L rather than 220.
        assertEquals(List.of(220L, 440L, 880L), frequency.getOptions());
        assertEquals(440L, frequency.getDefaultOption());

        var e = assertThrows(Exception.class, () -> client.getStage(Task.NLP_nmt).get());
        var requestException = inCauses(e, TruebarClientRequestException.class);
        assertEquals(404, requestException.getResponseCode());
        assertEquals("Stage NLP_nmt is not offered.", requestException.getTruebarErrorIn().message());
    }

    @Test
    void transcribesAFile(@TempDir Path dir) throws Exception {
        var file = Files.write(dir.resolve("audio.pcm"), toneThenSilence(1000, 1000));
        var segments = client.process(pipeline(Task.ASR, Task.NLP_tc, Task.NLP_pc), file, metadata).get();

        // The two seconds go through the pipeline like this. ASR makes one segment with one token
        // per second: speech, then silence, since zeros have an RMS of 0. NLP_tc capitalises the
        // first token. NLP_pc then appends "." as a left-handed token at the last token's end,
        // 2000 ms.
        assertEquals(1, segments.size());
        assertEquals(2000L, segments.get(0).endTimeMs());
        assertEquals(List.of("Speech", "silence", "."), texts(segments.get(0)));
        assertEquals(List.of(1000L, 2000L, 2000L), segments.get(0).tokens().stream().map(TokenDto::endOffsetMs).toList());
        assertTrue(segments.get(0).tokens().get(2).isLeftHanded());
    }

    @Test
    void submitsAsyncWork(@TempDir Path dir) throws Exception {
        var file = Files.write(dir.resolve("audio.pcm"), toneThenSilence(500, 0));
        var first = client.processAsync(pipeline(Task.ASR), file, metadata).get();
        var second = client.processAsync(pipeline(Task.ASR), file, metadata).get();
        assertNotEquals(first.id(), second.id());
    }

    @Test
    void processesText() throws Exception {
        // Text input has no audio, so the pipeline must not start with ASR. NLP_tc turns "hello"
        // into "Hello" and NLP_pc adds ".".
        var input = List.of(new TextSegmentDto(true, 0L, 1000L, List.of(
                new TokenDto(0L, 500L, false, false, "hello", null),
                new TokenDto(500L, 1000L, false, false, "world", null))));
        var segments = client.process(pipeline(Task.NLP_tc, Task.NLP_pc), input, metadata).get();
        assertEquals(List.of("Hello", "world", "."), texts(segments.get(0)));
    }

    @Test
    void synthesizesSpeech() throws Exception {
        var input = List.of(new TextSegmentDto(true, null, null, List.of(new TokenDto(null, null, false, false, "hello world", null))));
        // TTS splits the single token on whitespace into two words. Each word is 300 ms of tone
        // plus 100 ms of silence, which is 12,800 bytes, so the result is 25,600 bytes.
        assertEquals(25_600, client.processTts(pipeline(Task.TTS), input, metadata).get().length);

        var e = assertThrows(Exception.class, () -> client.processTts(pipeline(Task.NLP_nmt), input, metadata).get());
        assertEquals(400, inCauses(e, TruebarClientRequestException.class).getResponseCode());
    }

    @Test
    void executesACustomRequest() throws Exception {
        var request = client.getRequestBuilderTemplate()
                .uri(client.getUrlBuilderTemplate().withPath("api", "pipelines", "stages", "TTS").toURI())
                .GET()
                .build();
        var response = client.executeRequest(request).get();
        assertEquals(200, response.statusCode());
        assertTrue(new String(response.body().readAllBytes()).contains("\"frequency\""));
    }

    @Test
    void rejectsPipelinesItCannotRun() {
        var input = List.of(new TextSegmentDto(true, null, null, List.of(new TokenDto(null, null, false, false, "hello", null))));
        // Each pipeline is refused with 400 for a different reason: NLP_nmt is not offered, TTS is
        // not the last stage, and ASR is given text instead of audio.
        for (var pipeline : List.of(pipeline(Task.NLP_nmt), pipeline(Task.TTS, Task.NLP_pc), pipeline(Task.ASR))) {
            var e = assertThrows(Exception.class, () -> client.process(pipeline, input, metadata).get());
            assertEquals(400, (inCauses(e, TruebarClientRequestException.class)).getResponseCode());
        }
    }
}
