/*
 * A stand-in for the LanvoRo server, which is not part of this project: a small HTTP server on
 * this machine that answers every call the client makes (see shared/lanvoro-protocol.md) from its
 * options and from what it has received. It keeps each body it receives, prints it on one line
 * after its path, hands out the database jobs and Try it requests queued at it through
 * /stand-in/..., and answers cloud/connect from a properties file. JDK only; started as
 * java stubs/lanvoro-server/LanvoRoServer.java [--port 8765] [--key K] [--connector-token T]
 * [--cloud FILE] [--body-check TEXT]... [--monitor-header NAME]...
 */

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The stand-in LanvoRo: what it was given, and what it has received. */
public class LanvoRoServer {

    /** How long a poll is held open waiting for something queued, as LanvoRo does. */
    private static final long HOLD_SECONDS = 20;

    private final String key;
    private final String connectorToken;
    private final Path cloud;
    private final List<String> bodyChecks;
    private final List<String> monitorHeaders;
    /** Bodies received so far, by call name (heartbeat, events, db-agent-poll, ...). */
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final BlockingDeque<String> dbJobs = new LinkedBlockingDeque<>();
    private final BlockingDeque<String> tryIt = new LinkedBlockingDeque<>();

    LanvoRoServer(String key, String connectorToken, Path cloud, List<String> bodyChecks, List<String> monitorHeaders) {
        this.key = key;
        this.connectorToken = connectorToken;
        this.cloud = cloud;
        this.bodyChecks = bodyChecks;
        this.monitorHeaders = monitorHeaders;
    }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        String key = null, token = null;
        Path cloud = null;
        List<String> checks = new ArrayList<>(), headers = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--key" -> key = args[i + 1];
                case "--connector-token" -> token = args[i + 1];
                case "--cloud" -> cloud = Path.of(args[i + 1]);
                case "--body-check" -> checks.add(args[i + 1]);
                case "--monitor-header" -> headers.add(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        LanvoRoServer lanvoro = new LanvoRoServer(key, token, cloud, checks, headers);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            try {
                lanvoro.answer(x);
            } catch (RuntimeException | IOException e) {
                System.out.println("! " + x.getRequestURI() + " " + e);
            } finally {
                x.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("[LanvoRo stand-in] listening on http://127.0.0.1:" + port
                + (key == null ? " (any key)" : "") + (token == null ? " (any connector token)" : ""));
    }

    private void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/stand-in/")) {
            standIn(x, path.substring("/stand-in/".length()), body);
            return;
        }
        if (!path.startsWith("/api/v1/")) {
            reply(x, 404, "{\"error\":\"no such call\"}");
            return;
        }
        String name = path.substring("/api/v1/".length()).replace('/', '-');
        boolean connector = name.startsWith("db-agent-");
        String given = x.getRequestHeaders().getFirst(connector ? "X-LanvoRo-Connector" : "X-LanvoRo-Key");
        String wanted = connector ? connectorToken : key;
        if (wanted != null && !wanted.equals(given)) {
            reply(x, 401, "{\"error\":\"" + (connector ? "unknown connector token" : "unknown key") + "\"}");
            return;
        }
        if (name.equals("cloud-connect")) {
            cloudConnect(x);
            return;
        }
        received.computeIfAbsent(name, n -> Collections.synchronizedList(new ArrayList<>())).add(body);
        System.out.println(path + " " + body.replaceAll("\\R", " "));
        switch (name) {
            case "heartbeat" -> reply(x, 200, "{\"bodyChecks\":" + array(bodyChecks) + ",\"monitorHeaders\":" + array(monitorHeaders) + "}");
            case "db-agent-poll" -> handOut(x, "jobs", dbJobs);
            case "try-it-poll" -> handOut(x, "requests", tryIt);
            default -> reply(x, 200, "{}");
        }
    }

    /** Queues a database job or a Try it request, or answers what was received under a call. */
    private void standIn(HttpExchange x, String what, String body) throws IOException {
        if (what.equals("db-jobs") || what.equals("try-it")) {
            (what.equals("db-jobs") ? dbJobs : tryIt).add(body.strip());
            reply(x, 200, "{\"queued\":true}");
        } else if (what.startsWith("received/")) {
            List<String> bodies = received.getOrDefault(what.substring("received/".length()), List.of());
            synchronized (bodies) {
                reply(x, 200, "[" + String.join(",", bodies) + "]");
            }
        } else {
            reply(x, 404, "{\"error\":\"no such stand-in call\"}");
        }
    }

    /** The coordinates of the services asked for, and those of no service, as key=value lines. */
    private void cloudConnect(HttpExchange x) throws IOException {
        if (cloud == null) {
            reply(x, 404, "{\"error\":\"LanvoRo Cloud is not set up for this project (start the stand-in with --cloud FILE)\"}");
            return;
        }
        String query = String.valueOf(x.getRequestURI().getQuery());
        List<String> services = new ArrayList<>();
        for (String part : query.split("&")) {
            if (part.startsWith("services=")) services.addAll(List.of(part.substring("services=".length()).split(",")));
        }
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(cloud, StandardCharsets.UTF_8)) {
            String trimmed = line.strip();
            int equals = trimmed.indexOf('=');
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!") || equals <= 0) continue;
            String group = group(trimmed.substring(0, equals).strip());
            if (group == null || services.contains(group)) out.append(trimmed).append('\n');
        }
        System.out.println(x.getRequestURI() + " -> " + out.toString().replaceAll("\\R", " "));
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
    }

    /** The service a setting belongs to, by its prefix; null for none. */
    private static String group(String key) {
        if (key.startsWith("spring.datasource.") || key.startsWith("spring.jpa.")) return "database";
        if (key.startsWith("spring.kafka.") || key.equals("lanvoro.cloud.topic-prefix")) return "streams";
        if (key.startsWith("spring.rabbitmq.")) return "queue";
        if (key.startsWith("spring.data.redis.") || key.startsWith("spring.cache.redis.")) return "cache";
        return null;
    }

    /**
     * Answers a poll with everything queued, waiting up to HOLD_SECONDS for the first; when the
     * poller has gone away meanwhile, the items go back to the front of the queue.
     */
    private static void handOut(HttpExchange x, String name, BlockingDeque<String> queue) throws IOException {
        List<String> items = new ArrayList<>();
        try {
            String first = queue.poll(HOLD_SECONDS, TimeUnit.SECONDS);
            if (first != null) items.add(first);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        queue.drainTo(items);
        try {
            reply(x, 200, "{\"" + name + "\":[" + String.join(",", items) + "]}");
        } catch (IOException e) {
            for (int i = items.size() - 1; i >= 0; i--) queue.addFirst(items.get(i));
            throw e;
        }
    }

    private static String array(List<String> texts) {
        List<String> quoted = new ArrayList<>();
        for (String t : texts) quoted.add("\"" + t.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        return "[" + String.join(",", quoted) + "]";
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
    }
}
