/*
 * Stand-in for the Truebar service, for tests and tries of the client library. One HTTP server on one port
 * answers the OpenID Connect token endpoint for one user, the REST API and the streaming websocket. It is no
 * speech engine and no sign-in server: its stages (StandInStages) are plain, and each answer is computed from
 * what it is sent. Start: TruebarStandIn PORT USERNAME PASSWORD.
 */
package truebar.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import zalsalin.truebar.client.misc.ObjectMapperFactory;
import zalsalin.truebar.client.model.LockIn;
import zalsalin.truebar.client.model.pipeline.StageOut;
import zalsalin.truebar.client.model.pipeline.Task;
import zalsalin.truebar.client.model.rest.ApiInfoIn;
import zalsalin.truebar.client.model.rest.NlpRequestTextSegmentOut;
import zalsalin.truebar.client.model.rest.SessionIdentifier;
import zalsalin.truebar.client.model.rest.TruebarErrorIn;

public class TruebarStandIn {

    static final ObjectReader reader = ObjectMapperFactory.getReader();
    static final ObjectWriter writer = ObjectMapperFactory.getWriter();

    private static final ZonedDateTime buildDate = ZonedDateTime.parse("2026-12-11T00:00:00Z");

    private final String username;
    private final String password;
    private final Duration accessLifetime;
    private final Duration refreshLifetime;
    private final Map<String, Instant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Instant> refreshTokens = new ConcurrentHashMap<>();
    private final Set<Long> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong lastSessionId = new AtomicLong();
    private final AtomicLong lastRecordingId = new AtomicLong();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final Javalin app;

    public static void main(String[] args) {
        var standIn = new TruebarStandIn(args[1], args[2], Duration.ofMinutes(5), Duration.ofMinutes(30))
                .start(Integer.parseInt(args[0]));
        System.out.println("Truebar stand-in listening on http://localhost:" + standIn.port());
    }

    public TruebarStandIn(String username, String password, Duration accessLifetime, Duration refreshLifetime) {
        this.username = username;
        this.password = password;
        this.accessLifetime = accessLifetime;
        this.refreshLifetime = refreshLifetime;

        app = Javalin.create(config -> config.showJavalinBanner = false)
                .post("/realms/truebar/protocol/openid-connect/token", this::token)
                .before("/api/*", this::authorize)
                .wsBeforeUpgrade("/api/*", this::authorize)
                .get("/api/info", ctx -> json(ctx, 200, new ApiInfoIn(
                        "Truebar stand-in", "1.0.0", buildDate, "/api-docs", "/swagger-ui")))
                .get("/api/pipelines/stages", ctx -> json(ctx, 200, StandInStages.offered(ctx.queryParams("type"))))
                .get("/api/pipelines/stages/{task}", ctx -> json(ctx, 200, StandInStages.offered(ctx.pathParam("task"))))
                .post("/api/pipelines/process", this::process)
                .ws("/api/pipelines/stream", ws -> {
                    ws.onConnect(ctx -> {
                        streams.put(ctx.sessionId(), new Stream(ctx.queryParam("session_id")));
                        send(ctx, Map.of("type", "STATUS", "status", "INITIALIZED"));
                    });
                    ws.onMessage(ctx -> streams.get(ctx.sessionId()).text(ctx, reader.readTree(ctx.message())));
                    ws.onBinaryMessage(ctx -> streams.get(ctx.sessionId()).binary(ctx,
                            Arrays.copyOfRange(ctx.data(), ctx.offset(), ctx.offset() + ctx.length())));
                    ws.onClose(ctx -> streams.remove(ctx.sessionId()));
                })
                .exception(StandInError.class, (e, ctx) -> json(ctx, e.status, error(e.getMessage())))
                .exception(Exception.class, (e, ctx) -> json(ctx, 400, error("Bad request: " + e.getMessage())))
                .wsException(StandInError.class, (e, ctx) -> {
                    send(ctx, Map.of("type", "ERROR", "error", error(e.getMessage())));
                    ctx.closeSession();
                });
    }

    public TruebarStandIn start(int port) {
        app.start(port);
        return this;
    }

    public int port() {
        return app.port();
    }

    public void stop() {
        app.stop();
    }

    private void token(Context ctx) {
        var grantType = ctx.formParam("grant_type");
        if ("password".equals(grantType)) {
            if (!username.equals(ctx.formParam("username")) || !password.equals(ctx.formParam("password"))) {
                json(ctx, 401, Map.of("error", "invalid_grant", "error_description", "Invalid user credentials"));
                return;
            }
        } else if (!"refresh_token".equals(grantType)) {
            json(ctx, 400, Map.of("error", "unsupported_grant_type", "error_description", "Unsupported grant type " + grantType));
            return;
        } else if (!isLive(refreshTokens, ctx.formParam("refresh_token"))) {
            json(ctx, 400, Map.of("error", "invalid_grant", "error_description", "Unknown or expired refresh token"));
            return;
        }
        json(ctx, 200, Map.of(
                "access_token", issue(accessTokens, accessLifetime),
                "expires_in", accessLifetime.toSeconds(),
                "refresh_token", issue(refreshTokens, refreshLifetime),
                "refresh_expires_in", refreshLifetime.toSeconds()));
    }

