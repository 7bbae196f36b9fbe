/*
 * Client for a remote processing service over HTTP and WebSocket: REST calls fetch API info and
 * pipeline stages, multipart POSTs run a pipeline over a file, text segments or text-to-speech
 * input, and StreamingSession streams data over a WebSocket. Each REST method builds a URL with
 * _getUrlBuilderTemplate and a bearer-token request with _getRequestBuilderTemplate. It sends the
 * request through the shared HttpClient via _executeRequest, then decodes the body with getBody,
 * which turns a non-200 status into a TruebarClientRequestException. Failures raised while
 * building a request are rethrown at once as TruebarClientException, and failures in the returned
 * future are wrapped the same way by exceptionally. A streaming session must be configured before
 * sendData, and finish ends it.
 */
package zalsalin.truebar.client;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;

import org.codehaus.httpcache4j.uri.QueryParam;
import org.codehaus.httpcache4j.uri.URIBuilder;

import zalsalin.truebar.client.exception.TruebarClientException;
import zalsalin.truebar.client.exception.TruebarClientRequestException;
import zalsalin.truebar.client.exception.TruebarClientWsException;
import zalsalin.truebar.client.misc.CustomBodyPublishers;
import zalsalin.truebar.client.misc.ObjectMapperFactory;
import zalsalin.truebar.client.misc.Pipeline;
import zalsalin.truebar.client.model.MediaType;
import zalsalin.truebar.client.model.Metadata;
import zalsalin.truebar.client.model.ServiceParameters;
import zalsalin.truebar.client.model.pipeline.StageIn;
import zalsalin.truebar.client.model.pipeline.Task;
import zalsalin.truebar.client.model.pipeline.TextSegmentDto;
import zalsalin.truebar.client.model.rest.ApiInfoIn;
import zalsalin.truebar.client.model.rest.NlpRequestTextSegmentOut;
import zalsalin.truebar.client.model.rest.SessionIdentifier;
import zalsalin.truebar.client.model.rest.TruebarErrorIn;
import zalsalin.truebar.client.model.ws.MsgIn;
import zalsalin.truebar.client.model.ws.MsgInError;
import zalsalin.truebar.client.model.ws.MsgInStatus;
import zalsalin.truebar.client.model.ws.MsgInStatusConfigured;
import zalsalin.truebar.client.model.ws.MsgInStatusFinished;
import zalsalin.truebar.client.model.ws.MsgInStatusInitialized;
import zalsalin.truebar.client.model.ws.MsgInTextSegment;
import zalsalin.truebar.client.model.ws.MsgInWarn;
import zalsalin.truebar.client.model.ws.MsgOutConfig;
import zalsalin.truebar.client.model.ws.MsgOutEos;

public class TruebarClient {

    private static final String defaultSessionName = "Untitled session";

    /**
     * Asked for a fresh access token each time a request template or WebSocket builder is created,
     * so the token is read when a request is built, not when the client is constructed.
     */
    private final TruebarAuthenticator truebarAuthenticator;

    private final ServiceParameters serviceParameters;

    /**
     * Shared by every REST call and by every StreamingSession's WebSocket builder; its connect
     * timeout and the per-request timeout both come from requestTimeoutMs.
     */
    private final HttpClient httpClient;

    /**
     * Serializes pipeline stages, text-segment payloads and outgoing WebSocket messages to JSON.
     */
    private final ObjectWriter objectWriter;

    /**
     * Decodes response bodies, error bodies (TruebarErrorIn) and incoming WebSocket messages
     * (MsgIn).
     */
    private final ObjectReader objectReader;

    public TruebarClient(@NonNull TruebarAuthenticator truebarAuthenticator, @NonNull ServiceParameters serviceParameters) {
        this.truebarAuthenticator = truebarAuthenticator;
        this.serviceParameters = serviceParameters;

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(serviceParameters.requestTimeoutMs()))
                .build();

