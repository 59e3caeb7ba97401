/*
 * The service the starter's tests run: a Spring Boot web service on H2 with one controller of
 * its own, started the way a user's service starts, with the starter found on the class path.
 */
package com.example.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** A small users service, with the OpenAPI document and an HTML page of its own. */
@SpringBootApplication
@RestController
public class TestService {

    /** The OpenAPI document this service serves at /v3/api-docs. */
    public static final String DOCS = "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"users\"},\"paths\":{}}";

    private final JdbcTemplate db;

    TestService(JdbcTemplate db) {
        this.db = db;
        db.execute("create table if not exists users (id int primary key, name varchar(100))");
        db.update("merge into users key (id) values (1, 'Ada')");
    }

    /** Starts the service on a free port with its own in-memory database and the given settings. */
    public static ConfigurableApplicationContext start(String... settings) {
        return new SpringApplicationBuilder(TestService.class).run(args(settings));
    }

    /** The command line of a start: a free port, a database of its own, then the settings. */
    public static String[] args(String... settings) {
        String[] args = new String[settings.length + 3];
        args[0] = "--server.port=0";
        args[1] = "--spring.datasource.url=jdbc:h2:mem:" + UUID.randomUUID();
        args[2] = "--spring.application.name=test-service";
        System.arraycopy(settings, 0, args, 3, settings.length);
        return args;
    }

    @GetMapping("/users/{id}")
    ResponseEntity<String> user(@PathVariable int id) {
        List<String> names = db.queryForList("select name from users where id = " + id, String.class);
        return names.isEmpty() ? ResponseEntity.notFound().build()
                : ResponseEntity.ok("{\"id\":" + id + ",\"name\":\"" + names.get(0) + "\"}");
    }

    @PostMapping("/users")
    ResponseEntity<String> add(@RequestBody Map<String, String> user) {
        String name = user.get("name");
        if (name == null || name.isBlank()) return ResponseEntity.badRequest().body("{\"error\":\"name is required\"}");
        db.update("insert into users (id, name) values ((select coalesce(max(id), 0) + 1 from users), ?)", name);
        return ResponseEntity.status(201).body("{\"name\":\"" + name + "\"}");
    }

    @GetMapping(value = "/v3/api-docs", produces = "application/json")
    String docs() {
        return DOCS;
    }

    /** Writes its answer through the response's writer and leaves the flush to the server. */
    @GetMapping("/hello")
    void hello(HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        response.getWriter().write("hello");
    }

    @GetMapping(value = "/page", produces = "text/html")
    String page() {
        return "<html><head><title>users</title></head><body>users</body></html>";
    }
}
