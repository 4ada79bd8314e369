/*
 * Loads the built plug-in from target/classes into a fresh Server on a temporary folder and drives
 * it through players' chat lines, the console and hand-advanced scheduler ticks. Results are read
 * from the players' message lists, the YAML files under plugins/ and the WorldGuard region map of
 * a world. Calling start again on the same folder acts as a restart: files on disk are kept, while
 * worlds, players and regions begin empty.
 */
package ru.obrevia.wgautoname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WGAutoNameTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private Server server;
  private Plugin plugin;

  /**
   * Metrics are opted out before loading unless a test has already written that file, so no report
   * is sent. With standIns false, WorldGuard and WorldEdit are not loaded. The returned Steve is
   * created on first lookup.
   */
  private Player start(boolean standIns) throws Exception {
    server = new Server(tmp.getRoot());
    if (standIns) {
      server.enableStandIns();
    }
    if (!file("PluginMetrics").exists()) {
      edit("PluginMetrics", "opt-out", true);
    }
    plugin = server.getPluginManager().loadPlugin(new File("target/classes"));
    server.getPluginManager().enablePlugin(plugin);
    return server.getPlayer("Steve");
  }

  /**
   * Matches the folder PluginManager gives each plug-in, plugins/<name>; the metrics file lives in
   * plugins/PluginMetrics.
   */
  private File file(String plugin) {
    return new File(tmp.getRoot(), "plugins/" + plugin + "/config.yml");
  }

  private YamlConfiguration load(String plugin) throws Exception {
    YamlConfiguration config = new YamlConfiguration();
    config.load(file(plugin));
    return config;
  }

  private void edit(String plugin, String path, Object value) throws Exception {
    // Loading the existing file first keeps its other keys; a missing file is created holding only
    // this one path.
    YamlConfiguration config = file(plugin).exists() ? load(plugin) : new YamlConfiguration();
    config.set(path, value);
    config.save(file(plugin));
  }

  private Set<String> regions(String world) {
    WorldGuardPlugin worldGuard = (WorldGuardPlugin) server.getPluginManager().getPlugin("WorldGuard");
    return worldGuard.getRegionManager(server.getWorld(world)).getRegions().keySet();
  }

  private static String last(Player player) {
    return player.messages.get(player.messages.size() - 1);
  }

  @Test
  public void startWritesDefaultsAndReadsEditedConfig() throws Exception {
    start(true);
    String text = new String(Files.readAllBytes(file("WGAutoName").toPath()), "UTF-8");
    assertTrue(text.startsWith("# WGAutoName v1.0 settings file\n"));
    assertTrue(text.contains("\nPLUGIN_ENABLED: true\nMAX_CLAIM_PERMISSION_ENABLED: false\n"));
    // The exact text is pinned, including the header and the six-space indent of the third level,
    // not just the parsed values.
    assertTrue(text.contains("defaultgroup1: 7\n      defaultgroup2: 12\n      defaultgroup3: 16\n"));
    YamlConfiguration config = load("WGAutoName");
    // getKeys(true) counts section names and nested leaf paths alike.
    assertEquals(9, config.getConfigurationSection("MESSAGES").getKeys(true).size());
    assertEquals("&4You can not do it.", config.getString("MESSAGES.YOU_CAN_NOT_DO_IT"));

    // After restart the & colour code of the edited text is expected as §, and the unknown EXTRA
    // key must not stop loading.
    edit("WGAutoName", "MESSAGES.AUTO_REGION_NAME", "&aNamed for you");
    edit("WGAutoName", "MESSAGES.EXTRA", "x");
    Player steve = start(true);
    steve.chat("/rg claim");
    assertEquals("§aNamed for you", steve.messages.get(0));

    // Without AUTO_REGION_NAME in the file, the claim reply falls back to the default text.
    Files.write(file("WGAutoName").toPath(), "PLUGIN_ENABLED: true\nMESSAGES:\n  OF: x\n".getBytes());
    steve = start(true);
    steve.chat("/rg claim");
    assertEquals("§eAutomatic name for regions is enabled.", steve.messages.get(0));

    // A tab in indentation is not valid YAML, so this file can't be parsed. Defaults are expected
    // instead, and the plug-in stays enabled despite PLUGIN_ENABLED: false. Only steve-1 exists
    // because each start begins with no regions.
    Files.write(file("WGAutoName").toPath(), "PLUGIN_ENABLED: false\nMESSAGES:\n\tOF: x\n".getBytes());
    steve = start(true);
    steve.chat("/rg claim");
    assertEquals("§eAutomatic name for regions is enabled.", steve.messages.get(0));
    assertEquals(new HashSet<>(Arrays.asList("steve-1")), regions("world"));
  }

  @Test
  public void withoutWorldGuardItIsNotEnabled() throws Exception {
    List<String> logs = new ArrayList<>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        logs.add(record.getMessage());
      }
      public void flush() {}
      public void close() {}
    };
    Bukkit.getLogger().addHandler(handler);
    Player steve = start(false);
    Bukkit.getLogger().removeHandler(handler);
    steve.chat("/rg claim");
    assertTrue(logs.contains("[WGAutoName] WorldGuard or WorldEdit isn't found, WGAutoName wasn't enabled!"));
    // Without WorldGuard nothing answers rg, so the server's own unknown-command reply is the only
    // message.
    assertEquals(Arrays.asList("Unknown command."), steve.messages);
  }

  @Test
  public void claimNamesRegionsWithTheLowestFreeNumber() throws Exception {
    Player steve = start(true);
    steve.chat("/rg claim");
    steve.chat("/rg claim");
    assertEquals(new HashSet<>(Arrays.asList("steve-1", "steve-2")), regions("world"));
    assertEquals("§eAutomatic name for regions is enabled.", steve.messages.get(0));
    steve.chat("/rg delete steve-1");
    assertEquals(new HashSet<>(Arrays.asList("steve-2")), regions("world"));
    // Deleting steve-1 freed the lowest number, so this claim takes steve-1 again and /region
    // create then gets steve-3.
    steve.chat("/rg claim");
    steve.chat("/region create");
    assertEquals(new HashSet<>(Arrays.asList("steve-1", "steve-2", "steve-3")), regions("world"));
  }

  @Test
  public void onlyManualPermissionChoosesNames() throws Exception {
    Player steve = start(true);
    steve.chat("/rg claim home");
    assertEquals("§4Use '/rg claim' without any parameters.", last(steve));
    assertTrue(regions("world").isEmpty());
    steve.addPermission("wgautoname.manual");
    steve.chat("/rg claim home");
    assertEquals(new HashSet<>(Arrays.asList("home")), regions("world"));
  }

  @Test
  public void claimLimitsComeFromPermissionGroups() throws Exception {
    start(true);
    edit("WGAutoName", "MAX_CLAIM_PERMISSION_ENABLED", true);
    // set splits the dotted path, storing two: 2 under wgautoname under
    // MAX_CLAIM_PERMISSION_SECTION.
    edit("WGAutoName", "MAX_CLAIM_PERMISSION_SECTION.wgautoname.two", 2);
    Player steve = start(true);
    steve.addPermission("wgautoname.two");
    steve.chat("/rg claim");
    // Ticks are advanced by hand: WorldGuard's claimed reply is expected by tick 11 and the count
    // of 1 of 2 by tick 12.
    server.getScheduler().advance(11);
    assertEquals("Region 'steve-1' claimed.", last(steve));
    server.getScheduler().advance(1);
    assertEquals("§eAvailable regions: 1 §eof 2.", last(steve));
    steve.chat("/rg claim");
    steve.chat("/rg claim");
    assertEquals("§cYou have used your limit for claims! To create a new region, remove some one old.", last(steve));
    assertEquals(2, regions("world").size());

    Player alex = server.getPlayer("alex");
    alex.chat("/rg claim");
    assertEquals("§4Regions is not allowed. Please, contact with the administrator.", last(alex));

    server.getPlayer("boss").addPermission("wgautoname.unlimit");
    server.getPlayer("nomad").addPermission("wgautoname.collect");
    // Each player claims once in the nether, then twice in world. Numbers run across worlds, so
    // the world regions are named -2 and -3. local keeps a per-world limit of 2 and gets local-3,
    // and boss with unlimit also gets boss-3. nomad with collect counts the nether region toward
    // the limit, 1 + 1 = 2, so nomad-3 is refused.
    for (String name : new String[] {"boss", "nomad", "local"}) {
      Player player = server.getPlayer(name);
      player.addPermission("wgautoname.two");
      player.setWorld(server.getWorld("world_nether"));
      player.chat("/rg claim");
      player.setWorld(server.getWorld("world"));
      player.chat("/rg claim");
      player.chat("/rg claim");
    }
    assertTrue(regions("world").containsAll(Arrays.asList("boss-3", "nomad-2", "local-3")));
    assertFalse(regions("world").contains("nomad-3"));
  }

  @Test
  public void disabledPluginLeavesClaimsToWorldGuard() throws Exception {
    Player steve = start(true);
    server.getPluginManager().disablePlugin(plugin);
    steve.chat("/rg claim");
    // Once the plug-in is disabled, the claim without an id reaches WorldGuard unchanged and gets
    // its usage reply.
    assertEquals(Arrays.asList("Usage: /rg claim <id>"), steve.messages);
  }

  @Test
  public void globalSwitchesThePluginForAdmins() throws Exception {
    Player steve = start(true);
    // The console toggles PLUGIN_ENABLED off and saves it; claims then reach WorldGuard as they
    // are.
    server.dispatchCommand(server.getConsoleSender(), "wgautoname global");
    assertFalse(load("WGAutoName").getBoolean("PLUGIN_ENABLED"));
    steve.chat("/rg claim");
    assertEquals("Usage: /rg claim <id>", last(steve));
    // Without wgautoname.admin Steve's toggle is refused and the file stays unchanged; with it the
    // switch turns back on.
    steve.chat("/wgautoname global");
    assertEquals("§4You can not do it.", last(steve));
    assertFalse(load("WGAutoName").getBoolean("PLUGIN_ENABLED"));
    steve.addPermission("wgautoname.admin");
    steve.chat("/wgautoname global");
    assertEquals("§eWGAutoName is enabled!", last(steve));
    assertTrue(load("WGAutoName").getBoolean("PLUGIN_ENABLED"));
    steve.chat("/rg claim");
    assertEquals(new HashSet<>(Arrays.asList("steve-1")), regions("world"));
  }

  @Test
  public void metricsReportsToTheUrlOfItsSettings() throws Exception {
    BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    // Port 0 lets the system choose a free port; each request is recorded as its path, a space and
    // the first body line.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      reports.add(exchange.getRequestURI() + " " + new Scanner(exchange.getRequestBody(), "UTF-8").nextLine());
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    http.start();
    start(true);
    // Removing the opted-out file lets the new MetricsLite write defaults with opt-out off and a
    // fresh guid, read before the url is edited.
    file("PluginMetrics").delete();
    new MetricsLite(plugin);
    YamlConfiguration settings = load("PluginMetrics");
    assertFalse(settings.getBoolean("opt-out"));
    edit("PluginMetrics", "url", "http://127.0.0.1:" + http.getAddress().getPort() + "/plugin/");
    // The restart is expected to post a report at once to the local server, carrying the guid read
    // from the file.
    start(true);
    assertEquals("/plugin/WGAutoName guid=" + settings.getString("guid") + "&plugin=WGAutoName&version=1.0",
        reports.poll(10, TimeUnit.SECONDS));
    edit("PluginMetrics", "opt-out", true);
    // With opt-out set, start schedules nothing, so no report arrives within a second.
    assertFalse(new MetricsLite(plugin).start());
    assertNull(reports.poll(1, TimeUnit.SECONDS));
    http.stop(0);
  }
}
