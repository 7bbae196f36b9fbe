/*
 * Obtains and caches OAuth access tokens from the Truebar OpenID Connect token endpoint, built
 * from the service parameters. getAccessToken returns the cached access token until it expires.
 * After that it first tries the refresh-token grant while the refresh token is still valid,
 * otherwise the password grant with the stored credentials. Both grants go through one
 * form-encoded POST helper. Its JSON reply replaces both cached tokens, with expiry instants
 * computed from when the request started.
 */
package zalsalin.truebar.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

import org.codehaus.httpcache4j.uri.URIBuilder;

import zalsalin.truebar.client.exception.TruebarAuthException;
import zalsalin.truebar.client.exception.TruebarAuthInvalidCredentialsException;
import zalsalin.truebar.client.misc.ObjectMapperFactory;
import zalsalin.truebar.client.model.ServiceParameters;

/**
 * Authenticates to Truebar service using its OpenID Connect token endpoint
 *  - getting access token - entire auth process in getAccessToken.
 *  - checking if access & refresh tokens are valid - isExpired()
 *  - refresh token / access token  - try to refresh tokens using refresh token.
 *  - getting new access token - try to get it using username & password.
 */
public class TruebarAuthenticator {
    private final ServiceParameters serviceParameters;
    private final String username;
    private final String password;

    private final HttpClient httpClient;
    private final ObjectReader objectReader;

    /**
     * Both are null until the first successful request and are always replaced together.
     */
    private Token accessToken;
    private Token refreshToken;

    public TruebarAuthenticator(@NonNull ServiceParameters serviceParameters,
                                @NonNull String username,
                                @NonNull String password) {
        this.serviceParameters = serviceParameters;
        this.username = username;
        this.password = password;

        this.objectReader = ObjectMapperFactory.getReader();

        // The same timeout value bounds connecting here and each whole request in authRequest.
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(serviceParameters.requestTimeoutMs()))
                .build();
    }

    /**
     * Joins URL-encoded pairs as key=value separated by &, for example a value of "a b" becomes
     * "a+b". Pair order follows the map's iteration order, and an empty map yields an empty body.
     */
    private static HttpRequest.BodyPublisher ofFormData(Map<Object, Object> data) {
        var builder = new StringBuilder();
        for (Map.Entry<Object, Object> entry : data.entrySet()) {
            if (!builder.isEmpty()) {
                builder.append("&");
            }
            builder.append(URLEncoder.encode(entry.getKey().toString(), StandardCharsets.UTF_8));
            builder.append("=");
            builder.append(URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8));
        }
        return HttpRequest.BodyPublishers.ofString(builder.toString());
    }

    /**
     * @return a valid access token.
     */
    String getAccessToken() {
        try {
            if ((accessToken == null) || accessToken.isExpired()) { // if there is no access token or it is expired...
                // Taken before sending, so expiry is counted from request start and tokens are
                // treated as expired slightly early rather than late.
                Instant requestStartedAt = Instant.now();
                AuthResponseIn authResponseIn;
                if ((refreshToken != null) && !refreshToken.isExpired()) {  // ...first we try to get access token using existing refresh token
                    // If the server rejects the refresh token, the exception propagates; this call
                    // does not fall back to the password grant.
                    authResponseIn = authRequest(refreshToken.value);
                } else { // ...but if we have no existing refresh token, or it is expired...
                    authResponseIn = authRequest(username, password); // ...then we use our credentials to login.
                }
                // For a request started at T with expires_in 300 and refresh_expires_in 1800, the
                // access token expires at T+300 s and the refresh token at T+1800 s.
                accessToken = new Token(authResponseIn.accessToken, requestStartedAt.plusSeconds(authResponseIn.expiresIn));
                refreshToken = new Token(authResponseIn.refreshToken, requestStartedAt.plusSeconds(authResponseIn.refreshExpiresIn));
            }
            return accessToken.value;
        } catch (Exception e) {
            // Every failure is wrapped, including TruebarAuthInvalidCredentialsException and
            // interruption, and the cached tokens are left unchanged.
            throw new TruebarAuthException(e);
        }
    }

    private AuthResponseIn authRequest(String username, String password) throws IOException, InterruptedException {
        Map<Object, Object> requestData = new HashMap<>();
        requestData.put("grant_type", "password");
        requestData.put("username", username);
        requestData.put("password", password);
        // Both grants send the same fixed client_id.
        requestData.put("client_id", "truebar-client");
        return authRequest(requestData);
    }

    private AuthResponseIn authRequest(String refreshToken) throws IOException, InterruptedException {
        Map<Object, Object> requestData = new HashMap<>();
        requestData.put("grant_type", "refresh_token");
        requestData.put("refresh_token", refreshToken);
        requestData.put("client_id", "truebar-client");
        return authRequest(requestData);
    }

    private AuthResponseIn authRequest(Map<Object, Object> requestData) throws IOException, InterruptedException {
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URIBuilder.empty()
                        .withScheme(serviceParameters.useSSL() ? "https" : "http")
                        .withHost(serviceParameters.serviceHost())
                        .withPort(serviceParameters.servicePort())
                        .withPath("realms", "truebar", "protocol", "openid-connect", "token")
                        .toURI()
                )
                .timeout(Duration.ofMillis(serviceParameters.requestTimeoutMs()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(ofFormData(requestData))
                .build();
        HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        switch (httpResponse.statusCode()) {
            case 200 -> {
                return objectReader.readValue(httpResponse.body(), AuthResponseIn.class);
            }
            // A 401 is reported as bad credentials whichever grant was used.
            case 401 -> {
                throw new TruebarAuthInvalidCredentialsException();
            }
            default -> {
                // Any other status expects an error JSON body; if the body does not parse, the
                // parse exception is thrown instead.
                AuthErrorIn authErrorIn = objectReader.readValue(httpResponse.body(), AuthErrorIn.class);
                throw new RuntimeException("Authentication request failed with response code %d. Error: %s, Description: %s.".formatted(httpResponse.statusCode(), authErrorIn.error, authErrorIn.errorDescription));
            }
        }
    }

    private record Token(String value, Instant expiresAt) {
        public boolean isExpired() {
            // An expiry exactly equal to now already counts as expired.
            return !expiresAt.isAfter(Instant.now());
        }
    }

    /**
     * Maps the token endpoint's snake_case JSON fields; both lifetimes are in seconds.
     */
    private record AuthResponseIn(
            @JsonProperty("access_token") String accessToken,
            @JsonProperty("expires_in") int expiresIn,
            @JsonProperty("refresh_token") String refreshToken,
            @JsonProperty("refresh_expires_in") int refreshExpiresIn
    ) {
    }

    private record AuthErrorIn(
            String error,
            @JsonProperty("error_description") String errorDescription
    ) {
    }
}
