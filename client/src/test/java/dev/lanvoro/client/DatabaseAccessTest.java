/*
 * Database access: with lanvoro.database-access=true and a token, LanvoRoDb.Agent answers the
 * jobs queued at LanvoRo from the service's DataSource, read-only unless writes are allowed;
 * nothing starts under strict privacy or in production.
 */
package dev.lanvoro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import com.example.service.TestService;

@ExtendWith(OutputCaptureExtension.class)
class DatabaseAccessTest {

    /** Queues one job and gives its result. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> job(FakeLanvoRo lanvoro, long id, String job) {
        // The job text is a fragment of fields and is spliced in after the id, so the caller must
        // not give an id of its own.
        lanvoro.dbJobs.add(LanvoRoDb.Json.parse("{\"id\":" + id + "," + job + "}"));
        // This waits up to 20 seconds for the result carrying the same id; Long.equals matches
        // here because parsed ids are Long.
        return (Map<String, Object>) lanvoro.await("/api/v1/db-agent/result", b -> b.get("id").equals(id)).get("result");
    }

    @Test
    void jobsQueuedAtLanvoRoAreAnsweredFromTheServicesDatabaseReadOnly() throws Exception {
        try (FakeLanvoRo lanvoro = new FakeLanvoRo();
             ConfigurableApplicationContext service = TestService.start("--lanvoro.url=" + lanvoro.url(),
                     "--lanvoro.key=alk_test", "--lanvoro.database-access=true", "--lanvoro.database-token=alc_test")) {
            // The source names the service the agent runs in, while the stand-alone connector says
            // "stand-alone connector".
            assertEquals("service test-service", lanvoro.await("/api/v1/db-agent/poll", b -> true).get("source"));
            // H2 stores unquoted names in upper case, so the one table comes back as PUBLIC.USERS.
            assertEquals(List.of(Map.of("schema", "PUBLIC", "name", "USERS", "type", "BASE TABLE")),
                    job(lanvoro, 1, "\"op\":\"objects\"").get("tables"));
            // Index 1 is the second column. Its size comes back as a Long and its nullability as a
            // Boolean.
            assertEquals(Map.of("name", "NAME", "type", "CHARACTER VARYING", "size", 100L, "nullable", true),
                    ((List<?>) job(lanvoro, 2, "\"op\":\"columns\",\"schema\":\"PUBLIC\",\"table\":\"USERS\"").get("columns")).get(1));
            Map<String, Object> rows = job(lanvoro, 3, "\"op\":\"script\",\"statements\":[\"select name from users\"]");
            assertEquals(List.of(List.of("Ada")), ((Map<?, ?>) ((List<?>) rows.get("tables")).get(0)).get("rows"));
            // The whole job is refused even though its first statement only reads.
            Map<String, Object> refused = job(lanvoro, 4, "\"op\":\"script\",\"statements\":[\"select 1\",\"delete from users\"]");
            assertEquals(false, refused.get("ok"));
            assertTrue(String.valueOf(refused.get("error")).startsWith("This connector is read-only"));
            // A call job is refused outright while writes are not allowed.
            assertEquals(false, job(lanvoro, 5, "\"op\":\"call\",\"name\":\"abs\"").get("ok"));
        }
    }

    @Test
    void withWritesAllowedChangesAndCallsRun() throws Exception {
        try (FakeLanvoRo lanvoro = new FakeLanvoRo();
             ConfigurableApplicationContext service = TestService.start("--lanvoro.url=" + lanvoro.url(),
                     "--lanvoro.key=alk_test", "--lanvoro.database-access=true", "--lanvoro.database-token=alc_test",
                     "--lanvoro.database-allow-writes=true")) {
            // CREATE ALIAS is H2 syntax that maps a SQL function to a static Java method; it runs
            // only because writes are allowed.
            assertEquals(true, job(lanvoro, 1, "\"op\":\"script\",\"statements\":["
                    + "\"create alias add_one for 'java.lang.Math.incrementExact(long)'\"]").get("ok"));
            // A parameter value travels as a string, here "41" with type INTEGER and mode IN.
            Map<String, Object> called = job(lanvoro, 2, "\"op\":\"call\",\"name\":\"add_one\","
                    + "\"params\":[{\"name\":\"i\",\"mode\":\"IN\",\"type\":\"INTEGER\",\"value\":\"41\"}]");
            assertEquals(true, called.get("ok"), called.toString());
            // The call's answer comes back as a one-row table whose cell is the string "42".
            assertEquals(List.of(List.of("42")), ((Map<?, ?>) ((List<?>) called.get("tables")).get(0)).get("rows"));
        }
    }

    @Test
    void nothingStartsUnderStrictPrivacyOrInProduction(CapturedOutput output) throws Exception {
        try (FakeLanvoRo lanvoro = new FakeLanvoRo()) {
            // Each start carries one refusal: strict privacy, or an environment list whose first
            // entry is prod.
            for (String refusal : new String[] {"--lanvoro.privacy=strict", "--lanvoro.environment=prod,eu"}) {
                // Each context is closed at once; only its start-up decision is being tested.
                TestService.start("--lanvoro.url=" + lanvoro.url(), "--lanvoro.key=alk_test", "--lanvoro.database-access=true",
                        "--lanvoro.database-token=alc_test", refusal).close();
            }
            // Half a second gives any agent that did start the time to poll before the check
            // below.
            Thread.sleep(500);
            // The fake has no entry for a path it never received, so getOrDefault is used.
            assertTrue(lanvoro.received.getOrDefault("/api/v1/db-agent/poll", List.of()).isEmpty());
        }
        assertTrue(output.getErr().contains("[LanvoRo] database access is not started: lanvoro.privacy=strict."));
        // The production message names only prod, not the whole list "prod,eu".
        assertTrue(output.getErr().contains("[LanvoRo] database access is not started in production (prod)."));
    }
}
