/*
 * Times each HTTP request through the servlet chain and passes one record per request to the
 * client. doFilter lets non-HTTP and static-asset requests through unrecorded. Otherwise it may
 * wrap the request and response in tee wrappers, which copy bytes into bounded buffers while
 * passing them on unchanged. Once the chain returns or throws, the finally block builds the
 * record. It decodes bodies and reads headers only for a failed status or a body-check match, and
 * it drops any RuntimeException raised while recording. The SQL and static-file switches are
 * volatile fields read once per request.
 */
package dev.lanvoro.client;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Records every HTTP request that flows through an app with the {@link LanvoRoClient}.
 *
 * Two modes:
 *  - normal: bodies and wanted headers are recorded only when the request failed or a body check is hit
 *  - strict: no bodies and no headers; the request shell and an uncaught exception's text are recorded
 *
 * Captures method, URL, route pattern, status, duration, caller, errors, SQL summary and - in normal
 * mode and when needed - the request/response bodies (capped). A failure while recording is swallowed -
 * the app keeps running regardless.
 *
 * Body capture mirrors the streams as the app reads and writes them; each copy is capped. Body capture
 * can be switched off entirely with the two-argument constructor.
 */
public class LanvoRoFilter implements Filter {

    /**
     * Request attribute where Spring MVC stores the matched handler pattern, such as
     * "/users/{id}". It is read after the chain has run; when no handler set it, the route pattern
     * stays null.
     */
    private static final String SPRING_BEST_MATCH =
            "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";

    private final LanvoRoClient client;
    private final boolean captureBodies;
    /**
     * Volatile so a change made on another thread is seen by later requests. doFilter copies it
     * into a local, so one request's begin and end calls always pair up.
     */
    private volatile boolean captureSql = true;
    private volatile boolean trackStatic = false;

    /** Whether static file fetches (swagger-ui, js bundles, images, ...) are tracked at all. Default: not. */
    public LanvoRoFilter trackStaticFiles(boolean on) { this.trackStatic = on; return this; }

    /**
     * Machine assets, not API calls. Kept out of recording by default.
     */
    private static final String[] STATIC_ENDINGS = {".js", ".mjs", ".css", ".map", ".png", ".jpg", ".jpeg",
            ".gif", ".svg", ".ico", ".webp", ".woff", ".woff2", ".ttf", ".eot", ".html", ".htm", ".txt",
            ".webmanifest"};
    /**
     * Matches case-insensitively on a path prefix or a file ending. "/Swagger-UI/index.html" and
     * "/app.JS" count as static, while "/api/users" does not. A null URI counts as non-static, so
     * the request is still tracked.
     */
    static boolean isStaticFile(String uri) {
        if (uri == null) return false;
        String u = uri.toLowerCase(Locale.ROOT);
        if (u.startsWith("/swagger-ui/") || u.startsWith("/webjars/")) return true;
        for (String e : STATIC_ENDINGS) if (u.endsWith(e)) return true;
        return false;
    }

    /** Turn SQL-count capture on or off for this filter (default on). */
    public LanvoRoFilter captureSql(boolean on) { this.captureSql = on; return this; }

    /** Body capture is on by default. */
    public LanvoRoFilter(LanvoRoClient client) {
        this(client, true);
    }

    public LanvoRoFilter(LanvoRoClient client, boolean captureBodies) {
        this.client = client;
        this.captureBodies = captureBodies;
    }

