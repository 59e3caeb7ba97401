/*
 * Fills in missing lanvoro.* settings from local files while Spring Boot prepares the environment.
 * run stops early when the app disabled LanvoRo or set its own key. Otherwise it reads the project
 * files and the per-user file, works out the environment name, drops per-user values in production
 * and merges project values over user values. It keeps only keys the environment lacks and adds
 * them as the first property source. A RuntimeException is reported on stderr, and the app starts
 * without these values.
 */
package dev.lanvoro.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Reads the settings file of this computer and the lanvoro files beside the app into the app's own
 * settings, as a property source with its own name so it is easy to recognise (see {@link LanvoRoLocalFile}).
 *
 * The settings file of this computer is never used when the environment is a production one.
 *
 * It never replaces something the app already set itself: only missing lanvoro.* values are filled in.
 *
 * When it does fill something in, it says so on the console: which files, which settings.
 */
public class LanvoRoLocalConfig implements EnvironmentPostProcessor, Ordered {

    /** late among the post-processors, after the app's own settings are loaded */
    @Override
    public int getOrder() {
        // LOWEST_PRECEDENCE minus 100 runs this late, with room left for post-processors ordered
        // even later.
        return Ordered.LOWEST_PRECEDENCE - 100;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication app) {
        try {
            run(env);
        } catch (RuntimeException ex) {
            // A broken settings file must never stop the app - say so and carry on
            System.err.println("[LanvoRo] could not read the settings file ("
                    + ex.getClass().getSimpleName()
                    + "). The service starts with its own settings.");
        }
    }

    private void run(ConfigurableEnvironment env) {
        // Explicitly switched off means hands off
        if ("false".equalsIgnoreCase(own(env, "lanvoro.enabled"))) return;

        // The app has its own key - nothing is read from the files
        if (own(env, "lanvoro.key") != null) return;

        // Null when no override is set and user.home is blank; read(null) then yields an empty
        // map.
        Path userFile = LanvoRoLocalFile.userFile(System::getProperty, System::getenv, System.getProperty("user.home"));
        List<Path> sources = new ArrayList<>();
        Map<String, String> fromProject = LanvoRoLocalFile.readAll(LanvoRoLocalFile.projectFiles(System.getProperty("user.dir")), sources);
        Map<String, String> fromUser = LanvoRoLocalFile.read(userFile);

        // The environment decides: the app's own setting first, then the project files, then this
        // computer's file, then the first active profile.
        String environment = LanvoRoLocalFile.firstWord(own(env, "lanvoro.environment"));
        if (environment == null) environment = LanvoRoLocalFile.firstWord(fromProject.get("lanvoro.environment"));
        if (environment == null) environment = LanvoRoLocalFile.firstWord(fromUser.get("lanvoro.environment"));
        if (environment == null && env.getActiveProfiles().length > 0) {
            environment = env.getActiveProfiles()[0];
        }
        boolean prod = LanvoRoLocalFile.production(environment);
        // Matching ignores case, so "PROD" also drops the per-user values. The notice prints only
        // when that file actually held settings.
        if (prod && !fromUser.isEmpty()) {
            System.out.println("[LanvoRo] the settings file of this computer is not used in production ("
                    + environment + "); use lanvoro.properties next to the jar, or set the LanvoRo settings on the server.");
            fromUser = new LinkedHashMap<>();
        }
        if (!fromUser.isEmpty() && userFile != null) sources.add(0, userFile);

        // Project values win: lanvoro.url=a in the user file and lanvoro.url=b in a project file
        // gives b.
        Map<String, String> defaults = LanvoRoLocalFile.merge(fromUser, fromProject);
        if (defaults.isEmpty()) return;

        // Only ever fill gaps: never overwrite anything the app already set, anywhere
        Map<String, Object> missing = LanvoRoLocalFile.missingOnly(defaults, key -> own(env, key));
        if (missing.isEmpty()) return;

        // Lookups reach this source before all others, but every key in it was unset or blank in
        // the app, so only blank app values are shadowed.
        env.getPropertySources().addFirst(new MapPropertySource(LanvoRoLocalFile.SOURCE, missing));

        // Say what was read and where from
        List<String> files = new ArrayList<>();
        for (Path p : sources) files.add(p.toString());
        // Keys print without the prefix, so lanvoro.url shows as url.
        System.out.println("[LanvoRo] settings read from " + String.join(" and ", files)
                + ": " + String.join(", ", missing.keySet().stream()
                .map(k -> k.substring(LanvoRoLocalFile.PREFIX.length())).toList())
                + ". Anything in the service's own settings still wins.");
    }

    /**
     * Blank counts as unset. A lookup that throws IllegalArgumentException, as Spring does for a
     * placeholder it cannot resolve, also counts as unset.
     */
    private static String own(ConfigurableEnvironment env, String key) {
        try {
            String v = env.getProperty(key);
            return (v == null || v.isBlank()) ? null : v;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
