/*
 * Locates the settings files, parses .properties or a YAML subset into flat lanvoro.* maps, merges
 * them and picks out the values the app lacks. No method here throws on bad input: a missing or
 * broken file contributes an empty map. Maps are LinkedHashMaps, so keys keep the order in which
 * they were read, which the console message shows.
 */
package dev.lanvoro.client;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The pure parts of reading the LanvoRo settings files - paths, parsing, merging. Split from
 * {@link LanvoRoLocalConfig} so they can be tested without a running service.
 *
 * The files hold lanvoro.* keys, as .properties or as a small subset of YAML.
 */
final class LanvoRoLocalFile {

    static final String SOURCE = "lanvoroLocalFile";
    /**
     * Filters keys down to lanvoro.* and also shortens them in the console message.
     */
    static final String PREFIX = "lanvoro.";

    /** environments where the LanvoRo settings must come from the deployment, not from this computer */
    private static final Set<String> PRODUCTION = Set.of("prod", "production", "prd", "live");

    private LanvoRoLocalFile() {}

    /**
     * Where a settings file is expected on this computer: the {@code lanvoro.config} system property
     * wins, then {@code LANVORO_CONFIG}, then {@code ~/.lanvoro/config.properties}.
     */
    static Path userFile(Function<String, String> property, Function<String, String> env, String home) {
        // The system property beats the environment variable and blank counts as unset. The chosen
        // path is trimmed, so " /etc/lanvoro.properties " works.
        String path = firstNonBlank(property.apply("lanvoro.config"), env.apply("LANVORO_CONFIG"));
        if (path != null) return Paths.get(path.trim());
        if (home == null || home.isBlank()) return null;
        return Paths.get(home, ".lanvoro", "config.properties");
    }

    /**
     * Where a settings file alongside the app itself is expected - {@code lanvoro.properties} in the
     * working directory.
     */
    static Path projectFile(String workingDir) {
        if (workingDir == null || workingDir.isBlank()) return null;
        return Paths.get(workingDir, "lanvoro.properties");
    }

    /**
     * Files alongside the app itself to look at, in the order their values combine - later ones win:
     * first those in config/, then those in the working directory.
     */
    static List<Path> projectFiles(String workingDir) {
        List<Path> paths = new ArrayList<>();
        if (workingDir == null || workingDir.isBlank()) return paths;
        // Yields config/lanvoro.yml, config/lanvoro.yaml and config/lanvoro.properties, then the
        // same three in the working directory, so the working-directory lanvoro.properties has the
        // last word.
        for (String dir : new String[] {"config", ""}) {
            for (String name : new String[] {"lanvoro.yml", "lanvoro.yaml", "lanvoro.properties"}) {
                paths.add(dir.isEmpty() ? Paths.get(workingDir, name) : Paths.get(workingDir, dir, name));
            }
        }
        return paths;
    }

    /** every lanvoro.* in every given file that exists - later files win, like the app's own files do */
    static Map<String, String> readAll(List<Path> files, List<Path> used) {
        Map<String, String> all = new LinkedHashMap<>();
        for (Path file : files) {
            Map<String, String> part = read(file);
            if (!part.isEmpty()) {
                // A repeated key takes the later value but keeps its first position. The used list
                // gets only files that contributed an entry.
                all.putAll(part);
                used.add(file);
            }
        }
        return all;
    }

