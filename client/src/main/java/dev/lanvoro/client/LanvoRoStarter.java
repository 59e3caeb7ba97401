/*
 * Imports LanvoRoAutoConfiguration, LanvoRoCloud and LanvoRoBrowser as one unit when
 * lanvoro.enabled is true or unset. A condition first scans the bean definitions already
 * registered and skips the whole import if another class named LanvoRoAutoConfiguration is
 * present. This stops two copies of the configuration from running side by side.
 */
package dev.lanvoro.client;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.context.annotation.Import;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Entry point of the LanvoRo dependency. It is on unless {@code lanvoro.enabled} is set to
 * something other than {@code true}, and it stands down, saying why, when the project already
 * carries its own copy of the LanvoRo configuration.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(
        prefix = "lanvoro", name = "enabled", havingValue = "true", matchIfMissing = true)
@Conditional(LanvoRoStarter.NoCopiedFiles.class)
@Import({ LanvoRoAutoConfiguration.class, LanvoRoCloud.class, LanvoRoBrowser.class })
public class LanvoRoStarter {

    static final class NoCopiedFiles implements ConfigurationCondition {

        /**
         * Static, so the warning is shared by every evaluation of the condition in this class
         * loader rather than repeated each time the condition is checked.
         */
        private static volatile boolean told;

        @Override
        public ConfigurationPhase getConfigurationPhase() {
            // Evaluated when beans are registered rather than when configuration classes are
            // parsed, by which point the application's own configuration has put its definitions
            // in the factory.
            return ConfigurationPhase.REGISTER_BEAN;
        }

        @Override
        public boolean matches(ConditionContext ctx, AnnotatedTypeMetadata md) {
            ConfigurableListableBeanFactory bf = ctx.getBeanFactory();
            // no bean factory to inspect, so let the configuration load
            if (bf == null) return true;

            // The dependency's own class is compared by full name, so any class with the same
            // simple name in another package, such as com.example.LanvoRoAutoConfiguration, counts
            // as a copy.
            String mine = LanvoRoAutoConfiguration.class.getName();
            for (String name : bf.getBeanDefinitionNames()) {
                // Definitions built from factory methods can report no class name; those are
                // passed over.
                String cls = bf.getBeanDefinition(name).getBeanClassName();
                if (cls != null && cls.endsWith(".LanvoRoAutoConfiguration") && !cls.equals(mine)) {
                    if (!told) {
                        told = true;
                        // say it only once
                        System.err.println("[LanvoRo] the project has its own LanvoRo files ("
                                + cls + "), so the LanvoRo dependency stays off. Remove one of the two.");
                    }
                    // Returning false skips the whole import, so none of the three imported
                    // configurations load.
                    return false;
                }
            }
            return true;
        }
    }
}
