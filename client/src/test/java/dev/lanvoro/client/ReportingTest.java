/*
 * The reporting jobs of the starter, each run through a service that loads it as a user's does:
 * request events, SQL timing, the heartbeat with routes and OpenAPI document, the Try it relay and
 * the switch-on rules; then the client's sampling and strict privacy rules.
 */
package dev.lanvoro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import com.example.service.TestService;

@ExtendWith(OutputCaptureExtension.class)
class ReportingTest {

    /**
     * One fake LanvoRo and one service are shared by every test in the class, so the events of all
     * tests arrive at the same fake.
     */
    static FakeLanvoRo lanvoro;
    static ConfigurableApplicationContext service;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        lanvoro = new FakeLanvoRo();
        // The heartbeat answer tells the client which request header to keep on events.
        lanvoro.heartbeat = "{\"monitorHeaders\":[\"X-Tenant-Id\"]}";
        // The relay is switched on so that aTryItRequestQueuedAtLanvoRoIsRunAndAnswered has a
        // service to run its request through.
        service = TestService.start("--lanvoro.url=" + lanvoro.url(), "--lanvoro.key=alk_test",
                "--lanvoro.try-it-relay=true");
        base = "http://localhost:" + service.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stop() {
        service.close();
        lanvoro.close();
    }

