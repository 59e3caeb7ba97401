/*
 * Adds configured prefixes to Kafka topic and group names and to Redis keys at runtime, while the
 * application keeps using plain names. Names reads both prefixes from the environment. It
 * registers a proxy AnnotationEnhancer that rewrites @KafkaListener attributes, and in
 * postProcessAfterInitialization it replaces or alters NewTopic, ProducerFactory, KafkaTemplate
 * and RedisTemplate beans. All Kafka and Redis types are reached by class name through reflection
 * and dynamic proxies, so those libraries need not be present. load returns null when a class is
 * absent, and the matching transform is then skipped. Prefixing is idempotent throughout: a name
 * that already starts with the prefix is kept.
 */
package dev.lanvoro.client;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.ReflectionUtils;

/**
 * LanvoRo Cloud mode: plain names in your code, your prefix on the wire.
 *
 * <p>Driven by {@code lanvoro.cloud.topic-prefix} and {@code lanvoro.cloud.key-prefix}; without them
 * nothing is changed.</p>
 *
 * <p>Kafka topics, listener groups, producer sends and {@code partitionsFor} calls get the topic prefix;
 * Redis keys get the key prefix on serialization and lose it on deserialization.</p>
 */
@Configuration(proxyBeanMethods = false)
public class LanvoRoCloud {
    private static final Logger LOG = Logger.getLogger("LanvoRoCloud");

    /**
     * Static, so the post-processor can be created early without instantiating this configuration
     * class; the bean name lets an application supply its own.
     */
    @Bean
    @ConditionalOnMissingBean(name = "lanvoRoCloudNames")
    static Names lanvoRoCloudNames() {
        return new Names();
    }

    /** Idempotent prefixing: names that already carry the prefix are left alone. */
    static String prefixed(String prefix, String name) {
        // Example: prefix dev- and name orders give dev-orders, while dev-orders stays dev-orders.
        // Null or empty names, and an empty prefix, return the name unchanged.
        if (name == null || name.isEmpty() || prefix.isEmpty()) return name;
        return name.startsWith(prefix) ? name : prefix + name;
    }

    // ---- @KafkaListener attributes (idempotent per key) ----

    static Map<String, Object> listenerAttributes(Map<String, Object> a, String prefix) {
        // Works on a copy, so the attribute map passed in is not modified; keys not handled here
        // keep their order.
        Map<String, Object> out = new LinkedHashMap<>(a);
        if (out.get("topics") instanceof String[] topics) {
            String[] p = new String[topics.length];
            for (int i = 0; i < topics.length; i++) p[i] = prefixed(prefix, topics[i]);
            out.put("topics", p);
        }
        // The pattern is wrapped as a quoted literal prefix followed by the original as a
        // non-capturing group. Example: dev- with orders.* becomes \Qdev-\E(?:orders.*). A pattern
        // that already starts with \Q plus the prefix is skipped, so a second pass does not wrap
        // it again.
        if (out.get("topicPattern") instanceof String pattern && !pattern.isEmpty()
                && !pattern.startsWith("\\Q" + prefix)) {
            out.put("topicPattern", "\\Q" + prefix + "\\E(?:" + pattern + ")");
        }
        // A missing or non-String groupId counts as empty. An explicit groupId always wins over
        // the listener id.
        String gid = out.get("groupId") instanceof String s ? s : "";
        if (!gid.isEmpty()) {
            out.put("groupId", prefixed(prefix, gid));
        } else if (out.get("id") instanceof String id && !id.isEmpty()
                && !Boolean.FALSE.equals(out.get("idIsGroup"))) {
            // the listener id serves as group id unless idIsGroup is false
            out.put("groupId", prefixed(prefix, id));
        }
        return out;
    }

    // ---- NewTopic ----

    static Object newTopic(Object topic, String prefix) throws ReflectiveOperationException {
        Class<?> type = topic.getClass();
        // name, numPartitions and configs are read reflectively, and a new instance of the same
        // class is built through its (String, Optional, Optional) constructor.
        String name = (String) type.getMethod("name").invoke(topic);
        if (name.startsWith(prefix)) return topic; // already prefixed
        // Example: 12 partitions become Optional.of(3) and 2 stay 2; a count of zero or less gives
        // Optional.empty, leaving the count to the broker.
        int numPartitions = ((Number) type.getMethod("numPartitions").invoke(topic)).intValue();
        // at most 3 partitions; the replication factor is left to the broker default
        Optional<Integer> partitions = numPartitions > 0 ? Optional.of(Math.min(numPartitions, 3)) : Optional.empty();
        Object small = type.getConstructor(String.class, Optional.class, Optional.class)
                .newInstance(prefix + name, partitions, Optional.empty());
        // Apart from the name and partition count, only non-empty configs are carried over to the
        // new topic.
        if (type.getMethod("configs").invoke(topic) instanceof Map<?, ?> configs && !configs.isEmpty()) {
            type.getMethod("configs", Map.class).invoke(small, configs);
        }
        return small;
    }

