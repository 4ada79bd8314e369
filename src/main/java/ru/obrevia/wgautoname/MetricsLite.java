/*
 * Creates or reads a settings file in a PluginMetrics folder beside the plug-in's data folder.
 * Once start is called with opt-out off, it posts the guid, plug-in name and version as a form to
 * the configured url plus the encoded name. The first post goes at once and then one every 15
 * minutes on a daemon timer.
 */
package ru.obrevia.wgautoname;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class MetricsLite {

  private static final long PING_INTERVAL = 15 * 60 * 1000L;
  private final Plugin plugin;
  private final YamlConfiguration config = new YamlConfiguration();

  public MetricsLite(Plugin plugin) throws IOException {
    this.plugin = plugin;
    File file = new File(plugin.getDataFolder().getParentFile(), "PluginMetrics/config.yml");
    try {
      // Defaults are written only when the file is absent, so an edited url or opt-out and the
      // first guid survive later runs.
      if (!file.exists()) {
        config.set("opt-out", false);
        config.set("guid", UUID.randomUUID().toString());
        config.set("url", "http://report.mcstats.org/plugin/");
        config.save(file);
      }
      config.load(file);
    } catch (InvalidConfigurationException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public boolean start() {
    if (config.getBoolean("opt-out")) {
      return false;
    }
    new Timer(true).scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        try {
          postPlugin();
        } catch (IOException e) {
          // a report that fails is dropped
        }
      }
    }, 0, PING_INTERVAL);
    return true;
  }

  private void postPlugin() throws IOException {
    String name = plugin.getDescription().getName();
    String data = "guid=" + URLEncoder.encode(config.getString("guid"), "UTF-8")
        + "&plugin=" + URLEncoder.encode(name, "UTF-8")
        + "&version=" + URLEncoder.encode(plugin.getDescription().getVersion(), "UTF-8");
    // The base url should end in a slash so the name becomes its own path segment, e.g.
    // .../plugin/WGAutoName.
    URL url = new URL(config.getString("url") + URLEncoder.encode(name, "UTF-8"));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(data.getBytes(StandardCharsets.UTF_8));
    }
    // Asking for the response code completes the request; the code itself is ignored.
    connection.getResponseCode();
    connection.disconnect();
  }

}
