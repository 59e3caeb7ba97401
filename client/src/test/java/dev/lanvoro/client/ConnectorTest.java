/*
 * The stand-alone database connector, started through LanvoRoDb.main as its users start it,
 * against a LanvoRo answered in the test and an H2 database; then the read-only rule it rests on.
 */
package dev.lanvoro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConnectorTest {

    @Test
    @SuppressWarnings("unchecked")
    void theStandAloneConnectorAnswersJobsAndRefusesChangesWhileReadOnly() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
        // closes. Without it the table made here would be gone before the connector and the final
        // check open their own connections.
        String jdbc = "jdbc:h2:mem:connector;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(jdbc, "sa", ""); Statement s = c.createStatement()) {
            s.execute("create table users (id int primary key, name varchar(20))");
            s.execute("insert into users values (1, 'Ada')");
        }
        try (FakeLanvoRo lanvoro = new FakeLanvoRo()) {
            // main runs on its own thread so the test can go on to queue jobs and wait for their
            // results.
            Thread connector = new Thread(() -> LanvoRoDb.main(new String[] {
                    "--url", lanvoro.url(), "--token", "alc_test", "--jdbc", jdbc, "--user", "sa"}));
            // As a daemon the connector thread cannot keep the JVM alive once the test ends.
            connector.setDaemon(true);
            connector.start();
            // Both jobs may go out in one poll, since the fake waits up to a second and then hands
            // over everything queued.
            lanvoro.dbJobs.add(LanvoRoDb.Json.parse("{\"id\":1,\"op\":\"script\",\"statements\":[\"select id, name from users\"]}"));
            lanvoro.dbJobs.add(LanvoRoDb.Json.parse("{\"id\":2,\"op\":\"script\",\"statements\":[\"delete from users\"]}"));

            // Ids are matched against 1L because the JSON parser gives whole numbers as Long; an
            // Integer 1 would not be equal.
            Map<String, Object> rows = (Map<String, Object>) lanvoro.await("/api/v1/db-agent/result", b -> b.get("id").equals(1L)).get("result");
            assertEquals(true, rows.get("ok"), rows.toString());
            // Cell values come back as strings, so the int id 1 arrives as "1".
            assertEquals(List.of(List.of("1", "Ada")), ((Map<String, Object>) ((List<?>) rows.get("tables")).get(0)).get("rows"));
            Map<String, Object> refused = (Map<String, Object>) lanvoro.await("/api/v1/db-agent/result", b -> b.get("id").equals(2L)).get("result");
            assertEquals(false, refused.get("ok"));
            assertTrue(String.valueOf(refused.get("error")).startsWith("This connector is read-only"));

            // Any poll body will do, since every poll reports the connector's source and whether
            // it allows writes.
            Map<String, Object> poll = lanvoro.await("/api/v1/db-agent/poll", b -> true);
            assertEquals("stand-alone connector", poll.get("source"));
            assertEquals(false, poll.get("allowWrites"));
            connector.interrupt();
        }
        // A fresh connection checks that the row is still there, so a refusal that was only
        // reported would still fail here.
        try (Connection c = DriverManager.getConnection(jdbc, "sa", ""); Statement s = c.createStatement()) {
            assertTrue(s.executeQuery("select * from users").next(), "the refused delete ran");
        }
    }

    @Test
    void onlyOneReadingStatementCountsAsReadOnly() {
        // Leading line and block comments, outer parentheses, upper case and one trailing
        // semicolon still leave a single reading statement.
        assertTrue(LanvoRoDb.isReadOnly("  -- list\n/* all */ (SELECT * FROM users);"));
        // Words such as updated_at and inserts contain write keywords only inside identifiers, so
        // they do not count.
        assertTrue(LanvoRoDb.isReadOnly("with t as (select updated_at from inserts) select * from t"));
        // A second statement after the semicolon makes the text not read-only, even though the
        // first one reads.
        assertFalse(LanvoRoDb.isReadOnly("select 1; drop table users"));
        // SELECT ... INTO writes a table, so it is refused.
        assertFalse(LanvoRoDb.isReadOnly("select a into t from s"));
        assertFalse(LanvoRoDb.isReadOnly("update users set name = 'x'"));
        // An unclosed comment is refused rather than read as a select.
        assertFalse(LanvoRoDb.isReadOnly("/* unclosed select"));
        assertFalse(LanvoRoDb.isReadOnly(null));
    }
}