    /**
     * Content-Type is set only when there is a body.
     */
    static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) b.header("Content-Type", "application/json");
        if (headers.length > 0) b.headers(headers);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void eachRequestReachesLanvoRoAsAnEventWithBodiesOnlyOnFailure() throws Exception {
        // the headers to keep come with the heartbeat's answer
        LanvoRoClient client = service.getBean(LanvoRoClient.class);
        // This waits up to 10 seconds until the heartbeat answer has given the client its header
        // list; otherwise X-Tenant-Id might not be kept yet.
        for (int i = 0; i < 100 && client.monitorHeaders().length == 0; i++) Thread.sleep(100);
        call("GET", "/users/1", null, "X-Tenant-Id", "t-1");
        // A blank name makes the service answer 400, which is the failure case below.
        call("POST", "/users", "{\"name\":\" \"}", "X-Tenant-Id", "t-42");

        // caller == null skips events from Try it requests, which the shared service also reports
        // for the same paths.
        Map<String, Object> ok = lanvoro.event(e -> "/users/1".equals(e.get("path")) && e.get("caller") == null);
        assertEquals("GET", ok.get("method"));
        assertEquals("/users/{id}", ok.get("route"));
        assertEquals(200L, ok.get("status"));
        assertTrue(((Number) ok.get("ms")).doubleValue() > 0);
        // A successful request carries no bodies and no kept headers.
        assertNull(ok.get("responseBody"));
        assertNull(ok.get("headers"));
        assertEquals("hello", call("GET", "/hello", null).body());

        // The Try it test also posts /users, but its event has caller try-it, so only this test's
        // POST matches.
        Map<String, Object> failed = lanvoro.event(e -> "POST".equals(e.get("method")) && e.get("caller") == null);
        assertEquals(400L, failed.get("status"));
        assertEquals("{\"name\":\" \"}", failed.get("requestBody"));
        assertEquals("{\"error\":\"name is required\"}", failed.get("responseBody"));
        // Only the header named by the heartbeat is kept, with the value sent on the failed
        // request.
        assertEquals(Map.of("X-Tenant-Id", "t-42"), failed.get("headers"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theStatementsARequestRanRideOnItsEvent() throws Exception {
        // a call site is looked up the first time this JVM sees a statement, and other tests ran it
        SqlTracker.forgetSeen();
        // A missing user gives 404 after one statement.
        call("GET", "/users/404", null);
        Map<String, Object> event = lanvoro.event(e -> "/users/404".equals(e.get("path")));
        assertEquals(404L, event.get("status"));
        assertEquals(1L, event.get("dbCount"));
        assertTrue(((Number) event.get("dbMs")).doubleValue() > 0);
        Map<String, Object> query = ((List<Map<String, Object>>) event.get("queries")).get(0);
        // The SQL is sent with its placeholder, not the bound value.
        assertEquals("select name from users where id = ?", query.get("sql"));
        assertEquals("QUERY", query.get("kind"));
        // The call site names the class and method that ran the statement, followed by a colon.
        assertTrue(String.valueOf(query.get("callSite")).startsWith("TestService.user:"), String.valueOf(query.get("callSite")));
    }

    @Test
    void afterStartLanvoRoHasTheHeartbeatTheRoutesAndTheOwnDocument() {
        String port = service.getEnvironment().getProperty("local.server.port");
        Map<String, Object> heartbeat = lanvoro.await("/api/v1/heartbeat", b -> true);
        // Numbers in received bodies are Long, so the port string is turned into one to compare.
        assertEquals(Long.valueOf(port), heartbeat.get("port"));
        assertEquals("", heartbeat.get("basePath"));
        assertEquals("test-service", heartbeat.get("service"));

        Map<String, Object> routes = lanvoro.await("/api/v1/endpoints", b -> true);
        List<?> endpoints = (List<?>) routes.get("endpoints");
        assertTrue(endpoints.contains(Map.of("method", "GET", "path", "/users/{id}")), endpoints.toString());
        assertTrue(endpoints.contains(Map.of("method", "POST", "path", "/users")), endpoints.toString());
        // The route serving the OpenAPI document is left out of the reported endpoints.
        assertTrue(endpoints.stream().noneMatch(e -> ((Map<?, ?>) e).get("path").equals("/v3/api-docs")));

        assertEquals(TestService.DOCS, lanvoro.await("/api/v1/openapi", b -> true).get("document"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTryItRequestQueuedAtLanvoRoIsRunAndAnswered() {
        // The fake hands this request out at the relay's next Try it poll.
        lanvoro.tryIt.add(Map.of("id", "t1", "method", "POST", "path", "/users",
                "headers", Map.of("Content-Type", "application/json"), "body", "{\"name\":\"Grace\"}"));
        Map<String, Object> result = lanvoro.await("/api/v1/try-it/result", b -> "t1".equals(b.get("id")));
        assertEquals(201L, result.get("status"));
        assertEquals("{\"name\":\"Grace\"}", result.get("body"));
        // Header names in the relayed answer come back in lower case.
        assertTrue(((Map<String, Object>) result.get("headers")).containsKey("content-type"), result.toString());
        // The relayed request's own event is marked with caller try-it.
        assertEquals("try-it", lanvoro.event(e -> "/users".equals(e.get("path"))).get("caller"));
    }

    @Test
    void anUnsetVariableInTheKeyKeepsTheStarterOffAndSaysSo(CapturedOutput output) {
        // The key is an unresolved placeholder because the variable is not set, and the starter
        // stays off.
        try (ConfigurableApplicationContext off = TestService.start("--lanvoro.url=" + lanvoro.url(),
                "--lanvoro.key=${LANVORO_TEST_UNSET_KEY}")) {
            assertEquals(0, off.getBeanNamesForType(LanvoRoClient.class).length);
        }
        assertTrue(output.getErr().contains("[LanvoRo] lanvoro.key points to an environment variable that is not set"
                + " on this server (LANVORO_TEST_UNSET_KEY)"), output.getErr());
    }

    @Test
    void samplingKeepsFailedAndSlowRequestsAndCapsEachSecond() throws Exception {
        // A trailing slash on the url is accepted.
        LanvoRoClient client = new LanvoRoClient(lanvoro.url() + "/", "alk_test", "sampled");
        // Traced through: at rate 0.0 the fast 200 in 3 ms is dropped. The 503, the thrown error
        // and the 600 ms request over the 500 ms threshold are all kept, even with a cap of 0.
        client.sampling(0.0, 0, 500);
        client.record("GET", "/s/fast", null, 200, 3, null, null, null, null, null, null);
        client.record("GET", "/s/failed", null, 503, 3, null, null, null, null, null, null);
        client.record("GET", "/s/threw", null, 200, 3, null, "IOException: reset", null, null, null, null);
        client.record("GET", "/s/slow", null, 200, 600, null, null, null, null, null, null);
        // a fresh second, so that all five records below fall into one
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(20);
        client.sampling(1.0, 2, 1000);
        // Five ordinary records at rate 1.0 and cap 2 leave two.
        for (int i = 0; i < 5; i++) client.record("GET", "/s/capped", null, 200, 1, null, null, null, null, null, null);
        client.close();

        // The test waits for the slow event before reading the list, so all kept events have
        // arrived.
        lanvoro.event(e -> "/s/slow".equals(e.get("path")));
        // The shared fake also holds the service's events, so only bodies from the client named
        // sampled are counted.
        List<?> paths = lanvoro.received.get("/api/v1/events").stream()
                .filter(b -> "sampled".equals(b.get("service")))
                .flatMap(b -> ((List<?>) b.get("events")).stream()).map(e -> ((Map<?, ?>) e).get("path")).toList();
        assertEquals(List.of("/s/failed", "/s/threw", "/s/slow", "/s/capped", "/s/capped"), paths);
    }

    @Test
    void anUnreachableLanvoRoIsSaidOncePerOutage(CapturedOutput output) throws Exception {
        // The test expects nothing to answer on this port, so every call fails to connect.
        LanvoRoClient client = new LanvoRoClient("http://127.0.0.1:9", "alk_test", "gone");
        for (int i = 0; i < 3; i++) client.heartbeatNow();
        // This waits up to 5 seconds for the first failure to be reported.
        for (int i = 0; i < 50 && !output.getErr().contains("cannot reach"); i++) Thread.sleep(100);
        // A failed event send during the same outage adds no second message.
        client.record("GET", "/a", null, 500, 1, null, null, null, null, null, null);
        client.close();
        assertEquals(1, output.getErr().split("cannot reach LanvoRo at http://127.0.0.1:9", -1).length - 1, output.getErr());
    }

    @Test
    void strictPrivacySendsTheRouteAndNoBodiesHeadersOrErrorText(CapturedOutput output) {
        LanvoRoClient client = new LanvoRoClient(lanvoro.url(), "alk_test", "strict");
        // Surrounding spaces and upper case are accepted.
        client.privacy(" Strict ");
        // Under strict privacy the path /orders/7 is replaced by its route, and the error text is
        // cut to its exception class. The card number in the bodies and the error never leaves.
        client.record("GET", "/orders/7", "/orders/{id}", 500, 2, null, "IllegalStateException: card 4111 refused",
                "{\"card\":\"4111\"}", "{\"error\":\"card 4111\"}", null, "{\"X-Tenant-Id\":\"t-42\"}");
        // Under strict privacy the relay refuses to start and says so on stderr.
        client.startTryItRelay("http://localhost:1", 1);
        client.close();

        Map<String, Object> event = lanvoro.event(e -> "/orders/{id}".equals(e.get("route")));
        assertEquals("/orders/{id}", event.get("path"));
        assertEquals("IllegalStateException", event.get("error"));
        assertNull(event.get("requestBody"));
        assertNull(event.get("responseBody"));
        assertNull(event.get("headers"));
        assertTrue(output.getErr().contains("Try it relay is not started"), output.getErr());
    }
}