    private void authorize(Context ctx) {
        var authorization = ctx.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !isLive(accessTokens, authorization.substring(7))) {
            throw new StandInError(401, "Missing, unknown or expired access token");
        }
    }

    private void process(Context ctx) throws Exception {
        var pipeline = List.of(reader.readValue(ctx.uploadedFile("pipeline").content(), StageOut[].class));
        var data = ctx.uploadedFile("data");
        boolean audio = !"application/json".equals(data.contentType());
        StandInStages.check(pipeline, audio);

        if (Boolean.parseBoolean(ctx.queryParam("async"))) {
            json(ctx, 200, new SessionIdentifier(newSession()));
            return;
        }
        var result = StandInStages.run(pipeline, audio
                ? StandInStages.pcm(data.content().readAllBytes())
                : reader.readValue(data.content(), NlpRequestTextSegmentOut.class).textSegments(), 0);
        if (result instanceof byte[] speech) {
            ctx.contentType("application/octet-stream").result(speech);
        } else {
            json(ctx, 200, result);
        }
    }

    private long newSession() {
        long id = lastSessionId.incrementAndGet();
        sessions.add(id);
        return id;
    }

    private static boolean isLive(Map<String, Instant> tokens, String token) {
        var expiresAt = token == null ? null : tokens.get(token);
        return expiresAt != null && expiresAt.isAfter(Instant.now());
    }

    private static String issue(Map<String, Instant> tokens, Duration lifetime) {
        var token = UUID.randomUUID().toString();
        tokens.put(token, Instant.now().plus(lifetime));
        return token;
    }

    private static TruebarErrorIn error(String message) {
        return new TruebarErrorIn(UUID.randomUUID().toString(), ZonedDateTime.now(), message);
    }

    private static void json(Context ctx, int status, Object body) {
        ctx.status(status).contentType("application/json").result(write(body));
    }

    private static void send(WsContext ctx, Object message) {
        ctx.send(new String(write(message), StandardCharsets.UTF_8));
    }

    private static byte[] write(Object value) {
        try {
            return writer.writeValueAsBytes(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // One websocket connection: its pipeline, session and the audio it has received or sent.
    private class Stream {
        private final String resumeSessionId;
        private List<StageOut> pipeline;
        private long lengthBytes;

        Stream(String resumeSessionId) {
            this.resumeSessionId = resumeSessionId;
        }

        void text(WsContext ctx, JsonNode message) throws Exception {
            switch (message.path("type").asText()) {
                case "CONFIG" -> {
                    var stages = List.of(reader.treeToValue(message.path("pipeline"), StageOut[].class));
                    boolean recognition = !stages.isEmpty() && stages.get(0).task() == Task.ASR;
                    if (!recognition && (stages.isEmpty() || stages.get(stages.size() - 1).task() != Task.TTS)) {
                        throw new StandInError(400, "A streaming pipeline starts with ASR or ends with TTS.");
                    }
                    StandInStages.check(stages, recognition);
                    long sessionId = resumeSessionId == null ? newSession() : sessions.stream()
                            .filter(id -> id.toString().equals(resumeSessionId)).findFirst()
                            .orElseThrow(() -> new StandInError(404, "Session " + resumeSessionId + " does not exist."));
                    pipeline = stages;
                    send(ctx, Map.of("type", "STATUS", "status", "CONFIGURED",
                            "sessionId", sessionId, "recordingId", lastRecordingId.incrementAndGet()));
                }
                case "EOS" -> {
                    var finished = new LinkedHashMap<String, Object>(Map.of("type", "STATUS", "status", "FINISHED", "lengthMs", lengthBytes / 32));
                    if (message.path("lockSession").asBoolean()) {
                        finished.put("sessionLock", new LockIn(UUID.randomUUID(), ZonedDateTime.now().plusMinutes(10)));
                    }
                    send(ctx, finished);
                    ctx.closeSession();
                }
                default -> throw new StandInError(400, "Unexpected message type " + message.path("type").asText());
            }
        }

        void binary(WsContext ctx, byte[] data) throws Exception {
            if (pipeline == null) {
                throw new StandInError(400, "The session is not configured.");
            }
            Object result;
            if (pipeline.get(0).task() == Task.ASR) {
                if (data.length % 2 == 1) {
                    send(ctx, Map.of("type", "WARNING", "message", "The chunk's last byte is not a whole sample and was left out."));
                }
                var pcm = Arrays.copyOf(data, data.length & ~1);
                result = StandInStages.run(pipeline, pcm, lengthBytes / 32);
                lengthBytes += pcm.length;
            } else {
                result = StandInStages.run(pipeline, StandInStages.text(new String(data, StandardCharsets.UTF_8)), 0);
                lengthBytes += ((byte[]) result).length;
            }
            if (result instanceof byte[] speech) {
                ctx.send(ByteBuffer.wrap(speech));
            } else {
                for (var segment : (List<?>) result) {
                    send(ctx, Map.of("type", "TEXT_SEGMENT", "textSegment", segment));
                }
            }
        }
    }

    // An error the stand-in answers with its status and a TruebarErrorIn body, or on the websocket with an ERROR message.
    public static class StandInError extends RuntimeException {
        final int status;

        public StandInError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
