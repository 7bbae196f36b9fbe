/*
 * Runs the Truebar client end to end from five arguments: host, port, user name, password and
 * audio file. It prints every stage the service lists, then builds one pipeline of the ASR, NLP_tc
 * and NLP_pc stages, each using the first config tag its stage offers. It runs that pipeline over
 * the file and prints the joined text. The same pipeline then backs a live session that is fed for
 * about three seconds from the first mixer AudioRecorder finds, printing segments, warnings and
 * errors as they arrive, and finally the length that finishing the session returns.
 */
package truebar.example;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import zalsalin.truebar.client.AudioRecorder;
import zalsalin.truebar.client.TruebarAuthenticator;
import zalsalin.truebar.client.TruebarClient;
import zalsalin.truebar.client.misc.Pipeline;
import zalsalin.truebar.client.model.Metadata;
import zalsalin.truebar.client.model.ServiceParameters;
import zalsalin.truebar.client.model.pipeline.StageOut;
import zalsalin.truebar.client.model.pipeline.Task;
import zalsalin.truebar.client.model.pipeline.TextSegmentDto;

// Signs in, lists the stages, transcribes a file, then dictates a few seconds from the first microphone.
// Arguments: host port username password audio-file
public class TruebarExample {

    public static void main(String[] args) throws Exception {
        // args[1] must parse as an int, or parseInt throws NumberFormatException before anything
        // is sent.
        var serviceParameters = new ServiceParameters(false, args[0], Integer.parseInt(args[1]), 10_000);
        var client = new TruebarClient(new TruebarAuthenticator(serviceParameters, args[2], args[3]), serviceParameters);

        System.out.println("Stages on offer:");
        for (var stage : client.getStages().get()) {
            // Each listed stage needs at least one config option, since get(0) on an empty list
            // throws IndexOutOfBoundsException.
            System.out.printf("  %s (%s) %s%n", stage.task(), stage.type(), stage.configOptions().get(0).tag());
        }

        var pipeline = new Pipeline();
        for (var task : List.of(Task.ASR, Task.NLP_tc, Task.NLP_pc)) {
            var tag = client.getStage(task).get().configOptions().get(0).tag();
            pipeline.addStage(task, tag, StageOut.ExceptionHandlingPolicy.THROW, Map.of());
        }
        var transcript = client.process(pipeline, Path.of(args[4]), new Metadata(null, "Example file")).get();
        System.out.println("Transcript of " + args[4] + ": " + text(transcript));

        // With no mixers found, get(0) throws before any session is opened.
        var microphone = AudioRecorder.findAvailableAudioMixers().get(0);
        System.out.println("Dictating 3 s from " + microphone.getName() + ":");
        var session = client.process(pipeline,
                segment -> System.out.printf("  %d-%d ms: %s%n", segment.startTimeMs(), segment.endTimeMs(), text(List.of(segment))),
                warning -> System.out.println("  warning: " + warning),
                error -> System.out.println("  error: " + error.getMessage()),
                new Metadata(null, "Example dictation"), null).get();
        try (var recorder = new AudioRecorder(microphone)) {
            // The new array holds the first remaining() bytes of the chunk's backing array, so
            // what is sent has exactly the chunk's length, not the whole array's.
            recorder.start(chunk -> session.sendData(Arrays.copyOf(chunk.array(), chunk.remaining())));
            Thread.sleep(3000);
            // Stopping inside the try lets the last chunks go out before close runs; finish is
            // only called after the recorder is closed.
            recorder.stop();
        }
        System.out.println("Session " + session.getSessionId() + " length: " + session.finish(false).get() + " ms");
    }

    /**
     * Tokens of all segments are joined in order, with a space before each one except the first
     * and any whose isLeftHanded is TRUE; for example "Hello", "," (left-handed) and "world" give
     * "Hello, world".
     */
    private static String text(List<TextSegmentDto> segments) {
        var text = new StringBuilder();
        for (var token : segments.stream().flatMap(segment -> segment.tokens().stream()).toList()) {
            // Boolean.TRUE.equals treats a null isLeftHanded as false, so such a token still gets
            // its space.
            text.append(text.isEmpty() || Boolean.TRUE.equals(token.isLeftHanded()) ? "" : " ").append(token.text());
        }
        return text.toString();
    }
}
