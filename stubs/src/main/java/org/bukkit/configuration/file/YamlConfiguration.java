// Stand-in for the Bukkit API: a configuration file, read and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    public YamlConfiguration() { super(new LinkedHashMap<>()); }
    public Options options() { return options; }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Object values = new Yaml().load(in);
            map.clear();
            // A top level that isn't a map leaves the configuration empty here, while Bukkit
            // throws InvalidConfigurationException for it.
            if (values instanceof Map) {
                map.putAll((Map<?, ?>) values);
            }
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(options.indent);
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) {
                text.append("# ").append(line).append('\n');
            }
            text.append('\n');
        }
        Files.write(file.toPath(), text.append(new Yaml(dumper).dump(map)).toString().getBytes(StandardCharsets.UTF_8));
    }

    public static class Options {
        private String header;
        private int indent = 2;

        public Options header(String header) { this.header = header; return this; }
        public Options indent(int indent) { this.indent = indent; return this; }
    }
}
