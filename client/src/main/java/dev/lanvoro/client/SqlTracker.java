/*
 * Gathers per-thread statistics on the statements a request runs. begin installs an empty map on
 * the thread, record merges each execution into it under a key of kind plus normalised SQL, and
 * end removes the map and returns totals with the costliest entries. begin must come first on the
 * same thread, or record keeps nothing. Normalising turns literals into ?, so one query with
 * different values shares an entry. A call site is read from the stack for any slow execution, or
 * for a key the JVM-wide SEEN set has not yet held.
 */
package dev.lanvoro.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the SQL one request runs, so that there is a list saying which statements ran and how
 * long each one took.
 * <p>
 * Collected per thread. The same statement run many times becomes one entry with a count.
 */
public final class SqlTracker {

    /** Longest normalised SQL kept. */
    static final int MAX_SQL = 400;
    /**
     * Most entries end hands back, picked by highest total time; dbMs and dbCount still cover
     * every gathered entry.
     */
    static final int MAX_PER_REQUEST = 8;
    /** Most distinct statements gathered for one request. */
    static final int MAX_DISTINCT_PER_REQUEST = 200;
    /** At or above this, a statement's call site is looked up. */
    static final double SLOW_MS = 50.0;
    /**
     * Cap on SEEN; once it is full, only slow statements get a call site.
     */
    private static final int MAX_KNOWN = 2000;

    /**
     * The map is a plain LinkedHashMap, touched only by the thread that owns it, so it keeps
     * first-run order without locking.
     */
    private static final ThreadLocal<Map<String, Stat>> CURRENT = new ThreadLocal<>();
    /** Statement keys already seen in this JVM, up to MAX_KNOWN of them. */
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    /** Framework and driver frames, which say nothing about which of the application's own code
     *  ran the query. */
    private static final String[] FRAMEWORK = {
        "java.", "javax.", "jakarta.", "jdk.", "sun.", "com.sun.",
        "org.hibernate.", "org.springframework.", "com.zaxxer.", "org.apache.",
        "com.mysql.", "org.postgresql.", "oracle.", "com.microsoft.",
        "org.mariadb.", "org.h2.", "net.bytebuddy.", "io.micrometer.",
        "com.fasterxml.", "org.aspectj.", "ch.qos.", "org.slf4j.", "com.p6spy.", "net.ttddyy."
    };
    /**
     * This package's prefix, used to treat the proxy's and the tracker's own frames as framework
     * frames.
     */
    private static final String OWN = SqlTracker.class.getPackageName() + ".";

    private SqlTracker() {}

    /** Starts gathering for whatever request is about to run on this thread. */
    public static void begin() {
        // A fresh map replaces any left behind by a request whose end was never called, discarding
        // those entries.
        CURRENT.set(new LinkedHashMap<>());
    }

    /** One statement, as the request ran it. */
    public static final class Stat {
        public final String sql;
        public final String kind;
        /**
         * Count and timings are updated in place by record on every execution of the statement.
         */
        public int count;
        public double totalMs;
        public double maxMs;
        public String callSite;
        Stat(String sql, String kind) { this.sql = sql; this.kind = kind; }
    }

    /** What a request ran: total time, total count and the top statements. */
    public static final class Summary {
        public final double dbMs;
        public final int dbCount;
        public final List<Stat> queries;
        Summary(double dbMs, int dbCount, List<Stat> queries) {
            this.dbMs = dbMs;
            this.dbCount = dbCount;
            this.queries = queries;
        }
    }

    /** Stops gathering and hands back what was run, or {@code null} if nothing was. */
    public static Summary end() {
        Map<String, Stat> stats = CURRENT.get();
        // Removing the map before returning means a later record on this thread is dropped until
        // begin runs again.
        CURRENT.remove();
        if (stats == null || stats.isEmpty()) return null;

        double dbMs = 0;
        int dbCount = 0;
        for (Stat s : stats.values()) {
            dbMs += s.totalMs;
            dbCount += s.count;
        }
        List<Stat> all = new ArrayList<>(stats.values());
        // Sorted by total time, not by the slowest single run: ten runs of 5 ms (50 ms total) rank
        // above one run of 40 ms.
        all.sort(Comparator.comparingDouble((Stat s) -> s.totalMs).reversed());
        // keep only the statements that took the most time in total
        List<Stat> top = all.size() > MAX_PER_REQUEST
                ? new ArrayList<>(all.subList(0, MAX_PER_REQUEST)) : all;
        return new Summary(dbMs, dbCount, top);
    }