    // ---- ProducerFactory ----

    /**
     * Adds a ProducerPostProcessor that prefixes the factory's producers when the factory supports
     * {@code addPostProcessor}; otherwise, as when it only inherits the interface's empty default,
     * the factory is wrapped.
     */
    static Object producerFactory(Object factory, String prefix) throws ReflectiveOperationException {
        // ProducerPostProcessor is loaded through the factory's own class loader, so the proxy
        // implements the same interface the factory sees.
        Class<?> postProcessor = load("org.springframework.kafka.core.ProducerPostProcessor",
                factory.getClass().getClassLoader());
        Method add = null;
        if (postProcessor != null) {
            try {
                add = factory.getClass().getMethod("addPostProcessor", postProcessor);
                // the interface's default keeps nothing, so such a factory is wrapped instead
                if (add.isDefault()) add = null;
            } catch (NoSuchMethodException ignored) {
                // no post-processor API: fall through to the wrapping fallback below
            }
        }
        if (add != null) {
            // Each producer the factory creates is wrapped by producer(). Identity-based equals
            // and hashCode keep this processor distinct from any others registered on the factory.
            Object processor = Proxy.newProxyInstance(postProcessor.getClassLoader(),
                    new Class<?>[]{postProcessor}, (proxy, m, a) -> switch (m.getName()) {
                        // producers that are already proxies are passed on as they are
                        case "apply" -> a[0] == null || Proxy.isProxyClass(a[0].getClass())
                                ? a[0] : producer(a[0], prefix);
                        case "equals" -> proxy == a[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "toString" -> "LanvoRoCloud topic names (" + prefix + ")";
                        // Any other method falls to the interface's default implementation.
                        default -> InvocationHandler.invokeDefault(proxy, m, a);
                    });
            add.invoke(factory, processor);
            // The factory bean stays the same object; only the producers it creates change.
            return factory;
        }
        // Without addPostProcessor, the bean is replaced by a proxy over its public interfaces.
        return wrapFactory(factory, prefix);
    }

    static void kafkaTemplate(Object template, String prefix) throws ReflectiveOperationException {
        // The template's factory is modified through producerFactory; the template bean itself is
        // not replaced. A wrapped factory goes into the template's producerFactory field, which
        // has no setter.
        Object factory = template.getClass().getMethod("getProducerFactory").invoke(template);
        Object prefixed = factory != null ? producerFactory(factory, prefix) : null;
        if (prefixed != factory) {
            Field field = ReflectionUtils.findField(template.getClass(), "producerFactory");
            field.setAccessible(true);
            field.set(template, prefixed);
        }
    }

    /** Wraps the factory so that every producer it creates gets prefixed. */
    static Object wrapFactory(Object target, String prefix) {
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces(target.getClass()), (p, m, a) -> {
                    // Every call is delegated to the target; only non-null results of the two
                    // create methods are wrapped.
                    Object result = call(m, target, a);
                    String name = m.getName();
                    if (result != null && (name.equals("createProducer") || name.equals("createNonTransactionalProducer"))) {
                        return producer(result, prefix);
                    }
                    return result;
                });
    }

