/*
 * Switch-on: lanvoro.enabled=false keeps every part of the starter off, and a service with its
 * own copy of LanvoRoAutoConfiguration keeps the dependency off and says so once.
 */
package dev.lanvoro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import com.example.service.TestService;

/**
 * Output is captured so the warning printed to stderr can be counted.
 */
@ExtendWith(OutputCaptureExtension.class)
class SwitchOnTest {

    @Test
    void enabledFalseKeepsEveryPartOff() throws Exception {
        // Every other feature setting is given, so that only enabled=false can be what keeps the
        // beans off.
        try (FakeLanvoRo lanvoro = new FakeLanvoRo();
             ConfigurableApplicationContext service = TestService.start("--lanvoro.enabled=false",
                     "--lanvoro.url=" + lanvoro.url(), "--lanvoro.key=alk_test", "--lanvoro.browser-key=alb_test",
                     "--lanvoro.cloud=database", "--lanvoro.cloud.topic-prefix=dev-", "--lanvoro.database-access=true",
                     "--lanvoro.database-token=alc_test")) {
            for (String bean : new String[] {"lanvoRoClient", "lanvoRoFilter", "lanvoRoTryItCors", "lanvoRoBrowserFilter",
                    "lanvoRoCloudNames", "lanvoRoDatabaseAccess", "lanvoRoDataSourceTimer"}) {
                assertFalse(service.containsBean(bean), bean);
            }
            // The cloud settings source is not added to the environment either.
            assertNull(service.getEnvironment().getPropertySources().get(LanvoRoCloudEnvironment.SOURCE));
            // Waits half a second so that anything sent in the background would already have
            // reached the fake server before it is counted.
            Thread.sleep(500);
            assertEquals(0, lanvoro.received.size(), lanvoro.received.toString());
        }
    }

    @Test
    void aServiceWithItsOwnCopyKeepsTheDependencyOffAndSaysSoOnce(CapturedOutput output) {
        // The service starts twice in the same JVM, so "once" means once across both starts.
        for (int i = 0; i < 2; i++) {
            // Adding com.example.LanvoRoAutoConfiguration as a source gives the service its own
            // copy of the configuration.
            try (ConfigurableApplicationContext service = new SpringApplicationBuilder(TestService.class,
                    com.example.LanvoRoAutoConfiguration.class).run(TestService.args(
                    "--lanvoro.url=http://127.0.0.1:9", "--lanvoro.key=alk_test"))) {
                assertFalse(service.containsBean("lanvoRoClient"));
                assertFalse(service.containsBean("lanvoRoCloudNames"));
            }
        }
        // Split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of times the message appears.
        assertEquals(1, output.getErr().split("the project has its own LanvoRo files \\(com.example.LanvoRoAutoConfiguration\\)", -1).length - 1);
    }
}
