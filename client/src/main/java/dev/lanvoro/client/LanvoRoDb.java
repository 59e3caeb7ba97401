/*
 * Answers database requests that a remote server hands out by HTTP polling, running them on
 * connections taken from a ConnectionSource. Agent.run posts the database identity to the poll
 * endpoint, reads jobs from the JSON reply and passes each to a small worker pool. Each worker
 * calls handle, which dispatches on "op" to introspection (objects, columns), SQL execution
 * (script built on run and table) or procedure calls (call with bind and sqlType), and then posts
 * the result map back. Every request opens and closes its own connection; isReadOnly and the
 * read-only hint apply when writes are off. All traffic goes through the proxy-aware HttpClient
 * and the small Json reader and writer, and results are LinkedHashMaps, so keys serialize in
 * insertion order. main runs the Agent on its own as the stand-alone connector.
 */
package dev.lanvoro.client;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * The database connector: polls LanvoRo over HTTP for requests and runs them
 * against a connection taken from a {@link ConnectionSource}. Holds the protocol,
 * the SQL guardrails, the dialect queries, the proxy-aware HTTP client and the
 * agent loop, using nothing beyond the JDK.
 */
public final class LanvoRoDb {

    /** Protocol revision spoken with the backend. */
    public static final String VERSION = "1";

    /** Most rows returned for one result set of a script or a procedure call. */
    public static final int MAX_ROWS = 500;
    /**
     * Most result sets kept for one statement or one procedure call; later sets are skipped
     * without being read.
     */
    private static final int MAX_TABLES = 5;
    /**
     * Most result sets kept across a whole script, counted over all of its statements together.
     */
    private static final int MAX_SCRIPT_TABLES = 30;
    /**
     * Longest text kept for one cell or OUT value; cell cuts anything longer and appends an
     * ellipsis.
     */
    private static final int MAX_CELL = 2000;
    /**
     * Cap for each listing on its own: tables, procedures and columns each stop at this many
     * entries.
     */
    private static final int MAX_OBJECTS = 500;

    /** Oracle-maintained schemas left out of the object listing. */
    private static final String ORACLE_SKIP =
            "('SYS','SYSTEM','XDB','CTXSYS','MDSYS','ORDSYS','ORDDATA','ORDPLUGINS','OUTLN','DBSNMP',"
                    + "'APPQOSSYS','AUDSYS','GSMADMIN_INTERNAL','LBACSYS','DVSYS','DVF','OJVMSYS','WMSYS',"
                    + "'SI_INFORMTN_SCHEMA','OLAPSYS','DBSFWUSER','GGSYS','GGSHAREDCAP','REMOTE_SCHEDULER_AGENT',"
                    + "'SYSBACKUP','SYSDG','SYSKM','SYSRAC','ANONYMOUS','XS$NULL','ORACLE_OCM','EXFSYS',"
                    + "'MDDATA','DIP','PUBLIC','SPATIAL_CSW_ADMIN_USR','SPATIAL_WFS_ADMIN_USR')";

    /** Where the data is reached; each request opens and closes its own connection. */
    @FunctionalInterface
    public interface ConnectionSource { Connection open() throws SQLException; }

    /**
     * Parameter modes that call accepts; any other value, null included, is refused before a
     * statement is prepared.
     */
    private static final Set<String> MODES = Set.of("IN", "OUT", "INOUT");
    /**
     * Parameter types that call accepts; sqlType maps each one to a JDBC type, and CURSOR is
     * allowed only with mode OUT.
     */
    private static final Set<String> TYPES =
            Set.of("STRING", "INTEGER", "DECIMAL", "BOOLEAN", "DATE", "TIMESTAMP", "CURSOR");
    /**
     * One to three dotted identifiers, such as add_one, hr.add_one or hr.pkg.add_one; this pattern
     * is the only check on the name text placed in the call string.
     */
    private static final Pattern PROC_NAME = Pattern.compile(
            "^[A-Za-z_][A-Za-z0-9_$#]*(\\.[A-Za-z_][A-Za-z0-9_$#]*){0,2}$");

    /**
     * Only static members and the nested Agent and Json are used, so no instance is ever made.
     */
    private LanvoRoDb() {}