    /**
     * "application/json; charset=UTF-8" passes through the "json" check. "image/png" and a missing
     * content type do not, so those bodies are never copied or decoded.
     */
    private static boolean isText(String ct) {
        if (ct == null) return false;
        String c = ct.toLowerCase(Locale.ROOT);
        return c.startsWith("text/") || c.contains("json") || c.contains("xml")
                || c.contains("x-www-form-urlencoded");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest bareRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse bareResponse = (HttpServletResponse) servletResponse;

        // Static assets skip timing, SQL tracking and recording entirely unless
        // trackStaticFiles(true) was called.
        if (!trackStatic && isStaticFile(bareRequest.getRequestURI())) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Strict mode never wraps the streams: it records no bodies.
        TeeRequest tReq = null;
        TeeResponse tRes = null;
        HttpServletRequest req = bareRequest;
        HttpServletResponse res = bareResponse;
        // The request is wrapped only when its declared content type is textual, because that is
        // known up front. The response is always wrapped, since its type is known only once the
        // app has set it.
        if (captureBodies && !client.isStrict()) {
            if (isText(bareRequest.getContentType())) { tReq = new TeeRequest(bareRequest); req = tReq; }
            tRes = new TeeResponse(bareResponse); res = tRes;
        }

        // The switch is read once, so SqlTracker.end below runs exactly when begin ran, even if
        // captureSql changes mid-request.
        boolean sql = captureSql;
        if (sql) SqlTracker.begin();
        long t0 = System.nanoTime();
        String err = null;
        int errStatus = 0;
        try {
            chain.doFilter(req, res);
            // Characters the app left in the tee writer's buffer go on to the client.
            if (tRes != null && tRes.writer != null) tRes.writer.flush();
        } catch (IOException | ServletException | RuntimeException e) {
            // Record the failing request, then let the framework's own error handling run untouched.
            err = e.getClass().getSimpleName() + ": " + e.getMessage();
            errStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            throw e;
        } finally {
            // Ended in finally so the tracker is closed on the exception path too, and before
            // recording so its summary can go into the record.
            SqlTracker.Summary sqlSummary = sql ? SqlTracker.end() : null;
            try {
                String routePattern = null;
                Object bestMatch = req.getAttribute(SPRING_BEST_MATCH);
                if (bestMatch != null) routePattern = bestMatch.toString();

                int status = errStatus != 0 ? errStatus : res.getStatus();

                // Strict mode: no bodies and no headers. Normal mode: bodies and headers only when the
                // request failed or a body check is hit.
                String reqBody = null;
                String resBody = null;
                String monitorHeaders = null;
                if (!client.isStrict()) {
                    boolean failed = failed(status);
                    String cType = tRes != null ? res.getContentType() : null;
                    // A text response is decoded only when the request failed or body checks
                    // exist. For example, a 200 JSON response with no body checks leaves resText
                    // null.
                    String resText = (failed || client.hasBodyChecks()) && tRes != null && isText(cType)
                            ? tRes.text()
                            : null;
                    // Bodies and headers are captured on a 4xx/5xx status, or on a lower status
                    // whose decoded body matches a body check. Otherwise only the request shell is
                    // recorded.
                    boolean hit = failed || (resText != null && client.bodyCheckHit(resText));
                    if (hit) {
                        reqBody = tReq != null ? tReq.text() : null;
                        resBody = resText;
                        // Only on this path, never per request.
                        monitorHeaders = wantedHeaders(req, client.monitorHeaders());
                    }
                }
                // Nanoseconds become fractional milliseconds, e.g. 2_500_000 ns gives 2.5.
                client.record(req.getMethod(), req.getRequestURI(), routePattern, status,
                        (System.nanoTime() - t0) / 1_000_000.0, req.getHeader("X-LanvoRo-Caller"), err,
                        reqBody, resBody, sqlSummary, monitorHeaders);
                client.sampleSoon();
            } catch (RuntimeException ignored) {
                // never let instrumentation disturb the request lifecycle
            }
        }
    }

    /** Captured header values as a tiny JSON object - "{"x-tenant-id":"t-42"}" - or null when none of
     *  the wanted names are present or nothing was ever wanted. Values are cut to 200 chars each, so a
     *  pathological header value can never balloon one record. */
    static String wantedHeaders(HttpServletRequest req, String[] names) {
        // Names are written as given in the names array, not as the client sent them. With names
        // {"X-Tenant-Id", "X-Trace"} and only X-Tenant-Id set to "t-42", the result is
        // {"X-Tenant-Id":"t-42"}. Absent and blank headers are skipped, so nothing present gives
        // null rather than "{}".
        if (names == null || names.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String v = req.getHeader(name);
            if (v == null || v.isBlank()) continue;
            if (v.length() > 200) v = v.substring(0, 200);
            sb.append(sb.length() == 0 ? '{' : ',').append('"').append(esc(name)).append("\":\"")
                    .append(esc(v)).append('"');
        }
        return sb.length() == 0 ? null : sb.append('}').toString();
    }

