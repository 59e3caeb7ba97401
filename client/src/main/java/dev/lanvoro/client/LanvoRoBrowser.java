/*
 * Injects a monitoring script tag into the HTML pages a servlet app serves. The bean method reads
 * the key, endpoint, app name and release from the environment, builds the tag once with tag and
 * esc, and hands it to an Inject filter. An empty tag means the filter is registered disabled. For
 * each GET, Inject wraps the response in a Capture, which decides at the first getOutputStream or
 * getWriter call whether to buffer. After the chain returns, finish runs inject on the buffered
 * text and writes it with a fresh content length. The held buffer, the done flag and the charset
 * are shared by the writing methods and finish.
 */
package dev.lanvoro.client;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * Browser monitoring for the pages a servlet app serves: with a browser key ({@code alb_...}) and
 * {@code lanvoro.url}, the {@code lanvoro-browser} script tag is injected into HTML pages.
 *
 * <p>Without a usable key the filter is registered disabled and pages pass through untouched.</p>
 *
 * <p>Only GET responses with status 200, an HTML content type and no content encoding are buffered;
 * everything else passes through. The script is loaded from {@code /site/downloads/lanvoro-browser.js}
 * under the endpoint unless {@code lanvoro.browser-script-url} names another URL.</p>
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class LanvoRoBrowser {

    /**
     * The tag is built only when a key and an endpoint are both set and the key starts with alb_.
     * The app name comes from lanvoro.browser-app or, failing that, appName. The release is the
     * first non-blank of browser-release, version, the main jar version and the literal 1.0.0, so
     * it is never null.
     */
    @Bean
    public FilterRegistrationBean<Filter> lanvoRoBrowserFilter(Environment env) {
        String key = LanvoRoAutoConfiguration.read(env, "lanvoro.browser-key");
        String endpoint = LanvoRoAutoConfiguration.read(env, "lanvoro.url");
        FilterRegistrationBean<Filter> reg = new FilterRegistrationBean<>();
        String tag = (key == null || endpoint == null || !key.startsWith("alb_")) ? null
                : tag(LanvoRoAutoConfiguration.read(env, "lanvoro.browser-script-url"), endpoint, key,
                        firstNonBlank(LanvoRoAutoConfiguration.read(env, "lanvoro.browser-app"), appName(env)),
                        firstNonBlank(LanvoRoAutoConfiguration.read(env, "lanvoro.browser-release"),
                                LanvoRoAutoConfiguration.read(env, "lanvoro.version"),
                                LanvoRoAutoConfiguration.mainJarVersion(), "1.0.0"));
        if (tag == null) {
            // The warning is printed only when a key was supplied in some form, including an alb_
            // key with no endpoint. With no key property at all, the disabled filter stays silent.
            if (key != null || env.containsProperty("lanvoro.browser-key")) {
                System.err.println("[LanvoRo] lanvoro.browser-key is not used: it needs a browser key (alb_...) "
                        + "and lanvoro.url. Browser keys are on the project's UI app tab.");
            }
            reg.setEnabled(false);
            // A disabled registration still needs a filter instance; its empty tag also makes
            // doFilter pass every request through.
            reg.setFilter(new Inject(""));
            return reg;
        }
        reg.setFilter(new Inject(tag));
        // Near the lowest precedence, so the filter sits inside most other filters and closer to
        // the servlet that writes the page.
        reg.setOrder(Ordered.LOWEST_PRECEDENCE - 20);
        reg.setName("lanvoRoBrowserFilter");
        return reg;
    }

    private static String appName(Environment env) {
        String name = LanvoRoAutoConfiguration.read(env, "lanvoro.service-name");
        // Example: with a blank service name and spring.application.name set to shop, the result
        // is shop-ui; when neither is set, the fallback passed to read is web, giving web-ui.
        if (name == null || name.isBlank()) name = LanvoRoAutoConfiguration.read(env, "spring.application.name", "web");
        return name + "-ui";
    }

    private static String firstNonBlank(String... candidates) {
        // Returns the first non-null, non-blank candidate trimmed, or null when every candidate is
        // null or blank.
        for (String c : candidates) if (c != null && !c.isBlank()) return c.trim();
        return null;
    }

    /** The script tag, loaded from the endpoint (or an explicitly configured URL). */
    static String tag(String scriptUrl, String endpoint, String key, String app, String release) {
        // Trailing slashes are stripped so the default script path and data-endpoint never contain
        // a double slash; an endpoint ending in three slashes loses all three.
        String base = endpoint.trim().replaceAll("/+$", "");
        String url = scriptUrl != null && !scriptUrl.isBlank() ? scriptUrl.trim()
                : base + "/site/downloads/lanvoro-browser.js";
        // Every attribute value goes through esc, so a quote or angle bracket in a configured
        // value cannot end the attribute or the tag.
        return "<script src=\"" + esc(url) + "\""
                + " data-key=\"" + esc(key.trim()) + "\""
                + " data-app=\"" + esc(app) + "\""
                + " data-release=\"" + esc(release) + "\""
                + " data-endpoint=\"" + esc(base) + "\"></script>";
    }

    private static String esc(String v) {
        // Ampersand is replaced first; otherwise the entities produced by the later replacements
        // would be escaped again, turning &quot; into &amp;quot;.
        return v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Inserts the tag before {@code </head>}, or before {@code </body>} as fallback. */
    static String inject(String html, String tag) {
        // The lanvoro-browser check keeps injection idempotent: a page that already loads the
        // script, or mentions that name anywhere, is returned unchanged. An empty tag also returns
        // the page as it is.
        if (html == null || tag == null || tag.isEmpty() || html.contains("lanvoro-browser")) return html;
        // The search runs on a lower-cased copy so that </HEAD> and </Body> match as well.
        String lower = html.toLowerCase(Locale.ROOT);
        int at = lower.indexOf("</head>");
        if (at < 0) at = lower.indexOf("</body>");
        if (at < 0) return html; // a fragment, not a page
        // Only the first occurrence is used. Example: <head></head> becomes <head>TAG followed by
        // a newline, then </head>.
        return html.substring(0, at) + tag + "\n" + html.substring(at);
    }

    static boolean isHtml(String contentType) {
        // Prefix match, so text/html;charset=UTF-8 counts as HTML; a null content type does not.
        return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/html");
    }

    /** The filter; only GET requests are captured, everything else passes through untouched. */
    static final class Inject implements Filter {
        /**
         * Empty when the feature is off; doFilter then passes everything through.
         */
        private final String tag;

        Inject(String tag) {
            this.tag = tag;
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                throws IOException, ServletException {
            // Non-HTTP requests, non-GET methods and the empty tag all go down the chain with the
            // original response.
            if (tag.isEmpty() || !(req instanceof HttpServletRequest r) || !(res instanceof HttpServletResponse)
                    || !"GET".equals(r.getMethod())) {
                chain.doFilter(req, res);
                return;
            }
            Capture buffered = new Capture((HttpServletResponse) res);
            chain.doFilter(req, buffered);
            // finish runs only after the chain returns. For a request that went async, the body
            // may still be written later, so finish releases what it holds without injecting.
            buffered.finish(tag, r.isAsyncStarted());
        }
    }

    /**
     * Buffers 200 OK HTML responses without content encoding so the tag can be inserted; other responses
     * go straight to the real response. While holding, content lengths and flushes from the app are ignored.
     */
    static final class Capture extends HttpServletResponseWrapper {
        /**
         * Non-null once buffering has started. From then on holdThis stays true until done, even
         * if the status or content type change later.
         */
        private ByteArrayOutputStream held;
        private ServletOutputStream heldStream;
        private PrintWriter heldWriter;
        private final HttpServletResponse real;
        /**
         * Set by finish. Afterwards the held stream writes straight to the real response; it is
         * volatile so a write on another thread sees it.
         */
        private volatile boolean done;

        Capture(HttpServletResponse real) {
            super(real);
            this.real = real;
        }

        private boolean holdThis() {
            // The decision uses the status, content type and Content-Encoding set so far. A page
            // that sets its content type only after taking the stream is not buffered.
            return !done && (held != null || (isHtml(getContentType()) && getHeader("Content-Encoding") == null
                    && getStatus() == HttpServletResponse.SC_OK));
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (!holdThis()) return super.getOutputStream();
            if (held == null) {
                held = new ByteArrayOutputStream();
                // Writes go to memory, so isReady always reports true and setWriteListener does
                // nothing.
                heldStream = new ServletOutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Checked on every write: once done is set, bytes bypass the buffer. The
                        // lock is finish's, so a write lands in held before it is copied.
                        synchronized (Capture.this) {
                            if (done) real.getOutputStream().write(b); else held.write(b);
                        }
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        synchronized (Capture.this) {
                            if (done) real.getOutputStream().write(b, off, len); else held.write(b, off, len);
                        }
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setWriteListener(WriteListener listener) {
                    }
                };
            }
            return heldStream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (!holdThis()) return super.getWriter();
            if (heldWriter == null) {
                // getOutputStream is called first so that held and heldStream exist. The writer
                // has autoflush off, so finish must flush it before reading held.
                getOutputStream();
                heldWriter = new PrintWriter(new OutputStreamWriter(heldStream, charset()), false);
            }
            return heldWriter;
        }

        private Charset charset() {
            try {
                String n = getCharacterEncoding();
                // No declared encoding means ISO-8859-1, the servlet default. The same charset
                // encodes the writer, decodes the body in finish and re-encodes it, so unchanged
                // text round-trips to the same bytes.
                return n == null ? StandardCharsets.ISO_8859_1 : Charset.forName(n);
            } catch (RuntimeException e) { // unknown or illegal charset names fall back to UTF-8
                return StandardCharsets.UTF_8;
            }
        }

        // Lengths the app computed are for the body without the tag; covers setHeader("Content-Length", n) too.
        @Override
        public void setContentLength(int len) {
            // Before buffering starts, the length passes through; once buffering has started it is
            // dropped, and finish sets the real one.
            if (held == null) super.setContentLength(len);
        }

        @Override
        public void setContentLengthLong(long len) {
            if (held == null) super.setContentLengthLong(len);
        }

        @Override
        public void setHeader(String name, String value) {
            // Only Content-Length, matched case-insensitively, is dropped while holding; every
            // other header passes.
            if (held == null || !"Content-Length".equalsIgnoreCase(name)) super.setHeader(name, value);
        }

        @Override
        public void flushBuffer() throws IOException {
            // A flush would commit the response before finish could set the new length.
            if (held == null) super.flushBuffer();
            // while holding, flushes are ignored so the page stays buffered
        }

        void finish(String tag, boolean async) throws IOException {
            // Characters still in the writer's encoder must reach held before its bytes are read.
            if (heldWriter != null) heldWriter.flush();
            // done is set before held is checked, so any write arriving after finish goes to the
            // real stream; the writes' lock keeps those behind the held body.
            byte[] body;
            synchronized (this) {
                done = true;
                // Nothing was buffered: the app already wrote to the real response.
                if (held == null) return;
                body = held.toByteArray();
                if (async) { // release the held body without injection and without a content length
                    real.getOutputStream().write(body);
                    return;
                }
            }
            String text = new String(body, charset());
            String out = inject(text, tag);
            // The reference comparison detects that inject returned its input unchanged, so the
            // original bytes are reused without re-encoding. Example: a 1000-byte ASCII page with
            // a 120-byte tag gets a Content-Length of 1121, which includes the added newline.
            byte[] bytes = out == text ? body : out.getBytes(charset());
            real.setContentLength(bytes.length);
            real.getOutputStream().write(bytes);
        }
    }
}
