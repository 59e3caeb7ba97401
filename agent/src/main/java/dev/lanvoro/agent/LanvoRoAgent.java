/*
 * Java agent that, when a service is launched from an exploded classpath and has a URL and key,
 * publishes its settings as system properties and puts an embedded starter jar on the system class
 * path. premain wraps run so that any failure only prints a notice. run checks the enabled flag
 * first, then the launch style, then the credentials, and stops early with a message at the first
 * check that fails. Properties are set before the jar is appended, so they are already present
 * when the starter's classes load.
 */
package dev.lanvoro.agent;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Java agent: unpacks the embedded LanvoRo starter into a temporary file and
 * appends it to the system class loader search path.
 *
 * Guarded every way: java -jar launch, missing credentials, disabled flag, any
 * failure → the user's service still starts.
 */
public final class LanvoRoAgent {

    /**
     * Class-loader resource path of the starter jar bundled inside the agent jar; extract reads it
     * from here.
     */
    static final String EMBEDDED = "lanvoro/lanvoro-spring-boot-starter.jar";

    private LanvoRoAgent() {}

    /** Agent entry point. */
    public static void premain(String agentArgs, Instrumentation inst) {
        try {
            // Anything thrown here, including the missing-resource error from extract, is caught
            // below, and only the exception's simple class name is printed.
            run(agentArgs, inst);
        } catch (Throwable t) {
            System.err.println("[LanvoRo agent] not started: " + t.getClass().getSimpleName()
                    + ". Your service starts normally without LanvoRo.");
        }
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        premain(agentArgs, inst); // same semantics as premain
    }

    static void run(String agentArgs, Instrumentation inst) throws Exception {
        Map<String, String> args = parse(agentArgs);

        if ("false".equalsIgnoreCase(args.get("enabled"))) {
            System.err.println("[LanvoRo agent] switched off (enabled=false).");
            return;
        }

        // 1) must be an exploded classpath launch, not java -jar
        String command = System.getProperty("sun.java.command", "");
        // Stops with nothing changed when packagedJar reports a jar, war or Spring Boot loader
        // launch.
        if (packagedJar(command)) {
            System.err.println("[LanvoRo agent] this service was started with java -jar. "
                    + "The agent only works when you start it from the IDE, mvn spring-boot:run "
                    + "or gradle bootRun. Nothing was changed.");
            return;
        }

        // 2) credentials: agent args override env, both fine
        String url = first(args.get("url"), System.getenv("LANVORO_URL"));
        String key = first(args.get("key"), System.getenv("LANVORO_KEY"));
        // Each value comes from the agent argument if it is non-blank, otherwise from the
        // environment variable; if either is still missing, the agent stops.
        if (url == null || key == null) {
            System.err.println("[LanvoRo agent] add url=... and key=... after the jar path, for "
                    + "example -javaagent:C:\\tools\\lanvoro-agent.jar=url=https://reports.example,key=alw_xxx "
                    + "(or set LANVORO_URL and LANVORO_KEY). Nothing was changed.");
            return;
        }

        // 3) expose the config to the starter via system properties. Only set what is
        //    missing, so explicit -D values always win.
        setIfMissing("lanvoro.url", url);
        setIfMissing("lanvoro.key", key);
        // Optional settings are copied only when given, and still never replace an existing
        // property.
        if (args.get("name") != null) setIfMissing("lanvoro.service-name", args.get("name"));
        if (args.get("env") != null) setIfMissing("lanvoro.environment", args.get("env"));
        if (args.get("proxy") != null) setIfMissing("lanvoro.proxy", args.get("proxy"));
        if (args.get("try-it-relay") != null) setIfMissing("lanvoro.try-it-relay", args.get("try-it-relay"));

        // 4) unpack the embedded starter and put it on the system class path
        Path starter = extract();
        // Runs after all properties are set, so the starter's classes see the final configuration.
        inst.appendToSystemClassLoaderSearch(new JarFile(starter.toFile()));

        System.err.println("[LanvoRo agent] on: this service reports to " + url
                + " (remove the -javaagent option to switch it off).");
    }

    static Map<String, String> parse(String agentArgs) {
        Map<String, String> map = new LinkedHashMap<>();
        if (agentArgs == null) return map;
        for (String part : agentArgs.split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                String value = part.substring(eq + 1).trim();
                if (!value.isEmpty()) map.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), value);
            }
        }
        return map;
    }

    static boolean packagedJar(String command) {
        // Uses only the first token of the command, so "app.jar --debug" gives "app.jar", which is
        // true. "com.example.App" gives false. A null or empty command gives "" and therefore
        // false.
        String main = command == null ? "" : command.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        return main.endsWith(".jar") || main.endsWith(".war")
                || main.startsWith("org.springframework.boot.loader");
    }

    private static String first(String a, String b) {
        if (a != null && !a.isBlank()) return a.trim();
        return (b != null && !b.isBlank()) ? b.trim() : null;
    }

    private static void setIfMissing(String key, String value) {
        // A value already present, for example from -D, is kept.
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    private static Path extract() throws Exception {
        try (InputStream in = LanvoRoAgent.class.getClassLoader().getResourceAsStream(EMBEDDED)) {
            if (in == null) throw new IllegalStateException("embedded starter missing");
            // A new temp file is created on every call and is scheduled for deletion when the JVM
            // exits.
            Path tmp = Files.createTempFile("lanvoro-starter-", ".jar");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            tmp.toFile().deleteOnExit();
            return tmp;
        }
    }
}