        this.objectWriter = ObjectMapperFactory.getWriter();
        this.objectReader = ObjectMapperFactory.getReader();
    }

    /**
     * Sends GET /api/info and resolves to the decoded ApiInfoIn when the status is 200; any other
     * status fails the future with a TruebarClientRequestException nested inside the wrapping
     * exceptions.
     */
    public CompletableFuture<ApiInfoIn> getApiInfo() {
        try {
            var httpRequest = _getRequestBuilderTemplate()
                    .uri(_getUrlBuilderTemplate().withPath("api", "info").toURI())
                    .GET()
                    .build();

            return _executeRequest(httpRequest)
                    .thenApply(r -> this.getBody(r, 200, ApiInfoIn.class))
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Each requested type becomes its own repeated "type" query parameter, so getStages(X, Y) asks
     * for ?type=X&type=Y; with no arguments the loop adds nothing and no type filter is sent.
     */
    public CompletableFuture<List<StageIn>> getStages(Task.Type... type) {
        try {
            URIBuilder uriBuilder = _getUrlBuilderTemplate().withPath("api", "pipelines", "stages");

            for (var t : type) {
                // URIBuilder calls return a builder, so the result is reassigned on each pass;
                // dropping the assignment would silently lose the parameter.
                uriBuilder = uriBuilder.addParameter(new QueryParam("type", t.name()));
            }

            var httpRequest = _getRequestBuilderTemplate()
                    .uri(uriBuilder.toURI())
                    .GET()
                    .build();

            // The JSON array is decoded into StageIn[] and exposed as a fixed-size List backed by
            // that array.
            return _executeRequest(httpRequest)
                    .thenApply(r -> this.getBody(r, 200, StageIn[].class))
                    .thenApply(Arrays::asList)
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * The task's enum constant name is used verbatim as the last path segment, as in
     * /api/pipelines/stages/<name>.
     */
    public CompletableFuture<StageIn> getStage(@NonNull Task task) {
        try {
            var httpRequest = _getRequestBuilderTemplate()
                    .uri(_getUrlBuilderTemplate().withPath("api", "pipelines", "stages", task.name()).toURI())
                    .GET()
                    .build();

            return _executeRequest(httpRequest)
                    .thenApply(r -> this.getBody(r, 200, StageIn.class))
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Runs the pipeline over a file with async=true, so the service replies with a
     * SessionIdentifier instead of results; the file is opened before the request is sent, so a
     * missing file fails synchronously at the catch below.
     */
    public CompletableFuture<SessionIdentifier> processAsync(
            @NonNull Pipeline pipeline,
            @NonNull Path filePath,
            @NonNull Metadata metadata
    ) {
        try {

            // Builds the "pipeline" part from the stages serialized to JSON and the "data" part
            // from the raw file bytes sent as application/octet-stream.
            return this.process(
                            new ByteArrayInputStream(objectWriter.writeValueAsBytes(pipeline.getStages())),
                            new MultipartFormObject(MediaType.APPLICATION_OCTET_STREAM, Files.newInputStream(filePath)),
                            metadata,
                            true)
                    .thenApply(r -> this.getBody(r, 200, SessionIdentifier.class))
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Same upload as processAsync but with async=false, so the call waits for the service to
     * finish and the 200 body is decoded as an array of TextSegmentDto.
     */
    public CompletableFuture<List<TextSegmentDto>> process(
            @NonNull Pipeline pipeline,
            @NonNull Path filePath,
            @NonNull Metadata metadata
    ) {
        try {

            return this.process(
                    new ByteArrayInputStream(objectWriter.writeValueAsBytes(pipeline.getStages())),
                    new MultipartFormObject(MediaType.APPLICATION_OCTET_STREAM, Files.newInputStream(filePath)),
                    metadata,
                    false)
                    .thenApply(r -> this.getBody(r, 200, TextSegmentDto[].class))
                    .thenApply(Arrays::asList)
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Sends already prepared text segments instead of a file: the "data" part is a JSON
     * NlpRequestTextSegmentOut holding both the stages and the segments, so the stages go out
     * twice, once in each part.
     */
    public CompletableFuture<List<TextSegmentDto>> process(
            @NonNull Pipeline pipeline,
            @NonNull List<TextSegmentDto> textSegments,
            @NonNull Metadata metadata
    ) {
        try {

            return this.process(
                            new ByteArrayInputStream(objectWriter.writeValueAsBytes(pipeline.getStages())),
                            new MultipartFormObject(
                                    MediaType.APPLICATION_JSON,
                                    new ByteArrayInputStream(
                                            objectWriter.writeValueAsBytes(
                                                    new NlpRequestTextSegmentOut(
                                                            pipeline.getStages(),
                                                            textSegments)))),
                            metadata,
                            false)
                    .thenApply(r -> this.getBody(r, 200, TextSegmentDto[].class))
                    .thenApply(Arrays::asList)
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Text-to-speech variant: the request is built like the text-segment process call, but a 200
     * response is returned as raw bytes instead of being decoded as JSON.
     */
    public CompletableFuture<byte[]> processTts(
            @NonNull Pipeline pipeline,
            @NonNull List<TextSegmentDto> textSegments,
            @NonNull Metadata metadata
    ) {
        try {
            return this.process(
                            new ByteArrayInputStream(objectWriter.writeValueAsBytes(pipeline.getStages())),
                            new MultipartFormObject(
                                    MediaType.APPLICATION_JSON,
                                    new ByteArrayInputStream(
                                            objectWriter.writeValueAsBytes(
                                                    new NlpRequestTextSegmentOut(
                                                            pipeline.getStages(),
                                                            textSegments)))),
                            metadata,
                            false)
                    .thenApply(r -> {
                        try {
                            // A non-200 reply is read as a TruebarErrorIn body and thrown; if that
                            // body is not valid JSON, the parse error surfaces as the IOException
                            // below instead.
                            if (r.statusCode() != 200) {
                                throw new TruebarClientRequestException(r.statusCode(), objectReader.readValue(r.body(), TruebarErrorIn.class));
                            }
                            return r.body();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .thenApply(r -> {
                        try {
                            // The whole response body is buffered into memory before the future
                            // completes.
                            return r.readAllBytes();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Opens a streaming session for text results; a null sessionId starts a new session, while a
     * non-null one is passed as session_id to resume that session. supplyAsync runs the
     * constructor on the default async executor, and since the constructor blocks until
     * configuration, the returned future completes only once the session is ready.
     */
    public CompletableFuture<StreamingSession> process(
            @NonNull Pipeline pipeline,
            @NonNull Consumer<TextSegmentDto> responseListener,
            @NonNull Consumer<String> warningListener,
            @NonNull Consumer<TruebarClientWsException> errorListener,
            @NonNull Metadata metadata,
            Long sessionId
    ) {
        try {
            return CompletableFuture.supplyAsync(() -> new StreamingSession(
                    pipeline,
                    response -> {
                        // Adapts the session's Object listener: only TextSegmentDto values reach
                        // the caller, and anything else, such as a binary audio frame, throws from
                        // inside the WebSocket callback.
                        if (response instanceof TextSegmentDto textSegmentDto) {
                            responseListener.accept(textSegmentDto);
                        }
                        else {
                            throw new RuntimeException(
                                    "Can not accept response. Expected TextSegmentDto but got " +
                                            response.getClass().getName());
                        }
                    },
                    warningListener,
                    errorListener,
                    metadata,
                    sessionId))
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Streaming variant for audio output: binary frames are delivered as byte arrays, text
     * segments are rejected by the adapter, and no resume id is passed.
     */
    public CompletableFuture<StreamingSession> process(
            @NonNull Pipeline pipeline,
            @NonNull Consumer<byte[]> responseListener,
            @NonNull Consumer<String> warningListener,
            @NonNull Consumer<TruebarClientWsException> errorListener,
            @NonNull Metadata metadata) {

        try {

            return CompletableFuture.supplyAsync(() -> new StreamingSession(
                    pipeline,
                    response -> {
                        if (response instanceof byte[] audioChunk) {
                            responseListener.accept(audioChunk);
                        }
                        else {
                            throw new RuntimeException(
                                    "Can not accept response. Expected TextSegmentDto but got " +
                                            response.getClass().getName());
                        }
                    },
                    warningListener,
                    errorListener,
                    metadata,
                    null))
                    .exceptionally(t -> { throw new TruebarClientException(t); });

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Public copy of the base URL template for callers that build their own requests; any failure
     * comes back as TruebarClientException.
     */
    public URIBuilder getUrlBuilderTemplate() {
        try {
            return this._getUrlBuilderTemplate();

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Duplicates _getRequestBuilderTemplate but wraps failures, for example one from the
     * authenticator while fetching the token, in TruebarClientException.
     */
    public HttpRequest.Builder getRequestBuilderTemplate() {
        try {
            return HttpRequest.newBuilder()
                    .timeout(Duration.ofMillis(serviceParameters.requestTimeoutMs()))
                    .setHeader("AUTHORIZATION", "Bearer " + truebarAuthenticator.getAccessToken());

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Sends a caller-built request and returns the raw response, with no status check and no body
     * decoding.
     */
    public CompletableFuture<HttpResponse<InputStream>> executeRequest(@NonNull HttpRequest httpRequest) {
        try {
            return this._executeRequest(httpRequest);

        } catch (Exception e) {
            throw new TruebarClientException(e);
        }
    }

    /**
     * Uses https or http depending on useSSL, with the configured host and port; callers add the
     * path and query.
     */
    private URIBuilder _getUrlBuilderTemplate() {
        return URIBuilder.empty()
                .withScheme(serviceParameters.useSSL()? "https" : "http")
                .withHost(serviceParameters.serviceHost())
                .withPort(serviceParameters.servicePort());
    }

    /**
     * Sets the per-request response timeout and the bearer token header; HTTP header names are
     * case-insensitive, so the upper-case spelling is still a standard Authorization header.
     */
    private HttpRequest.Builder _getRequestBuilderTemplate() {
        return HttpRequest.newBuilder()
                .timeout(Duration.ofMillis(serviceParameters.requestTimeoutMs()))
                .setHeader("AUTHORIZATION", "Bearer " + truebarAuthenticator.getAccessToken());
    }

    private CompletableFuture<HttpResponse<InputStream>> _executeRequest(HttpRequest httpRequest) {
        // With an InputStream body handler the future completes once the headers arrive, and the
        // body is read later by getBody or readAllBytes.
        return httpClient.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofInputStream());
    }

    /**
     * Shared multipart POST to /api/pipelines/process with two parts, "pipeline" (JSON stages,
     * empty filename) and "data" (the caller's stream). The async flag is sent as the literal
     * "true" or "false" query value.
     */
    private CompletableFuture<HttpResponse<InputStream>> process(
            InputStream pipeline,
            MultipartFormObject data,
            Metadata metadata,
            boolean async) {
        // A random non-negative 256-bit integer in decimal marks the part boundaries; the same
        // string must appear in both the Content-Type header and the body publisher, or the server
        // cannot split the parts.
        final String boundary = new BigInteger(256, new Random()).toString();

        final var httpRequest = this._getRequestBuilderTemplate()
                .uri(this._getUrlBuilderTemplate()
                        .withPath("api", "pipelines", "process")
                        .addParameter("async", String.valueOf(async))
                        .toURI())
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(CustomBodyPublishers.ofMultipartFormData(List.of(
                        new CustomBodyPublishers.MultipartFormObject(
                                "pipeline",
                                "",
                                MediaType.APPLICATION_JSON,
                                pipeline),

                        new CustomBodyPublishers.MultipartFormObject(
                                "data",
                                Optional.ofNullable(metadata.sessionName()).orElse(""),
                                data.mediaType(),
                                data.contentStream())), boundary))
                .build();

        return this._executeRequest(httpRequest);
    }

    /**
     * When the status differs from the expected one, the error body is decoded and thrown as
     * TruebarClientRequestException; the catch then wraps it in RuntimeException, so callers find
     * it two or more causes deep under TruebarClientException.
     */
    private <T> T getBody(HttpResponse<InputStream> response, int expectedStatusCode, Class<T> type) {
        try {
            if (response.statusCode() != expectedStatusCode) {
                throw new TruebarClientRequestException(response.statusCode(), objectReader.readValue(response.body(), TruebarErrorIn.class));
            }

            return objectReader.readValue(response.body(), type);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inner (non-static) class that uses the enclosing client's HttpClient, token source and JSON
     * mappers. Order of use: connect, receive the initialized status, send the pipeline config,
     * receive the configured status, then call sendData any number of times and finish once, whose
     * future completes when the finished status arrives.
     */
    public class StreamingSession {
        /**
         * Completes normally when the configured status arrives, and exceptionally on an error
         * message, a close or a connection error that comes first.
         */
        private final CompletableFuture<Void> configuredFuture;
        /**
         * Resolves to the length in milliseconds reported by the finished status; it fails if an
         * error, a close or a connection error happens before that status.
         */
        private final CompletableFuture<Long> finishedFuture;
        /**
         * Set in onOpen and cleared in onClose and onError; null is how sendData and finish detect
         * a closed connection.
         */
        private WebSocket webSocket;
        @Getter
        private Long sessionId;
        @Getter
        private Long recordingId;

        /**
         * Builds the ws or wss URL, opens the socket with a bearer header, and blocks the calling
         * thread until configuration succeeds or fails.
         */
        private StreamingSession(
                Pipeline pipeline,
                Consumer<Object> responseListener,
                Consumer<String> warningListener,
                Consumer<TruebarClientWsException> errorListener,
                Metadata metadata,
                Long resumeSessionId) {

            // Initialize websocket url
            var wsUrlBuilder =
                    URIBuilder
                            .empty()
                            .withScheme(TruebarClient.this.serviceParameters.useSSL() ? "wss" : "ws")
                            .withHost(TruebarClient.this.serviceParameters.serviceHost())
                            .withPort(TruebarClient.this.serviceParameters.servicePort())
                            .withPath("api", "pipelines", "stream");

            // client_code is added only when the metadata carries one.
            if (metadata.clientCode() != null) {
                wsUrlBuilder = wsUrlBuilder.addParameter("client_code", metadata.clientCode());
            }

            // Passing session_id asks the service to continue an existing session rather than
            // create a new one.
            if (resumeSessionId != null) {
                wsUrlBuilder = wsUrlBuilder.addParameter("session_id", String.valueOf(resumeSessionId));
            }

            // Initialize session data
            this.configuredFuture = new CompletableFuture<>();
            this.finishedFuture = new CompletableFuture<>();

            // Create requested websocket connection
            var websocketFuture = TruebarClient.this.httpClient
                    .newWebSocketBuilder()
                    .header("AUTHORIZATION", "Bearer " + TruebarClient.this.truebarAuthenticator.getAccessToken())
                    .buildAsync(wsUrlBuilder.toURI(), new WebSocket.Listener() {

                        // Text messages can arrive in fragments; they are accumulated here until
                        // last is true and then cleared for the next message.
                        private final StringBuilder messageBuilder = new StringBuilder();
                        // Collects binary fragments into one complete chunk for each message.
                        private final ByteArrayOutputStream audioChunkBuilder = new ByteArrayOutputStream();

                        @Override
                        public CompletionStage<?> onText(WebSocket webSocketArg, CharSequence data, boolean last) {
                            try {
                                messageBuilder.append(data.toString());
                                if (last) {
                                    var finalMessage = messageBuilder.toString();
                                    messageBuilder.setLength(0);

                                    // Each complete text message is decoded as a polymorphic MsgIn
                                    // and dispatched by concrete type in the pattern switch below.
                                    var msgIn = TruebarClient.this.objectReader.readValue(finalMessage, MsgIn.class);

                                    switch (msgIn) {
                                        case MsgInStatus msgInStatus:
                                            switch (msgInStatus) {

                                                case MsgInStatusInitialized msgInStatusInitialized:
                                                    // The server's initialized status triggers the
                                                    // config message carrying the pipeline stages; this
                                                    // relies on onOpen having already stored the socket.
                                                    StreamingSession.this.webSocket.sendText(
                                                            TruebarClient.this.objectWriter.writeValueAsString(
                                                                    new MsgOutConfig(pipeline.getStages())),
                                                            true);
                                                    break;

                                                case MsgInStatusConfigured msgInStatusConfigured:
                                                    // Ids are stored before configuredFuture completes,
                                                    // so they are visible once the blocked constructor
                                                    // resumes.
                                                    StreamingSession.this.sessionId = msgInStatusConfigured.getSessionId();
                                                    StreamingSession.this.recordingId = msgInStatusConfigured.getRecordingId();
                                                    StreamingSession.this.configuredFuture.complete(null);
                                                    break;

                                                case MsgInStatusFinished msgInStatusFinished:
                                                    StreamingSession.this.finishedFuture.complete(msgInStatusFinished.getLengthMs());
                                                    break;

                                                default:
                                                    // An unknown status subtype throws out of onText
                                                    // instead of being ignored.
                                                    throw new IllegalStateException("Unexpected value: " + msgInStatus);
                                            }
                                            break;

                                        case MsgInTextSegment msgInTextSegment:
                                            responseListener.accept(msgInTextSegment.getTextSegment());
                                            break;

                                        case MsgInWarn msgInWarn:
                                            warningListener.accept(msgInWarn.getMessage());
                                            break;

                                        case MsgInError msgInError:
                                            // A server error fails whichever phase is still
                                            // pending, configuration first and otherwise the
                                            // finish, and it is always passed to errorListener as
                                            // well.
                                            var wsError = new TruebarClientWsException(msgInError.getError());

                                            if (!StreamingSession.this.configuredFuture.isDone()) {
                                                StreamingSession.this.configuredFuture.completeExceptionally(wsError);
                                            } else if (!StreamingSession.this.finishedFuture.isDone()) {
                                                StreamingSession.this.finishedFuture.completeExceptionally(wsError);
                                            }

                                            errorListener.accept(wsError);

                                            break;

                                        default:
                                            throw new IllegalStateException("Unexpected value: " + msgIn);
                                    }
                                }

                            } catch (IOException e) {
                                // A message that cannot be parsed, or a config that cannot be
                                // serialized, is rethrown unchecked from the listener callback.
                                throw new RuntimeException("Error serializing/deserializing message.", e);
                            }

                            // The default Listener implementation requests the next message, which
                            // keeps frames flowing.
                            return WebSocket.Listener.super.onText(StreamingSession.this.webSocket, data, last);
                        }

                        @Override
                        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
                            try {
                                // Copies only the remaining bytes of the buffer, because the
                                // buffer may not be used after this callback returns.
                                byte[] bytes = new byte[data.remaining()];
                                data.get(bytes);

                                // Append the chunk to the chunk builder output stream
                                audioChunkBuilder.write(bytes);

                                if (last) {
                                    try {
                                        // The assembled chunk is delivered only on the final
                                        // fragment; reset runs in finally so a throwing listener
                                        // cannot leave stale bytes at the front of the next chunk.
                                        responseListener.accept(audioChunkBuilder.toByteArray());
                                    } finally {
                                        audioChunkBuilder.reset();
                                    }
                                }

                            } catch (IOException e) {
                                throw new RuntimeException("Error appending received audio data to audioChunkBuilder.", e);
                            }

                            return WebSocket.Listener.super.onBinary(webSocket, data, last);
                        }

                        @Override
                        public void onOpen(WebSocket webSocketArg) {
                            // Stored here because sendData, finish and the config reply in onText
                            // all send through this field; the default onOpen then requests the
                            // first message.
                            StreamingSession.this.webSocket = webSocketArg;

                            WebSocket.Listener.super.onOpen(webSocketArg);
                        }

                        @Override
                        public CompletionStage<?> onClose(WebSocket webSocketArg, int statusCode, String reason) {
                            // Any phase still pending is failed with the close reason, so neither
                            // a waiting constructor nor a finish caller hangs.
                            StreamingSession.this.webSocket = null;

                            if (!StreamingSession.this.configuredFuture.isDone()) {
                                StreamingSession.this.configuredFuture.completeExceptionally(new TruebarClientException(
                                        String.format(
                                                "Websocket connection has been closed before successful configuration. Reason: %s",
                                                reason)));
                            }

                            if (!StreamingSession.this.finishedFuture.isDone()) {
                                StreamingSession.this.finishedFuture.completeExceptionally(new TruebarClientException(
                                        String.format(
                                                "Websocket connection has been closed before session was successfully finished. " +
                                                        " Reason: %s",
                                                reason)));
                            }

                            return WebSocket.Listener.super.onClose(webSocketArg, statusCode, reason);
                        }

                        @Override
                        public void onError(WebSocket webSocketArg, Throwable error) {
                            // Same cleanup as onClose, with the connection error attached as the
                            // cause.
                            StreamingSession.this.webSocket = null;

                            if (!StreamingSession.this.configuredFuture.isDone()) {
                                StreamingSession.this.configuredFuture.completeExceptionally(new TruebarClientException(
                                        "Websocket connection error occurred before successful configuration!", error));
                            }

                            if (!StreamingSession.this.finishedFuture.isDone()) {
                                StreamingSession.this.finishedFuture.completeExceptionally(new TruebarClientException(
                                        "Websocket connection error occurred before session was successfully finished!", error));
                            }

                            WebSocket.Listener.super.onError(webSocketArg, error);
                        }
                    });

            // Wait for configuration phase to finish
            try {
                // thenCompose waits for the socket to be built and then for configuration; any
                // failure is wrapped in RuntimeException, which the public process methods turn
                // into TruebarClientException.
                websocketFuture.thenCompose(ws -> this.configuredFuture).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("Error while waiting for session to become ready.", e);
            }
        }

        /**
         * Each call sends the array as one complete binary message; once the connection has
         * closed, it throws instead of sending.
         */
        public void sendData(byte[] audioChunk) {
            if (this.webSocket != null) {
                this.webSocket.sendBinary(ByteBuffer.wrap(audioChunk), true);
            }
            else {
                throw new TruebarClientException("Websocket connection is already closed.");
            }
        }

        /**
         * Sends an end-of-stream message carrying lockSession and returns finishedFuture, which
         * resolves to the reported length in ms. The "already closed" exception thrown below is
         * caught and rewrapped with the message "Error finishing session".
         */
        public CompletableFuture<Long> finish(boolean lockSession) {
            try {
                if (this.webSocket != null) {
                    this.webSocket.sendText(
                            TruebarClient.this.objectWriter.writeValueAsString(
                                    new MsgOutEos(lockSession)),
                            true);

                    return this.finishedFuture;
                }

                throw new TruebarClientException("Websocket connection is already closed.");

            } catch (Exception e) {
                throw new TruebarClientException("Error finishing session", e);
            }
        }
    }

    /**
     * Media type and content stream for the "data" part; process converts it into a
     * CustomBodyPublishers.MultipartFormObject named "data".
     */
    private record MultipartFormObject(
            @NonNull MediaType mediaType,
            @NonNull InputStream contentStream
    ) {
    }
}
