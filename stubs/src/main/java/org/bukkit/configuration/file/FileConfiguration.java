/*
 * Stand-in for the server API (Bukkit): a plug-in's config.yml as top-level keys, read and
 * written as YAML by SnakeYAML. A key missing from the file falls back to the plug-in's bundled
 * config.yml, then to the caller's default.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

  private final Map<String, Object> defaults;
  private final Map<String, Object> values = new LinkedHashMap<>();

  public FileConfiguration(Map<String, Object> defaults) {
    this.defaults = defaults;
  }

  /** The top-level mapping of a YAML stream; empty when the stream is null or holds no mapping. */
  public static Map<String, Object> read(InputStream in) {
    Object doc = in == null ? null : new Yaml().load(in);
    return doc instanceof Map ? strings((Map<?, ?>) doc) : new LinkedHashMap<String, Object>();
  }

  public static Map<String, Object> strings(Map<?, ?> map) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Map.Entry<?, ?> e : map.entrySet()) {
      out.put(String.valueOf(e.getKey()), e.getValue());
    }
    return out;
  }

  public void load(File file) throws IOException {
    try (InputStream in = Files.newInputStream(file.toPath())) {
      values.clear();
      values.putAll(read(in));
    }
  }

  public void save(File file) throws IOException {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    file.getParentFile().mkdirs();
    try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
      new Yaml(options).dump(values, out);
    }
  }

  private Object get(String path) {
    return values.containsKey(path) ? values.get(path) : defaults.get(path);
  }

  public int getInt(String path, int def) {
    Object v = get(path);
    return v instanceof Number ? ((Number) v).intValue() : def;
  }

  public String getString(String path, String def) {
    Object v = get(path);
    return v == null ? def : v.toString();
  }

  /** A null value removes the key. */
  public void set(String path, Object value) {
    if (value == null) {
      values.remove(path);
    } else {
      values.put(path, value);
    }
  }
}
