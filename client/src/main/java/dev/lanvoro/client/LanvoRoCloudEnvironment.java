/*
 * Pulls connection settings for a database, Kafka, RabbitMQ and Redis from a remote endpoint while
 * Spring Boot prepares the environment, and installs them as the highest-precedence property
 * source. The entry method reads the request from the service's own properties and stops on
 * production or missing url or key. It then asks plan which requested services can be taken over,
 * given what the service already configures. Only those are fetched over HTTP, filtered by
 * restrict, and extended by overrides and healthSwitches so that more specific keys and unused
 * health indicators do not undo them. A static one-minute cache lets a repeated request in the
 * same class loader skip the call, and every failure ends in a printed message with the settings
 * left untouched.
 */
package dev.lanvoro.client;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * Runs once when the service starts, before its beans build. If the service named the LanvoRo
 * services in lanvoro.cloud, it asks LanvoRo for coordinates and injects them at the top of the
 * environment. Nothing is written to disk.
 *
 * <p>Settings from LanvoRo win over the service's own settings of the same name. A service whose
 * own setup cannot be combined with them (a JNDI database, its own SSL settings, Redis Sentinel or
 * Cluster, ...) is left alone for that part.
 *
 * <p>The whole pass is best-effort: on any failure the service starts with its own settings.
 */
public class LanvoRoCloudEnvironment implements EnvironmentPostProcessor, Ordered {

    /**
     * Name of the injected MapPropertySource, so it can be found in the environment's property
     * sources by that name.
     */
    static final String SOURCE = "lanvoroCloud";
    /**
     * Fixed order of the known services: services returns this list for the switch-on words and
     * keeps only its members otherwise.
     */
    private static final List<String> ALL = List.of("database", "streams", "queue", "cache");
    /**
     * Compared after trimming and lower-casing, so "Prod" matches while "production-eu" does not.
     */
    private static final Set<String> PRODUCTION = Set.of("prod", "production", "prd", "live");

    /**
     * These three fields form the fetch cache and are shared statically. A hit needs the same
     * request key, non-null values and an age under 60 000 ms. They are written one after another,
     * not as a unit.
     */
    private static volatile String lastKey;
    private static volatile Map<String, Object> lastValues;
    private static volatile long lastAt;

