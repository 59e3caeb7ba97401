/*
 * LanvoRo Cloud, as a service loads it: the coordinates LanvoRo answers become the service's
 * settings (a refusal or production leaves them alone), and Kafka topics, listener groups,
 * producer sends and Redis keys carry the prefixes while the code uses plain names.
 */
package dev.lanvoro.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerPostProcessor;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.mock.MockProducerFactory;

/**
 * Starts small Spring contexts and checks what LanvoRo Cloud does to a service's settings and
 * clients. The two settings tests start a context with no beans against a FakeLanvoRo whose
 * answered text and status they set, then read the resulting Environment and the requests
 * FakeLanvoRo received. The Streams test runs full auto-configuration with the two prefix
 * settings, then checks topics, listener groups and Redis keys through the beans the context
 * built. Every records-sent check reads a MockProducer's history, so no broker is needed.
 */
@ExtendWith(OutputCaptureExtension.class)
class CloudTest {

    /** A service with no beans of its own: only the settings are looked at. */
    @Configuration(proxyBeanMethods = false)
    static class Settings {
    }

    static ConfigurableEnvironment settings(String... args) {
        // WebApplicationType.NONE starts no server, so nothing but the settings is built.
        try (ConfigurableApplicationContext service = new SpringApplicationBuilder(Settings.class)
                .web(WebApplicationType.NONE).run(args)) {
            // try-with-resources closes the context before the caller reads this Environment; the
            // tests only read properties from it.
            return service.getEnvironment();
        }
    }

    @Test
    void theAnsweredCoordinatesComeFirstWithTheOverrides() throws Exception {
        try (FakeLanvoRo lanvoro = new FakeLanvoRo()) {
            // The answer is in properties form with a leading comment line; shop.owner holds a
            // placeholder whose default differs from the service's name, so resolving it shows
            // which name was used.
            lanvoro.cloud = "# LanvoRo Cloud\nspring.datasource.url=jdbc:postgresql://db.lanvoro:5432/shop\n"
                    + "spring.datasource.username=shop\nspring.data.redis.host=cache.lanvoro\n"
                    + "shop.owner=${spring.application.name:my-service}\n";
            // lanvoro.url ends in a slash, and the service's own datasource url and hikari
            // jdbc-url are set here so the answered url has something to override.
            ConfigurableEnvironment env = settings("--lanvoro.cloud=database", "--lanvoro.url=" + lanvoro.url() + "/",
                    "--lanvoro.key=alk_test", "--spring.application.name=shop",
                    "--spring.datasource.url=jdbc:h2:mem:own", "--spring.datasource.hikari.jdbc-url=jdbc:h2:mem:own");
            List<String> sources = env.getPropertySources().stream().map(p -> p.getName()).toList();
            // The cloud property source must be at index 1 while the command-line source is still
            // present.
            assertTrue(sources.indexOf(LanvoRoCloudEnvironment.SOURCE) == 1 && sources.contains("commandLineArgs"), sources.toString());
            assertEquals("jdbc:postgresql://db.lanvoro:5432/shop", env.getProperty("spring.datasource.url"));
            // The answer names no hikari.jdbc-url, yet that key also reads the answered url rather
            // than the command line's jdbc:h2:mem:own.
            assertEquals("jdbc:postgresql://db.lanvoro:5432/shop", env.getProperty("spring.datasource.hikari.jdbc-url"));
            assertEquals("shop", env.getProperty("spring.datasource.username"));
            // The placeholder resolved against spring.application.name=shop, not its my-service
            // default.
            assertEquals("shop", env.getProperty("shop.owner"));
            // Only database was asked for, so the answered Redis host is not applied, and Redis
            // health reads false.
            assertNull(env.getProperty("spring.data.redis.host"));
            assertEquals("false", env.getProperty("management.health.redis.enabled"));
            // Despite the trailing slash on lanvoro.url, the connect call arrives at this exact
            // path, and its query carries the requested services and the application name.
            assertEquals(Map.of("query", "services=database&service=shop"), lanvoro.await("/api/v1/cloud/connect", b -> true));

            // the service's own SSL switch and hostname check are no trust or key store
            lanvoro.cloud = "spring.rabbitmq.host=queue.lanvoro\n";
            env = settings("--lanvoro.cloud=queue", "--lanvoro.url=" + lanvoro.url(), "--lanvoro.key=alk_test",
                    "--spring.rabbitmq.ssl.enabled=true", "--spring.rabbitmq.ssl.verify-hostname=false");
            assertEquals("queue.lanvoro", env.getProperty("spring.rabbitmq.host"));
        }
    }