    /** Prefixes the topics of sent records and of {@code partitionsFor}; all other calls pass through. */
    static Object producer(Object target, String prefix) {
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces(target.getClass()), (p, m, a) -> {
                    // send is recognised by name alone. Its first argument is taken as the record
                    // and replaced with a prefixed copy; the argument array is cloned so the
                    // caller's array is left untouched, and later arguments, such as a callback,
                    // are kept.
                    if (m.getName().equals("send") && a != null && a.length >= 1 && a[0] != null) {
                        Object[] fixed = a.clone();
                        fixed[0] = record(a[0], prefix);
                        return call(m, target, fixed);
                    }
                    // Only the one-argument String form is rewritten; other overloads pass through
                    // as they are.
                    if (m.getName().equals("partitionsFor") && a != null && a.length == 1
                            && a[0] instanceof String topic) {
                        return call(m, target, new Object[]{prefixed(prefix, topic)});
                    }
                    return call(m, target, a);
                });
    }

    // ---- ProducerRecord ----

    static Object record(Object record, String prefix) throws ReflectiveOperationException {
        Class<?> type = record.getClass();
        String topic = (String) type.getMethod("topic").invoke(record);
        // A null or already-prefixed topic returns the same record object.
        if (topic == null || topic.startsWith(prefix)) return record;
        Object headers = type.getMethod("headers").invoke(record);
        // A new record is built through the six-argument constructor. Partition, timestamp, key,
        // value and headers are carried over, and only the topic changes, for example from orders
        // to dev-orders.
        return type.getConstructor(String.class, Integer.class, Long.class, Object.class, Object.class, Iterable.class)
                .newInstance(prefix + topic,
                        type.getMethod("partition").invoke(record),
                        type.getMethod("timestamp").invoke(record),
                        type.getMethod("key").invoke(record),
                        type.getMethod("value").invoke(record),
                        headers);
    }

    // ---- Redis ----

    /** Swaps in a prefixing key serializer for a RedisTemplate. */
    static void redisTemplate(Object template, String prefix) throws ReflectiveOperationException {
        Class<?> type = template.getClass();
        Object serializer = type.getMethod("getKeySerializer").invoke(template);
        // A null serializer or one that is already a proxy is skipped, so a second pass does not
        // stack prefixes.
        if (serializer == null || Proxy.isProxyClass(serializer.getClass())) return;
        Class<?> serializerType = load("org.springframework.data.redis.serializer.RedisSerializer",
                type.getClassLoader());
        if (serializerType == null) return;
        Object wrapped = keySerializer(serializerType, serializer, prefix);
        type.getMethod("setKeySerializer", serializerType).invoke(template, wrapped);
    }

    static Object keySerializer(Class<?> serializerType, Object target, String prefix) {
        // Prefix bytes are compared and prepended as UTF-8.
        byte[] tag = prefix.getBytes(StandardCharsets.UTF_8);
        return Proxy.newProxyInstance(serializerType.getClassLoader(), new Class<?>[]{serializerType},
                (p, m, a) -> {
                    if (m.getName().equals("serialize") && a != null && a.length == 1) {
                        byte[] bytes = (byte[]) call(m, target, a);
                        // Example: prefix app: with serialized key user:1 gives app:user:1. Null
                        // results, and bytes that already begin with app:, are returned as is.
                        if (bytes == null || startsWith(bytes, tag)) return bytes;
                        byte[] out = Arrays.copyOf(tag, tag.length + bytes.length);
                        System.arraycopy(bytes, 0, out, tag.length, bytes.length);
                        return out;
                    }
                    // The prefix is stripped only when present; keys without it reach the target
                    // unchanged.
                    if (m.getName().equals("deserialize") && a != null && a.length == 1 && a[0] instanceof byte[] bytes
                            && startsWith(bytes, tag)) {
                        return call(m, target, new Object[]{Arrays.copyOfRange(bytes, tag.length, bytes.length)});
                    }
                    if (m.getName().equals("equals") && a != null && a.length == 1) {
                        return p == a[0]; // identity, not delegation
                    }
                    // Identity hash, consistent with the identity equals above.
                    if (m.getName().equals("hashCode")) return System.identityHashCode(p);
                    return call(m, target, a);
                });
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        // False when the array is shorter than the prefix; an empty prefix always matches.
        if (bytes.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (bytes[i] != prefix[i]) return false;
        return true;
    }

    // ---- plumbing ----

    private static Object call(Method m, Object target, Object[] a) throws Throwable {
        try {
            if (!m.canAccess(target)) m.setAccessible(true); // the target's class may not be public
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            // The target's own exception is rethrown, so the proxy does not surface the reflective
            // wrapper.
            throw e.getCause();
        }
    }

    private static Map<String, Object> castMap(Object o) {
        // The attribute map arrives as Object through the proxy; the cast takes its keys to be
        // Strings.
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) o;
        return m;
    }

    private static boolean is(Object bean, String name) {
        // The class is looked up in the bean's own loader, so a bean only counts when that loader
        // sees the class.
        Class<?> c = load(name, bean.getClass().getClassLoader());
        return c != null && c.isInstance(bean);
    }

    /** Class lookup without initialization; null when the class is not there. */
    private static Class<?> load(String name) {
        return load(name, LanvoRoCloud.class.getClassLoader());
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            // initialize false avoids running static initializers. LinkageError is caught too, so
            // a partly present library yields null instead of failing startup.
            return Class.forName(name, false, loader != null ? loader : LanvoRoCloud.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** All public interfaces up the hierarchy, for the proxies that wrap beans. */
    static Class<?>[] interfaces(Class<?> type) {
        // The LinkedHashSet drops interfaces reached by several paths and keeps discovery order.
        // Non-public interfaces are left out because Proxy.newProxyInstance rejects non-public
        // interfaces from different packages in one proxy.
        Set<Class<?>> all = new LinkedHashSet<>();
        for (Class<?> t = type; t != null; t = t.getSuperclass()) collect(t, all);
        List<Class<?>> out = new ArrayList<>();
        for (Class<?> i : all) {
            if (Modifier.isPublic(i.getModifiers())) out.add(i);
        }
        return out.toArray(new Class<?>[0]);
    }

    private static void collect(Class<?> type, Set<Class<?>> all) {
        for (Class<?> i : type.getInterfaces()) {
            // Recursion happens only for newly added interfaces, so a shared super-interface is
            // visited once.
            if (all.add(i)) collect(i, all);
        }
    }

    // ---- the context hooks ----

    static final class Names implements BeanDefinitionRegistryPostProcessor, BeanPostProcessor, EnvironmentAware {
        /**
         * An empty prefix switches that feature off. These fields are filled by setEnvironment
         * before the registry callback reads topicPrefix.
         */
        private String topicPrefix = "";
        private String keyPrefix = "";
        /**
         * Keeps the info line to at most once per instance.
         */
        private boolean told;

        @Override
        public void setEnvironment(Environment env) {
            this.topicPrefix = clean(env.getProperty("lanvoro.cloud.topic-prefix"));
            this.keyPrefix = clean(env.getProperty("lanvoro.cloud.key-prefix"));
        }

        static String clean(String s) {
            // Whitespace-only values trim to empty, which switches that prefix off.
            return s == null ? "" : s.trim();
        }

        private void tell() {
            // Nothing is logged when neither prefix is set.
            if (told || topicPrefix.isEmpty() && keyPrefix.isEmpty()) return;
            told = true;
            LOG.info("[LanvoRo Cloud] plain names in your code are used with your prefix"
                    + (topicPrefix.isEmpty() ? "" : ": topics and groups " + topicPrefix + "\u2026")
                    + (keyPrefix.isEmpty() ? "" : ", Redis keys " + keyPrefix + "\u2026")
                    + ". In production (without these settings) nothing changes.");
        }

        // Registers an AnnotationEnhancer that prefixes @KafkaListener topics, patterns and groups.
        @Override
        public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry reg)
                throws BeansException {
            if (topicPrefix.isEmpty()) return;
            Class<?> enhancer = load("org.springframework.kafka.annotation.KafkaListenerAnnotationBeanPostProcessor$AnnotationEnhancer");
            // The fixed bean name means an existing definition with that name is never overwritten
            // and the enhancer is never registered twice.
            if (enhancer == null || reg.containsBeanDefinition("lanvoRoCloudTopicNames")) return;
            String prefix = topicPrefix;
            Object transform = Proxy.newProxyInstance(enhancer.getClassLoader(), new Class<?>[]{enhancer},
                    (p, m, a) -> switch (m.getName()) {
                        case "apply" -> listenerAttributes(castMap(a[0]), prefix);
                        case "equals" -> p == a[0];
                        case "hashCode" -> System.identityHashCode(p);
                        case "toString" -> "LanvoRoCloud topic names (" + prefix + ")";
                        default -> InvocationHandler.invokeDefault(p, m, a);
                    });
            // The definition's type is the enhancer interface, and its supplier returns the proxy
            // already built, so it is available as a bean of that type.
            RootBeanDefinition rbd = new RootBeanDefinition(enhancer);
            rbd.setInstanceSupplier(() -> transform);
            reg.registerBeanDefinition("lanvoRoCloudTopicNames", rbd);
        }

        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
            tell();
        }

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            try {
                if (!topicPrefix.isEmpty()) {
                    // NewTopic and ProducerFactory may be replaced by a new object, so their
                    // result is returned. KafkaTemplate and RedisTemplate are changed in place and
                    // fall through to return the bean. Checks run in order, and the first match
                    // returns.
                    if (is(bean, "org.apache.kafka.clients.admin.NewTopic")) return newTopic(bean, topicPrefix);
                    if (is(bean, "org.springframework.kafka.core.ProducerFactory")) return producerFactory(bean, topicPrefix);
                    if (is(bean, "org.springframework.kafka.core.KafkaTemplate")) kafkaTemplate(bean, topicPrefix);
                }
                if (!keyPrefix.isEmpty() && is(bean, "org.springframework.data.redis.core.RedisTemplate")) {
                    redisTemplate(bean, keyPrefix);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a failed transform leaves the bean as it is
                LOG.warning("[LanvoRo Cloud] could not add the prefix to " + beanName + ": " + e);
            }
            return bean;
        }
    }
}
