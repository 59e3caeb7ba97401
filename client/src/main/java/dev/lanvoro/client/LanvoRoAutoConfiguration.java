/*
 * Wires the SDK into a servlet Spring Boot application, but only once the Configured condition
 * finds both an address and a key. The setup builds one LanvoRoClient from environment settings,
 * then registers three pieces around it: an outermost timing filter, a CORS filter that admits
 * only the LanvoRo origin, and a post-processor that wraps DataSource beans for SQL timing. A
 * database agent thread starts only when opted in. After startup, the nested RouteReporting
 * listener reports the real port, the mapped routes and the OpenAPI document, and it may start the
 * Try it relay. Every setting goes through read, which shares the WARNED set so each warning
 * prints once per process.
 */
package dev.lanvoro.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Turns the SDK on in a Spring Boot service. Nothing runs unless both {@code lanvoro.url}
 * and {@code lanvoro.key} are set.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Conditional(LanvoRoAutoConfiguration.Configured.class)
public class LanvoRoAutoConfiguration {

    /**
     * Keys already warned about, shared by all reads and by Configured. add returns true only the
     * first time a key is added, and that is what limits each message to a single print.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /** Reads one setting, warning once when it points to an environment variable that is not set. */
    static String read(Environment env, String name) {
        // Passes null as the fallback, so callers must handle a null result; Configured treats
        // null as a missing setting.
        return read(env, name, null);
    }

    static String read(Environment env, String name, String fallback) {
        // The lookup goes through env::getProperty. The callback only prints, and WARNED.add keeps
        // that print to once per key even though the same key is read many times during startup.
        return LanvoRoClient.setting(env::getProperty, name, fallback, (key, variable) -> {
            if (WARNED.add(key)) {
                System.err.println("[LanvoRo] " + key + " points to an environment variable that is not set on this server ("
                        + variable + "). Set it, or write it as ${NAME:default} to give it a default. Ignoring this setting.");
            }
        });
    }

    /** Passes a non-blank lanvoro.proxy on as a system property, unless one is already set. */
    static void applyProxy(Environment env) {
        String proxy = read(env, "lanvoro.proxy");
        // A system property that is already set wins over the setting. Both lanvoRoClient and the
        // database listener call this, so the second call finds the property set and does nothing.
        if (proxy != null && !proxy.isBlank() && System.getProperty("lanvoro.proxy") == null) {
            System.setProperty("lanvoro.proxy", proxy.trim());
        }
    }

    /**
     * The context calls close on the client at shutdown. ConditionalOnMissingBean lets an
     * application supply its own client instead.
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnMissingBean
    public LanvoRoClient lanvoRoClient(Environment env) {
        applyProxy(env);
        String serviceName = read(env, "lanvoro.service-name");
        if (serviceName == null || serviceName.isBlank()) {
            // The service name falls back to spring.application.name, then to "app".
            serviceName = read(env, "spring.application.name", "app");
        }
        // Keep dev and live as separate services, so one never hides the other.
        String envName = firstWord(read(env, "lanvoro.environment"));
        // The suffix is applied only when an environment is named and lanvoro.environment-suffix
        // is not false; it defaults to "true". For example, lanvoro.environment=dev,eu gives
        // "dev".
        if (envName != null && !envName.isBlank()
                && Boolean.parseBoolean(read(env, "lanvoro.environment-suffix", "true"))) {
            serviceName = LanvoRoClient.nameWithEnvironment(serviceName, envName);
        }

        LanvoRoClient client = new LanvoRoClient(
                read(env, "lanvoro.url"),
                read(env, "lanvoro.key"),
                serviceName
        );
        client.licence(read(env, "lanvoro.licence-key"), read(env, "lanvoro.service-id"));
        client.privacy(read(env, "lanvoro.privacy"));
        // Sampling: rate, per-second cap and the slow-request threshold.
        client.sampling(
                LanvoRoClient.number(read(env, "lanvoro.sample-rate"), 1.0),
                (int) LanvoRoClient.number(read(env, "lanvoro.max-events-per-second"), 0),
                LanvoRoClient.number(read(env, "lanvoro.keep-slow-ms"), 1000));
        // isStrict is read after privacy has been applied, so the notice reflects lanvoro.privacy.
        if (client.isStrict()) {
            System.out.println("[LanvoRo] strict privacy is on: paths are sent as routes, no bodies, no error text, no Try it relay");
        }
        // Port, version and environment describe this deployment.
        client.port(read(env, "server.port"));
        // An explicit lanvoro.version wins; otherwise the version comes from the main class's jar
        // manifest, which may be null.
        String version = read(env, "lanvoro.version");
        if (version == null || version.isBlank()) {
            version = mainJarVersion();
        }
        client.version(version);
        // The tag is the first word of lanvoro.environment, or else the first active profile. For
        // example, spring.profiles.active=staging, local gives "staging". The "" fallback keeps
        // split from seeing null, and a blank value leaves the tag null.
        String envTag = firstWord(read(env, "lanvoro.environment"));
        if (envTag == null || envTag.isBlank()) {
            String profile = read(env, "spring.profiles.active", "");
            envTag = profile.isBlank() ? null : profile.split(",")[0].trim();
        }
        client.environment(envTag);
        return client;
    }

    /**
     * Keeps the text before the first comma, trimmed: " dev , eu" gives "dev". Null, or an empty
     * first word, gives null, so callers can test for null alone.
     */
    static String firstWord(String value) {
        if (value == null) return null;
        String first = value.split(",")[0].trim();
        return first.isEmpty() ? null : first;
    }