    @Test
    void aRefusalOrProductionLeavesTheSettingsAlone(CapturedOutput output) throws Exception {
        try (FakeLanvoRo lanvoro = new FakeLanvoRo()) {
            lanvoro.cloudStatus = 401;
            // The refusal body is JSON whose error text holds escaped quotes; the message checked
            // below shows it unwrapped.
            lanvoro.cloud = "{\"error\":\"unknown \\\"key\\\"\"}";
            ConfigurableEnvironment env = settings("--lanvoro.cloud=true", "--lanvoro.url=" + lanvoro.url(),
                    "--lanvoro.key=alk_wrong", "--spring.datasource.url=jdbc:h2:mem:own");
            assertEquals("jdbc:h2:mem:own", env.getProperty("spring.datasource.url"));
            assertTrue(output.getErr().contains("[LanvoRo] LanvoRo answered 401: unknown \"key\". The service starts with its own settings."));

            lanvoro.cloudStatus = 200;
            env = settings("--lanvoro.cloud=database", "--lanvoro.url=" + lanvoro.url(), "--lanvoro.key=alk_test",
                    "--spring.profiles.active=prod");
            assertNull(env.getPropertySources().get(LanvoRoCloudEnvironment.SOURCE));
            // The 401 start above already made one connect call, so a count of one means the prod
            // start made none.
            assertEquals(1, lanvoro.received.get("/api/v1/cloud/connect").size());
            assertTrue(output.getOut().contains("[LanvoRo] LanvoRo Cloud is not used in production (prod)"));
        }
    }

    /** A Kafka and Redis service whose producer is kafka-clients' MockProducer. */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Streams {
        /**
         * Writes key and value as the UTF-8 text of String.valueOf, for any object.
         */
        static final Serializer<Object> TEXT = (topic, data) -> String.valueOf(data).getBytes(StandardCharsets.UTF_8);
        /**
         * autoComplete is true, so each send completes at once and lands in history(); static, so
         * every producer the factory makes is this one.
         */
        static final MockProducer<Object, Object> SENT = new MockProducer<>(true, TEXT, TEXT);

        /** The factory's own post-processors run on the mock, as they run on a real producer. */
        @Bean
        DefaultKafkaProducerFactory<Object, Object> kafkaProducerFactory() {
            // An empty config map is enough, since createRawProducer below never builds a real
            // producer and so never contacts the bootstrap server.
            return new DefaultKafkaProducerFactory<>(Map.of()) {
                @Override
                protected Producer<Object, Object> createRawProducer(Map<String, Object> configs) {
                    Producer<Object, Object> producer = SENT;
                    // Each registered post-processor wraps the previous result in order; the
                    // prefix seen in SENT's history arrives through this chain.
                    for (ProducerPostProcessor<Object, Object> p : getPostProcessors()) producer = p.apply(producer);
                    return producer;
                }
            };
        }

        /**
         * autoStartup false keeps the container from polling; the test reads only its topics and
         * group id.
         */
        @KafkaListener(id = "billing", topics = "orders", groupId = "billing", autoStartup = "false")
        void billing(String order) {
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void kafkaAndRedisCarryThePrefixesWhileTheCodeUsesPlainNames() {
        try (ConfigurableApplicationContext service = new SpringApplicationBuilder(Streams.class).web(WebApplicationType.NONE)
                .run("--lanvoro.cloud.topic-prefix=dev-", "--lanvoro.cloud.key-prefix=app:",
                        "--spring.kafka.bootstrap-servers=127.0.0.1:9", "--spring.datasource.url=jdbc:h2:mem:streams")) {
            KafkaTemplate<Object, Object> kafka = service.getBean(KafkaTemplate.class);
            kafka.send("orders", "o-1", "{}");
            // The code sent to orders; the record went out to dev-orders.
            assertEquals(List.of("dev-orders"), Streams.SENT.history().stream().map(r -> r.topic()).toList());

            MessageListenerContainer billing = service.getBean(KafkaListenerEndpointRegistry.class).getListenerContainer("billing");
            assertArrayEquals(new String[] {"dev-orders"}, billing.getContainerProperties().getTopics());
            // The group id gets the same dev- prefix as the topic.
            assertEquals("dev-billing", billing.getGroupId());

            // a template of the service's own over a factory with no post-processors of its own
            MockProducer<Object, Object> own = new MockProducer<>(true, Streams.TEXT, Streams.TEXT);
            // initializeBean runs the context's bean processing on a template built outside it,
            // over a MockProducerFactory with none of the factory's post-processors, and the send
            // below still comes out prefixed.
            KafkaTemplate<Object, Object> ownTemplate = (KafkaTemplate<Object, Object>) service.getAutowireCapableBeanFactory()
                    .initializeBean(new KafkaTemplate<>(new MockProducerFactory<>(() -> own)), "ownTemplate");
            ownTemplate.send("orders", "o-2", "{}");
            assertEquals(List.of("dev-orders"), own.history().stream().map(r -> r.topic()).toList());

            StringRedisTemplate redis = service.getBean(StringRedisTemplate.class);
            byte[] key = redis.getStringSerializer().serialize("user:1");
            // The template's plain string serializer leaves the key unchanged.
            assertEquals("user:1", new String(key, StandardCharsets.UTF_8));
            byte[] stored = ((org.springframework.data.redis.serializer.RedisSerializer<String>) redis.getKeySerializer()).serialize("user:1");
            // The key serializer adds app: on the way out, and the next line shows it removed on
            // the way back, so the code sees user:1 both ways.
            assertEquals("app:user:1", new String(stored, StandardCharsets.UTF_8));
            assertEquals("user:1", redis.getKeySerializer().deserialize(stored));
        }
    }
}