    /**
     * Called from the JDBC proxy with the raw statement and how long it took.
     * Swallows its own faults so recording never breaks the statement.
     */
    static void record(String sqlText, boolean callable, double durationMs) {
        try {
            Map<String, Stat> stats = CURRENT.get();
            if (stats == null || sqlText == null) return;

            String normalised = normalise(sqlText);
            // Sorted from the normalised text, whose whitespace is single spaces after the keyword.
            String kind = kindOf(normalised, callable);
            // Kind is part of the key, so the same text run as a callable and as a plain statement
            // gives two entries.
            String key = kind + "|" + normalised;

            Stat stat = stats.get(key);
            if (stat == null) {
                // Past 200 distinct keys, new statements are dropped altogether and are not
                // counted in the totals, while repeats of known keys still count.
                if (stats.size() >= MAX_DISTINCT_PER_REQUEST) return;
                stat = new Stat(normalised, kind);
                stats.put(key, stat);
            }
            stat.count++;
            stat.totalMs += durationMs;
            if (durationMs > stat.maxMs) stat.maxMs = durationMs;
            // Walking the stack is costly, so it happens once per entry at most. When a run is
            // slow, firstTime is skipped, so that key is not added to SEEN.
            if (stat.callSite == null && (durationMs >= SLOW_MS || firstTime(key))) {
                stat.callSite = callSite();
            }
        } catch (RuntimeException swallowed) {
            // recording must never break the statement it measures
        }
    }

    /** True the first time a key is seen in this JVM, as long as fewer than MAX_KNOWN are known. */
    private static boolean firstTime(String key) {
        // Once MAX_KNOWN keys are held, no more are added and every unseen key reports false.
        if (SEEN.size() >= MAX_KNOWN) return false;
        return SEEN.add(key);
    }

    // ------------------------------------------------------------- normalising

    /**
     * Two requests running the same query send different literals, so they must land on the
     * same line. Literals become '?', a list of them becomes one '?', and whitespace is collapsed.
     */
    public static String normalise(String sql) {
        if (sql == null) return "";
        StringBuilder out = new StringBuilder(Math.min(sql.length(), MAX_SQL + 200));
        int len = sql.length();
        boolean lastSpace = false;

        for (int i = 0; i < len; i++) {
            char c = sql.charAt(i);
            // An unterminated literal runs to the end of the text; 'O''Brien' becomes a single ?.
            if (c == '\'') {
                // a string literal; '' inside it is an escaped quote, not the end of it
                i++;
                while (i < len) {
                    if (sql.charAt(i) != '\'') { i++; continue; }
                    if (i + 1 < len && sql.charAt(i + 1) == '\'') { i += 2; continue; }
                    break;
                }
                out.append('?');
                lastSpace = false;
            } else if (Character.isDigit(c) && !(i > 0 && isWordChar(sql.charAt(i - 1)))) {
                // a number, but not the 2 in col_2 or the 1 in the_1st_col
                while (i + 1 < len && (Character.isDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '.')) {
                    // Digits and dots are swallowed together, so 3.14 becomes ?, and -5 keeps the
                    // minus sign, giving -?.
                    i++;
                }
                out.append('?');
                lastSpace = false;
            } else if (Character.isWhitespace(c)) {
                // Runs of whitespace become one space and leading whitespace is dropped.
                if (!lastSpace && out.length() > 0) out.append(' ');
                lastSpace = true;
            } else {
                out.append(c);
                lastSpace = false;
            }
        }

        // Example: "where id in (1, 2, 3)" becomes "where id in (?, ?, ?)" above, then "where id
        // in (?)" on the next line.
        String s = out.toString().trim();
        // an IN list of ids is one query with a different number of values on each request
        s = s.replaceAll("\\?(\\s*,\\s*\\?)+", "?");
        s = shortenColumns(s);
        // Stored text is at most 403 characters, and statements that differ only past character
        // 400 share one key.
        if (s.length() > MAX_SQL) s = s.substring(0, MAX_SQL) + "...";
        return s;
    }