    /**
     * Quote and backslash get a backslash, and control characters below 0x20 become spaces, so a
     * value stays inside one JSON string on one line. For example, a"b becomes a\"b and a tab
     * becomes a space.
     */
    private static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(' ');
            else b.append(c);
        }
        return b.toString();
    }

    private static boolean failed(int s) {
        return s >= 400;
    }

    /** request body, up to a fixed cap - copied as the app reads it */
    private static final class TeeRequest extends HttpServletRequestWrapper {
        /**
         * Caps only the copy; the app still reads the whole body from the real stream.
         */
        private static final int MAX = 16_000;
        private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        private ServletInputStream in;

        TeeRequest(HttpServletRequest req) {
            super(req);
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // Created once and reused, so repeated getInputStream calls share one copy buffer.
            if (in == null) {
                ServletInputStream real = super.getInputStream();
                in = new ServletInputStream() {
                    @Override
                    public boolean isFinished() {
                        return real.isFinished();
                    }

                    @Override
                    public boolean isReady() {
                        return real.isReady();
                    }

                    @Override
                    public void setReadListener(ReadListener l) {
                        real.setReadListener(l);
                    }

                    @Override
                    public int read() throws IOException {
                        int b = real.read();
                        // End-of-stream (-1) is never copied, and bytes past the cap are passed on
                        // but not kept.
                        if (b >= 0 && copy.size() < MAX) copy.write(b);
                        return b;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = real.read(b, off, len);
                        if (n > 0) {
                            // Only the remaining room is copied. With 15,990 bytes kept and 100
                            // read, 10 more are stored.
                            int room = MAX - copy.size();
                            if (room > 0) copy.write(b, off, Math.min(room, n));
                        }
                        return n;
                    }
                };
            }
            return in;
        }

        String text() {
            try {
                // Holds only bytes the app actually read through getInputStream. Decoding uses the
                // declared charset, or UTF-8 when none is set; an unknown charset name throws, and
                // the method then returns null.
                String enc = getCharacterEncoding();
                return LanvoRoClient.clip(new String(copy.toByteArray(),
                        enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc)));
            } catch (RuntimeException ex) {
                return null;
            }
        }
    }

    /** response body, up to a fixed cap - mirrored as the app writes it, so it still reaches the client */
    private static final class TeeResponse extends HttpServletResponseWrapper {
        private static final int MAX = 16_000;
        private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        private ServletOutputStream out;
        private PrintWriter writer;

        TeeResponse(HttpServletResponse res) {
            super(res);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (out == null) {
                ServletOutputStream real = super.getOutputStream();
                out = new ServletOutputStream() {
                    @Override
                    public boolean isReady() {
                        return real.isReady();
                    }

                    @Override
                    public void setWriteListener(WriteListener l) {
                        real.setWriteListener(l);
                    }

                    @Override
                    public void write(int b) throws IOException {
                        // The real stream is written first, so a failed write leaves the copy
                        // untouched.
                        real.write(b);
                        if (copy.size() < MAX) copy.write(b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        real.write(b, off, len);
                        int room = MAX - copy.size();
                        if (room > 0) copy.write(b, off, Math.min(room, len));
                    }

                    @Override
                    public void flush() throws IOException {
                        real.flush();
                    }

                    @Override
                    public void close() throws IOException {
                        real.close();
                    }
                };
            }
            return out;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            // The writer encodes into the tee stream, so text written through it is copied as
            // bytes. With autoFlush off, characters wait in its buffer until it is flushed, which
            // doFilter does once the chain returns.
            if (writer == null) {
                String enc = getCharacterEncoding();
                // HttpServletResponse defaults to ISO-8859-1 when no charset was declared - matching it here
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(),
                        enc == null ? StandardCharsets.ISO_8859_1 : Charset.forName(enc)), false);
            }
            return writer;
        }

        String text() {
            try {
                // Flushing first pushes buffered characters into the copy; without it, a body
                // written through getWriter could decode short or empty.
                if (writer != null) writer.flush();
                String enc = getCharacterEncoding();
                return LanvoRoClient.clip(new String(copy.toByteArray(),
                        enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc)));
            } catch (RuntimeException ex) {
                return null;
            }
        }
    }
}
