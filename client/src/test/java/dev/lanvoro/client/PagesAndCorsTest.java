/*
 * What the starter does to the service's own answers: the Try it CORS filter lets the LanvoRo
 * origin in and leaves others alone, and browser monitoring puts the script tag into HTML pages
 * with a right Content-Length, or says why a wrong key is not used.
 */
package dev.lanvoro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import com.example.service.TestService;

@ExtendWith(OutputCaptureExtension.class)
class PagesAndCorsTest {

    /**
     * The port is the one the started service actually listens on, read from local.server.port.
     * Every request is sent without a body.
     */
    static HttpResponse<byte[]> call(ConfigurableApplicationContext service, String method, String path,
                                     String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:"
                + service.getEnvironment().getProperty("local.server.port") + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // Headers are passed as name and value pairs, and only when some are given.
        if (headers.length > 0) b.headers(headers);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void theLanvoRoOriginGetsCorsAndAPreflightAnswerOthersAreLeftAlone() throws Exception {
        try (ConfigurableApplicationContext service = TestService.start("--lanvoro.url=https://LanvoRo.example:443/app/",
                "--lanvoro.key=alk_test")) {
            // The preflight asks for PUT, a custom header and private network access, and each is
            // checked in the answer below.
            HttpResponse<byte[]> preflight = call(service, "OPTIONS", "/users/1", "Origin", "https://lanvoro.example",
                    "Access-Control-Request-Method", "PUT", "Access-Control-Request-Headers", "X-Tenant-Id",
                    "Access-Control-Request-Private-Network", "true");
            // A preflight is answered directly with 204.
            assertEquals(204, preflight.statusCode());
            assertEquals("https://lanvoro.example", preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            // The requested header is echoed back as allowed.
            assertEquals("X-Tenant-Id", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
            assertEquals("true", preflight.headers().firstValue("Access-Control-Allow-Private-Network").orElse(null));

            HttpResponse<byte[]> get = call(service, "GET", "/users/1", "Origin", "https://lanvoro.example");
            assertEquals(200, get.statusCode());
            // On the actual request every response header is exposed to the page.
            assertEquals("*", get.headers().firstValue("Access-Control-Expose-Headers").orElse(null));

            // An origin that only starts with the LanvoRo origin gets no CORS headers, yet the
            // request itself still succeeds.
            HttpResponse<byte[]> other = call(service, "GET", "/users/1", "Origin", "https://lanvoro.example.evil");
            assertEquals(200, other.statusCode());
            assertFalse(other.headers().firstValue("Access-Control-Allow-Origin").isPresent());
        }
    }

    @Test
    void htmlPagesCarryTheScriptTagWithARightLength() throws Exception {
        try (ConfigurableApplicationContext service = TestService.start("--lanvoro.url=http://127.0.0.1:9/",
                "--lanvoro.key=alk_test", "--lanvoro.browser-key=alb_test", "--lanvoro.version=2.1")) {
            HttpResponse<byte[]> page = call(service, "GET", "/page");
            String html = new String(page.body(), StandardCharsets.UTF_8);
            // The tag goes just before </head>. data-app is the service name plus -ui,
            // data-release comes from lanvoro.version, and data-endpoint is the url without its
            // trailing slash.
            assertTrue(html.contains("<title>users</title><script src=\"http://127.0.0.1:9/site/downloads/lanvoro-browser.js\""
                    + " data-key=\"alb_test\" data-app=\"test-service-ui\" data-release=\"2.1\" data-endpoint=\"http://127.0.0.1:9\">"
                    + "</script>\n</head>"), html);
            // After insertion the Content-Length header matches the grown body.
            assertEquals(String.valueOf(page.body().length), page.headers().firstValue("Content-Length").orElse(null));
            // a JSON answer is not a page
            assertFalse(new String(call(service, "GET", "/users/1").body(), StandardCharsets.UTF_8).contains("script"));
        }
    }

    @Test
    void aKeyThatIsNotABrowserKeyIsSaidAndPagesStayUntouched(CapturedOutput output) throws Exception {
        // The browser key here starts with alk_ like the server key, and it is refused as a
        // browser key.
        try (ConfigurableApplicationContext service = TestService.start("--lanvoro.url=http://127.0.0.1:9",
                "--lanvoro.key=alk_test", "--lanvoro.browser-key=alk_test")) {
            // The page comes back byte for byte unchanged.
            assertEquals("<html><head><title>users</title></head><body>users</body></html>",
                    new String(call(service, "GET", "/page").body(), StandardCharsets.UTF_8));
        }
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts the
        // occurrences: the message appears exactly once.
        assertEquals(1, output.getErr().split("lanvoro.browser-key is not used", -1).length - 1, output.getErr());
    }
}
