/*
 * The client at the centre of the starter: it holds the service's identity and settings, keeps the
 * events LanvoRoFilter records in a bounded queue, and speaks to LanvoRo over HTTP. Every call goes
 * through LanvoRoDb.httpClient, so lanvoro.proxy applies, and every body through LanvoRoDb.Json.
 * Sending happens on one daemon thread: record only queues, sampleSoon schedules a send about a
 * second later, and the heartbeat goes out at start and every 60 seconds. The Try it relay runs on
 * a daemon thread of its own. An unreachable LanvoRo or a refused key is said once; nothing here
 * throws into the service.
 */
package dev.lanvoro.client;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports one service to LanvoRo: request events, the heartbeat, the routes, the service's own
 * OpenAPI document, and the answers of the Try it relay.
 */
public class LanvoRoClient {

    /** Most events waiting to be sent; a record past this is dropped. */
    static final int MAX_QUEUED = 10_000;
    /** Most events in one POST to /api/v1/events. */
    private static final int BATCH = 500;
    /** Longest body or text kept; clip cuts anything longer. */
    static final int MAX_TEXT = 8_000;
    /** Headers the JDK HTTP client sets itself and refuses from the caller. */
    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");
    /** The variable's name in Spring's "Could not resolve placeholder 'VAR' in value ..." message. */
    private static final Pattern PLACEHOLDER = Pattern.compile("placeholder '([^']*)'");

