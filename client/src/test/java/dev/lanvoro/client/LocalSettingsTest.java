/*
 * Local settings files: lanvoro.* from the project's files and this computer's file fill only
 * what the service lacks, and this computer's file is dropped in production.
 */
package dev.lanvoro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import com.example.service.TestService;

@ExtendWith(OutputCaptureExtension.class)
class LocalSettingsTest {

    /**
     * JUnit gives each test a fresh temporary directory.
     */
    @TempDir
    Path dir;
    String userDir;
    FakeLanvoRo lanvoro;

    @BeforeEach
    void files() throws Exception {
        lanvoro = new FakeLanvoRo();
        Files.createDirectories(dir.resolve("project/config"));
        // The url value is quoted and followed by a YAML comment, and the heartbeat reaching the
        // fake shows the comment is not taken as part of the url.
        Files.writeString(dir.resolve("project/config/lanvoro.yml"),
                "lanvoro:\n  url: \"" + lanvoro.url() + "\"  # the team's LanvoRo\n  service-name: from-yml\n");
        // The project's properties file names the service differently from the yml and the home
        // file, so the winner can be read off the heartbeat.
        Files.writeString(dir.resolve("project/lanvoro.properties"), "lanvoro.service-name=from-properties\n");
        // "other" lacks the lanvoro. prefix, and it is missing from the list of keys read.
        Files.writeString(dir.resolve("home.properties"), "lanvoro.key=alk_test\nlanvoro.service-name=from-home\nother=x\n");
        userDir = System.getProperty("user.dir");
        // user.dir is pointed at the project folder so that its files are found. The old value is
        // kept in userDir because restore puts it back for later tests.
        System.setProperty("user.dir", dir.resolve("project").toString());
        // lanvoro.config names this computer's settings file; restore clears it again.
        System.setProperty("lanvoro.config", dir.resolve("home.properties").toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("user.dir", userDir);
        System.clearProperty("lanvoro.config");
        lanvoro.close();
    }

    @Test
    void theFilesFillOnlyWhatTheServiceLacks(CapturedOutput output) {
        // With the environment suffix off, the heartbeat carries the plain service name.
        try (ConfigurableApplicationContext service = TestService.start("--lanvoro.environment-suffix=false")) {
            assertTrue(service.containsBean("lanvoRoClient"));
            // from-properties beats both from-yml and from-home, so the project's properties file
            // ranks above the other two.
            assertEquals("from-properties", lanvoro.await("/api/v1/heartbeat", b -> true).get("service"));
        }
        // A value the service gives itself is kept over every file.
        try (ConfigurableApplicationContext service = TestService.start("--lanvoro.service-name=own")) {
            assertEquals("own", service.getEnvironment().getProperty("lanvoro.service-name"));
        }
        // The message lists the files in the order home, yml, properties, and the keys read as
        // key, service-name, url.
        assertTrue(output.getOut().contains("[LanvoRo] settings read from " + dir.resolve("home.properties") + " and "
                + dir.resolve("project/config/lanvoro.yml") + " and " + dir.resolve("project/lanvoro.properties")
                + ": key, service-name, url."), output.getOut());
    }

    @Test
    void thisComputersFileIsDroppedInProduction(CapturedOutput output) {
        // With the home file dropped under the Live profile there is no key, so no client bean is
        // made. The url still comes from the project's yml.
        try (ConfigurableApplicationContext service = TestService.start("--spring.profiles.active=Live")) {
            assertFalse(service.containsBean("lanvoRoClient"));
            assertEquals(lanvoro.url(), service.getEnvironment().getProperty("lanvoro.url"));
        }
        assertTrue(output.getOut().contains("the settings file of this computer is not used in production (Live)"));
    }
}