    /**
     * The stand-alone connector: answers LanvoRo's jobs for any JDBC database, opening each
     * connection with DriverManager, until the process is stopped. A missing --url, --token or
     * --jdbc prints the usage line and exits 2.
     */
    public static void main(String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        boolean allowWrites = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--allow-writes")) allowWrites = true;
            else if (args[i].startsWith("--") && i + 1 < args.length) options.put(args[i].substring(2), args[++i]);
        }
        String url = options.get("url"), token = options.get("token"), jdbc = options.get("jdbc");
        if (url == null || token == null || jdbc == null) {
            System.err.println("Usage: java -cp lanvoro-spring-boot-starter.jar:<JDBC driver jar> dev.lanvoro.client.LanvoRoDb"
                    + " --url <LanvoRo> --token <token> --jdbc <JDBC url> [--user <name>] [--password <password>] [--allow-writes]");
            System.exit(2);
        }
        String user = options.get("user"), password = options.get("password");
        new Agent(url, token, () -> java.sql.DriverManager.getConnection(jdbc, user, password), allowWrites,
                "stand-alone connector").run();
    }

    /** Answers one request; SQL errors travel in the result map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> handle(Map<String, Object> request, ConnectionSource source,
                                             String dialect, boolean allowWrites) {
        // A missing op becomes the text "null" and ends in the unknown-request branch.
        String op = String.valueOf(request.get("op"));
        // The timeout arrives as a JSON number: a missing value gives 30, 0 becomes 1 and 900
        // becomes 300.
        int timeout = clamp(num(request.get("timeout"), 30), 1, 300);
        switch (op) {
            case "test":
            case "describe":
                // test and describe share this branch; for describe the Agent has already
                // refreshed its own identity before handle runs.
                try (Connection c = open(source, allowWrites)) {
                    DatabaseMetaData m = c.getMetaData();
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("ok", true);
                    // firstLine keeps the version text only up to its first line break.
                    out.put("message", "Connected to " + m.getDatabaseProductName() + " "
                            + firstLine(m.getDatabaseProductVersion()) + " through the connector");
                    out.put("product", m.getDatabaseProductName());
                    return out;
                } catch (SQLException e) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("ok", false);
                    out.put("message", message(e));
                    // This failure shape carries ok, message and product, not the error/tables
                    // keys that failure() builds.
                    out.put("product", null);
                    return out;
                }
            case "objects":
                return objects(source, dialect, allowWrites);
            case "columns":
                // Schema and table may be null; columns refuses a blank table and treats a blank
                // schema as none given.
                return columns(source, dialect, str(request.get("schema")), str(request.get("table")), allowWrites);
            case "script": {
                List<String> statements = new ArrayList<>();
                // A non-list value is ignored and null entries are dropped, so a missing list ends
                // as "Nothing to run".
                if (request.get("statements") instanceof List) {
                    for (Object s : (List<Object>) request.get("statements")) if (s != null) statements.add(s.toString());
                }
                if (statements.isEmpty()) return failure("Nothing to run");
                // Every statement is checked before any connection opens, so one changing
                // statement refuses the whole script and nothing runs.
                if (!allowWrites) {
                    for (String s : statements) if (!isReadOnly(s)) {
                        return failure("This connector is read-only, so only SELECT-style statements run. "
                                + "Start it with --allow-writes (or lanvoro.database-allow-writes=true) to allow changes.");
                    }
                }
                // Row cap for each result set, from 1 to 500; a missing value gives 500.
                int maxRows = clamp(num(request.get("maxRows"), MAX_ROWS), 1, MAX_ROWS);
                // Only a JSON true turns validation on; the string "true" does not.
                boolean validate = Boolean.TRUE.equals(request.get("validate"));
                try (Connection c = open(source, allowWrites)) {
                    // Without validation the statements run under whatever auto-commit setting the
                    // connection came with.
                    if (!validate) return script(c, statements, maxRows, timeout);
                    // Validation runs the script in one transaction, and the finally block always
                    // rolls it back, so the results are shown but the changes are not kept.
                    c.setAutoCommit(false);
                    try {
                        Map<String, Object> out = script(c, statements, maxRows, timeout);
                        out.put("validated", true);
                        return out;
                    } finally {
                        // Rollback comes before auto-commit is turned back on, since switching it
                        // on during a transaction commits that transaction under JDBC; errors in
                        // either step are ignored so the script result still returns.
                        try { c.rollback(); } catch (SQLException ignored) {}
                        try { c.setAutoCommit(true); } catch (SQLException ignored) {}
                    }
                } catch (SQLException e) {
                    return failure(message(e));
                }
            }
            case "call": {
                // Procedure calls are refused outright in read-only mode, since isReadOnly cannot
                // see inside a procedure body.
                if (!allowWrites) {
                    Map<String, Object> denied = failure("This connector is read-only, so procedures cannot be called. "
                            + "Start it with --allow-writes (or lanvoro.database-allow-writes=true) to allow them.");
                    denied.put("outputs", List.of());
                    return denied;
                }
                // Entries that are not maps are skipped, which moves the positions of the
                // parameters after them.
                List<Map<String, Object>> params = new ArrayList<>();
                if (request.get("params") instanceof List) {
                    for (Object raw : (List<Object>) request.get("params")) {
                        if (raw instanceof Map) params.add(cast((Map<?, ?>) raw));
                    }
                }
                // Writes are allowed here, so open skips the read-only hint.
                try (Connection c = open(source, true)) {
                    return call(c, str(request.get("name")), params, timeout);
                } catch (SQLException e) {
                    // A failed call still carries an empty outputs list, so the caller finds the
                    // same keys as on success.
                    Map<String, Object> failed = failure(message(e));
                    failed.put("outputs", List.of());
                    return failed;
                }
            }
            default:
                return failure("Unknown request: " + op);
        }
    }

    /**
     * Opens a fresh connection and, when writes are off, asks the driver to mark it read-only; if
     * the driver throws on that request, the error is dropped and the connection is returned as it
     * was.
     */
    private static Connection open(ConnectionSource source, boolean allowWrites) throws SQLException {
        Connection connection = source.open();
        try {
            if (!allowWrites) connection.setReadOnly(true);
        } catch (SQLException ignored) {}
        return connection;
    }

    // -----------------------------------------------------------------------
    // Schema introspection
    // -----------------------------------------------------------------------

    static Map<String, Object> objects(ConnectionSource source, String dialect, boolean allowWrites) {
        // Builds two capped lists: tables with views, and procedures. Both are put into the result
        // only after every query has succeeded, so an SQL error yields just an "error" entry and
        // no partial lists.
        List<Map<String, Object>> tables = new ArrayList<>();
        List<Map<String, Object>> procedures = new ArrayList<>();
        Map<String, Object> out = new LinkedHashMap<>();
        try (Connection c = open(source, allowWrites)) {
            // The ORACLE dialect queries the data dictionary directly; every other dialect goes
            // through DatabaseMetaData.
            if ("ORACLE".equals(dialect)) {
                // One query; the user's own schema is sorted first.
                String sql = "SELECT owner, object_name, object_type FROM all_objects"
                        + " WHERE object_type IN ('TABLE','VIEW','PROCEDURE','FUNCTION')"
                        + " AND (owner = USER OR (owner NOT IN " + ORACLE_SKIP
                        + " AND owner NOT LIKE 'APEX\\_%' ESCAPE '\\' AND owner NOT LIKE 'FLOWS\\_%' ESCAPE '\\'))"
                        + " AND object_name NOT LIKE 'BIN$%'"
                        + " ORDER BY CASE WHEN owner = USER THEN 0 ELSE 1 END, owner, object_name";
                try (Statement st = c.createStatement()) {
                    st.setQueryTimeout(30);
                    // The object listing comes from one result set, so each list is capped on its
                    // own while the loop keeps reading; functions are labelled PROCEDURE as well.
                    st.setMaxRows(2000); // objects, not rows; bounded all the same
                    try (ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            String type = rs.getString(3);
                            boolean isTable = "TABLE".equals(type) || "VIEW".equals(type);
                            if (isTable && tables.size() < MAX_OBJECTS) {
                                tables.add(object(rs.getString(1), rs.getString(2), type));
                            } else if (!isTable && procedures.size() < MAX_OBJECTS) {
                                procedures.add(object(rs.getString(1), rs.getString(2), "PROCEDURE"));
                            }
                        }
                    }
                }
            } else {
                DatabaseMetaData m = c.getMetaData();
                // MySQL reports its databases as catalogs, so the open one scopes
                // the listing; the other dialects pass null.
                String mysqlCatalog = "MYSQL".equals(dialect) ? c.getCatalog() : null;
                // Only TABLE and VIEW types are asked for; rows in system schemas are skipped and
                // don't count toward the cap.
                try (ResultSet rs = m.getTables(mysqlCatalog, null, "%", new String[]{"TABLE", "VIEW"})) {
                    // rs.next() runs before the size test, so once the cap is reached one more row
                    // is fetched and then the set is closed.
                    while (rs.next() && tables.size() < MAX_OBJECTS) {
                        String schema = rs.getString("TABLE_SCHEM");
                        if (systemSchema(schema)) continue;
                        tables.add(object(schema, rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE")));
                    }
                }
                // Procedures come from getProcedures with the same catalog scope, all labelled
                // PROCEDURE.
                try (ResultSet rs = m.getProcedures(mysqlCatalog, null, "%")) {
                    while (rs.next() && procedures.size() < MAX_OBJECTS) {
                        String schema = rs.getString("PROCEDURE_SCHEM");
                        if (systemSchema(schema)) continue;
                        procedures.add(object(schema, rs.getString("PROCEDURE_NAME"), "PROCEDURE"));
                    }
                }
            }
            out.put("tables", tables);
            out.put("procedures", procedures);
        } catch (SQLException e) {
            out.put("error", message(e));
        }
        return out;
    }

    /**
     * Lists a table's columns in order, each with name, type name, size and nullability, or
     * returns an "error" entry; a blank table name is refused before any connection opens.
     */
    static Map<String, Object> columns(ConnectionSource source, String dialect, String schema,
                                       String table, boolean allowWrites) {
        List<Map<String, Object>> columns = new ArrayList<>();
        Map<String, Object> out = new LinkedHashMap<>();
        if (table == null || table.isBlank()) {
            out.put("error", "No table given");
            return out;
        }
        try (Connection c = open(source, allowWrites)) {
            if ("ORACLE".equals(dialect)) {
                // A blank schema means the connected user's own table, matched with owner = USER.
                boolean oracleMine = schema == null || schema.isBlank();
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT column_name, data_type, data_length, nullable FROM all_tab_columns"
                                + " WHERE table_name = ? " + (oracleMine ? "AND owner = USER " : "AND owner = ? ")
                                + "ORDER BY column_id")) {
                    ps.setQueryTimeout(30);
                    ps.setString(1, table);
                    // The second placeholder exists only when a schema was given, so it is bound
                    // only then.
                    if (!oracleMine) ps.setString(2, schema);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next() && columns.size() < MAX_OBJECTS) {
                            columns.add(column(rs.getString(1), rs.getString(2), rs.getInt(3),
                                    "Y".equalsIgnoreCase(rs.getString(4))));
                        }
                    }
                }
            } else {
                String mysqlCatalog = "MYSQL".equals(dialect) ? c.getCatalog() : null;
                // getColumns takes schema and table as JDBC name patterns, so "%" or "_" in them
                // act as wildcards, and a null schema leaves the schema out of the match.
                try (ResultSet rs = c.getMetaData().getColumns(mysqlCatalog,
                        schema == null || schema.isBlank() ? null : schema, table, "%")) {
                    while (rs.next() && columns.size() < MAX_OBJECTS) {
                        columns.add(column(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"),
                                rs.getInt("COLUMN_SIZE"), "YES".equalsIgnoreCase(rs.getString("IS_NULLABLE"))));
                    }
                }
            }
            out.put("columns", columns);
        } catch (SQLException e) {
            out.put("error", message(e));
        }
        return out;
    }

    /**
     * Keys go in a fixed order, so every listed object serializes the same way.
     */
    private static Map<String, Object> object(String schema, String name, String type) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("schema", schema); o.put("name", name); o.put("type", type);
        return o;
    }

    /**
     * Size is the driver's COLUMN_SIZE, or data_length on the ORACLE path.
     */
    private static Map<String, Object> column(String name, String type, int size, boolean nullable) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("name", name); c.put("type", type); c.put("size", size); c.put("nullable", nullable);
        return c;
    }

    /**
     * The match ignores case, so PG_CATALOG counts like pg_catalog; any schema starting with
     * pg_temp counts as system, and a null schema (a database without schemas) is kept.
     */
    private static boolean systemSchema(String schema) {
        if (schema == null) return false;
        String s = schema.toLowerCase(Locale.ROOT);
        return s.equals("information_schema") || s.equals("pg_catalog") || s.equals("sys")
                || s.equals("mysql") || s.equals("performance_schema") || s.equals("pg_toast")
                || s.startsWith("pg_temp");
    }

    // -----------------------------------------------------------------------
    // Execution
    // -----------------------------------------------------------------------

    /** Runs one statement; result sets are read, numbers are updates. */
    static Map<String, Object> run(Connection c, String sql, int maxRows, int timeout) {
        // The time is measured from before the statement is created, and it is reported on failure
        // as well.
        long started = System.nanoTime();
        List<Object> tables = new ArrayList<>();
        // -1 means no update count has been seen, so a pure query reports null; counts of 3 and
        // then 2 give 5.
        long updates = -1;
        Map<String, Object> out = new LinkedHashMap<>();
        try (Statement st = c.createStatement()) {
            st.setQueryTimeout(timeout);
            st.setMaxRows(maxRows + 1); // +1 so we can tell the set was cut
            boolean hasSet = st.execute(sql);
            // One execute can yield several result sets and update counts, so the loop walks them
            // all and ends only when there is no set and the update count is -1.
            for (;;) {
                if (hasSet) {
                    // Sets beyond MAX_TABLES are not read; getMoreResults below moves past them.
                    if (tables.size() < MAX_TABLES) {
                        try (ResultSet rs = st.getResultSet()) { tables.add(table(rs, maxRows)); }
                    }
                } else {
                    int count = st.getUpdateCount();
                    // ok is set only here, so success means the whole chain of results was walked.
                    if (count == -1) { out.put("ok", true); out.put("error", null); break; }
                    updates = Math.max(updates, 0) + count;
                }
                hasSet = st.getMoreResults();
            }
        } catch (SQLException e) {
            // On an SQLException the tables read so far are still returned, with ok false.
            out.put("ok", false);
            out.put("error", message(e));
        }
        out.put("tables", tables);
        // null rather than -1 when no statement reported an update count.
        out.put("updateCount", updates >= 0 ? updates : null);
        out.put("millis", millis(started));
        return out;
    }

    /**
     * Runs a whole script on one connection, stopping at the first failure. The
     * failure message names which statement failed, and the steps that ran are
     * kept so a caller can show them.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> script(Connection c, List<String> statements, int maxRows, int timeout) {
        // The statements run in order on this one connection, so later ones see the session state
        // and, under validation, the uncommitted work of earlier ones.
        long started = System.nanoTime();
        List<Object> tables = new ArrayList<>();
        List<Object> steps = new ArrayList<>();
        // Same -1 sentinel as in run: a script made only of queries reports null.
        long updates = -1;
        for (int i = 0; i < statements.size(); i++) {
            String sql = statements.get(i);
            Map<String, Object> result = run(c, sql, maxRows, timeout);
            // Marks where this statement's tables begin in the combined list.
            int before = tables.size();
            // Tables beyond MAX_SCRIPT_TABLES are dropped, and the step counts only the tables
            // that were kept: with 29 kept and 3 new, firstTable is 29 and tableCount is 1.
            for (Object t : (List<Object>) result.get("tables")) if (tables.size() < MAX_SCRIPT_TABLES) tables.add(t);
            // run puts updateCount as a Long or as null, and only a Long is added.
            if (result.get("updateCount") instanceof Long) updates = Math.max(updates, 0) + (Long) result.get("updateCount");
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("index", i + 1);
            // SQL longer than 300 characters is cut to its first 300 plus an ellipsis.
            step.put("sql", sql.length() > 300 ? sql.substring(0, 300) + "…" : sql); // enough to label the result
            step.put("ok", result.get("ok"));
            step.put("error", result.get("error"));
            step.put("updateCount", result.get("updateCount"));
            step.put("millis", result.get("millis"));
            step.put("firstTable", before); // its result sets are tables[firstTable .. +tableCount)
            // Example: statement 1 yields two tables (firstTable 0, tableCount 2), then statement
            // 2 yields one (firstTable 2, tableCount 1).
            step.put("tableCount", tables.size() - before);
            steps.add(step);
            // The failing step is recorded before returning, so steps always ends with the
            // statement that failed; a one-statement script gets no "Statement i of n" prefix.
            if (!Boolean.TRUE.equals(result.get("ok"))) {
                return scriptResult(false, (statements.size() > 1
                        ? "Statement " + (i + 1) + " of " + statements.size() + " failed and the script stopped: " : "")
                        + result.get("error"), tables, updates, started, steps);
            }
        }
        return scriptResult(true, null, tables, updates, started, steps);
    }

    /**
     * Uses the same keys as failure(), so callers read one shape whether the script ran or was
     * refused.
     */
    private static Map<String, Object> scriptResult(boolean ok, String error, List<Object> tables,
                                                    long updates, long started, List<Object> steps) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", ok);
        out.put("error", error);
        out.put("tables", tables);
        out.put("updateCount", updates >= 0 ? updates : null);
        out.put("millis", millis(started));
        out.put("steps", steps);
        return out;
    }

    /** Calls a stored procedure, reading its result sets and OUT / INOUT values. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> call(Connection c, String name, List<Map<String, Object>> params, int timeout) {
        // All checks below happen before any JDBC call; each refusal returns ok false, an empty
        // outputs list and no prepared statement.
        long started = System.nanoTime();
        List<Object> tables = new ArrayList<>();
        List<Object> outputs = new ArrayList<>();
        Map<String, Object> out = new LinkedHashMap<>();
        if (name == null || !PROC_NAME.matcher(name.trim()).matches()) {
            out.putAll(failure("Give the procedure name, for example add_one or hr.add_one"));
            out.put("outputs", outputs);
            return out;
        }
        if (params.size() > 50) {
            out.putAll(failure("Up to 50 parameters"));
            out.put("outputs", outputs);
            return out;
        }
        // A CURSOR parameter must be OUT, since a ref cursor is only read back here, never bound.
        // A missing mode or type is looked up as "null", which the sets do not hold.
        for (Map<String, Object> p : params) {
            if (!MODES.contains(String.valueOf(p.get("mode"))) || !TYPES.contains(String.valueOf(p.get("type")))
                    || (("CURSOR".equals(str(p.get("type")))) && !"OUT".equals(str(p.get("mode"))))) {
                out.putAll(failure("Parameter \"" + str(p.get("name")) + "\" has an unknown mode or type"));
                out.put("outputs", outputs);
                return out;
            }
        }
        // Builds JDBC escape syntax with one placeholder per parameter: hr.add_one with two
        // parameters gives {call hr.add_one(?,?)}.
        StringBuilder sql = new StringBuilder("{call ").append(name.trim()).append("(");
        for (int i = 0; i < params.size(); i++) sql.append(i == 0 ? "?" : ",?");
        sql.append(")}");
        try (CallableStatement cs = c.prepareCall(sql.toString())) {
            cs.setQueryTimeout(timeout);
            cs.setMaxRows(MAX_ROWS + 1); // +1 so a cut set can be told
            for (int i = 0; i < params.size(); i++) {
                Map<String, Object> p = params.get(i);
                String mode = str(p.get("mode"));
                int sqlType = sqlType(str(p.get("type")));
                // For INOUT both steps happen at the same position i + 1: the out type is
                // registered, then the value is bound.
                if (mode.equals("OUT") || mode.equals("INOUT")) cs.registerOutParameter(i + 1, sqlType);
                if (mode.equals("IN") || mode.equals("INOUT")) bind(cs, i + 1, p, sqlType);
            }
            boolean hasSet = cs.execute();
            // Result sets and update counts are drained before any OUT value is read, the order
            // JDBC gives for portable code; the loop stops when there is no set and the update
            // count is -1.
            for (;;) {
                if (hasSet) {
                    if (tables.size() < MAX_TABLES) {
                        try (ResultSet rs = cs.getResultSet()) { tables.add(table(rs, MAX_ROWS)); }
                    }
                } else if (cs.getUpdateCount() == -1) {
                    break;
                }
                hasSet = cs.getMoreResults();
            }
            for (int i = 0; i < params.size(); i++) {
                Map<String, Object> p = params.get(i);
                if ("IN".equals(str(p.get("mode")))) continue;
                Map<String, Object> output = new LinkedHashMap<>();
                output.put("name", str(p.get("name")));
                output.put("type", str(p.get("type")));
                if ("CURSOR".equals(str(p.get("type")))) {
                    // A CURSOR OUT value is read as a ResultSet and added to tables, still within
                    // MAX_TABLES; its value text only points to those rows.
                    try (ResultSet rs = (ResultSet) cs.getObject(i + 1)) {
                        if (rs != null && tables.size() < MAX_TABLES) tables.add(table(rs, MAX_ROWS));
                    }
                    output.put("value", "(rows shown below)");
                } else {
                    Object value = cs.getObject(i + 1);
                    // Other OUT values become their toString text, cut to MAX_CELL.
                    output.put("value", value == null ? null : cell(value.toString()));
                }
                outputs.add(output);
            }
            // ok turns true only after every OUT value has been read, so an error while reading
            // them gives ok false but keeps what was already gathered.
            out.put("ok", true);
            out.put("error", null);
        } catch (SQLException e) {
            out.put("ok", false);
            out.put("error", message(e));
        }
        out.put("outputs", outputs);
        out.put("tables", tables);
        out.put("millis", millis(started));
        return out;
    }

    /**
     * Turns a result set into column labels and string rows; getColumnLabel yields the alias when
     * the query gave one.
     */
    private static Map<String, Object> table(ResultSet rs, int maxRows) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= count; i++) columns.add(meta.getColumnLabel(i));
        List<List<String>> rows = new ArrayList<>();
        boolean truncated = false;
        while (rs.next()) {
            // The statement's max rows is maxRows + 1, so finding a row when maxRows are already
            // kept proves the set was longer: with maxRows 500, the 501st row sets truncated and
            // is not stored.
            if (rows.size() >= maxRows) { truncated = true; break; }
            List<String> row = new ArrayList<>(count);
            for (int i = 1; i <= count; i++) row.add(read(rs, i));
            rows.add(row);
        }
        Map<String, Object> table = new LinkedHashMap<>();
        table.put("columns", columns);
        table.put("rows", rows);
        table.put("truncated", truncated);
        return table;
    }

    /**
     * Converts one cell to text or null and never throws: it falls back to getString, and then to
     * "(unreadable)".
     */
    private static String read(ResultSet rs, int column) {
        try {
            Object value = rs.getObject(column);
            if (value == null) return null;
            // Byte arrays are shown only by their length, never by their content.
            if (value instanceof byte[]) return "(binary, " + ((byte[]) value).length + " bytes)";
            // Large objects are read as text; every value is cut to MAX_CELL characters.
            String text = (value instanceof Clob || value instanceof Blob)
                    ? rs.getString(column) : value.toString();
            return cell(text);
        } catch (SQLException e) {
            // If getObject fails, getString is tried once on the same column before giving up.
            try { return cell(rs.getString(column)); } catch (SQLException ignored) { return "(unreadable)"; }
        }
    }

    /**
     * null passes through, and text up to 2000 characters is unchanged; a 2500-character value
     * becomes its first 2000 plus an ellipsis.
     */
    private static String cell(String value) {
        return value != null && value.length() > MAX_CELL ? value.substring(0, MAX_CELL) + "…" : value;
    }

    /**
     * Binds one IN or INOUT value from its text form, parsed by its declared type; a null or empty
     * value binds SQL NULL of the mapped type, so an empty STRING also arrives as NULL.
     */
    private static void bind(CallableStatement cs, int index, Map<String, Object> param, int sqlType)
            throws SQLException {
        Object raw = param.get("value");
        String value = raw == null ? null : raw.toString();
        if (value == null || value.isEmpty()) { cs.setNull(index, sqlType); return; }
        try {
            switch (str(param.get("type"))) {
                case "INTEGER": cs.setLong(index, Long.parseLong(value.trim())); break;
                case "DECIMAL": cs.setBigDecimal(index, new BigDecimal(value.trim())); break;
                // BOOLEAN is true only for true, 1 or yes, in any case and after trimming; any
                // other text, such as 2 or on, binds false.
                case "BOOLEAN": cs.setBoolean(index, Set.of("true", "1", "yes").contains(value.trim().toLowerCase(Locale.ROOT))); break;
                case "DATE": cs.setDate(index, Date.valueOf(value.trim())); break;
                // A T between date and time becomes a space, so ISO-style input fits the
                // yyyy-mm-dd hh:mm:ss form that Timestamp.valueOf expects.
                case "TIMESTAMP": cs.setTimestamp(index, Timestamp.valueOf(value.trim().replace('T', ' '))); break;
                default: cs.setString(index, value);
            }
        } catch (IllegalArgumentException e) {
            throw new SQLException("Parameter \"" + str(param.get("name")) + "\" is not a valid "
                    + str(param.get("type")).toLowerCase(Locale.ROOT) + " value: " + value);
        }
    }

    /**
     * Maps protocol type names to java.sql.Types; STRING and anything unlisted give VARCHAR, and
     * INTEGER is BIGINT to match setLong in bind.
     */
    private static int sqlType(String type) {
        switch (type) {
            case "INTEGER": return Types.BIGINT;
            case "DECIMAL": return Types.NUMERIC;
            case "BOOLEAN": return Types.BOOLEAN;
            case "DATE": return Types.DATE;
            case "TIMESTAMP": return Types.TIMESTAMP;
            // REF_CURSOR is only ever registered as an OUT type, since call refuses CURSOR in any
            // other mode.
            case "CURSOR": return Types.REF_CURSOR;
            default: return Types.VARCHAR;
        }
    }

    // -----------------------------------------------------------------------
    // Guardrails
    // -----------------------------------------------------------------------

    private static final Set<String> READ_ONLY =
            Set.of("SELECT", "WITH", "SHOW", "DESCRIBE", "DESC", "EXPLAIN", "VALUES");
    /**
     * Word boundaries keep names such as updated_at or inserts from matching, while a keyword
     * anywhere else, even inside a string literal or a comment, marks the statement as a change.
     */
    private static final Pattern CHANGES = Pattern.compile(
            "\\b(INSERT|UPDATE|DELETE|MERGE|DROP|ALTER|TRUNCATE|CREATE|GRANT|REVOKE|EXEC|EXECUTE|CALL|INTO)\\b",
            Pattern.CASE_INSENSITIVE);

    /** A read-only statement is one first word, no second statement, no change keyword. */
    public static boolean isReadOnly(String sql) {
        // A null statement, or one whose first word is not in READ_ONLY, is refused at once.
        if (sql == null || !READ_ONLY.contains(firstKeyword(sql))) return false;
        String body = sql.strip();
        // One trailing semicolon is allowed, and any other semicolon, even inside a literal,
        // counts as a second statement: "SELECT 1;" passes, "SELECT 1; SELECT 2" does not.
        if (body.endsWith(";")) body = body.substring(0, body.length() - 1);
        if (body.contains(";")) return false;
        // Example: "SELECT a INTO t FROM s" is refused, because INTO is one of the change
        // keywords.
        return !CHANGES.matcher(body).find();
    }

    /** First SQL word, skipping blanks, brackets and comments. */
    static String firstKeyword(String sql) {
        int i = 0, n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c) || c == '(') { i++; }
            else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') { while (i < n && sql.charAt(i) != '\n') i++; }
            else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                // An unclosed block comment runs to the end of the text and leaves an empty word,
                // which READ_ONLY does not contain.
                i = end < 0 ? n : end + 2;
            } else break;
        }
        // The word takes only letters and underscores, so "SELECT*" still gives SELECT, and text
        // starting with a digit gives an empty word.
        int start = i;
        while (i < n && (Character.isLetter(sql.charAt(i)) || sql.charAt(i) == '_')) i++;
        return sql.substring(start, i).toUpperCase(Locale.ROOT);
    }

    // -----------------------------------------------------------------------
    // Dialects and small helpers
    // -----------------------------------------------------------------------

    public static String dialectOf(String product) {
        // Checks product names by substring in this order, so the first match wins; null gives
        // OTHER.
        String p = product == null ? "" : product.toLowerCase(Locale.ROOT);
        if (p.contains("oracle")) return "ORACLE";
        if (p.contains("postgres")) return "POSTGRESQL";
        if (p.contains("mysql") || p.contains("mariadb")) return "MYSQL";
        if (p.contains("sql server") || p.contains("microsoft")) return "SQLSERVER";
        return "OTHER";
    }

    /**
     * The host a data source points at, for the catalogue. The host follows
     * either // (Postgres, MySQL, SQL Server) or @ (the thin Oracle driver); a URL
     * with neither yields an empty string.
     */
    static String hostOf(String url) {
        // Takes the first name after // or @, or a bracketed IPv6 literal, and drops the optional
        // :port after it.
        java.util.regex.Matcher m = Pattern.compile("(?://|@)([A-Za-z0-9._-]+|\\[[0-9A-Fa-f:]+])(?::\\d+)?")
                .matcher(url == null ? "" : url);
        return m.find() ? m.group(1) : "";
    }

    /**
     * The database name a data source points at, for the catalogue. The last path
     * or colon segment of the URL, so
     * jdbc:postgresql://host:5432/analytics -> analytics,
     * jdbc:mysql://host:3306/shop -> shop,
     * jdbc:oracle:thin:@db:1521/ORCLPDB1 -> ORCLPDB1,
     * jdbc:oracle:thin:@db:1521:orcl -> orcl.
     * Empty when none is there.
     */
    static String databaseOf(String url) {
        String text = url == null ? "" : url;
        // Each match is a / or : (after an optional port) followed by a name that ends at ?, ; or
        // the end of the text, and the loop keeps the last match, so parameters after ? or ; are
        // never taken as the name.
        java.util.regex.Matcher m =
                Pattern.compile("(?::\\d+)?[/:]([A-Za-z0-9_.$#-]+)(?:[?;]|$)").matcher(text);
        String last = "";
        while (m.find()) last = m.group(1);
        return last;
    }

    /**
     * Shared error shape for refusals, failed scripts and job errors; millis is 0 because nothing
     * ran.
     */
    private static Map<String, Object> failure(String error) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", false); out.put("error", error);
        out.put("tables", List.of()); out.put("updateCount", null);
        out.put("millis", 0); out.put("steps", List.of());
        return out;
    }

    /**
     * Builds the error text: the SQLState in brackets when the driver supplies one, then the
     * stripped message (or the class name when there is none), cut to 2000 characters.
     */
    static String message(SQLException e) {
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage().strip();
        if (message.length() > 2000) message = message.substring(0, 2000) + "…";
        return (e.getSQLState() != null ? "[" + e.getSQLState() + "] " : "") + message;
    }

    /**
     * Splits on \R, any line break, and keeps the first piece.
     */
    private static String firstLine(String value) { return value == null ? "" : value.split("\\R")[0]; }
    /**
     * Turns null into an empty string for the identity fields sent with every poll.
     */
    private static String nz(String value) { return value == null ? "" : value; }
    /**
     * null stays null, unlike String.valueOf, so a missing field stays distinct from text.
     */
    private static String str(Object value) { return value == null ? null : value.toString(); }
    /**
     * Any JSON number is accepted and truncated to int, so 2.9 gives 2; any other value gives the
     * fallback.
     */
    private static int num(Object value, int fallback) { return value instanceof Number ? ((Number) value).intValue() : fallback; }
    /**
     * Keeps value within low and high: clamp(0, 1, 300) is 1.
     */
    private static int clamp(int value, int low, int high) { return Math.max(low, Math.min(high, value)); }
    /**
     * Whole milliseconds since a System.nanoTime reading, rounded down.
     */
    private static long millis(long startedNanos) { return (System.nanoTime() - startedNanos) / 1_000_000; }
    /**
     * Unchecked view of a decoded JSON object; Json.parse only ever produces String keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> value) { return (Map<String, Object>) value; }

    /**
     * Every connector message goes to standard output with one fixed prefix.
     */
    static void log(String line) { System.out.println("[LanvoRo database] " + line); }

    // =======================================================================
    // HTTP client + proxy.
    // =======================================================================

    private static final AtomicBoolean PROXY_LOGGED = new AtomicBoolean();

    /** An HTTP/1.1 client that routes through {@link #proxySelector()}. */
    public static HttpClient httpClient(Duration connectTimeout) {
        // HTTP/1.1 is pinned; the connect timeout covers only opening connections, and each
        // request sets its own timeout.
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(connectTimeout)
                .proxy(proxySelector())
                .build();
    }

    /**
     * Chooses the proxy from the lanvoro.proxy property, or the LANVORO_PROXY
     * environment variable when the property is blank.
     *
     * A host:port value is used as a fixed HTTP proxy, handed to Java as an
     * unresolved address so the proxy does the name lookup.
     *
     * "system" asks the platform default selector on every request instead of
     * naming an endpoint. Anything else means a direct connection, and local
     * hosts are always reached directly.
     */
    public static ProxySelector proxySelector() {
        // The system property wins; the environment variable is read only when the property is
        // missing or blank.
        String configured = System.getProperty("lanvoro.proxy");
        if (configured == null || configured.isBlank()) configured = System.getenv("LANVORO_PROXY");
        // "system" is matched after trimming and in any case, so " System " counts.
        boolean system = configured != null && configured.trim().equalsIgnoreCase("system");
        InetSocketAddress fixed = system ? null : proxyAddress(configured);
        // The platform default selector is fetched once here and then asked again on every
        // request.
        ProxySelector systemProxy = system ? ProxySelector.getDefault() : null;

        // Said once per process. A rejected setting is not echoed, as it may carry credentials.
        if (fixed != null && PROXY_LOGGED.compareAndSet(false, true)) {
            System.out.println("[LanvoRo] reaching LanvoRo through the proxy " + fixed.getHostString()
                    + ":" + fixed.getPort());
        } else if (system && PROXY_LOGGED.compareAndSet(false, true)) {
            System.out.println("[LanvoRo] reaching LanvoRo through this computer's proxy settings (lanvoro.proxy=system)");
        } else if (configured != null && !configured.isBlank() && !system && fixed == null
                && PROXY_LOGGED.compareAndSet(false, true)) {
            System.err.println("[LanvoRo] lanvoro.proxy"
                    + " is not host:port or system, so it is ignored and LanvoRo is reached directly");
        }
        // The selector captures fixed and systemProxy, so it keeps the choice made when it was
        // built; a later change to the setting needs a new selector.
        return new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Local hosts are compared in lower case and go direct before any proxy choice is
                // made.
                if (uri != null && uri.getHost() != null
                        && isLocalHost(uri.getHost().toLowerCase(Locale.ROOT))) {
                    return List.of(Proxy.NO_PROXY);
                }
                // A fixed proxy is returned as an HTTP proxy for every other URI.
                if (fixed != null) return List.of(new Proxy(Proxy.Type.HTTP, fixed));
                if (systemProxy == null) return List.of(Proxy.NO_PROXY);
                List<Proxy> selected = systemProxy.select(uri);
                // A null or empty answer from the platform selector becomes a direct connection,
                // so select never returns an empty list.
                return selected == null || selected.isEmpty()
                        ? List.of(Proxy.NO_PROXY) : selected;
            }

            // Failures are passed on to the platform selector only in system mode.
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException failure) {
                if (systemProxy != null && fixed == null) systemProxy.connectFailed(uri, sa, failure);
            }
        };
    }

    /**
     * Reads an explicit proxy setting as host:port, with an optional http:// or
     * https:// prefix and trailing slashes. Values with credentials or a path are
     * refused, as are bad ports and hosts.
     */
    static InetSocketAddress proxyAddress(String configured) {
        if (configured == null) return null;
        String value = configured.trim().replaceFirst("^(?i)https?://", "");
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        // An @ would carry credentials and a / a path; both make the value invalid.
        if (value.contains("@") || value.contains("/")) return null;
        int colon = value.lastIndexOf(':');
        // A host must come before the last colon and a port after it: ":8080" and "host:" are both
        // refused.
        if (colon <= 0 || colon == value.length() - 1) return null;
        String host = value.substring(0, colon);
        // A bracketed IPv6 host keeps working because the last colon sits before the port:
        // [::1]:8080 gives host ::1 and port 8080.
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        try {
            int port = Integer.parseInt(value.substring(colon + 1));
            // Ports outside 1 to 65535, and hosts with other characters or over 253 characters,
            // are refused.
            if (port < 1 || port > 65535 || !host.matches("[A-Za-z0-9._:-]{1,253}")) return null;
            // Left unresolved, so no name lookup happens on this side.
            return InetSocketAddress.createUnresolved(host, port);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A destination that no outbound proxy may ever see. */
    static boolean isLocalHost(String host) {
        // Compares exact spellings of localhost and the IPv6 loopback, plus any address starting
        // with 127.; callers pass the host already in lower case.
        return host.equals("localhost") || host.startsWith("127.") || host.equals("::1")
                || host.equals("[::1]") || host.equals("0:0:0:0:0:0:0:1");
    }

    // =======================================================================
    // Agent: polls LanvoRo and answers until stopped.
    // =======================================================================

    /**
     * Polls the configured LanvoRo server and answers its questions until
     * stopped. No inbound port anywhere: every connection is one this agent made.
     */
    public static final class Agent implements Runnable {
        /**
         * Both endpoints are derived once from the server base in the constructor.
         */
        private final URI pollUri, resultUri;
        private final String token;
        private final ConnectionSource source;
        private final boolean allowWrites;
        private final String sourceLabel;
        /**
         * One client is shared by the poll loop and every worker, with a 10-second connect
         * timeout.
         */
        private final HttpClient http = LanvoRoDb.httpClient(Duration.ofSeconds(10));
        /** Up to three questions are answered at once. */
        private final java.util.concurrent.ExecutorService workers = java.util.concurrent.Executors.newFixedThreadPool(3,
                task -> { Thread t = new Thread(task, "lanvoro-db-work"); t.setDaemon(true); return t; });
        /**
         * Cleared by stop; the poll loop checks it on every turn and after every failure.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);

        /**
         * Identity fields are volatile because worker threads rewrite them through describe while
         * the poll thread reads them for each poll body; dialect stays UNKNOWN until a describe
         * succeeds.
         */
        private volatile String dialect = "UNKNOWN";
        private volatile String product = "", user = "", database = "", host = "";
        private volatile String lastProblem = "";
        /** True once a connection was made, so a later drop is said once and not every retry. */
        private volatile boolean announced;

        /**
         * Drops one trailing slash from the server address, so base and base/ give the same
         * endpoints.
         */
        public Agent(String server, String token, ConnectionSource source, boolean allowWrites, String sourceLabel) {
            String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
            this.pollUri = URI.create(base + "/api/v1/db-agent/poll");
            this.resultUri = URI.create(base + "/api/v1/db-agent/result");
            this.token = token;
            this.source = source;
            this.allowWrites = allowWrites;
            this.sourceLabel = sourceLabel == null ? "" : sourceLabel;
        }

        /**
         * Stops new jobs and interrupts running ones; a poll already waiting on the server
         * finishes or times out first, and the loop then ends at its next check.
         */
        public void stop() {
            running.set(false);
            workers.shutdownNow();
        }

        /** Re-reads the database identity. Called at startup and on every describe request. */
        void describe() {
            // Uses its own connection from source.open, with no read-only hint; on an SQL error
            // the old identity stays and the error is kept in lastProblem.
            try (Connection c = source.open()) {
                DatabaseMetaData m = c.getMetaData();
                product = (m.getDatabaseProductName() + " " + firstLine(m.getDatabaseProductVersion())).trim();
                dialect = LanvoRoDb.dialectOf(m.getDatabaseProductName());
                user = LanvoRoDb.nz(m.getUserName());
                String url = LanvoRoDb.nz(m.getURL());
                host = LanvoRoDb.hostOf(url);
                String catalog = null;
                // A catalog that cannot be read counts as none.
                try { catalog = c.getCatalog(); } catch (SQLException ignored) {}
                // An empty or missing catalog falls back to the name that databaseOf parses from
                // the URL.
                database = LanvoRoDb.nz(catalog).isEmpty() ? LanvoRoDb.databaseOf(url) : catalog;
                lastProblem = "";
            } catch (SQLException e) {
                lastProblem = "cannot open the database: " + LanvoRoDb.message(e);
            }
        }

        @Override
        public void run() {
            // describe runs before the first poll, so that poll already carries the identity or
            // the problem.
            describe();
            if (!lastProblem.isEmpty()) {
                log("Warning: " + lastProblem + ". LanvoRo will show the error when someone uses this connection.");
            }
            // Retry delay after failures, doubling from 2 s to a 60 s ceiling: 2, 4, 8, 16, 32,
            // 60.
            long backoffMs = 2000;
            while (running.get()) {
                try {
                    Map<String, Object> body = new LinkedHashMap<>();
                    body.put("version", VERSION);
                    body.put("dialect", dialect);
                    body.put("product", product);
                    body.put("user", user);
                    body.put("database", database);
                    body.put("host", host);
                    body.put("source", sourceLabel);
                    body.put("allowWrites", allowWrites);
                    // problem is sent only while describe keeps failing; a later success clears
                    // it.
                    if (!lastProblem.isEmpty()) body.put("problem", lastProblem);

                    // The 40-second timeout bounds a long poll, and the token travels in the
                    // connector header on every request.
                    HttpRequest request = HttpRequest.newBuilder(pollUri)
                            .timeout(Duration.ofSeconds(40))
                            .header("Content-Type", "application/json")
                            .header("X-LanvoRo-Connector", token)
                            .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                            .build();
                    HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());

                    // A rejected token waits a full minute, logs on every attempt and leaves the
                    // backoff untouched.
                    if (response.statusCode() == 401 || response.statusCode() == 403 || response.statusCode() == 404) {
                        log("LanvoRo refused the connector token (HTTP " + response.statusCode()
                                + "). Make a new token on the Database page and start again.");
                        sleep(60_000);
                        continue;
                    }
                    // Other non-2xx codes are thrown so that the catch block below applies the
                    // backoff.
                    if (response.statusCode() / 100 != 2) {
                        throw new IllegalStateException("HTTP " + response.statusCode());
                    }
                    // announced makes the connected message appear once per connection, not on
                    // every poll.
                    if (!announced) {
                        announced = true;
                        log("connected to LanvoRo (" + pollUri.getScheme() + "://" + pollUri.getAuthority() + "). "
                                + (product.isEmpty() ? "" : "Database: " + product + ". ")
                                + (allowWrites ? "Changes ARE allowed." : "Read-only.")
                                + " Leave this running.");
                    }
                    // Any successful poll resets the delay to 2 s.
                    backoffMs = 2000;

                    // An empty body means no jobs; a body that is not valid JSON throws from
                    // Json.parse and counts as a failed poll.
                    Object decoded = (response.body() == null || response.body().isBlank())
                            ? null : Json.parse(response.body());
                    if (decoded instanceof Map && ((Map<?, ?>) decoded).get("jobs") instanceof List) {
                        List<?> jobs = (List<?>) ((Map<?, ?>) decoded).get("jobs");
                        for (Object raw : jobs) {
                            // Each job object goes to the pool without waiting for its answer, so
                            // the next poll starts at once while up to three jobs run.
                            if (raw instanceof Map) workers.execute(() -> work(LanvoRoDb.cast((Map<?, ?>) raw)));
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt on the poll thread ends run and leaves the interrupt flag set.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    // An error after stop, for example from the shut-down pool refusing a job,
                    // ends the loop without logging.
                    if (!running.get()) return;
                    // Said on the first failure after start or after a connection,
                    // not on every retry.
                    if (announced || backoffMs == 2000) {
                        log("cannot reach LanvoRo (" + e.getClass().getSimpleName() + "), trying again");
                    }
                    // Clearing announced lets the next successful poll log the connection again.
                    announced = false;
                    sleep(backoffMs);
                    backoffMs = Math.min(backoffMs * 2, 60_000);
                }
            }
        }

        /**
         * Answers one job on a worker thread and posts {id, result} back; the id is echoed as it
         * came, even when it is null.
         */
        private void work(Map<String, Object> job) {
            Object id = job.get("id");
            Map<String, Object> result;
            try {
                // A describe job refreshes the identity first, so handle gets the current dialect.
                if ("describe".equals(job.get("op"))) describe();
                result = LanvoRoDb.handle(job, source, dialect, allowWrites);
            } catch (RuntimeException e) {
                result = LanvoRoDb.failure("The connector could not do this: " + e.getMessage());
            }
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("id", id);
            envelope.put("result", result);
            try {
                HttpRequest request = HttpRequest.newBuilder(resultUri)
                        .timeout(Duration.ofSeconds(30))
                        .header("Content-Type", "application/json")
                        .header("X-LanvoRo-Connector", token)
                        .POST(HttpRequest.BodyPublishers.ofString(Json.write(envelope)))
                        .build();
                // The response body is discarded; a failed post is only logged, and that result is
                // not sent again.
                http.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log("could not send a result to LanvoRo (" + e.getClass().getSimpleName() + ")");
            }
        }

        /**
         * Sleeps and restores the interrupt flag if woken early, so the next blocking call in the
         * loop sees it.
         */
        private static void sleep(long millis) {
            try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    // =======================================================================
    // Minimal JSON, just enough to speak the protocol.
    // =======================================================================

    public static final class Json {
        /**
         * The text being parsed and a cursor into it; each instance serves one parse call.
         */
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        /**
         * Parses a whole document and treats anything after the first value other than whitespace
         * as an error; objects become LinkedHashMaps in key order, arrays ArrayLists, and numbers
         * Long or Double.
         */
        public static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.ws();
            if (p.i != p.s.length()) throw new IllegalArgumentException("Unexpected text after JSON at " + p.i);
            return value;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        /**
         * Recursive descent driven by the first character; anything that isn't an object, array,
         * string or literal is read as a number.
         */
        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON ended early");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                ws();
                if (peek('}')) { i++; return map; }
                // `++i >= 0` is always true and only steps past the comma, so the loop repeats
                // exactly when a comma follows a member; a duplicate key keeps its last value.
                do {
                    ws(); String key = string(); ws(); expect(':');
                    map.put(key, value());
                    ws();
                } while (peek(',') && ++i >= 0);
                expect('}');
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                ws();
                if (peek(']')) { i++; return list; }
                // Same comma step as for objects; "[1,]" fails when number() finds no digits.
                do { list.add(value()); ws(); } while (peek(',') && ++i >= 0);
                expect(']');
                return list;
            }
            if (c == '"') return string();
            if (c == 't') { word("true"); return Boolean.TRUE; }
            if (c == 'f') { word("false"); return Boolean.FALSE; }
            if (c == 'n') { word("null"); return null; }
            // number() accepts only sign, digit, dot and exponent characters, so any other start
            // fails there with "Bad JSON".
            return number();
        }

        private boolean peek(char c) { return i < s.length() && s.charAt(i) == c; }

        private void expect(char c) {
            if (!peek(c)) throw new IllegalArgumentException("Expected '" + c + "' at " + i);
            i++;
        }

        private void word(String expected) {
            if (!s.startsWith(expected, i)) throw new IllegalArgumentException("Bad JSON at " + i);
            i += expected.length();
        }

        /**
         * Decodes escapes and keeps every other character as it is, raw control characters
         * included.
         */
        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                // A backslash at the very end leaves the loop and is reported as an unterminated
                // string.
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new IllegalArgumentException("Bad \\u escape");
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    // Any other escaped character stands for itself, which covers \", \\ and \/.
                    default: out.append(e);
                }
            }
            throw new IllegalArgumentException("Unterminated string");
        }

        /**
         * Takes the longest run of number characters; a dot or exponent makes a Double, otherwise
         * a Long, so 42 is a Long and 4.2e1 a Double, while a run such as 1-2 throws
         * NumberFormatException.
         */
        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String text = s.substring(start, i);
            if (text.isEmpty()) throw new IllegalArgumentException("Bad JSON at " + start);
            return text.contains(".") || text.contains("e") || text.contains("E")
                    ? (Object) Double.parseDouble(text) : (Object) Long.parseLong(text);
        }

        /**
         * Serializes maps, iterables, strings, numbers, booleans and null; anything else is
         * written as its quoted toString.
         */
        public static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value == null) { out.append("null"); return; }
            if (value instanceof String) { quote(out, (String) value); return; }
            // Boxed whole numbers and booleans are written as they print.
            if (value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Short) {
                out.append(value);
                return;
            }
            if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                // Other numbers, such as Double or BigDecimal, print through toString, except NaN
                // and the infinities, which JSON cannot express and so become null.
                out.append(Double.isFinite(number) ? value.toString() : "null");
                return;
            }
            // Keys pass through String.valueOf, so a null key is written as "null".
            if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    quote(out, String.valueOf(entry.getKey()));
                    out.append(':');
                    write(out, entry.getValue());
                }
                out.append('}');
                return;
            }
            if (value instanceof Iterable) {
                out.append('[');
                boolean first = true;
                for (Object item : (Iterable<?>) value) {
                    if (!first) out.append(',');
                    first = false;
                    write(out, item);
                }
                out.append(']');
                return;
            }
            quote(out, value.toString());
        }

        private static void quote(StringBuilder out, String text) {
            out.append('"');
            for (int j = 0; j < text.length(); j++) {
                char c = text.charAt(j);
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == 0x2028 || c == 0x2029) out.append(String.format("\\u%04x", (int) c));
                        else out.append(c);
                }
            }
            out.append('"');
        }
    }
}
