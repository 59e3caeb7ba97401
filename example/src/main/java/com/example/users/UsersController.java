/*
 * The example service's one controller: reads and adds users in the users table that schema.sql
 * makes, through JdbcTemplate, so its requests carry SQL for LanvoRo to time.
 */
package com.example.users;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** GET /users/{id} and POST /users. */
@RestController
public class UsersController {

    private final JdbcTemplate db;

    UsersController(JdbcTemplate db) {
        this.db = db;
    }

    /** The user, or 404 when there is none. */
    @GetMapping("/users/{id}")
    ResponseEntity<Map<String, Object>> user(@PathVariable long id) {
        List<Map<String, Object>> rows = db.queryForList("select id as \"id\", name as \"name\" from users where id = ?", id);
        return rows.isEmpty() ? ResponseEntity.notFound().build() : ResponseEntity.ok(rows.get(0));
    }

    /** Adds a user from {"name": ...}; 400 when the name is blank. */
    @PostMapping("/users")
    ResponseEntity<Map<String, Object>> add(@RequestBody Map<String, String> user) {
        String name = user.get("name");
        if (name == null || name.isBlank()) return ResponseEntity.badRequest().body(Map.of("error", "name is required"));
        KeyHolder key = new GeneratedKeyHolder();
        db.update(c -> {
            PreparedStatement ps = c.prepareStatement("insert into users (name) values (?)", new String[] {"id"});
            ps.setString(1, name.trim());
            return ps;
        }, key);
        return ResponseEntity.status(201).body(Map.of("id", key.getKey().longValue(), "name", name.trim()));
    }
}
