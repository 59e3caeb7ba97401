/*
 * The packaged agent, attached to JVMs as its users attach it: it gives a service started from
 * its classes the starter and the settings, and changes nothing when switched off, when the key
 * is missing, or when the service is started with java -jar.
 */
package dev.lanvoro.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts a fresh JVM for each scenario with the built agent jar attached, runs Probe, and checks
 * what it prints. run builds the command from the current java.home and merges both output streams
 * so agent messages and Probe's line can be matched together. A nonzero exit fails the test. Probe
 * reports the three settings properties and where the starter class came from, or "none" when it
 * is absent. The agent jar under target must exist before these tests run.
 */
class LanvoRoAgentIT {

    /**
     * Resolved against the working directory, so the tests expect to run from the module root.
     */
    static final Path JAR = Path.of("target/lanvoro-agent.jar").toAbsolutePath();

    /** The service: says what settings it has and where the starter's entry class comes from. */
    public static class Probe {
        public static void main(String[] args) {
            String from;
            try {
                // Only the system class loader is asked, so the starter is found only when it is
                // on the system class path; passing false keeps its static initializers from
                // running.
                from = Class.forName("dev.lanvoro.client.LanvoRoStarter", false, ClassLoader.getSystemClassLoader())
                        .getProtectionDomain().getCodeSource().getLocation().getPath();
            } catch (ClassNotFoundException e) {
                // "none" is what the unchanged expectation in the switched-off test looks for.
                from = "none";
            }
            System.out.println("url=" + System.getProperty("lanvoro.url") + " key=" + System.getProperty("lanvoro.key")
                    + " name=" + System.getProperty("lanvoro.service-name") + " starter=" + from);
        }
    }

    /** Runs the probe with the agent and the given options; its output, both streams. */
    static String run(String agentOptions, String... launch) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + JAR + "=" + agentOptions));
        // With no launch arguments, Probe runs from target/test-classes; otherwise the caller
        // supplies the launch, such as -jar app.jar.
        command.addAll(launch.length > 0 ? List.of(launch)
                : List.of("-cp", Path.of("target/test-classes").toAbsolutePath().toString(), Probe.class.getName()));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // Removing these keeps values from the test machine's environment out of the child
        // process.
        pb.environment().remove("LANVORO_URL");
        pb.environment().remove("LANVORO_KEY");
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a bad exit shows what the child printed.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void theJarCarriesTheStarterAndNamesTheAgent() throws Exception {
        try (JarFile jar = new JarFile(JAR.toFile())) {
            assertNotNull(jar.getEntry(LanvoRoAgent.EMBEDDED));
            Attributes main = jar.getManifest().getMainAttributes();
            assertEquals(LanvoRoAgent.class.getName(), main.getValue("Premain-Class"));
            assertEquals(LanvoRoAgent.class.getName(), main.getValue("Agent-Class"));
        }
    }

    @Test
    void aServiceStartedFromItsClassesGetsTheSettingsAndTheStarter() throws Exception {
        // The space before key checks that options are trimmed, since the expected output still
        // says key=alk_test.
        String out = run("url=http://127.0.0.1:8765, key=alk_test,name=shop");
        assertTrue(out.contains("[LanvoRo agent] on: this service reports to http://127.0.0.1:8765"), out);
        // (?s) lets the pattern span lines, and \R requires Probe's line to end right after the
        // starter jar's path.
        assertTrue(out.matches("(?s).*url=http://127.0.0.1:8765 key=alk_test name=shop starter=\\S*lanvoro-starter-\\S*\\.jar\\R.*"), out);
    }

    @Test
    void switchedOffWithoutAKeyOrUnderJavaJarNothingChanges(@TempDir Path dir) throws Exception {
        String unchanged = "url=null key=null name=null starter=none";
        // Upper-case FALSE must still switch the agent off.
        String out = run("enabled=FALSE,url=http://127.0.0.1:8765,key=alk_test");
        assertTrue(out.contains("[LanvoRo agent] switched off (enabled=false).") && out.contains(unchanged), out);

        // An empty key counts as missing.
        out = run("url=http://127.0.0.1:8765,key=");
        assertTrue(out.contains("[LanvoRo agent] add url=... and key=...") && out.contains(unchanged), out);

        Path app = dir.resolve("app.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Probe.class.getName());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(app.toFile()), manifest)) {
            // The entry path comes from the binary name, so the nested class keeps its $
            // separator.
            String entry = Probe.class.getName().replace('.', '/') + ".class";
            jar.putNextEntry(new JarEntry(entry));
            jar.write(Files.readAllBytes(Path.of("target/test-classes", entry)));
        }
        out = run("url=http://127.0.0.1:8765,key=alk_test", "-jar", app.toString());
        assertTrue(out.contains("[LanvoRo agent] this service was started with java -jar.") && out.contains(unchanged), out);
    }
}