    private final String url;
    private final String key;
    private final String serviceName;
    private final HttpClient http = LanvoRoDb.httpClient(Duration.ofSeconds(5));
    /** The one sending thread: events, heartbeats, routes and the OpenAPI document. */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task, "lanvoro-sender");
        t.setDaemon(true);
        return t;
    });
    private final ConcurrentLinkedQueue<Map<String, Object>> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queued = new AtomicInteger();
    /** True while a send is scheduled, so sampleSoon schedules at most one. */
    private final AtomicBoolean sendDue = new AtomicBoolean();
    /** True from a failed call until the next answered one, so an outage is said once. */
    private final AtomicBoolean unreachable = new AtomicBoolean();
    private final AtomicBoolean refusedTold = new AtomicBoolean();
    private final AtomicBoolean specTold = new AtomicBoolean();
    private final AtomicBoolean relayRunning = new AtomicBoolean();

    private volatile String licenceKey, serviceId;
    private volatile boolean strict;
    private volatile double sampleRate = 1.0;
    private volatile int maxPerSecond;
    private volatile double keepSlowMs = 1000;
    private volatile Integer port;
    private volatile String version, environment, basePath;
    /** The last heartbeat answer: texts whose presence in a body keeps it, and headers to keep. */
    private volatile List<String> bodyChecks = List.of();
    private volatile String[] monitorHeaders = new String[0];
    /** The second being counted for maxPerSecond, and how many records it kept. */
    private long second;
    private int inSecond;
    private volatile Thread relay;

    /** One trailing slash of the url is dropped; the heartbeat starts going out every 60 s. */
    public LanvoRoClient(String url, String key, String serviceName) {
        String base = url == null ? "" : url.trim();
        this.url = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.key = key == null ? "" : key.trim();
        this.serviceName = serviceName;
        sender.scheduleWithFixedDelay(this::heartbeat, 60, 60, TimeUnit.SECONDS);
    }

    // ---- settings, read through the service's Environment ----

    /**
     * The looked-up value, or fallback when it is null or blank. A lookup that throws
     * IllegalArgumentException (a ${VAR} whose variable is unset) is told to unsetVariable with
     * the setting's and the variable's names, and gives fallback.
     */
    static String setting(Function<String, String> lookup, String name, String fallback,
                          BiConsumer<String, String> unsetVariable) {
        try {
            String value = lookup.apply(name);
            return value == null || value.isBlank() ? fallback : value;
        } catch (IllegalArgumentException e) {
            Matcher m = PLACEHOLDER.matcher(String.valueOf(e.getMessage()));
            unsetVariable.accept(name, m.find() ? m.group(1) : String.valueOf(e.getMessage()));
            return fallback;
        }
    }

    /** shop with dev gives shop-dev; a name that already ends in -dev, in any case, stays. */
    static String nameWithEnvironment(String name, String environment) {
        String suffix = "-" + environment.toLowerCase(Locale.ROOT);
        return name.toLowerCase(Locale.ROOT).endsWith(suffix) ? name : name + "-" + environment;
    }

    /** The trimmed text as a number, or fallback when it is missing or not one. */
    static double number(String text, double fallback) {
        try {
            return text == null ? fallback : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Null stays null; past 8,000 characters, the first 8,000 and an ellipsis. */
    static String clip(String text) {
        return text != null && text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) + "…" : text;
    }

    /** Sent with the heartbeat when set; LanvoRo checks them, the client does not. */
    public void licence(String licenceKey, String serviceId) {
        this.licenceKey = licenceKey;
        this.serviceId = serviceId;
    }

    /** strict, in any case, sends routes instead of paths, no bodies, no headers, no error text. */
    public void privacy(String mode) {
        this.strict = mode != null && mode.trim().equalsIgnoreCase("strict");
    }

    /** True under lanvoro.privacy=strict. */
    public boolean isStrict() {
        return strict;
    }

    /** Which requests are kept: rate for ordinary ones, a cap per second (0: none), the slow mark. */
    public void sampling(double rate, int maxPerSecond, double keepSlowMs) {
        this.sampleRate = rate;
        this.maxPerSecond = maxPerSecond;
        this.keepSlowMs = keepSlowMs;
    }

    /** The port the service listens on; text that is not a number leaves it unknown. */
    public void port(String port) {
        double n = number(port, -1);
        this.port = n < 0 ? null : (int) n;
    }

    /** The service's version, sent with the heartbeat and the events. */
    public void version(String version) {
        this.version = version;
    }

    /** The environment tag (dev, staging, ...), sent with every call. */
    public void environment(String environment) {
        this.environment = environment;
    }

    /** The context path every route of the service mounts under. */
    public void basePath(String basePath) {
        this.basePath = basePath;
    }

    // ---- request events ----

    /**
     * Queues one request's event, after sampling. A failed request (status 400 or more, or an
     * error) or a slow one is always kept; past maxPerSecond in this second a record is dropped.
     */
    public void record(String method, String path, String route, int status, double ms, String caller,
                       String error, String requestBody, String responseBody, SqlTracker.Summary sql,
                       String headers) {
        boolean failed = status >= 400 || error != null;
        if (!failed && ms < keepSlowMs && ThreadLocalRandom.current().nextDouble() >= sampleRate) return;
        if (maxPerSecond > 0 && !underCap()) return;
        if (queued.get() >= MAX_QUEUED) return;
        if (strict) {
            // Only the shape of the request: the route, and the exception's class without its text.
            path = route;
            requestBody = responseBody = headers = null;
            if (error != null) error = error.split(":", 2)[0];
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("at", System.currentTimeMillis());
        event.put("method", method);
        event.put("path", path);
        event.put("route", route);
        event.put("status", status);
        event.put("ms", ms);
        event.put("caller", caller);
        event.put("error", error);
        event.put("requestBody", requestBody);
        event.put("responseBody", responseBody);
        event.put("headers", headers == null ? null : LanvoRoDb.Json.parse(headers));
        List<Object> queries = new ArrayList<>();
        if (sql != null) {
            for (SqlTracker.Stat s : sql.queries) {
                Map<String, Object> q = new LinkedHashMap<>();
                q.put("sql", s.sql);
                q.put("kind", s.kind);
                q.put("count", s.count);
                q.put("totalMs", s.totalMs);
                q.put("maxMs", s.maxMs);
                q.put("callSite", s.callSite);
                queries.add(q);
            }
        }
        event.put("dbMs", sql == null ? 0.0 : sql.dbMs);
        event.put("dbCount", sql == null ? 0 : sql.dbCount);
        event.put("queries", queries);
        queue.add(event);
        queued.incrementAndGet();
    }

    /** True while this second has kept fewer than maxPerSecond records. */
    private synchronized boolean underCap() {
        long now = System.currentTimeMillis() / 1000;
        if (now != second) {
            second = now;
            inSecond = 0;
        }
        return ++inSecond <= maxPerSecond;
    }

    /** The queued events go out about a second from now, unless a send is already due. */
    public void sampleSoon() {
        if (!queue.isEmpty() && sendDue.compareAndSet(false, true)) {
            sender.schedule(this::flush, 1, TimeUnit.SECONDS);
        }
    }

    /** Sends everything queued, in batches. */
    private void flush() {
        sendDue.set(false);
        while (!queue.isEmpty()) {
            List<Object> events = new ArrayList<>();
            Map<String, Object> e;
            while (events.size() < BATCH && (e = queue.poll()) != null) {
                queued.decrementAndGet();
                events.add(e);
            }
            Map<String, Object> body = identity();
            body.put("version", version);
            body.put("sampleRate", sampleRate);
            body.put("events", events);
            post("/api/v1/events", body);
        }
    }

    // ---- heartbeat, routes and the OpenAPI document ----

    /** Sends the heartbeat now, on the sending thread. */
    public void heartbeatNow() {
        sender.execute(this::heartbeat);
    }

    private void heartbeat() {
        Map<String, Object> body = identity();
        body.put("version", version);
        body.put("port", port);
        body.put("basePath", basePath);
        body.put("host", hostName());
        if (licenceKey != null) body.put("licenceKey", licenceKey);
        if (serviceId != null) body.put("serviceId", serviceId);
        String answer = post("/api/v1/heartbeat", body);
        if (answer == null || answer.isBlank()) return;
        try {
            if (LanvoRoDb.Json.parse(answer) instanceof Map<?, ?> m) {
                bodyChecks = texts(m.get("bodyChecks"));
                monitorHeaders = texts(m.get("monitorHeaders")).toArray(new String[0]);
            }
        } catch (RuntimeException e) {
            // an answer that is not JSON leaves the last one in force
        }
    }

    private static List<String> texts(Object list) {
        List<String> out = new ArrayList<>();
        if (list instanceof List<?> l) for (Object o : l) if (o != null && !o.toString().isEmpty()) out.add(o.toString());
        return out;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return null;
        }
    }

    /** True once LanvoRo has named texts to watch for in response bodies. */
    public boolean hasBodyChecks() {
        return !bodyChecks.isEmpty();
    }

    /** True when the body holds one of the texts LanvoRo asked to watch for. */
    public boolean bodyCheckHit(String body) {
        if (body == null) return false;
        for (String check : bodyChecks) if (body.contains(check)) return true;
        return false;
    }

    /** The request headers LanvoRo asked to keep; empty until it names some. */
    public String[] monitorHeaders() {
        return monitorHeaders;
    }

    /** Sends the method and pattern pairs of the service's routes. */
    public void registerEndpoints(List<String[]> routes) {
        List<Object> endpoints = new ArrayList<>();
        for (String[] r : routes) endpoints.add(Map.of("method", r[0], "path", r[1]));
        Map<String, Object> body = identity();
        body.put("basePath", basePath);
        body.put("endpoints", endpoints);
        sender.execute(() -> post("/api/v1/endpoints", body));
    }

    /** Fetches the service's own OpenAPI document from url and sends it; anything else is said once. */
    public void pushOwnSpec(String url) {
        sender.execute(() -> {
            String problem;
            try {
                HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
                if (r.statusCode() == 200 && r.headers().firstValue("Content-Type").orElse("").contains("json")) {
                    Map<String, Object> body = identity();
                    body.put("document", r.body());
                    post("/api/v1/openapi", body);
                    return;
                }
                problem = "HTTP " + r.statusCode();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                problem = e.getClass().getSimpleName();
            }
            if (specTold.compareAndSet(false, true)) {
                System.out.println("[LanvoRo] no OpenAPI document at " + url + " (" + problem
                        + "), so LanvoRo gets the routes only.");
            }
        });
    }

    // ---- Try it relay ----

    /**
     * Runs the requests queued at LanvoRo against this service (baseUrl) and posts the answers
     * back. Not under strict privacy.
     */
    public void startTryItRelay(String baseUrl, int port) {
        if (strict) {
            System.err.println("[LanvoRo] the Try it relay is not started: lanvoro.privacy=strict keeps requests and answers away from LanvoRo.");
            return;
        }
        if (!relayRunning.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> relay(baseUrl, port), "lanvoro-try-it");
        t.setDaemon(true);
        relay = t;
        t.start();
        System.out.println("[LanvoRo] Try it relay on: requests sent from LanvoRo run against " + baseUrl);
    }

    private void relay(String baseUrl, int port) {
        // Retry delay after failures, doubling from 2 s to 60 s, as LanvoRoDb.Agent does.
        long backoffMs = 2000;
        while (relayRunning.get()) {
            try {
                Map<String, Object> body = identity();
                body.put("port", port);
                String answer = send("/api/v1/try-it/poll", body, Duration.ofSeconds(40));
                backoffMs = 2000;
                Object decoded = answer == null || answer.isBlank() ? null : LanvoRoDb.Json.parse(answer);
                List<?> requests = decoded instanceof Map<?, ?> m && m.get("requests") instanceof List<?> l ? l : List.of();
                for (Object r : requests) if (r instanceof Map<?, ?> request) post("/api/v1/try-it/result", tryIt(baseUrl, request));
                // nothing asked: wait a little before the next poll
                if (requests.isEmpty()) Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(backoffMs);
                } catch (InterruptedException stop) {
                    return;
                }
                backoffMs = Math.min(backoffMs * 2, 60_000);
            }
        }
    }

    /** Runs one queued request against the service and gives the result to post back. */
    private Map<String, Object> tryIt(String baseUrl, Map<?, ?> request) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", request.get("id"));
        try {
            Object body = request.get("body");
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + request.get("path")))
                    .timeout(Duration.ofSeconds(30))
                    .method(String.valueOf(request.get("method")).toUpperCase(Locale.ROOT), body == null
                            ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
            if (request.get("headers") instanceof Map<?, ?> headers) {
                for (Map.Entry<?, ?> h : headers.entrySet()) {
                    String name = String.valueOf(h.getKey());
                    if (h.getValue() != null && !RESTRICTED.contains(name.toLowerCase(Locale.ROOT))) {
                        b.header(name, h.getValue().toString());
                    }
                }
            }
            b.header("X-LanvoRo-Caller", "try-it");
            long t0 = System.nanoTime();
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            Map<String, Object> headers = new LinkedHashMap<>();
            r.headers().map().forEach((name, values) -> headers.put(name, String.join(", ", values)));
            result.put("status", r.statusCode());
            result.put("headers", headers);
            result.put("body", clip(r.body()));
            result.put("ms", (System.nanoTime() - t0) / 1_000_000.0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.put("error", "interrupted");
        } catch (Exception e) {
            result.put("error", e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
        return result;
    }

    /** Stops the relay and the sending, and sends what is still queued once. */
    public void close() {
        relayRunning.set(false);
        Thread t = relay;
        if (t != null) t.interrupt();
        sender.shutdownNow();
        flush();
    }

    // ---- HTTP ----

    /** service and environment, which every body starts with. */
    private Map<String, Object> identity() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("service", serviceName);
        body.put("environment", environment);
        return body;
    }

    /** Posts body; the answer's text on a 2xx, otherwise null. Never throws. */
    private String post(String path, Object body) {
        try {
            return send(path, body, Duration.ofSeconds(10));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Posts body; the answer's text on a 2xx, otherwise null. Throws when LanvoRo is not reached. */
    private String send(String path, Object body, Duration timeout) throws Exception {
        HttpResponse<String> r;
        try {
            r = http.send(HttpRequest.newBuilder(URI.create(url + path))
                    .timeout(timeout)
                    .header("X-LanvoRo-Key", key)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(LanvoRoDb.Json.write(body)))
                    .build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            if (unreachable.compareAndSet(false, true)) {
                System.err.println("[LanvoRo] cannot reach LanvoRo at " + url + " (" + e.getClass().getSimpleName()
                        + "). The service carries on, and reporting resumes once LanvoRo answers.");
            }
            throw e;
        }
        unreachable.set(false);
        if (r.statusCode() == 401 || r.statusCode() == 403) {
            if (refusedTold.compareAndSet(false, true)) {
                System.err.println("[LanvoRo] LanvoRo refused lanvoro.key (HTTP " + r.statusCode()
                        + "). Check the key on the project's settings page; nothing is reported until then.");
            }
            return null;
        }
        return r.statusCode() / 100 == 2 ? r.body() : null;
    }
}
