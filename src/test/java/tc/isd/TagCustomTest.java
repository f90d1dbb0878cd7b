/*
 * Each test drives the whole plug-in through a scripted server: it sends text lines (player
 * commands, join, op, perm, lp, click and tab) and checks the returned output for expected text. A
 * fresh server in a new temporary folder starts before each test, so config.yml, messages.yml and
 * data.yml begin from their defaults. restart reuses that folder, which lets a test check what
 * survives on disk. assertSaw checks only that texts are present, so absence is checked with
 * assertFalse on the output it returns.
 */
package tc.isd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each test drives the plug-in as the stand-in server loads and enables it: Steve is op, Alex holds
 * only the permissions that plugin.yml gives everyone.
 */
class TagCustomTest {
    /**
     * JUnit gives each test its own empty folder; calls to restart within one test keep it.
     */
    @TempDir
    File dir;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        restart(true);
    }

    private void restart(boolean withLuckPerms) throws Exception {
        // Console output is dropped; the lines that the tests check come back from run instead.
        server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()), withLuckPerms);
        // The plug-in is loaded from the compiled classes, so the main code must be built before
        // the tests run.
        server.load(new File("target/classes"));
        // Steve is made op so he passes every permission check, while Alex keeps only the default
        // permissions.
        run("join Steve", "join Alex", "op Steve");
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    /** Runs the line and checks that its output holds each expected text. */
    private String assertSaw(String line, String... expected) {
        // The trailing newline lets an expected text anchor the end of a line: "tab: help\n"
        // proves nothing follows help, and "prefix: \n" proves the saved prefix is empty.
        String output = String.join("\n", server.run(line)) + "\n";
        for (String text : expected) {
            assertTrue(output.contains(text), () -> "'" + text + "' not in output of '" + line + "':\n" + output);
        }
        return output;
    }

    private Path dataFile(String name) {
        return dir.toPath().resolve("plugins/TagCustom/" + name);
    }

    @Test
    void tagHelpListsTheCommands() {
        assertSaw("Alex /tag help", "[Alex] &7[&aTagCustom&7] &f&e/tag lang", "/tag group <group> <tag>");
    }

    @Test
    void tagSetsThePrefixInLuckPerms() {
        // The prefix written to LuckPerms is the tag followed by one space.
        assertSaw("Alex /tag &e[A]", "[LuckPerms] user Alex saved with prefix: \"&e[A] \"",
                "[Alex] sound ENTITY_PLAYER_LEVELUP", "[Alex] &7[&aTagCustom&7] &f&aTag changed to: &f&e[A]");
    }

    @Test
    void tagForAnotherPlayerTellsBoth() {
        assertSaw("Steve /tag Alex &d[S]", "user Alex saved with prefix: \"&d[S] \"",
                "[Steve] &7[&aTagCustom&7] &f&aChanged Alex's tag to: &f&d[S]", "[Alex] &7[&aTagCustom&7] &f&aTag changed to: &f&d[S]");
    }

    @Test
    void tagNoneRemovesThePrefix() {
        run("Alex /tag &e[A]");
        // Removing the tag saves an empty prefix and leaves the cooldown running, which the extra
        // line reports.
        assertSaw("Alex /tag none", "user Alex saved with prefix: \n", "Your tag has been removed.", "[Alex] &7Your cooldown remains active");
    }

    @Test
    void languageIsStoredAndUsedForLaterMessages() {
        assertSaw("Alex /tag lang es", "Idioma cambiado a &fspanish");
        assertSaw("Alex /tag help", "muestra esta ayuda");
        assertSaw("Alex /tag lang klingon", "Idioma desconocido");
    }

    @Test
    void groupTagReachesOnlineMembersWithoutATagOfTheirOwn() {
        // Steve has a tag of his own, so refreshPrefix keeps it and his user is not saved again
        // when the group tag is set.
        run("lp Alex parent add vip", "lp Steve parent add vip", "Steve /tag &c[Me]");
        String output = assertSaw("Steve /tag group vip &b[V]", "Group &fvip &anow uses tag: &f&b[V]", "user Alex saved with prefix: \"&b[V] \"");
        assertFalse(output.contains("user Steve saved"), output);
    }

    @Test
    void reloadReadsTheConfigAgain() throws IOException {
        Path config = dataFile("config.yml");
        // With the limit lowered to 3, "abcd" has 4 plain characters and fails the length check
        // once the reload has read the file.
        Files.writeString(config, Files.readString(config).replace("max-tag-length: 16", "max-tag-length: 3"));
        assertSaw("Steve /tag reload", "Configuration reloaded successfully.");
        assertSaw("Alex /tag abcd", "The tag is too long.");
    }

    @Test
    void tagTabCompletion() {
        assertSaw("Steve tab /tag ", "[Steve] tab: help, reload, none, lang, len, group, Steve, Alex");
        // Alex lacks the permission to set other players' tags, so no player names are offered and
        // the list ends at group.
        assertSaw("Alex tab /tag ", "[Alex] tab: help, reload, none, lang, len, group\n");
        assertSaw("Alex tab /tag lang p", "[Alex] tab: portuguese");
        run("Steve /tags create 1 &6[VIP]");
        // After a player name, the completions are the global tags that player may use.
        assertSaw("Steve tab /tag Alex ", "[Steve] tab: &6[VIP]");
    }

    @Test
    void consoleIsRefused() {
        assertSaw("console /tag help", "[console] &7[&aTagCustom&7] &f&cOnly players can use this command.");
        assertSaw("console /tags", "[console] &7[&aTagCustom&7] &f&cOnly players can use this command.");
    }

    @Test
    void menuShowsTheTagsThePlayerMayUseAndTakesClicks() {
        // Alex may use tags 1 and 2 but not 3. Tag 2 is pinned to slot 3, and tag 1 has no slot,
        // so layout puts it in the first free slot, 0.
        run("Steve /tags create 1 &6[VIP]", "Steve /tags create 2 &b[Two]", "Steve /tags create 3 &c[Three]",
                "Steve /tags edit 1 permission true", "Steve /tags edit 2 permission true", "Steve /tags edit 3 permission true",
                "Steve /tags edit 2 slot 3", "Steve /tags edit 1 skull Notch", "perm Alex tagcustom.tag.1", "perm Alex tagcustom.tag.2");
        String menu = assertSaw("Alex /tags", "menu \"&8Choose your tag\" (54 slots)", "slot 0: PLAYER_HEAD \"&6[VIP]\" owner Notch",
                "slot 3: PLAYER_HEAD \"&b[Two]\" texture http://textures.minecraft.net/texture/d5d2", "slot 45: GRAY_STAINED_GLASS_PANE",
                "slot 48: PLAYER_HEAD \"&cRemove your tag\"", "slot 50: PLAYER_HEAD \"&aCurrent tag: &f&7none\"");
        assertFalse(menu.contains("[Three]") || menu.contains("Next page"), menu);
        // Choosing from the menu plays the menu-select sound and starts Alex's cooldown.
        assertSaw("Alex click 0", "user Alex saved with prefix: \"&6[VIP] \"", "[Alex] sound UI_BUTTON_CLICK", "Tag changed to: &f&6[VIP]");
        run("Alex /tags");
        // The click above started a 300-second cooldown, so the next choice is refused.
        assertSaw("Alex click 3", "You must wait &f300s");
        // The cross closes the menu and runs "tag none" as the player.
        assertSaw("Alex click 48", "user Alex saved with prefix: \n", "Your tag has been removed.");
        run("Alex /tags");
        // Every click in the menu is cancelled, so neither a pane nor a tag can be taken out; the
        // click on 3 also meets the running cooldown.
        assertFalse(assertSaw("Alex click 46").contains("took"));
        assertFalse(assertSaw("Alex click 3").contains("took"));
    }

    @Test
    void menuPagesHoldTheTagsThatDoNotFit() {
        for (int id = 1; id <= 50; id++) {
            run("Steve /tags create " + id + " &a[T" + id + "]");
        }
        // Tag 50 is pinned to slot 0, so tags 1 to 44 fill slots 1 to 44 in id order and tags 45
        // to 49 land at layout indices 45 to 49, which are slots 0 to 4 of page two.
        run("Steve /tags edit 50 slot 0");
        assertSaw("Steve /tags", "slot 0: PLAYER_HEAD \"&a[T50]\"", "slot 1: PLAYER_HEAD \"&a[T1]\"", "slot 44: PLAYER_HEAD \"&a[T44]\"",
                "slot 53: PLAYER_HEAD \"&eNext page\"");
        String second = assertSaw("Steve click 53", "slot 0: PLAYER_HEAD \"&a[T45]\"", "slot 4: PLAYER_HEAD \"&a[T49]\"",
                "slot 45: PLAYER_HEAD \"&ePrevious page\"");
        // Page two ends after slot 4, and 50 entries do not exceed 90, so there is no third page.
        assertFalse(second.contains("slot 5:") || second.contains("Next page"), second);
    }

    @Test
    void menuNeedsItsPermission() {
        run("perm Alex tagcustom.gui false");
        // With tagcustom.gui denied, only the refusal is sent and no menu opens.
        assertFalse(assertSaw("Alex /tags", "You do not have permission to open the tag menu.").contains("menu \""));
    }

    @Test
    void tagsHelpListsTheCommands() {
        assertSaw("Steve /tags help", "/tags create <id> <tag>", "/tags edit <id> slot <0-44>");
    }

    @Test
    void tagsCreateChecksTheId() {
        assertSaw("Steve /tags create 1 &6[VIP]", "Tag &f1 &acreated: &f&6[VIP]");
        assertSaw("Steve /tags create 1 &6[Other]", "A tag with that ID already exists.");
        // Ids must be numeric, so letters are refused before anything is stored.
        assertSaw("Steve /tags create abc x", "The tag ID must be numeric.");
        assertSaw("Alex /tags create 2 x", "You do not have permission to create tags.");
    }

    @Test
    void tagsDeleteRemovesTheTag() {
        run("Steve /tags create 1 &6[VIP]");
        assertSaw("Steve /tags delete 1", "Tag deleted: &f1");
        assertSaw("Steve /tags delete 1", "No tag was found with that ID.");
    }

    @Test
    void tagsEditSkullShowsInTheMenu() {
        run("Steve /tags create 1 &6[VIP]");
        assertSaw("Steve /tags edit 1 skull Notch", "Tag &f1 &aupdated: &eskull &7= &fNotch");
        assertSaw("Steve /tags", "slot 0: PLAYER_HEAD \"&6[VIP]\" owner Notch");
    }

    @Test
    void tagsEditPermissionSetsTheLuckPermsGroup() {
        run("Steve /tags create 1 &6[VIP]");
        assertSaw("Steve /tags edit 1 permission true", "[LuckPerms] group 1 saved with permissions: tagcustom.tag.1=true",
                "Tag &f1 &aupdated: &epermission &7= &ftrue");
        // true and false are matched without regard to case; the trailing newline proves only this
        // permission was saved.
        assertSaw("Steve /tags edit 1 permission FALSE", "group 1 saved with permissions: tagcustom.tag.1=false\n");
        assertSaw("Steve /tags edit 1 permission maybe", "Usage: /tags edit 1 permission <true|false>");
        assertSaw("Alex /tags", "menu \"");
        // With the permission set to false, Alex lacks tagcustom.tag.1, so the menu opens without
        // that tag.
        assertFalse(assertSaw("Alex /tags").contains("[VIP]"));
    }

    @Test
    void tagsEditSlotAcceptsTheTagArea() {
        run("Steve /tags create 1 &6[VIP]");
        assertSaw("Steve /tags edit 1 slot 50", "The slot must be between 0 and 44.");
        // A slot that is not a number gets the same answer as one outside 0 to 44.
        assertSaw("Steve /tags edit 1 slot x", "The slot must be between 0 and 44.");
        assertSaw("Steve /tags edit 1 slot 3", "Tag &f1 &aupdated: &eslot &7= &f3");
        assertSaw("Steve /tags", "slot 3: PLAYER_HEAD \"&6[VIP]\"");
    }

    @Test
    void tagsTabCompletion() {
        run("Steve /tags create 7 &6[VIP]");
        assertSaw("Steve tab /tags ", "[Steve] tab: help, create, delete, edit");
        assertSaw("Alex tab /tags ", "[Alex] tab: help\n");
        assertSaw("Steve tab /tags edit ", "[Steve] tab: 7");
        assertSaw("Steve tab /tags edit 7 ", "[Steve] tab: skull, permission, slot");
        assertSaw("Steve tab /tags edit 7 permission ", "[Steve] tab: true, false");
    }

    @Test
    void enableCreatesTheFilesAndReplacesAnOutdatedMessagesFile() throws Exception {
        assertTrue(Files.exists(dataFile("config.yml")) && Files.exists(dataFile("messages.yml")));
        // messages-version 6 is older than 7, so the file is replaced each time; the first copy is
        // kept as messages-old.yml and the second, which finds that name taken, as
        // messages-old-2.yml.
        for (String backup : new String[]{"messages-old.yml", "messages-old-2.yml"}) {
            Files.writeString(dataFile("messages.yml"), "messages-version: 6\nprefix: \"old\"\n");
            restart(true);
            assertEquals("messages-version: 6\nprefix: \"old\"\n", Files.readString(dataFile(backup)));
            assertTrue(Files.readString(dataFile("messages.yml")).contains("messages-version: 7"));
        }
    }

    @Test
    void luckPermsUserUpdateRefreshesThePrefix() {
        run("Steve /tag group vip &b[V]");
        // Adding the group makes LuckPerms update the user, and the subscription set up in
        // onEnable refreshes the prefix.
        assertSaw("lp Alex parent add vip", "user Alex saved with prefix: \"&b[V] \"");
    }

    @Test
    void tagChecksRunInOrderOnTheTextWithoutColors() {
        // The checks run as empty, length, then forbidden words: "&a&b" has no plain text, the 20
        // letters exceed 16, and "AdMin" is matched ignoring case and colors.
        assertSaw("Alex /tag &a&b", "Your tag cannot be empty or color-only.");
        assertSaw("Alex /tag adminadminadminadmin", "The tag is too long.");
        assertSaw("Alex /tag &c[AdMin]", "That tag contains blocked words.");
        // Twelve color characters are stripped, leaving 10 plain characters, within the limit of
        // 16.
        assertSaw("Alex /tag &a&b&c&d&e&f1234567890", "Tag changed to: &f&a&b&c&d&e&f1234567890");
        // Group tags go through the same empty-tag check.
        assertSaw("Steve /tag group vip &a&b", "Your tag cannot be empty or color-only.");
    }

    @Test
    void cooldownIsTheTargetsAndOnlyTheBypassSkipsIt() {
        run("Alex /tag &e[A]");
        // Alex's own change started the cooldown, and removing the tag does not clear it.
        assertSaw("Alex /tag &e[B]", "You must wait &f300s &cbefore changing your tag again.");
        run("Alex /tag none");
        assertSaw("Alex /tag &e[B]", "You must wait");
        // Steve sets Alex's tag even while Alex's cooldown runs.
        assertSaw("Steve /tag Alex &e[C]", "user Alex saved with prefix: \"&e[C] \"");
        run("Steve /tag &e[S1]");
        // As op, Steve holds the bypass permission, so his changes neither check nor start a
        // cooldown.
        assertSaw("Steve /tag &e[S2]", "Tag changed to: &f&e[S2]");
    }

    @Test
    void otherPlayersTagsNeedSetOthers() {
        assertSaw("Alex /tag Steve &d[S]", "You do not have permission to use this command.");
        // Without permission to set others' tags, a single argument is taken as Alex's own tag
        // text.
        assertSaw("Alex /tag Steve", "user Alex saved with prefix: \"Steve \"");
    }

    @Test
    void messagesComeFromTheLanguageThenEnglishThenTheTopLevelThenTheFallback() throws Exception {
        // Version 7 keeps this file from being replaced; it gives the prefix, a Spanish message,
        // an English message and a top-level message.
        Files.writeString(dataFile("messages.yml"), "messages-version: 7\nprefix: \"P> \"\ntag-removed-cooldown: \"top cooldown\"\n"
                + "languages:\n  english:\n    tag-removed: \"english removed\"\n  spanish:\n    language-changed: \"es %language%\"\n");
        run("Steve /tag reload");
        // language-changed is found under spanish, with %language% filled in as the full name.
        assertSaw("Alex /tag lang es", "[Alex] P> es spanish");
        // Spanish lacks tag-removed, so English supplies it; the cooldown line exists only at the
        // top level.
        assertSaw("Alex /tag none", "[Alex] P> english removed", "[Alex] top cooldown");
        // No level of the file has this message, so the built-in fallback is used with the file's
        // prefix.
        assertSaw("Alex /tag lang xx", "[Alex] P> &cUnknown language. Use english, spanish, or portuguese.");
    }

    @Test
    void configuredSoundsFallBackToLegacyNames() throws Exception {
        Path config = dataFile("config.yml");
        // A namespaced modern sound name still resolves, here to the legacy NOTE_PLING.
        Files.writeString(config, Files.readString(config).replace("entity.player.levelup", "minecraft:block.note_block.pling"));
        run("Steve /tag reload");
        assertSaw("Alex /tag &e[A]", "[Alex] sound NOTE_PLING");
    }

    @Test
    void luckPermsMissingAnswersUpdateFailed() throws Exception {
        // Without LuckPerms, permission updates report the failure instead of saving a group.
        restart(false);
        run("Steve /tags create 1 &6[VIP]");
        assertSaw("Steve /tags edit 1 permission true", "Could not update LuckPerms: &fLuckPerms is not loaded.");
    }

    @Test
    void tagsEditOnAnUnknownIdAnswersNotFoundFirst() {
        // An unknown id is reported before the field name is looked at.
        assertSaw("Steve /tags edit 9 colour red", "No tag was found with that ID.");
    }

    @Test
    void playerDataAndTagsSurviveARestart() throws Exception {
        run("Alex /tag lang pt", "Alex /tag &e[A]", "Steve /tags create 1 &6[VIP]");
        restart(true);
        // The stored language, the tag and the global tag are read back from data.yml after the
        // restart.
        assertSaw("Alex /tags", "menu \"&8Escolha sua tag\"", "slot 0: PLAYER_HEAD \"&6[VIP]\"", "Tag atual: &f&e[A]");
        // The cooldown end is stored too, so it still blocks a change after the restart.
        assertSaw("Alex /tag &e[B]", "Você deve esperar");
    }
}
