/*
 * Sends HTTP requests and returns the status and body of each. A response body is read only up to
 * a cap given per call. When the test stub is set, it answers every request and nothing goes to
 * the network. Otherwise each request gets a default Content-Type matching its body, the caller's
 * headers, and a User-Agent. The request then goes through one shared client, to the address that
 * target works out.
 */
package dev.altevo.skyme.features.capes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * The small HTTP client of capes, item looks and record sync. Answers are cut off at a byte
 * limit. The system property "skyme.http.base" (e.g. http://localhost:8080) sends every request
 * to that origin instead, keeping path and query, so runs can use a local stand-in server.
 */
public final class CapeHttp {
    /** A request: method, address, a text body or raw bytes (PNG uploads), and headers. */
    public record Request(String method, URI uri, @Nullable String body, Map<String, String> headers, byte @Nullable [] bytes) {
        /**
         * Builds a request with no byte body, so a text body or no body is sent.
         */
        public Request(String method, URI uri, @Nullable String body, Map<String, String> headers) {
            this(method, uri, body, headers, null);
        }
    }

    /** An answer: status and body bytes. */
    public record Response(int status, byte[] body) {
        /**
         * Any 2xx status counts as success; redirects are already followed by the client.
         */
        public boolean ok() {
            return status >= 200 && status < 300;
        }

        /**
         * Decodes the body as UTF-8, whatever charset the server declared.
         */
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** When set, answers every request instead of the network (tests). */
    public static @Nullable Function<Request, Response> stubForTesting = null;

    /**
     * One client shared by all calls. Connecting may take up to 10 seconds, and redirects are
     * followed except from https to http.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private static final String USER_AGENT = "SkyMe";

    private CapeHttp() {
    }

    /**
     * A plain GET with no body and no extra headers, capped at maxBytes.
     */
    public static Response get(String url, int maxBytes) throws IOException {
        return send(new Request("GET", URI.create(url), null, Map.of()), maxBytes);
    }

    public static Response send(Request request, int maxBytes) throws IOException {
        // Reads the field once, so the null check and the call both use the same stub.
        Function<Request, Response> stub = stubForTesting;
        if (stub != null) {
            return stub.apply(request);
        }
        // Raw bytes win over a text body. With neither, the request is sent with an empty body.
        HttpRequest.BodyPublisher publisher = request.bytes() != null
                ? HttpRequest.BodyPublishers.ofByteArray(request.bytes())
                : request.body() != null ? HttpRequest.BodyPublishers.ofString(request.body(), StandardCharsets.UTF_8)
                : HttpRequest.BodyPublishers.noBody();
        HttpRequest.Builder builder = HttpRequest.newBuilder(target(request.uri()))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", USER_AGENT)
                .method(request.method(), publisher);
        // Text bodies are labelled as JSON unless the caller named a Content-Type under exactly
        // this key spelling.
        if (request.body() != null && !request.headers().containsKey("Content-Type")) {
            builder.header("Content-Type", "application/json");
        }
        // Byte bodies default to PNG under the same rule.
        if (request.bytes() != null && !request.headers().containsKey("Content-Type")) {
            builder.header("Content-Type", "image/png");
        }
        // Caller headers come after the defaults, so they are added on top of them.
        request.headers().forEach(builder::header);
        try {
            // The body comes back as a stream, so readLimited can stop before a large answer is
            // held in memory. Try-with-resources closes the stream afterwards.
            HttpResponse<InputStream> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                return new Response(response.statusCode(), readLimited(in, maxBytes));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the interruption is reported as an IOException,
            // so callers higher up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    /** The address a request goes to, after the "skyme.http.base" override. */
    static URI target(URI uri) {
        // A missing or blank property leaves the address as it is.
        String base = System.getProperty("skyme.http.base");
        if (base == null || base.isBlank()) {
            return uri;
        }
        // Keeps the raw (still percent-encoded) path and query. Host and fragment are dropped.
        String rest = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        return URI.create(base.replaceAll("/+$", "") + rest);
    }

    private static byte[] readLimited(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Checks before writing, so the buffer never grows past maxBytes. With maxBytes 10000,
            // after 8192 bytes a second read of 8192 makes 16384 and throws. A body of exactly
            // maxBytes is accepted.
            if (out.size() + read > maxBytes) {
                throw new IOException("answer larger than " + maxBytes + " bytes");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
