/*
 * A LanvoRo answered inside the tests, on a free port of this machine: it keeps every JSON body
 * it receives under its path, answers the heartbeat with what a test sets, and hands out the Try
 * it requests and database jobs a test queues at the next poll.
 */
package dev.lanvoro.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The LanvoRo the tests report to. */
final class FakeLanvoRo implements AutoCloseable {

    private final HttpServer server;
    /** Bodies received, by path. */
    final Map<String, List<Map<String, Object>>> received = new ConcurrentHashMap<>();
    final Queue<Object> tryIt = new ConcurrentLinkedQueue<>();
    final Queue<Object> dbJobs = new ConcurrentLinkedQueue<>();
    /** What the heartbeat and the cloud/connect call answer. */
    volatile String heartbeat = "{}";
    volatile int cloudStatus = 200;
    volatile String cloud = "";

    FakeLanvoRo() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    private void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String out = "";
        if (path.equals("/api/v1/cloud/connect")) {
            received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(Map.of("query", x.getRequestURI().getQuery()));
            status = cloudStatus;
            out = cloud;
        } else {
            received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add((Map<String, Object>) LanvoRoDb.Json.parse(text));
            if (path.endsWith("/heartbeat")) out = heartbeat;
            if (path.endsWith("/try-it/poll")) out = LanvoRoDb.Json.write(Map.of("requests", drain(tryIt)));
            if (path.endsWith("/db-agent/poll")) out = LanvoRoDb.Json.write(Map.of("jobs", drain(dbJobs)));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** What is queued, waiting up to a second for something, as LanvoRo holds a poll. */
    private static List<Object> drain(Queue<Object> queue) {
        for (int i = 0; i < 20 && queue.isEmpty(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        List<Object> out = new ArrayList<>();
        for (Object o; (o = queue.poll()) != null; ) out.add(o);
        return out;
    }

    /** The first body received under path that matches, waiting up to 20 seconds for it. */
    Map<String, Object> await(String path, Predicate<Map<String, Object>> match) {
        return awaitIn(() -> received.getOrDefault(path, List.of()), match, path);
    }

    /** The first request event that matches, waiting up to 20 seconds for it. */
    @SuppressWarnings("unchecked")
    Map<String, Object> event(Predicate<Map<String, Object>> match) {
        return awaitIn(() -> {
            List<Map<String, Object>> events = new ArrayList<>();
            for (Map<String, Object> body : received.getOrDefault("/api/v1/events", List.of())) {
                for (Object e : (List<Object>) body.get("events")) events.add((Map<String, Object>) e);
            }
            return events;
        }, match, "events");
    }

    private static Map<String, Object> awaitIn(java.util.function.Supplier<List<Map<String, Object>>> bodies,
                                               Predicate<Map<String, Object>> match, String what) {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            for (Map<String, Object> body : bodies.get()) if (match.test(body)) return body;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("nothing matching under " + what + ": " + bodies.get());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
