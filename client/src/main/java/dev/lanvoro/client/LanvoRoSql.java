/*
 * Wraps a DataSource in a JDK dynamic proxy whose one Handler class takes three roles, chosen by
 * Kind. The pool proxy wraps each Connection it returns. The connection proxy wraps each
 * Statement, PreparedStatement or CallableStatement it creates. The statement proxy times every
 * execute call and passes the SQL text and duration to SqlTracker.record. For prepared and
 * callable statements the SQL travels with the statement's handler; for plain ones it is taken
 * from the execute argument or the first queued batch entry.
 */
package dev.lanvoro.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.sql.DataSource;

/**
 * Watches the SQL a request runs. It wraps the application's DataSource in a dynamic proxy, and
 * the connections and statements it hands out in proxies too, so every statement that executes
 * passes through here, gets its time measured and is handed to {@link SqlTracker}.
 */
public final class LanvoRoSql {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LanvoRoSql() {}

    /** Returns a measuring proxy around the pool, or the pool unchanged if it is null or already wrapped. */
    public static DataSource wrap(DataSource ds) {
        if (ds == null) return null;
        // Testing the handler type, not just the proxy class, means a proxy made by another
        // library still gets wrapped, while a pool already wrapped here is returned as is, so
        // statements are never timed twice.
        if (Proxy.isProxyClass(ds.getClass()) && Proxy.getInvocationHandler(ds) instanceof Handler) {
            return ds; // already wrapped, don't wrap again
        }
        // A class from the bootstrap loader reports a null loader, so this falls back to this
        // class's own loader, which can see DataSource and Handler.
        ClassLoader loader = ds.getClass().getClassLoader() != null
                ? ds.getClass().getClassLoader() : LanvoRoSql.class.getClassLoader();
        // The proxy implements every public interface of the pool's class, not only DataSource, so
        // a cast to any of them still succeeds on the proxy.
        return (DataSource) Proxy.newProxyInstance(
                loader, interfaces(ds, DataSource.class), new Handler(ds, Kind.DATA_SOURCE, null, false));
    }

