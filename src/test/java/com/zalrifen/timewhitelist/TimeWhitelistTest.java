/*
 * Runs the plug-in end to end. Each start builds a new Server that prints into the shared buffer
 * and loads the plug-in named by plugin.yml on the test class path, with the JUnit folder as its
 * plug-ins folder. Files are seeded with write before start, replies come back through run, and
 * saved state is checked by rereading data.yml. Every expected text is the Russian one, both with
 * a messages file and with only the built-in texts.
 */
package com.zalrifen.timewhitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrifen.timewhitelist.data.DataManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test loads the plug-in through the stand-in server, as the start does, and talks to its console. */
class TimeWhitelistTest {
    /**
     * JUnit makes a new empty folder for each test, and the plug-in's data folder is its
     * TimeWhitelist subfolder, which write and data use.
     */
    @TempDir
    File dir;
    /**
     * Kept across restarts within one test, and run empties it before each line, so a reply holds
     * only that line's output.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    private void start() throws Exception {
        server = new Server(new PrintStream(out, true, StandardCharsets.UTF_8));
        // onEnable runs inside load, so anything written with write beforehand is what the plug-in
        // reads at start.
        server.load(getClass().getClassLoader(), dir);
    }

    private String run(String line) {
        out.reset();
        server.console(line);
        return out.toString(StandardCharsets.UTF_8).strip();
    }

    private void write(String name, String text) throws IOException {
        Files.createDirectories(dir.toPath().resolve("TimeWhitelist"));
        Files.writeString(dir.toPath().resolve("TimeWhitelist/" + name), text);
    }

    private YamlConfiguration data() {
        return YamlConfiguration.loadConfiguration(new File(dir, "TimeWhitelist/data.yml"));
    }

    private Set<String> stored() {
        // Gives keys one level down, spelled as stored; with no players section,
        // getConfigurationSection gives null and this throws.
        return data().getConfigurationSection("players").getKeys(false);
    }

    @Test
    void firstStartWritesItsFilesAndTheNextLoadsThePlayers() throws Exception {
        start();
        for (String name : new String[] {"config.yml", "data.yml", "messages_ru.yml"}) {
            assertTrue(new File(dir, "TimeWhitelist/" + name).isFile(), name);
        }
        run("tw add Steve");
        server.stop();
        start();
        assertEquals("§aСтраница 1/1:\n§fSteve §7- никогда", run("tw list"));
    }

    @Test
    void addKeepsOneEntryWhateverTheCase() throws Exception {
        start();
        assertEquals("§aИгрок Steve добавлен.", run("tw add Steve"));
        // Stored keys are lowercase, as players.alex is read below, so STEVE meets the entry for
        // Steve.
        assertEquals("§cИгрок STEVE уже есть.", run("tw add STEVE"));
    }

    @Test
    void addtimeAddsForTheParsedTimeAndRejectsAnUnreadableOne() throws Exception {
        start();
        assertEquals("§cФормат времени: 7d, 12h, 30m", run("tw addtime Alex soon"));
        assertEquals("§cСписок пуст.", run("tw list"));
        // Taken before the command, so an expiry set from the clock 2 h (7,200,000 ms) ahead must
        // fall between this and the bound taken after.
        long before = System.currentTimeMillis() + 7_200_000L;
        assertEquals("§aИгрок Alex добавлен на 2 ч..", run("tw addtime Alex 2h"));
        long expires = data().getLong("players.alex.expirationTime", 0L);
        assertTrue(expires >= before && expires <= System.currentTimeMillis() + 7_200_000L);
    }

    @Test
    void removeFindsTheNickOnce() throws Exception {
        start();
        run("tw add Steve");
        assertEquals("§aИгрок steve удалён.", run("tw remove steve"));
        assertEquals("§cИгрок steve не найден.", run("tw remove steve"));
    }

    @Test
    void aGuardedPlayerSurvivesClearAndAnUnguardedOneDoesNot() throws Exception {
        // Both entries have lastLogin 1, a millisecond after the epoch, so any clear time finds
        // them inactive, and only the guard set on guarded keeps it.
        write("data.yml", "players:\n  guarded:\n    name: Guarded\n    lastLogin: 1\n  other:\n    lastLogin: 1\n");
        start();
        assertEquals("§aЗащита для Guarded включена.", run("tw guard Guarded"));
        run("tw guard Other");
        assertEquals("§aЗащита для Other снята.", run("tw unguard Other"));
        assertEquals("§cИгрок Nobody не найден.", run("tw guard Nobody"));
        run("tw clear 1d");
        assertEquals(Set.of("guarded"), stored());
    }

    @Test
    void clearSweepsThoseNotSeenWithinTheTimeButNotTheNeverSeen() throws Exception {
        // away is unseen for far over a day, Seen logs in now and Fresh never logs in, so 1d
        // removes away alone, which gives the count 1.
        write("data.yml", "players:\n  away:\n    lastLogin: 1\n");
        start();
        run("tw add Seen");
        run("tw add Fresh");
        run("login Seen");
        assertEquals("§cФормат времени: 7d, 12h, 30m", run("tw clear"));
        assertEquals("§aОчищено 1 игроков (неактив 1 дн.).", run("tw clear 1d"));
        assertEquals(Set.of("seen", "fresh"), stored());
    }

    @Test
    void listShowsTenAPage() throws Exception {
        start();
        // Eleven entries at ten a page make two pages, so page 2 holds the header and one entry,
        // and page 3 is past the end.
        for (int i = 0; i < 11; i++) run("tw add Player" + i);
        String page = run("tw list 2");
        assertTrue(page.startsWith("§aСтраница 2/2:\n"), page);
        assertEquals(2, page.lines().count());
        assertTrue(page.endsWith("никогда"), page);
        assertEquals("§cНет такой страницы.", run("tw list 3"));
    }

    @Test
    void noArgumentsAndAnUnknownSubcommandHaveTheirMessages() throws Exception {
        start();
        assertEquals("§cИспользуйте: /tw ...", run("tw"));
        assertEquals("§cНеизвестная команда.", run("tw foo"));
    }

    @Test
    void tabCompletesSubcommandsAndStoredNicks() throws Exception {
        start();
        run("tw add Steve");
        run("tw add Alex");
        // The prefix A picks both add and addtime, so subcommands match regardless of case;
        // unguard offers stored nicks, add offers none.
        assertEquals("[add, addtime]", run("tab tw A"));
        assertEquals("[Steve]", run("tab tw unguard st"));
        assertEquals("[]", run("tab tw add st"));
    }

    @Test
    void loginLetsListedNicksInAndKicksTheRest() throws Exception {
        // The keys here are mixed case, yet afterwards only steve is left: Steve's entry is
        // written back in lowercase, and Old, which expired at 1 ms, is dropped.
        write("data.yml", "players:\n  Steve:\n    name: Steve\n  Old:\n    name: Old\n    expirationTime: 1\n");
        start();
        assertEquals("STEVE allowed", run("login STEVE"));
        assertTrue(data().getLong("players.steve.lastLogin", 0L) > 0L);
        assertEquals("§cИгрок steve уже есть.", run("tw add steve"));
        assertEquals("Bob kicked: §cНет проходки.", run("login Bob"));
        assertEquals("Old kicked: §cВременка истекла.", run("login Old"));
        assertEquals(Set.of("steve"), stored());
    }

    @Test
    void autoClearRunsHourlyAndFallsBackToThirtyDays() throws Exception {
        // soon cannot be parsed, so the 30-day fallback applies: recent, 10 days away, stays, old
        // goes, and Fresh, never seen, stays.
        write("config.yml", "auto-clear:\n  enabled: true\n  time: soon\n");
        long tenDaysAgo = System.currentTimeMillis() - 10L * 86400000L;
        write("data.yml", "players:\n  recent:\n    lastLogin: " + tenDaysAgo + "\n  old:\n    lastLogin: 1\n");
        start();
        run("tw add Fresh");
        // 72,000 ticks is one hour at 20 a second, so the first sweep comes on the next tick and
        // not before.
        run("tick 71999");
        assertEquals(Set.of("recent", "old", "fresh"), stored());
        run("tick 1");
        assertEquals(Set.of("recent", "fresh"), stored());
    }

    @Test
    void messagesComeFromTheLocaleFileAndDefaultsFillTheRest() throws Exception {
        // The file holds one key, so only that message changes, with & turned into the colour sign
        // and %nick% filled in, while the rest keep their built-in texts.
        write("messages_ru.yml", "cmd-add-success: \"&eПривет, %nick%!\"\n");
        start();
        assertEquals("§eПривет, Steve!", run("tw add Steve"));
        assertEquals("§cИгрок Steve уже есть.", run("tw add Steve"));
        server.stop();
        write("config.yml", "locale: xx\n");
        start();
        assertEquals("§aИгрок Alex добавлен.", run("tw add Alex"));
    }

    @Test
    void parseDurationReadsDaysHoursMinutesAndBareDays() {
        // 2H and the padded 30m show that units ignore case and spaces are trimmed; a bare number
        // counts as days, and text that is no time gives -1.
        assertEquals(2L * 86400000L, DataManager.parseDuration("2d"));
        assertEquals(7200000L, DataManager.parseDuration("2H"));
        assertEquals(1800000L, DataManager.parseDuration(" 30m "));
        assertEquals(3L * 86400000L, DataManager.parseDuration("3"));
        assertEquals(-1L, DataManager.parseDuration("soon"));
    }
}