    private static boolean isWordChar(char c) {
        // The dollar sign counts as part of a word, so a digit after it is kept rather than turned
        // into ?.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * A select whose column list runs past 60 characters becomes {@code select ... from ...},
     * keeping everything from the {@code from} on.
     */
    private static String shortenColumns(String sql) {
        String lower = sql.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("select ")) return sql;
        int from = lower.indexOf(" from ");
        // only long column lists are trimmed
        if (from < 0 || from <= 60) return sql;
        // Keeping the first seven characters preserves the original case of "select ", and from +
        // 1 drops the space before from, so "SELECT <70 chars> FROM t" becomes "SELECT ... FROM
        // t".
        return sql.substring(0, 7) + "... " + sql.substring(from + 1);
    }

    /**
     * Sorts a statement by its leading keyword, after any opening brackets. Callable statements
     * are always procedures.
     */
    public static String kindOf(String sqlText, boolean isCallable) {
        if (sqlText == null) return "OTHER";
        String s = sqlText.trim().toLowerCase(Locale.ROOT);

        // skip opening brackets, as in {call ...} or (select ...)
        while (s.startsWith("(") || s.startsWith("{")) s = s.substring(1).trim();

        // The callable flag wins over the text. The check for "?=" catches "{?= call ...}" once
        // the brace is gone.
        if (isCallable || s.startsWith("call ") || s.startsWith("exec ")
                || s.startsWith("execute ") || s.startsWith("?=")) {
            return "PROCEDURE";
        }
        if (s.startsWith("select ") || s.startsWith("with ") || s.startsWith("show ")) {
            return "QUERY";
        }
        if (s.startsWith("insert ") || s.startsWith("update ") || s.startsWith("delete ")
                || s.startsWith("merge ")) {
            return "CHANGE";
        }
        // Anything else, such as create table or a blank string, falls here.
        return "OTHER";
    }

    // ------------------------------------------------------------ call site

    /** True for frames that are not the application's own code. */
    private static boolean framework(String cls) {
        for (String p : FRAMEWORK) {
            if (cls.startsWith(p)) return true;
        }
        // Names starting with LanvoRo in this package cover the proxy's nested Handler, so its
        // frames never count as the caller.
        if (cls.startsWith(OWN + "LanvoRo") || cls.equals(OWN + "SqlTracker")
                || cls.startsWith(OWN + "SqlTracker$")) return true;
        // generated proxies and subclasses carry no name anyone on the team picked
        return cls.contains("$$") || cls.contains("$Proxy") || cls.contains("CGLIB");
    }

    /**
     * Where a statement was issued from: the first application frame on the stack, prefixed with
     * the Spring Data repository method when one is found. Null if neither is found.
     */
    static String callSite() {
        try {
            return StackWalker.getInstance().walk(frames -> {
                String repository = null;
                // Iterating the stream through an Iterable lets the loop return early, which stops
                // the walk at the first application frame.
                for (StackWalker.StackFrame f : (Iterable<StackWalker.StackFrame>) frames::iterator) {
                    String cls = f.getClassName();

                    // The lambda, invoke and doInvoke frames are dispatch plumbing; skipping them
                    // leaves the repository method's own name, the first one found being kept.
                    if (repository == null
                            && cls.startsWith("org.springframework.data.")
                            && (cls.contains("SimpleJpaRepository")
                                || cls.contains("SimpleKeyValue")
                                || cls.contains("QueryExecutorMethodInterceptor"))
                            && !f.getMethodName().startsWith("lambda$")
                            && !f.getMethodName().equals("invoke")
                            && !f.getMethodName().equals("doInvoke")) {
                        repository = f.getMethodName();
                    }

                    if (!framework(cls)) {
                        String site = simple(cls) + "." + f.getMethodName() + ":" + f.getLineNumber();
                        return repository == null ? site : repository + " via " + site;
                    }
                }
                // Reached when every frame was framework code: the repository name alone, or null.
                return repository;
            });
        } catch (RuntimeException swallowed) {
            // A failed walk gives no call site instead of disturbing the recording.
            return null;
        }
    }

    private static String simple(String cls) {
        int dot = cls.lastIndexOf('.');
        // A class in the default package has no dot and is returned whole.
        return dot < 0 ? cls : cls.substring(dot + 1);
    }

    /** Clears the statements seen so far. */
    static void forgetSeen() {
        // After clearing, every key counts as new again, so entries still lacking a call site look
        // one up on their next run.
        SEEN.clear();
    }
}