    /**
     * Serves both as the class plan probes on the classpath and as the driver name that overrides
     * writes.
     */
    private static final String PG_DRIVER = "org.postgresql.Driver";
    private static final String PG_DIALECT = "org.hibernate.dialect.PostgreSQLDialect";
    /**
     * Captures the string value of the first "error" or "message" field and allows backslash
     * escapes inside it, so {"error":"bad \"key\""} yields bad \"key\", which errorMessage turns
     * into bad "key".
     */
    private static final Pattern ERROR =
            Pattern.compile("\"(?:error|message)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    @Override
    public int getOrder() {
        // Runs late, after the service's own settings have been loaded.
        return Ordered.LOWEST_PRECEDENCE - 50;
    }

    /**
     * Only runtime exceptions can arrive here, because fetch handles its own checked ones;
     * catching them keeps a failure in parsing or planning from stopping startup.
     */
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment,
                                       SpringApplication application) {
        try {
            run(environment);
        } catch (RuntimeException e) {
            warn("could not load LanvoRo Cloud settings (" + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage())
                    + "). The service starts with its own settings.");
        }
    }

    /**
     * The gates run in a fixed order: request, credentials, environment, plan, fetch, filter. Each
     * one returns early and leaves the environment untouched.
     */
    private void run(ConfigurableEnvironment environment) {
        // lanvoro.enabled=false keeps every part of LanvoRo off, this one included.
        if ("false".equalsIgnoreCase(clean(environment.getProperty("lanvoro.enabled")))) {
            return;
        }
        // An empty list means the feature is switched off or nothing recognisable was named; for
        // example, "queues" matches no known service.
        List<String> requested = services(environment.getProperty("lanvoro.cloud"));
        if (requested.isEmpty()) {
            return;
        }

        // clean turns blank values into null, so a url of only spaces counts as missing.
        String url = clean(environment.getProperty("lanvoro.url"));
        String key = clean(environment.getProperty("lanvoro.key"));
        if (url == null || key == null) {
            warn("lanvoro.cloud is on, but lanvoro.url or lanvoro.key is empty. "
                    + "The service starts with its own settings.");
            return;
        }

        // The explicit setting wins and only its first token counts, so "dev, test" gives "dev";
        // the first active profile is used only when that setting is empty.
        String env = firstWord(environment.getProperty("lanvoro.environment"));
        if (env == null) {
            String[] profiles = environment.getActiveProfiles();
            if (profiles.length > 0) {
                env = profiles[0];
            }
        }
        // production(null) is false, so a service with neither setting nor profile goes ahead.
        if (production(env)) {
            say("LanvoRo Cloud is not used in production (" + env + "); the service uses its own settings.");
            return;
        }

        // The name is optional; when both properties are blank, the request carries no service
        // parameter and parse rewrites no placeholder.
        String serviceName = clean(environment.getProperty("lanvoro.service-name"));
        if (serviceName == null) {
            serviceName = clean(environment.getProperty("spring.application.name"));
        }

        // Either "system" or host:port; see proxySelector.
        String proxy = clean(environment.getProperty("lanvoro.proxy"));
        // own reads the environment live on every call, so it and ownKeys must be used before
        // addFirst, or they would see the injected values as the service's own.
        Function<String, String> own = ownValue(environment);
        Set<String> ownKeys = ownKeys(environment);

        // Services named explicitly in lanvoro.cloud may replace a database the service already has.
        Plan plan = plan(requested, listed(environment.getProperty("lanvoro.cloud")),
                own, ownKeys, LanvoRoCloudEnvironment::onClasspath);

        // Notes are printed even when other services still go ahead, one line per skipped service.
        for (String reason : plan.notes) {
            say(reason);
        }
        if (plan.use.isEmpty()) {
            return;
        }

        // The same list drives the query, the cache key and the filtering below, so a service
        // dropped by plan is neither asked for nor kept.
        List<String> onlyThese = plan.use;
        long asked = System.currentTimeMillis();
        Map<String, Object> values = fetch(url, key, onlyThese, serviceName, proxy);
        // Null means fetch has already warned; empty means the answer held no key=value lines.
        if (values == null || values.isEmpty()) {
            return;
        }
        // A cache hit measures close to zero milliseconds.
        long took = System.currentTimeMillis() - asked;

        // Drop the settings of services that are not used; settings of no service are kept.
        Map<String, Object> mine = restrict(values, onlyThese);
        // Keys of no service are always kept, so this is empty only when every returned key
        // belonged to a service that was not used.
        if (mine.isEmpty()) {
            return;
        }

        // Also write the specific keys the service sets itself, and switch off health indicators
        // for brokers nobody configures.
        mine.putAll(overrides(mine, own));
        // healthSwitches receives mine after the overrides were merged, so it sees the cloud's
        // Redis and RabbitMQ hosts.
        mine.putAll(healthSwitches(mine, own));

        // addFirst puts the coordinates above every other source, environment variables included.
        environment.getPropertySources().addFirst(new MapPropertySource(SOURCE, mine));

        // The count includes the override keys and the health switches, not only the keys returned
        // by the endpoint.
        say("LanvoRo Cloud is on: " + String.join(", ", onlyThese)
                + " now use your own services on " + host(url)
                + " (" + mine.size() + " settings in " + took
                + " ms; the service's own settings of the same name are ignored).");
    }

    /**
     * Returns null on any failure after warning, otherwise the parsed map, which may come from the
     * cache.
     */
    private static Map<String, Object> fetch(String url, String key, List<String> services,
                                             String name, String proxy) {
        // The service list goes in its order, so "cache,database" and "database,cache" are
        // different entries.
        String cacheKey = url + "|" + key + "|" + services + "|" + name;
        long now = System.currentTimeMillis();
        // Reuse the last answer to the same request for up to a minute.
        if (cacheKey.equals(lastKey) && lastValues != null && now - lastAt < 60_000) {
            // The cached map is returned as the same instance; restrict builds a new map, so run
            // does not change it.
            return lastValues;
        }

        try {
            // A redirect is not followed, so a 3xx answer falls into the non-200 branch.
            HttpClient.Builder builder = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NEVER);
            ProxySelector selector = proxySelector(proxy, url);
            if (selector != null) {
                builder.proxy(selector);
            }
            // One trailing slash is removed from the base url before the path is added. Service
            // names come from ALL and need no encoding. The name is form-encoded, so "my app"
            // becomes "my+app".
            HttpRequest request = HttpRequest.newBuilder(URI.create(
                            (url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                            + "/api/v1/cloud/connect?services=" + String.join(",", services)
                            + (name == null ? "" : "&service=" + URLEncoder.encode(name, StandardCharsets.UTF_8))))
                    .timeout(Duration.ofSeconds(10))
                    .header("X-LanvoRo-Key", key)
                    .header("Accept", "text/plain")
                    .GET()
                    .build();
            HttpResponse<String> response =
                    builder.build().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Any status other than 200 fails, 204 included, and the body is shortened to a
            // message.
            if (response.statusCode() != 200) {
                warn("LanvoRo answered " + response.statusCode() + ": "
                        + errorMessage(response.body()) + " The service starts with its own settings.");
                return null;
            }
            // Only successful answers are cached, so a failed request is tried again on the next
            // call.
            Map<String, Object> values = parse(response.body(), name);
            lastKey = cacheKey;
            lastValues = values;
            lastAt = now;
            return values;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            warn("interrupted while asking LanvoRo for the Cloud settings. The service starts with its own settings.");
        } catch (Exception e) {
            warn("LanvoRo is not reachable (" + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage())
                    + "). The service starts with its own settings.");
        }
        return null;
    }

    /**
     * Returns null for a direct connection. "system" uses the JVM default selector. Anything else
     * is split at the last colon, so "proxy.local:3128" gives host proxy.local and port 3128.
     */
    private static ProxySelector proxySelector(String proxy, String url) {
        // Never proxy an LanvoRo on localhost.
        if (proxy == null || host(url).equals("localhost") || host(url).equals("127.0.0.1")) {
            return null;
        }
        if (proxy.equalsIgnoreCase("system")) {
            return ProxySelector.getDefault();
        }
        int colon = proxy.lastIndexOf(':');
        try {
            // Without a colon, or with a colon in the first position, there is no proxy.
            return colon > 0
                    ? ProxySelector.of(new InetSocketAddress(proxy.substring(0, colon),
                                                             Integer.parseInt(proxy.substring(colon + 1).trim())))
                    : null;
        } catch (NumberFormatException e) {
            // A port that is not a number, as in "proxy:abc", also means a direct connection.
            return null;
        }
    }

    /**
     * Keeps the settings of the services in the {@code services} list, and those that belong to
     * none of the services.
     */
    static Map<String, Object> restrict(Map<String, Object> values, List<String> services) {
        // A LinkedHashMap keeps the order of the answer.
        Map<String, Object> mine = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String key = e.getKey();
            // Groups by key prefix. For example, spring.jpa.show-sql belongs to database,
            // lanvoro.cloud.topic-prefix to streams, and a key such as logging.level.root to none.
            String group = key.startsWith("spring.datasource.") || key.startsWith("spring.jpa.") ? "database"
                         : key.startsWith("spring.kafka.")
                           || key.equals("lanvoro.cloud.topic-prefix") ? "streams"
                         : key.startsWith("spring.rabbitmq.") ? "queue"
                         : key.startsWith("spring.data.redis.")
                           || key.startsWith("spring.cache.redis.") ? "cache" : null;
            if (group == null || services.contains(group)) {
                mine.put(key, e.getValue());
            }
        }
        return mine;
    }

    /**
     * Whether lanvoro.cloud names services rather than switching all of them on with true, all,
     * on or yes.
     */
    static boolean listed(String raw) {
        if (raw == null) {
            return false;
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        // Any value other than the four switch-on words counts as a list, but run only calls this
        // after services has found at least one name.
        return !(value.equals("true") || value.equals("all") || value.equals("on") || value.equals("yes"));
    }

    /**
     * use keeps the requested order; notes holds one ready-made sentence per skipped service.
     */
    static final class Plan {
        final List<String> use = new ArrayList<>();
        final List<String> notes = new ArrayList<>();
    }

    /**
     * Decides, service by service, whether LanvoRo takes it or the service's own setup is left
     * alone. A database of another kind that the service already has is only replaced when
     * lanvoro.cloud names the services explicitly.
     */
    static Plan plan(List<String> requested, boolean listed, Function<String, String> own,
                     Set<String> ownKeys, Predicate<String> classPresent) {
        // Each requested service lands in exactly one of use or notes. The predicate for class
        // presence is passed in, so the decision does not depend on a class loader.
        Plan plan = new Plan();
        for (String service : requested) {
            String skip = null;
            switch (service) {
                case "database" -> {
                    String url = own.apply("spring.datasource.url");
                    String ownDriver = own.apply("spring.datasource.driver-class-name");
                    String pool = own.apply("spring.datasource.type");
                    // The database checks stop at the first reason: driver missing, JNDI, Hikari
                    // data source class, own catalog, and only then a foreign database when the
                    // services were not named. So jdbc:mysql with lanvoro.cloud=true is kept,
                    // while lanvoro.cloud=database takes it over.
                    if (!classPresent.test(PG_DRIVER)) {
                        skip = "the PostgreSQL driver is not in the service. Add lanvoro-cloud-starter "
                             + "(it brings org.postgresql:postgresql) or that driver";
                    } else if (own.apply("spring.datasource.jndi-name") != null) {
                        skip = "the service gets its database from JNDI (spring.datasource.jndi-name)";
                    } else if (own.apply("spring.datasource.hikari.data-source-class-name") != null) {
                        skip = "the service sets spring.datasource.hikari.data-source-class-name, "
                             + "which cannot be combined with a JDBC url";
                    } else if (own.apply("spring.datasource.hikari.catalog") != null
                            || own.apply("spring.jpa.properties.hibernate.default_catalog") != null) {
                        skip = "the service sets a database catalog of its own";
                    } else if (!listed) {
                        String database = foreignDatabase(url, ownDriver, pool);
                        if (database != null) {
                            skip = "the service uses " + database + ". Its own database is kept; to use "
                                 + "the LanvoRo database anyway, name it: lanvoro.cloud=database,streams,"
                                 + "queue,cache (then the SQL scripts or migrations of the service must "
                                 + "work on PostgreSQL)";
                        }
                    }
                }
                case "streams" -> {
                    // ownKeys are normalised, so an environment variable such as
                    // SPRING_KAFKA_SSL_KEY_STORE_LOCATION also matches.
                    if (hasPrefix(ownKeys, "spring.kafka.ssl.")
                            || hasPrefix(ownKeys, "spring.kafka.properties.ssl.")) {
                        skip = "the service has its own Kafka SSL settings (spring.kafka.ssl.*), "
                             + "which would reject the LanvoRo broker. Remove them to use LanvoRo Streams";
                    }
                }
                case "queue" -> {
                    // Only the enabled and hostname-verification switches are tolerated, the latter
                    // as a property or an environment variable; a key such as
                    // spring.rabbitmq.ssl.trust-store skips the queue.
                    if (hasPrefixExcept(ownKeys, "spring.rabbitmq.ssl.", "spring.rabbitmq.ssl.enabled",
                            "spring.rabbitmq.ssl.verify-hostname", "spring.rabbitmq.ssl.verifyhostname",
                            "spring.rabbitmq.ssl.verify.hostname")) {
                        skip = "the service has its own RabbitMQ SSL trust or key store (spring.rabbitmq.ssl.*). "
                             + "Remove it to use the LanvoRo Queue";
                    }
                }
                case "cache" -> {
                    if (hasPrefix(ownKeys, "spring.data.redis.sentinel.")
                            || hasPrefix(ownKeys, "spring.data.redis.cluster.")
                            || hasPrefix(ownKeys, "spring.data.redis.ssl.bundle")) {
                        skip = "the service uses Redis Sentinel, Cluster or an SSL bundle of its own "
                             + "(spring.data.redis.*). Remove it to use the LanvoRo Cache";
                    }
                }
                // A name outside the four is always used, though services only ever returns
                // members of ALL.
                default -> {
                }
            }
            if (skip == null) {
                plan.use.add(service);
            } else {
                plan.notes.add("LanvoRo Cloud leaves " + service + " alone: " + skip + ".");
            }
        }
        return plan;
    }

    /**
     * Describes the database the service already has when it is neither PostgreSQL nor an embedded
     * H2, HSQLDB or Derby one, or its connection pool when that is not Hikari; null otherwise.
     */
    static String foreignDatabase(String explicitUrl, String explicitDriver, String pool) {
        // A url decides before the driver, and the driver is looked at only when there is no url.
        // Both are compared lower-cased and trimmed.
        String url = explicitUrl == null ? "" : explicitUrl.trim().toLowerCase(Locale.ROOT);
        String driver = explicitDriver == null ? "" : explicitDriver.trim().toLowerCase(Locale.ROOT);

        if (!url.isEmpty()) {
            if (!url.startsWith("jdbc:postgresql:") && !embedded(url)) {
                String[] parts = url.split(":");
                return "another database (" + (parts.length > 1 ? parts[0] + ":" + parts[1]
                                                                : "a non-PostgreSQL url") + ")";
            }
        } else if (!driver.isEmpty() && !driver.contains("postgresql") && !embedded(driver)) {
            // The message shows the driver in its original case, for example "another database
            // (driver com.mysql.cj.jdbc.Driver)".
            return "another database (driver " + explicitDriver.trim() + ")";
        }
        // Reached for PostgreSQL, embedded or unset databases, so then only the pool type can make
        // the database foreign.
        return typeOf(pool);
    }

    /** The configured pool, unless it is Hikari. */
    private static String typeOf(String pool) {
        // A type such as com.zaxxer.hikari.HikariDataSource contains "hikari" and is accepted, and
        // an unset type is accepted too.
        return pool == null || pool.toLowerCase(Locale.ROOT).contains("hikari")
                ? null
                : "a connection pool of its own (spring.datasource.type)";
    }

    private static boolean embedded(String text) {
        // A plain substring test on text that is already lower-cased.
        return text.contains("h2") || text.contains("hsqldb") || text.contains("derby");
    }

    private static boolean hasPrefix(Set<String> keys, String prefix) {
        for (String key : keys) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPrefixExcept(Set<String> keys, String prefix, String... allowed) {
        for (String key : keys) {
            // Allowed keys must match the normalised key exactly.
            if (key.startsWith(prefix) && !Set.of(allowed).contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the cloud's coordinates also under the more specific keys the service sets itself,
     * which would otherwise win over the generic ones.
     */
    static Map<String, Object> overrides(Map<String, Object> values, Function<String, String> own) {
        // Nothing is added for a service whose main key is absent. Apart from the explicit puts, a
        // key is only written where the service already sets it, via put.
        Map<String, Object> wins = new LinkedHashMap<>();

        Object url = values.get("spring.datasource.url");
        if (url != null) {
            // The service names a driver of its own while the cloud sends none: use PostgreSQL's.
            if (!values.containsKey("spring.datasource.driver-class-name")
                    && own.apply("spring.datasource.driver-class-name") != null) {
                wins.put("spring.datasource.driver-class-name", PG_DRIVER);
            }
            put(wins, own, "spring.datasource.hikari.jdbc-url", url);
            put(wins, own, "spring.datasource.hikari.driver-class-name", PG_DRIVER);
            put(wins, own, "spring.datasource.hikari.username", values.get("spring.datasource.username"));
            put(wins, own, "spring.datasource.hikari.password", values.get("spring.datasource.password"));
            put(wins, own, "spring.datasource.hikari.connection-test-query", "SELECT 1");
            put(wins, own, "spring.datasource.hikari.schema", "public");
            put(wins, own, "spring.jpa.database-platform", PG_DIALECT);
            put(wins, own, "spring.jpa.properties.hibernate.dialect", PG_DIALECT);
            put(wins, own, "spring.jpa.properties.hibernate.default_schema", "public");
            put(wins, own, "spring.jpa.database", "POSTGRESQL");
            put(wins, own, "spring.sql.init.platform", "postgresql");
        }

        Object broker = values.get("spring.kafka.bootstrap-servers");
        if (broker != null) {
            // Each client-specific bootstrap key the service sets would override the shared one,
            // so each gets the cloud broker.
            for (String key : new String[] {
                "spring.kafka.consumer.bootstrap-servers",
                "spring.kafka.producer.bootstrap-servers",
                "spring.kafka.admin.bootstrap-servers",
                "spring.kafka.streams.bootstrap-servers",
                "spring.kafka.properties.bootstrap.servers"}) {
                put(wins, own, key, broker);
            }
            // Written only where the service already sets these, so that an own plaintext protocol
            // or JAAS setup does not stay in force.
            put(wins, own, "spring.kafka.properties.security.protocol", "SASL_SSL");
            put(wins, own, "spring.kafka.jaas.enabled", "false");
        }

        Object redis = values.get("spring.data.redis.host");
        if (redis != null) {
            // A url of the service's own wins over host and port, so compose one from the parts.
            if (own.apply("spring.data.redis.url") != null) {
                Object username = values.get("spring.data.redis.username");
                Object password = values.get("spring.data.redis.password");
                wins.put("spring.data.redis.url", "rediss://" + userInfo(username) + ":"
                        + userInfo(password) + "@" + redis + ":"
                        + values.getOrDefault("spring.data.redis.port", "6379"));
            }
            // Database index 0 replaces the service's own index only when it sets one.
            put(wins, own, "spring.data.redis.database", "0");
        }

        Object amqp = values.get("spring.rabbitmq.host");
        if (amqp != null) {
            // Addresses of the service's own win over host and port.
            put(wins, own, "spring.rabbitmq.addresses",
                    amqp + ":" + values.getOrDefault("spring.rabbitmq.port", "5672"));
        }
        return wins;
    }

    /** A user name or password as a url carries it, percent-encoded; null gives "". */
    private static String userInfo(Object part) {
        return part == null ? "" : URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void put(Map<String, Object> wins, Function<String, String> own, String key, Object value) {
        // A null value never overwrites, and a key the service does not set is never added.
        if (value != null && own.apply(key) != null) {
            wins.put(key, value);
        }
    }

    private static Function<String, String> ownValue(ConfigurableEnvironment environment) {
        // The lookup is resolved at call time, not captured, which is why run uses it before
        // installing the new source.
        return key -> {
            try {
                return environment.getProperty(key);
            } catch (RuntimeException e) {
                // A placeholder the service left unresolved stands for nothing of its own.
                return null;
            }
        };
    }

    /** Every key the service has, normalized so a reference to MANAGEMENT_HEALTH_REDIS_ENABLED is seen. */
    private static Set<String> ownKeys(ConfigurableEnvironment environment) {
        // Sources that cannot list their names add nothing, so a key only they provide is not seen
        // here. Lower-casing and replacing underscores with dots lets environment variables match
        // the dotted prefixes.
        Set<String> keys = new HashSet<>();
        try {
            for (PropertySource<?> source : environment.getPropertySources()) {
                if (source instanceof EnumerablePropertySource<?> enumerable) {
                    for (String name : enumerable.getPropertyNames()) {
                        keys.add(name.toLowerCase(Locale.ROOT).replace('_', '.'));
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Keep what was found so far.
        }
        return keys;
    }

    private static boolean onClasspath(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = LanvoRoCloudEnvironment.class.getClassLoader();
        }
        try {
            // Passing false loads the class without running its static initialisation; a
            // LinkageError counts as absent, like a missing class.
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * "false", "off", "no" or blank give nothing and the switch-on words give every service.
     * Otherwise the value is split on commas, semicolons and whitespace, keeping known names once
     * in their first order: "cache; database cache x" gives [cache, database].
     */
    static List<String> services(String raw) {
        if (raw == null) {
            return List.of();
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equals("false") || value.equals("off") || value.equals("no")) {
            return List.of();
        }
        if (value.equals("true") || value.equals("all") || value.equals("on") || value.equals("yes")) {
            return ALL;
        }
        List<String> picked = new ArrayList<>();
        for (String part : value.split("[,;\\s]+")) {
            if (ALL.contains(part) && !picked.contains(part)) {
                picked.add(part);
            }
        }
        return picked;
    }

    /**
     * Switches off the Redis and RabbitMQ health indicators when neither LanvoRo nor the service
     * configures that broker, unless the service sets the indicator itself.
     */
    static Map<String, Object> healthSwitches(Map<String, Object> wins, Function<String, String> own) {
        // With only the database requested and the service naming neither Redis nor RabbitMQ, both
        // indicators become false; an indicator setting of the service's own is never replaced.
        Map<String, Object> off = new LinkedHashMap<>();
        boolean redis = wins.containsKey("spring.data.redis.host")
                || own.apply("spring.data.redis.host") != null || own.apply("spring.data.redis.url") != null;
        boolean amqp = wins.containsKey("spring.rabbitmq.host")
                || own.apply("spring.rabbitmq.host") != null || own.apply("spring.rabbitmq.addresses") != null;
        if (!redis && own.apply("management.health.redis.enabled") == null) {
            off.put("management.health.redis.enabled", "false");
        }
        if (!amqp && own.apply("management.health.rabbit.enabled") == null) {
            off.put("management.health.rabbit.enabled", "false");
        }
        return off;
    }

    static boolean production(String env) {
        return env != null && PRODUCTION.contains(env.trim().toLowerCase(Locale.ROOT));
    }

    /** The cloud answers in key=value lines; blank lines and # or ! comments are skipped. */
    static Map<String, Object> parse(String body, String name) {
        // The body is split on any line break. A line with no '=' or starting with '=' is dropped.
        // The split is at the first '=', so "a=b=c" gives key a and value b=c, and a repeated key
        // keeps its last value.
        Map<String, Object> values = new LinkedHashMap<>();
        if (body == null) {
            return values;
        }
        for (String line : body.split("\\R")) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                continue;
            }
            int equals = trimmed.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String key = trimmed.substring(0, equals).strip();
            String value = trimmed.substring(equals + 1).strip();
            if (name != null) {
                // The default in the application-name placeholder becomes the service's own name.
                value = value.replace("${spring.application.name:my-service}",
                                      "${spring.application.name:" + name + "}");
            }
            values.put(key, value);
        }
        return values;
    }

    /** The API answers {"error":"..."} or {"message":"..."}; both end up here. */
    static String errorMessage(String body) {
        if (body == null || body.isBlank()) {
            return "no reason given.";
        }
        Matcher matcher = ERROR.matcher(body);
        // Without a matching field, the whole stripped body is used.
        String message = matcher.find() ? matcher.group(1).replace("\\\"", "\"")
                                        : body.strip();
        message = message.replaceAll("\\s+", " ");
        // A cut message ends in "...", so no second period is added below.
        if (message.length() > 200) {
            message = message.substring(0, 200) + "...";
        }
        return message.endsWith(".") ? message : message + ".";
    }

    private static String clean(String value) {
        // Trims only non-blank values; blank and null both become null.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static String firstWord(String value) {
        value = clean(value);
        if (value == null) {
            return null;
        }
        String[] parts = value.split("[,;\\s]+");
        // A leading separator, as in ",dev", leaves an empty first part and so gives null.
        return parts[0].isEmpty() ? null : parts[0];
    }

    private static String host(String url) {
        try {
            // A url with no parsable host, or one URI.create rejects, is returned whole.
            String host = URI.create(url).getHost();
            return host == null ? url : host;
        } catch (RuntimeException ignored) {
            return url;
        }
    }

    private static void say(String message) {
        // Messages go straight to standard output with a fixed prefix, not through a logger.
        System.out.println("[LanvoRo] " + message);
    }

    private static void warn(String message) {
        // Failures and warnings go to standard error with the same prefix.
        System.err.println("[LanvoRo] " + message);
    }
}
