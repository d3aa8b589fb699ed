// Stand-in for a Bukkit server, not a game server: it loads plug-ins from plugins/, runs the
// scheduler at 20 ticks a second and takes console lines (commands, tab, login, tick, stop).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PrintStream out;
    private final CommandSender console;

    public Server(PrintStream out) {
        this.out = out;
        this.console = out::println;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File pluginsDir = new File("plugins");
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), pluginsDir);
        }
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }).scheduleAtFixedRate(() -> server.tick(1), 50, 50, TimeUnit.MILLISECONDS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) server.console(line);
        server.stop();
    }

    /** Loads the plug-in whose plugin.yml the loader holds, with its data folder in pluginsDir, and enables it. */
    public JavaPlugin load(ClassLoader loader, File pluginsDir) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> own = new HashMap<>();
        if (description.get("commands") instanceof Map) {
            for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
                own.put(String.valueOf(command), new PluginCommand());
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsDir, name), own);
        commands.putAll(own);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public synchronized void tick(long count) { scheduler.tick(count); }

    /** One console line, as the README lists them. */
    public synchronized void console(String line) {
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty()) return;
        try {
            if (words[0].equals("tick") && words.length == 2) {
                scheduler.tick(Long.parseLong(words[1]));
            } else if (words[0].equals("login") && words.length == 2) {
                PlayerLoginEvent event = new PlayerLoginEvent(() -> words[1]);
                pluginManager.callEvent(event);
                out.println(event.getResult() == PlayerLoginEvent.Result.ALLOWED
                        ? words[1] + " allowed" : words[1] + " kicked: " + event.getKickMessage());
            } else if (words[0].equals("tab") && words.length > 1 && commands.containsKey(words[1])) {
                out.println(commands.get(words[1]).tabComplete(console, words[1], Arrays.copyOfRange(words, 2, words.length)));
            } else if (commands.containsKey(words[0])) {
                // The executor's result is dropped, whereas Bukkit sends the command's usage text
                // when it returns false.
                commands.get(words[0]).execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
            } else {
                out.println("Unknown command: " + line.strip());
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
    }

    /**
     * Only onDisable runs, so listeners, scheduled tasks and commands stay registered and still
     * fire after a new load on this same server; Bukkit cancels a disabled plug-in's tasks and
     * listeners.
     */
    public synchronized void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }
}
