/*
 * Stand-in for the Truebar service's pipeline stages (see TruebarStandIn). Plain stages, each result computed
 * from its input: ASR marks each started second of 16 kHz 16-bit mono PCM as "speech" or "silence" by its RMS
 * amplitude, NLP_tc upper-cases a segment's first letter, NLP_pc ends a segment with a mark, and TTS gives each
 * word a tone and a pause.
 */
package truebar.standin;

import static truebar.standin.TruebarStandIn.reader;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalsalin.truebar.client.model.pipeline.StageOut;
import zalsalin.truebar.client.model.pipeline.Task;
import zalsalin.truebar.client.model.pipeline.TextSegmentDto;
import zalsalin.truebar.client.model.pipeline.TokenDto;

import truebar.standin.TruebarStandIn.StandInError;

public class StandInStages {

    private static final String tag = "STANDIN:sl-SI:GEN:1.0";

    private static final Map<String, JsonNode> offered = new LinkedHashMap<>();

    static {
        try {
            for (var stage : reader.readTree("""
                    [{"task":"ASR","type":"STT","configOptions":[{"tag":"%1$s","features":["online","offline"],"parameters":{
                        "threshold":{"type":"Integer","options":[250,500,1000],"defaultOption":500}}}]},
                     {"task":"NLP_tc","type":"TTT","configOptions":[{"tag":"%1$s","features":[],"parameters":{
                        "enabled":{"type":"Boolean","options":[true,false],"defaultOption":true}}}]},
                     {"task":"NLP_pc","type":"TTT","configOptions":[{"tag":"%1$s","features":[],"parameters":{
                        "mark":{"type":"String","options":[".","!","?"],"defaultOption":"."}}}]},
                     {"task":"TTS","type":"TTS","configOptions":[{"tag":"%1$s","features":[],"parameters":{
                        "frequency":{"type":"Long","options":[220,440,880],"defaultOption":440}}}]}]
                    """.formatted(tag))) {
                offered.put(stage.get("task").asText(), stage);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static List<JsonNode> offered(List<String> types) {
        return offered.values().stream()
                .filter(stage -> types.isEmpty() || types.contains(stage.get("type").asText()))
                .toList();
    }

    static JsonNode offered(String task) {
        var stage = offered.get(task);
        if (stage == null) {
            throw new StandInError(404, "Stage " + task + " is not offered.");
        }
        return stage;
    }

    // Rejects a pipeline whose stages are not offered, or are in an order they can't run in.
    static void check(List<StageOut> pipeline, boolean audio) {
        if (pipeline.isEmpty()) {
            throw new StandInError(400, "The pipeline has no stages.");
        }
        for (int i = 0; i < pipeline.size(); i++) {
            var stage = pipeline.get(i);
            if (!offered.containsKey(String.valueOf(stage.task()))) {
                throw new StandInError(400, "Stage " + stage.task() + " is not offered.");
            }
            if (stage.config() == null || !tag.equals(String.valueOf(stage.config().tag()))) {
                throw new StandInError(400, "Stage " + stage.task() + " is not offered with that tag.");
            }
            if (stage.task() == Task.ASR && i != 0) {
                throw new StandInError(400, "ASR can only be the first stage.");
            }
            if (stage.task() == Task.TTS && i != pipeline.size() - 1) {
                throw new StandInError(400, "TTS can only be the last stage.");
            }
        }
        if (audio != (pipeline.get(0).task() == Task.ASR)) {
            throw new StandInError(400, audio ? "Audio needs ASR as the first stage." : "ASR needs audio.");
        }
    }

    // Runs the stages in order on audio (byte[] PCM starting at startMs) or text segments.
    @SuppressWarnings("unchecked")
    static Object run(List<StageOut> pipeline, Object data, long startMs) {
        for (var stage : pipeline) {
            data = switch (stage.task()) {
                case ASR -> List.of(asr((byte[]) data, startMs, ((Number) parameter(stage, "threshold", 500)).intValue()));
                case NLP_tc -> ((List<TextSegmentDto>) data).stream()
                        .map(segment -> (Boolean) parameter(stage, "enabled", true) ? truecase(segment) : segment).toList();
                case NLP_pc -> ((List<TextSegmentDto>) data).stream()
                        .map(segment -> punctuate(segment, (String) parameter(stage, "mark", "."))).toList();
                case TTS -> tts((List<TextSegmentDto>) data, ((Number) parameter(stage, "frequency", 440)).longValue());
                default -> throw new StandInError(400, "Stage " + stage.task() + " is not offered.");
            };
        }
        return data;
    }

    // The PCM samples of raw audio, or of a WAV file's data chunk.
    static byte[] pcm(byte[] audio) {
        if (audio.length < 12 || !new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            return audio;
        }
        var buffer = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 12; at + 8 <= audio.length; at += 8 + buffer.getInt(at + 4) + (buffer.getInt(at + 4) & 1)) {
            if (new String(audio, at, 4, StandardCharsets.US_ASCII).equals("data")) {
                return Arrays.copyOfRange(audio, at + 8, audio.length);
            }
        }
        return new byte[0];
    }

    static List<TextSegmentDto> text(String text) {
        return List.of(new TextSegmentDto(true, null, null, List.of(new TokenDto(null, null, false, false, text, null))));
    }

    private static Object parameter(StageOut stage, String name, Object defaultValue) {
        var parameters = stage.config().parameters();
        return parameters == null ? defaultValue : parameters.getOrDefault(name, defaultValue);
    }

    private static TextSegmentDto asr(byte[] pcm, long startMs, int threshold) {
        var samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        var tokens = new ArrayList<TokenDto>();
        for (int from = 0; from < samples.limit(); from += 16000) {
            int to = Math.min(samples.limit(), from + 16000);
            double sum = 0;
            for (int i = from; i < to; i++) {
                sum += (double) samples.get(i) * samples.get(i);
            }
            var text = Math.sqrt(sum / (to - from)) > threshold ? "speech" : "silence";
            tokens.add(new TokenDto(from / 16L, to / 16L, false, false, text, null));
        }
        return new TextSegmentDto(true, startMs, startMs + pcm.length / 32, tokens);
    }

    private static TextSegmentDto truecase(TextSegmentDto segment) {
        if (segment.tokens().isEmpty() || segment.tokens().get(0).text().isEmpty()) {
            return segment;
        }
        var tokens = new ArrayList<>(segment.tokens());
        var first = tokens.get(0);
        var text = first.text().substring(0, 1).toUpperCase() + first.text().substring(1);
        tokens.set(0, new TokenDto(first.startOffsetMs(), first.endOffsetMs(), first.isLeftHanded(), first.isRightHanded(), text, first.speakerCode()));
        return new TextSegmentDto(segment.isFinal(), segment.startTimeMs(), segment.endTimeMs(), tokens);
    }

    private static TextSegmentDto punctuate(TextSegmentDto segment, String mark) {
        if (segment.tokens().isEmpty() || segment.tokens().get(segment.tokens().size() - 1).text().matches("(?s).*\\p{Punct}")) {
            return segment;
        }
        var tokens = new ArrayList<>(segment.tokens());
        var last = tokens.get(tokens.size() - 1);
        tokens.add(new TokenDto(last.endOffsetMs(), last.endOffsetMs(), true, false, mark, last.speakerCode()));
        return new TextSegmentDto(segment.isFinal(), segment.startTimeMs(), segment.endTimeMs(), tokens);
    }

    // 300 ms of tone and 100 ms of silence a word, as 16 kHz 16-bit mono PCM.
    private static byte[] tts(List<TextSegmentDto> segments, long frequency) {
        var words = segments.stream().flatMap(segment -> segment.tokens().stream())
                .flatMap(token -> Arrays.stream(token.text().split("\\s+")))
                .filter(word -> word.matches("(?s).*[\\p{L}\\p{N}].*")).count();
        var speech = ByteBuffer.allocate((int) words * 12800).order(ByteOrder.LITTLE_ENDIAN);
        for (int word = 0; word < words; word++) {
            for (int i = 0; i < 4800; i++) {
                speech.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / 16000)));
            }
            speech.position(speech.position() + 3200);
        }
        return speech.array();
    }
}