    /** A proxy only implements interfaces, so take every public one the object's class implements. */
    private static Class<?>[] interfaces(Object o, Class<?> required) {
        // The set keeps the required interface first and drops any interface listed at two levels
        // of the hierarchy; Proxy.newProxyInstance throws IllegalArgumentException on repeated
        // interfaces.
        LinkedHashSet<Class<?>> set = new LinkedHashSet<>();
        set.add(required);
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                // Non-public interfaces are left out because a proxy can only combine them when
                // they share one package and loader.
                if (Modifier.isPublic(i.getModifiers())) set.add(i);
            }
        }
        return set.toArray(new Class<?>[0]);
    }

    private enum Kind { DATA_SOURCE, CONNECTION, STATEMENT }

    private static final class Handler implements InvocationHandler {
        private final Object target;
        private final Kind kind;
        private final String sql;           // fixed when prepareStatement(sql) or prepareCall(sql) made this statement
        private final boolean callable;
        /**
         * Text queued by addBatch(String) on a plain statement, created on first use, holding at
         * most 50 entries, and dropped by clearBatch and after any execute call whose name
         * contains Batch.
         */
        private List<String> batch;

        Handler(Object target, Kind kind, String sql, boolean callable) {
            this.target = target;
            this.kind = kind;
            this.sql = sql;
            this.callable = callable;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // equals and hashCode answer by the proxy's own identity
            if (name.equals("equals") && args != null && args.length == 1) return proxy == args[0];
            if (name.equals("hashCode") && (args == null || args.length == 0)) return System.identityHashCode(proxy);

            switch (kind) {
                case DATA_SOURCE:
                    if (name.equals("getConnection")) {
                        Connection conn = (Connection) call(method, args);
                        // A null connection is passed back as null, since proxyOf needs a real
                        // object to read a class from.
                        return conn == null ? null
                                : proxyOf(conn, Connection.class, new Handler(conn, Kind.CONNECTION, null, false));
                    }
                    return call(method, args);

                case CONNECTION:
                    // the SQL of a prepared or callable statement is fixed here, so keep it with the statement
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        if (name.equals("prepareStatement")) {
                            PreparedStatement ps = (PreparedStatement) call(method, args);
                            return ps == null ? null : proxyOf(ps, PreparedStatement.class,
                                    new Handler(ps, Kind.STATEMENT, (String) args[0], false));
                        }
                        if (name.equals("prepareCall")) {
                            CallableStatement cs = (CallableStatement) call(method, args);
                            return cs == null ? null : proxyOf(cs, CallableStatement.class,
                                    new Handler(cs, Kind.STATEMENT, (String) args[0], true));
                        }
                    }
                    // Statements from createStatement get no fixed SQL; each execute call supplies
                    // its own.
                    if (name.equals("createStatement")) {
                        Statement s = (Statement) call(method, args);
                        return s == null ? null
                                : proxyOf(s, Statement.class, new Handler(s, Kind.STATEMENT, null, false));
                    }
                    return call(method, args);

                default: // STATEMENT
                    // Only plain statements queue text here; addBatch() on a prepared statement
                    // reuses its fixed SQL. The call still reaches the target further down.
                    if (name.equals("addBatch") && sql == null && args != null && args.length == 1
                            && args[0] instanceof String) {
                        if (batch == null) batch = new ArrayList<>();
                        if (batch.size() < 50) batch.add((String) args[0]); // cap a runaway loop's memory
                    }
                    if (name.equals("clearBatch")) batch = null;
                    // Matches execute, executeQuery, executeUpdate, executeBatch and their large
                    // variants alike.
                    if (name.startsWith("execute")) {
                        // Example: a plain statement given addBatch("insert a"), then
                        // addBatch("insert b"), then executeBatch() records "insert a" once,
                        // carrying the whole batch's time.
                        String sqlText = sql != null ? sql
                                : (args != null && args.length > 0 && args[0] instanceof String)
                                        ? (String) args[0]
                                        : firstBatch();
                        // The difference in nanoseconds divided by 1,000,000.0 gives fractional
                        // milliseconds, so 2,500,000 ns becomes 2.5 ms.
                        long t0 = System.nanoTime();
                        try {
                            return call(method, args);
                        } finally {
                            // Because this runs in finally, a statement that throws is still
                            // recorded, with the time until the failure; when no SQL text is
                            // known, nothing is recorded.
                            if (sqlText != null) {
                                SqlTracker.record(sqlText, callable, (System.nanoTime() - t0) / 1_000_000.0);
                            }
                            // The batch is cleared even when the batch call fails, so the next
                            // batch names its own first statement.
                            if (name.contains("Batch")) batch = null;
                        }
                    }
                    return call(method, args);
            }
        }

        /** The first SQL added to the current batch, or null. */
        private String firstBatch() {
            return (batch != null && !batch.isEmpty()) ? batch.get(0) : null;
        }

        private Object call(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause lets the caller see the driver's SQLException itself; a
                // checked InvocationTargetException escaping the handler would reach the caller as
                // UndeclaredThrowableException.
                throw e.getCause(); // the host's own exception, not the wrapper
            }
        }

        /** Wraps a statement or a connection so the things it hands back measure too. */
        @SuppressWarnings("unchecked")
        private <T> T proxyOf(Object obj, Class<T> iface, Handler handler) {
            ClassLoader loader = obj.getClass().getClassLoader() != null
                    ? obj.getClass().getClassLoader() : LanvoRoSql.class.getClassLoader();
            try {
                // Statements and connections get the same all-public-interfaces treatment as the
                // pool, so driver-specific casts keep working.
                return (T) Proxy.newProxyInstance(loader, interfaces(obj, iface), handler);
            } catch (IllegalArgumentException e) {
                // a driver class the proxy machinery won't take, hand back the real object
                return (T) obj;
            }
        }
    }
}
