/*
 * The rules request reporting and SQL timing rest on: which statements share an entry and what
 * kind they are, which requests are static files, and which headers are kept.
 */
package dev.lanvoro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Each test calls the static helpers directly, with no Spring context, so the rules can be checked
 * one case at a time.
 */
class RulesTest {

    @Test
    void normaliseMakesOneEntryOfOneQueryWithOtherValues() {
        // Whitespace is collapsed and trimmed, a quoted literal with a doubled quote becomes one
        // ?, the IN list of three numbers becomes (?), 3.14 becomes ?, and -5 keeps its minus sign
        // as -?, while the digit in col_2 is left alone.
        assertEquals("SELECT * FROM t WHERE name = ? AND id IN (?) AND col_2 = ? AND x = -?",
                SqlTracker.normalise("  SELECT *\n FROM t WHERE name = 'O''Brien' AND id IN (1, 2,3) AND col_2 = 3.14 AND x = -5 "));
        // A long select column list is folded to "...", so the same query with other columns named
        // still shares this entry.
        assertEquals("select ... from users where id = ?", SqlTracker.normalise("select id, name, email, created_at, updated_at,"
                + " last_login_at, country from users where id = 7"));
        // An unterminated quote runs to the end of the text, so everything from it on, including
        // the 2 and the closing parenthesis, becomes one ?.
        assertEquals("insert into t values (?", SqlTracker.normalise("insert into t values ('unterminated, 2)"));
        // Sixty repeats make the text longer than the limit, and the result comes out exactly
        // MAX_SQL + 3 characters long.
        assertEquals(SqlTracker.MAX_SQL + 3, SqlTracker.normalise("update t set a = b" + " and c = d".repeat(60)).length());
        // Null gives an empty string, not null.
        assertEquals("", SqlTracker.normalise(null));
    }

    @Test
    void kindOfSortsByTheLeadingKeyword() {
        // The JDBC call escape syntax counts as a procedure.
        assertEquals("PROCEDURE", SqlTracker.kindOf("{?= call add_one(?)}", false));
        // The flag alone makes a statement a procedure, whatever its text.
        assertEquals("PROCEDURE", SqlTracker.kindOf("select 1", true));
        // Leading spaces and parentheses are skipped, and WITH counts as a query.
        assertEquals("QUERY", SqlTracker.kindOf(" ( WITH t AS (select 1) select * from t)", false));
        assertEquals("CHANGE", SqlTracker.kindOf("MERGE INTO t USING s ON (1=1)", false));
        // DDL and null both fall to OTHER.
        assertEquals("OTHER", SqlTracker.kindOf("create table t (id int)", false));
        assertEquals("OTHER", SqlTracker.kindOf(null, false));
    }

    @Test
    void staticFilesAreTheAssetsNotTheApi() {
        // Both the path prefix and the file extension are matched without regard to case.
        assertTrue(LanvoRoFilter.isStaticFile("/Swagger-UI/index.html"));
        // The webjars prefix is enough even with no extension.
        assertTrue(LanvoRoFilter.isStaticFile("/webjars/app"));
        assertTrue(LanvoRoFilter.isStaticFile("/app.JS"));
        assertFalse(LanvoRoFilter.isStaticFile("/api/users"));
        // A path that only contains "js" is not a static file.
        assertFalse(LanvoRoFilter.isStaticFile("/api/jsonp"));
        assertFalse(LanvoRoFilter.isStaticFile(null));
    }

    @Test
    void wantedHeadersKeepsTheNamedOnesCutAndEscaped() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // The header is stored in lower case but looked up by its mixed-case name; the tab should
        // come out as a space and the quote escaped.
        req.addHeader("x-tenant-id", "t\"4\t2");
        // A blank value counts as absent.
        req.addHeader("X-Trace", " ");
        req.addHeader("X-Long", "v".repeat(300));
        // Keys keep the spelling asked for, in the order asked; the blank and missing headers are
        // dropped, and the long value is cut to 200 characters.
        assertEquals("{\"X-Tenant-Id\":\"t\\\"4 2\",\"X-Long\":\"" + "v".repeat(200) + "\"}",
                LanvoRoFilter.wantedHeaders(req, new String[] {"X-Tenant-Id", "X-Trace", "X-Long", "X-Missing"}));
        // Null rather than an empty object when no header is kept.
        assertNull(LanvoRoFilter.wantedHeaders(req, new String[] {"X-Trace", "X-Missing"}));
        assertNull(LanvoRoFilter.wantedHeaders(req, new String[0]));
    }
}