    /**
     * Reads a settings path into a small map. Never throws: a missing, empty or broken file just
     * means it contributes nothing.
     */
    static Map<String, String> read(Path file) {
        if (file == null) return new LinkedHashMap<>();
        try {
            if (!Files.isRegularFile(file)) return new LinkedHashMap<>();
            String content = Files.readString(file, StandardCharsets.UTF_8);
            String name = file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
            // The extension picks the parser case-insensitively, so LANVORO.YML is read as YAML.
            if (name.endsWith(".yml") || name.endsWith(".yaml")) return parseYaml(content);
            return parse(content);
        } catch (IOException | RuntimeException ex) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Reads the small subset of YAML {@code lanvoro.yml} needs: comments, nested mappings and scalars.
     * Document markers, list items and tab-indented lines are skipped.
     */
    static Map<String, String> parseYaml(String content) {
        Map<String, String> out = new LinkedHashMap<>();
        if (content == null) return out;
        // Otherwise a leading byte-order mark would become part of the first key.
        if (content.startsWith("\uFEFF")) content = content.substring(1);
        // Parallel stacks hold each open parent's indent and its full dotted path.
        ArrayDeque<int[]> indents = new ArrayDeque<>();
        ArrayDeque<String> keys = new ArrayDeque<>();
        for (String raw : content.split("\r?\n", -1)) {
            // Checked on the raw line, so only markers at column 0 are skipped.
            if (raw.startsWith("---") || raw.startsWith("...")) continue;
            String line = stripComment(raw);
            if (line.isBlank()) continue;
            int indent = line.length() - line.stripLeading().length();
            if (line.substring(0, indent).indexOf('\t') >= 0) continue;
            String trimmed = line.strip();
            if (trimmed.startsWith("- ") || trimmed.equals("-")) continue;
            int separator = keyEnd(trimmed);
            // No separator, or one at position 0 (an empty key), skips the line.
            if (separator <= 0) continue;
            String key = unquote(trimmed.substring(0, separator).strip());
            String value = trimmed.substring(separator + 1).strip();
            // Pops every parent not indented less than this line. For example, "lanvoro:" at 0, "
            // server:" at 2, "    url: x" at 4, then "  key: k" at 2 gives lanvoro.server.url=x
            // and lanvoro.key=k.
            while (!indents.isEmpty() && indent <= indents.peek()[0]) {
                indents.pop();
                keys.pop();
            }
            String full = keys.isEmpty() ? key : keys.peek() + "." + key;
            // A key with no value opens a nested mapping and is pushed, never stored.
            if (value.isEmpty()) {
                indents.push(new int[] {indent});
                keys.push(full);
                continue;
            }
            // The check runs on the full path, so both nested "lanvoro:" blocks and flat
            // "lanvoro.url:" keys pass.
            if (!full.startsWith(PREFIX)) continue;
            value = unquote(value);
            // A value empty after unquoting, as in url: "", is dropped.
            if (!value.isBlank()) out.put(full, value.trim());
        }
        return out;
    }

    private static int keyEnd(String line) {
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
                continue;
            }
            if ((ch == '"' || ch == '\'') && i == 0) {
                quote = ch;
                continue;
            }
            if (ch == ':' && (i + 1 == line.length() || line.charAt(i + 1) == ' ')) return i;
        }
        return -1;
    }

    private static String stripComment(String line) {
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
                continue;
            }
            if ((ch == '"' || ch == '\'') && (i == 0 || line.charAt(i - 1) == ' ' || line.charAt(i - 1) == ':')) {
                quote = ch;
                continue;
            }
            if (ch == '#' && (i == 0 || line.charAt(i - 1) == ' ')) return line.substring(0, i);
        }
        return line;
    }

    /**
     * Removes one pair of matching outer quotes without processing escapes, so 'x" stays as it is.
     */
    private static String unquote(String value) {
        String v = value.strip();
        if (v.length() >= 2
                && ((v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"')
                || (v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\''))) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    /**
     * Keeps only the non-blank {@code lanvoro.*} keys, trimmed; anything else in the file is ignored.
     */
    static Map<String, String> parse(String content) {
        Map<String, String> out = new LinkedHashMap<>();
        if (content == null) return out;
        if (content.startsWith("\uFEFF")) content = content.substring(1);
        Properties props = new Properties();
        try {
            props.load(new StringReader(content));
        } catch (IOException | IllegalArgumentException ex) {
            return out; // a broken file must never stop the app
        }
        // Sorted keys make the output order independent of how Properties stores them.
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            String value = props.getProperty(key);
            if (key.startsWith(PREFIX) && value != null && !value.isBlank()) {
                out.put(key.trim(), value.trim());
            }
        }
        return out;
    }

    /** base with override on top - override wins */
    static Map<String, String> merge(Map<String, String> base, Map<String, String> override) {
        Map<String, String> out = new LinkedHashMap<>(base);
        out.putAll(override);
        return out;
    }

    /** the first entry of a comma-separated list, or null when it is empty */
    static String firstWord(String value) {
        // "prod, eu" gives "prod". ",eu" or " " gives null because the first entry trims to empty.
        if (value == null) return null;
        String first = value.split(",")[0].trim();
        return first.isEmpty() ? null : first;
    }

    /**
     * Whether the environment is a production one, where the settings of this computer are not used.
     */
    static boolean production(String environment) {
        // The name is trimmed and lowercased first, so " Live " counts; null does not.
        return environment != null
                && PRODUCTION.contains(environment.trim().toLowerCase(Locale.ROOT));
    }

    /** hands back only the values not already set anywhere the app itself looked */
    static Map<String, Object> missingOnly(Map<String, String> defaults, Function<String, String> current) {
        // A null or blank current value counts as missing. Values are typed Object so the map can
        // back a MapPropertySource.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            String live = current.apply(e.getKey());
            if (live == null || live.isBlank()) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * The value comes back untrimmed; userFile trims it.
     */
    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a;
        if (b != null && !b.isBlank()) return b;
        return null;
    }
}