    /** The implementation-version of the class that holds main(), read from its jar manifest. */
    static String mainJarVersion() {
        try {
            // sun.java.command holds the main class followed by the arguments, so the first
            // space-separated token is the class. A -jar launch puts a jar path there instead,
            // which returns null.
            String cmd = System.getProperty("sun.java.command", "");
            String mainClass = cmd.split(" ")[0];
            if (mainClass.isEmpty() || mainClass.endsWith(".jar")) return null;
            // Passing false loads the class without running its static initializers. Any failure,
            // such as an unknown class, falls to the catch and yields null.
            Class<?> boot = Class.forName(mainClass, false, Thread.currentThread().getContextClassLoader());
            Package pkg = boot.getPackage();
            return pkg == null ? null : pkg.getImplementationVersion();
        } catch (Throwable t) {
            return null;
        }
    }

    @Bean
    @ConditionalOnMissingBean(name = "lanvoRoFilter")
    public FilterRegistrationBean<LanvoRoFilter> lanvoRoFilter(LanvoRoClient client, Environment env) {
        // Body and SQL capture default to on, and static-file tracking defaults to off; each is
        // parsed from text, so anything other than "true" counts as false.
        boolean captureBodies = Boolean.parseBoolean(read(env, "lanvoro.capture-bodies", "true"));
        LanvoRoFilter filter = new LanvoRoFilter(client, captureBodies)
                .captureSql(Boolean.parseBoolean(read(env, "lanvoro.capture-sql", "true")))
                .trackStaticFiles(Boolean.parseBoolean(read(env, "lanvoro.track-static-files", "false")));
        FilterRegistrationBean<LanvoRoFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE); // outermost, so the timing is whole
        return registration;
    }

    /**
     * Lets the LanvoRo origin call this service from a browser. It is open only to that one
     * origin, never to the open web, and answers preflights on its own.
     */
    @Bean
    @ConditionalOnMissingBean(name = "lanvoRoTryItCors")
    public FilterRegistrationBean<TryItCors> lanvoRoTryItCors(Environment env) {
        // When allow-try-it is false, or lanvoro.url has no usable origin, TryItCors receives null
        // and passes every request through untouched.
        boolean allowed = Boolean.parseBoolean(read(env, "lanvoro.allow-try-it", "true"));
        FilterRegistrationBean<TryItCors> registration = new FilterRegistrationBean<>(
                new TryItCors(allowed ? originOf(read(env, "lanvoro.url")) : null));
        registration.setName("lanvoRoTryItCors");
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 1); // just inside the LanvoRo filter
        return registration;
    }

    /**
     * Runs only when lanvoro.database-access=true. At ApplicationReadyEvent it checks four things
     * in order: strict privacy, the token, production, and a single DataSource. Each refusal
     * prints a reason and returns, and the catch stops a RuntimeException from failing startup.
     */
    @Bean
    @ConditionalOnProperty(prefix = "lanvoro", name = "database-access", havingValue = "true")
    public ApplicationListener<ApplicationReadyEvent> lanvoRoDatabaseAccess(Environment env,
                                                                            org.springframework.beans.factory.ObjectProvider<javax.sql.DataSource> dataSource) {
        return event -> {
            try {
            applyProxy(env);
            // Off under strict privacy, however it got switched on.
            if ("strict".equalsIgnoreCase(String.valueOf(read(env, "lanvoro.privacy")).trim())) {
                System.err.println("[LanvoRo] database access is not started: lanvoro.privacy=strict.");
                return;
            }
            String token = read(env, "lanvoro.database-token");
            // Only a null token stops here. The token is trimmed when it is handed to the agent.
            if (token == null) {
                System.err.println("[LanvoRo] lanvoro.database-access=true but lanvoro.database-token is empty. "
                        + "Make a token on the LanvoRo Database page (Through a connector).");
                return;
            }
            // Never in production. Point the stand-alone connector at a read-only account instead.
            String envName = firstWord(read(env, "lanvoro.environment"));
            if (envName == null) envName = firstWord(read(env, "spring.profiles.active"));
            // Lowercasing with Locale.ROOT lets "PROD" or "Live" match whatever the default locale
            // is. The active profile is checked only when lanvoro.environment gives nothing.
            if (envName != null && Set.of("prod", "production", "prd", "live")
                    .contains(envName.toLowerCase(java.util.Locale.ROOT))) {
                System.err.println("[LanvoRo] database access is not started in production (" + envName + "). "
                        + "Use the stand-alone connector with a read-only account if you really need it.");
                return;
            }
            // getIfUnique returns null both when there is no DataSource and when there are several
            // with none marked primary.
            javax.sql.DataSource ds = dataSource.getIfUnique();
            if (ds == null) {
                System.err.println("[LanvoRo] lanvoro.database-access=true but this service has no single DataSource, "
                        + "so there is no database to share.");
                return;
            }
            boolean writes = Boolean.parseBoolean(read(env, "lanvoro.database-allow-writes", "false"));
            String service = read(env, "lanvoro.service-name");
            // This name falls back to spring.application.name, then to "service", and has no
            // environment suffix, unlike the client's name.
            if (service == null) service = read(env, "spring.application.name", "service");
            // The agent is given ds::getConnection rather than an open connection, so it can
            // obtain connections itself. Writes stay off unless lanvoro.database-allow-writes is
            // true.
            LanvoRoDb.Agent agent = new LanvoRoDb.Agent(read(env, "lanvoro.url"), token.trim(),
                    ds::getConnection, writes, "service " + service);
            Thread t = new Thread(agent, "lanvoro-db-agent");
            // As a daemon thread, it does not keep the JVM running after the application stops.
            t.setDaemon(true);
            t.start();
            System.out.println("[LanvoRo] database access on: the LanvoRo Database page can use this service's database"
                    + (writes ? " (changes allowed)" : " (read-only)"));
            } catch (RuntimeException e) {
                // a database mishap must never keep the application from starting
                System.err.println("[LanvoRo] database access could not start: " + e.getMessage());
            }
        };
    }

    /** Times SQL by wrapping the app's own DataSource beans. */
    @Bean
    @ConditionalOnProperty(prefix = "lanvoro", name = "capture-sql", havingValue = "true", matchIfMissing = true)
    static org.springframework.beans.factory.config.BeanPostProcessor lanvoRoDataSourceTimer() {
        // The bean method is static, so Spring can create this post-processor early without first
        // building the configuration class. It applies only when capture-sql is true or unset.
        return new org.springframework.beans.factory.config.BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String name) {
                // Scoped proxies are skipped, so only their target beans get wrapped. Every other
                // DataSource bean is replaced by whatever LanvoRoSql.wrap returns.
                if (bean instanceof javax.sql.DataSource && !(bean instanceof org.springframework.aop.scope.ScopedObject)) {
                    return LanvoRoSql.wrap((javax.sql.DataSource) bean);
                }
                return bean;
            }
        };
    }

    /* ---- Route reporting: the routes of this service ---- */

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @Conditional(LanvoRoAutoConfiguration.Configured.class)
    @ConditionalOnClass(name = "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping")
    @SuppressWarnings("unchecked")
    static class RouteReporting {

        @Bean
        ApplicationListener<ApplicationReadyEvent>
        lanvoRoRouteReporter(org.springframework.beans.factory.ObjectProvider<LanvoRoClient> clientProvider) {
            // ApplicationReadyEvent comes after the web server has started, so the real port is
            // known by then.
            return event -> {
                try {
                // Does nothing when no client bean exists, for example when the client's own
                // conditions did not match.
                LanvoRoClient client = clientProvider.getIfAvailable();
                if (client == null) return;
                Environment env = event.getApplicationContext().getEnvironment();

                // The port the server really opened, and the context path everything mounts under.
                String actualPort = env.getProperty("local.server.port");
                // The context path defaults to "" and is sent even when the port is unknown.
                String contextPath = read(env, "server.servlet.context-path", "");
                client.basePath(contextPath);
                // When local.server.port is absent or blank, the heartbeat, relay and OpenAPI
                // steps below are all skipped.
                if (actualPort != null && !actualPort.isBlank()) {
                    client.port(actualPort);
                    // Report the real address at once.
                    client.heartbeatNow();
                }

                // Each entry is a pair of method and pattern.
                java.util.List<String[]> routes = new java.util.ArrayList<>();
                for (RequestMappingHandlerMapping mapping : event.getApplicationContext().getBeansOfType(RequestMappingHandlerMapping.class).values()) {
                    for (org.springframework.web.servlet.mvc.method.RequestMappingInfo info : mapping.getHandlerMethods().keySet()) {
                        Set<String> patterns = info.getPatternValues();
                        Set<RequestMethod> methods = info.getMethodsCondition().getMethods();
                        for (String p : patterns) {
                            // Leaves out the error page, actuator endpoints and API-doc or Swagger
                            // paths, so only the application's own routes are reported.
                            if (p.equals("/error") || p.startsWith("/actuator") || p.startsWith("/v3/api-docs") || p.startsWith("/swagger")) continue;
                            // A mapping with no method condition is reported once as GET. For
                            // example, @RequestMapping("/a") gives {"GET","/a"}, while one mapping
                            // with GET and POST gives two entries.
                            if (methods.isEmpty()) routes.add(new String[]{"GET", p});
                            for (RequestMethod m : methods) routes.add(new String[]{m.name(), p});
                        }
                    }
                }
                // Nothing is sent when no routes were found.
                if (!routes.isEmpty()) client.registerEndpoints(routes);

                // The Try it relay: off unless lanvoro.try-it-relay is true, and never in production.
                if (actualPort != null && !actualPort.isBlank()
                        && Boolean.parseBoolean(read(env, "lanvoro.try-it-relay", "false"))) {
                    String envName = firstWord(read(env, "lanvoro.environment"));
                    // This uses the same production test as the database listener:
                    // lanvoro.environment first, then the first active profile.
                    if (envName == null) envName = firstWord(read(env, "spring.profiles.active"));
                    if (envName != null && Set.of("prod", "production", "prd", "live")
                            .contains(envName.toLowerCase(java.util.Locale.ROOT))) {
                        System.err.println("[LanvoRo] lanvoro.try-it-relay is not started in production (" + envName + ").");
                    } else {
                    boolean https = "true".equalsIgnoreCase(
                            read(env, "server.ssl.enabled", "false"));
                    // The relay gets a localhost base URL with its scheme taken from
                    // server.ssl.enabled, plus the port as an int. A port that is not a number
                    // throws NumberFormatException, which the catch below reports.
                    client.startTryItRelay((https ? "https" : "http") + "://localhost:" + actualPort.trim(),
                            Integer.parseInt(actualPort.trim()));
                    }
                }

                // Send the service's own OpenAPI document.
                if (actualPort != null && !actualPort.isBlank()
                        && Boolean.parseBoolean(read(env, "lanvoro.send-openapi", "true"))) {
                    String docsPath = read(env, "springdoc.api-docs.path", "/v3/api-docs");
                    if (!docsPath.startsWith("/")) docsPath = "/" + docsPath;
                    String ctx = contextPath == null ? "" : contextPath.trim();
                    while (ctx.endsWith("/")) ctx = ctx.substring(0, ctx.length() - 1);
                    if (!ctx.isEmpty() && !ctx.startsWith("/")) ctx = "/" + ctx;
                    boolean https = "true".equalsIgnoreCase(read(env, "server.ssl.enabled", "false"));
                    String url = (https ? "https" : "http") + "://localhost:" + actualPort.trim() + ctx + docsPath;
                    client.pushOwnSpec(url);
                }
                } catch (RuntimeException e) {
                    // route and contract reporting is optional: a mishap must not keep
                    // the application from starting, and is said
                    System.err.println("[LanvoRo] route reporting could not run: " + e);
                }
            };
        }
    }

    /** True when there is both an address and a key to send with. */
    static final class Configured implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Environment env = context.getEnvironment();
            // Both values must resolve to non-null; blank values are not tested here.
            String url = read(env, "lanvoro.url");
            String key = read(env, "lanvoro.key");
            if (url != null && key != null) return true;
            // Say why, once, when a setting is present but resolves to nothing.
            if ((env.containsProperty("lanvoro.url") || env.containsProperty("lanvoro.key"))
                    && WARNED.add("switched-off")) {
                // Names the url when it is missing, and otherwise the key.
                System.err.println("[LanvoRo] switched off: " + (url == null ? "lanvoro.url" : "lanvoro.key")
                        + " has no value. Set the environment variable it refers to (for example LANVORO_API_KEY=alk_...) on this server.");
            }
            return false;
        }
    }

    /** The origin worth letting in: scheme, host and port, and nothing more. */
    static String originOf(String url) {
        if (url == null || url.isBlank()) return null;
        try {
            java.net.URI u = java.net.URI.create(url.trim());
            if (u.getScheme() == null || u.getHost() == null) return null;
            String scheme = u.getScheme().toLowerCase(java.util.Locale.ROOT);
            int port = u.getPort();
            // getPort is -1 when no port is written, and that case counts as the default port too.
            boolean defaultPort = port < 0
                    || (scheme.equals("https") && port == 443)
                    || (scheme.equals("http") && port == 80);
            return scheme + "://" + u.getHost().toLowerCase(java.util.Locale.ROOT) + (defaultPort ? "" : ":" + port);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Allows the LanvoRo origin to call this service from a browser, and nothing else. */
    static final class TryItCors implements jakarta.servlet.Filter {
        /**
         * When this is null, the filter is switched off and only passes requests along.
         */
        private final String origin;

        TryItCors(String origin) {
            this.origin = origin;
        }

        @Override
        public void doFilter(jakarta.servlet.ServletRequest request, jakarta.servlet.ServletResponse response,
                             jakarta.servlet.FilterChain chain) throws java.io.IOException, jakarta.servlet.ServletException {
            // Requests that are not HTTP, or any request while the filter is off, go on unchanged.
            if (origin == null
                    || !(request instanceof jakarta.servlet.http.HttpServletRequest req)
                    || !(response instanceof jakarta.servlet.http.HttpServletResponse res)) {
                chain.doFilter(request, response);
                return;
            }
            String from = req.getHeader("Origin");
            // The comparison ignores case, and the header value itself is echoed back below.
            if (from == null || !from.equalsIgnoreCase(origin)) {
                // Not from LanvoRo: leave it alone, so the browser's own rule still holds.
                chain.doFilter(request, response);
                return;
            }
            res.setHeader("Access-Control-Allow-Origin", from);
            // Vary: Origin stops caches from serving this response to a different origin.
            res.addHeader("Vary", "Origin");
            res.setHeader("Access-Control-Expose-Headers", "*");

            // A preflight is an OPTIONS request that carries Access-Control-Request-Method. A
            // plain OPTIONS request without that header goes on to the application.
            boolean preflight = "OPTIONS".equalsIgnoreCase(req.getMethod())
                    && req.getHeader("Access-Control-Request-Method") != null;
            if (preflight) {
                res.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS");
                String asked = req.getHeader("Access-Control-Request-Headers");
                // Mirror whatever was asked for, so a custom header never blocks the call.
                if (asked != null && !asked.isBlank()) {
                    res.setHeader("Access-Control-Allow-Headers", asked);
                }
                // A private network grant is given only when the browser asks for it.
                if (req.getHeader("Access-Control-Request-Private-Network") != null) {
                    res.setHeader("Access-Control-Allow-Private-Network", "true");
                }
                // Browsers may cache this preflight answer for 600 seconds.
                res.setHeader("Access-Control-Max-Age", "600");
                res.setStatus(jakarta.servlet.http.HttpServletResponse.SC_NO_CONTENT);
                return; // answer the preflight here, without passing it on
            }
            // A matching request that is not a preflight still reaches the application, carrying
            // the CORS headers set above.
            chain.doFilter(request, response);
        }
    }
}
