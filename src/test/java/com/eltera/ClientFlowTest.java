/*
 * Drives the client through chat commands, key presses, clicks and game ticks against locally
 * served index, article and image paths, then checks what the screen draws, what chat shows and
 * which read keys were saved. Read state carries from one test to the next, so each test serves
 * under its own path prefix and uses its own read keys. HITS counts requests per path, and launch
 * repeats the config unload and load of a game start.
 */
package com.eltera;

import static com.eltera.TestClient.*;
import static org.junit.jupiter.api.Assertions.*;

import com.eltera.client.ElteRaClientController;
import com.eltera.config.ElteRaConfig;
import com.eltera.gui.NewsScreen;
import com.eltera.texture.RemoteTextureManager.TextureHandle;
import com.eltera.texture.RemoteTextureManager.TextureStatus;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player's paths through the mod, on the booted stand-in client. */
class ClientFlowTest {
    /**
     * Every test begins from a fresh join with empty chat, so chat assertions only see what that
     * test caused.
     */
    @BeforeEach
    void rejoin() {
        cmd("leave");
        cmd("join");
        CHAT.clear();
    }

    @Test
    void newsCommandOpensFirstUnreadAndReportsBlankOrFailingIndex() throws Exception {
        setConfig("newsIndexUrl", index("/t1/news.json", "One|b1/index.md", "Two|b2/index.md"));
        serve("/t1/b1/index.md", 200, "First text");
        serve("/t1/b2/index.md", 200, "Second text");
        // With b1 read, /news opens the first unread entry, the second of two; once both are read
        // it falls back to the first entry.
        ElteRaConfig.markRead("b1");
        cmd("/news");
        untilShown("Second text");
        assertTrue(drawn().contains("2 / 2"));
        ElteRaConfig.markRead("b2");
        cmd("/news");
        untilShown("First text");

        // A blank URL still opens the screen, with an empty-news message, and also explains the
        // cause in chat.
        setConfig("newsIndexUrl", "");
        CHAT.clear();
        cmd("/news");
        assertEquals(List.of("News is not set up: newsIndexUrl in config/eltera/eltera.toml is blank."), CHAT);
        assertInstanceOf(NewsScreen.class, MC.f_91080_);
        assertTrue(drawn().contains("There is no news to show."));

        // An index that answers HTTP 500 ends in the unavailable message, not in an endless
        // spinner.
        serve("/t1/broken.json", 500, "oops");
        setConfig("newsIndexUrl", BASE + "/t1/broken.json");
        cmd("/news");
        untilShown("News is unavailable right now.");
    }

    @Test
    void autoOpenFollowsCameraMoveAndDelayOnlyWithUnreadNews() throws Exception {
        setConfig("newsIndexUrl", index("/t2/news.json", "One|c1/index.md", "Two|c2/index.md"));
        serve("/t2/c1/index.md", 200, "Auto text");
        // The delay counts from the first camera move, not from joining, so a long wait without a
        // look opens nothing.
        rejoin();
        tick(1100);
        assertNull(MC.f_91080_, "no camera move yet");
        cmd("look 10 5");
        tick(300);
        assertNull(MC.f_91080_, "showDelaySeconds not over");
        untilShown("Auto text");
        assertTrue(drawn().contains("1 / 2"));

        // With every entry read, a camera move still fetches the index again; fetched is taken
        // first so the wait only ends on a new request, and then nothing opens.
        ElteRaConfig.markAllRead(List.of("c1", "c2"));
        rejoin();
        tick(50);
        int fetched = HITS.get("/t2/news.json");
        cmd("look 20 5");
        until(() -> HITS.get("/t2/news.json") > fetched);
        tick(500);
        assertNull(MC.f_91080_);
    }

    @Test
    void reloadRereadsTheConfigFileAndAnswersInChat() throws Exception {
        setConfig("newsIndexUrl", "");
        try {
            // The edited hint only applies after the reload command; key 256 is GLFW Escape, which
            // closes the screen and posts the hint. The finally block blanks it again so later
            // tests see no hint.
            editConfig("newsCloseHint", "See you");
            CHAT.clear();
            cmd("/beternews reload");
            assertEquals(List.of("News settings reloaded."), CHAT);
            cmd("/news");
            cmd("key 256");
            assertNull(MC.f_91080_);
            assertTrue(CHAT.contains("See you"), () -> "the edited newsCloseHint did not take effect; chat: " + CHAT);
        } finally {
            setConfig("newsCloseHint", "");
        }
    }

    @Test
    void readerShowsArticleNavigatesAndTracksReadState() throws Exception {
        // The first article has front matter with a title, a date drawn in day-month-year form and
        // a cover image whose texture must be drawn.
        setConfig("newsIndexUrl", index("/t4/news.json", "Alpha|a1/index.md", "Beta|a2/index.md", "Gamma|a3/index.md"));
        // Taller than the view: read only once scrolled to the bottom. The wide cover keeps the text in view.
        String lines = IntStream.range(0, 40).mapToObj(i -> "Line " + i).collect(Collectors.joining("\n\n", "\n\n", ""));
        serve("/t4/a1/index.md", 200, "---\ntitle: Alpha Title\ndate: 2024-03-05\ncover: cover.png\n---\nAlpha body" + lines);
        serve("/t4/a1/cover.png", 200, png(40, 2));
        serve("/t4/a2/index.md", 200, "Beta body" + lines);
        serve("/t4/a3/index.md", 200, "Gamma body");
        cmd("/news");
        untilShown("Alpha body");
        String cover = ElteRaClientController.getInstance().textureManager().request(BASE + "/t4/a1/cover.png").location().toString();
        String shown = drawn();
        assertTrue(shown.contains("Alpha Title") && shown.contains("5 Mar 2024") && shown.contains(cover), shown);
        assertFalse(button("Previous").f_93623_);

        click("Next");
        untilShown("Beta body");
        // Beta is taller than the view, so passing minReadSeconds is not enough; key 269 (End)
        // reaches the bottom, and only then is it marked read.
        tick(1200);
        assertFalse(ElteRaConfig.isRead("a2"), "minReadSeconds over but not scrolled");
        cmd("key 269");
        until(() -> ElteRaConfig.isRead("a2"));

        click("Next");
        untilShown("Gamma body");
        assertFalse(button("Next").f_93623_);
        // Gamma fits without scrolling, so it becomes read once minReadSeconds passes.
        assertFalse(ElteRaConfig.isRead("a3"), "fits the view but minReadSeconds not over");
        until(() -> ElteRaConfig.isRead("a3"));
        click("Previous");
        untilShown("Beta body");

        assertFalse(ElteRaConfig.isRead("a1"));
        // Read all marks every entry, closes the screen and writes each key, quoted, to
        // unreadnews.toml.
        click("Read all");
        assertNull(MC.f_91080_);
        String saved = Files.readString(CONFIG.resolve("unreadnews.toml"));
        assertTrue(Stream.of("a1", "a2", "a3").allMatch(k -> ElteRaConfig.isRead(k) && saved.contains('"' + k + '"')), saved);
    }

    @Test
    void articleAnswering404ShowsTheErrorState() throws Exception {
        setConfig("newsIndexUrl", index("/t5/news.json", "Lost|gone/index.md"));
        cmd("/news");
        untilShown("This article could not be loaded.");
    }

    @Test
    void imagesBecomeTexturesOrErrorsAndAreReleasedOnLeave() throws Exception {
        // A 3 by 2 PNG becomes a READY texture registered with the texture manager; the missing
        // path ends as ERROR with head_http_404, and leaving unregisters the loaded texture.
        serve("/t6/pic.png", 200, png(3, 2));
        var textures = ElteRaClientController.getInstance().textureManager();
        TextureHandle ok = textures.request(BASE + "/t6/pic.png");
        TextureHandle missing = textures.request(BASE + "/t6/missing.png");
        until(() -> ok.status() != TextureStatus.LOADING && missing.status() != TextureStatus.LOADING);
        assertEquals(List.of(TextureStatus.READY, 3, 2), List.of(ok.status(), ok.width(), ok.height()));
        assertTrue(MC.m_91097_().byPath.containsKey(ok.location()));
        assertEquals(TextureStatus.ERROR, missing.status());
        assertEquals("head_http_404", missing.error());
        cmd("leave");
        assertFalse(MC.m_91097_().byPath.containsKey(ok.location()));
    }

    @Test
    void freshInstallLeavesOnlyTheFirstEntryUnreadAndLaterLaunchesChangeNothing() throws Exception {
        // After the read file is deleted, the first index marks all but the first entry read. Once
        // launched again with the file kept, a new entry at the top stays unread and the older
        // marks remain.
        launch(false);
        try {
            setConfig("newsIndexUrl", index("/t7/news.json", "F1|f1/index.md", "F2|f2/index.md", "F3|f3/index.md"));
            cmd("/news");
            untilShown("1 / 3");
            assertEquals(List.of(false, true, true), Stream.of("f1", "f2", "f3").map(ElteRaConfig::isRead).toList());
        } finally {
            launch(true);
        }
        // Serves four entries at the same path, so the configured URL stays as it is.
        index("/t7/news.json", "F0|f0/index.md", "F1|f1/index.md", "F2|f2/index.md", "F3|f3/index.md");
        cmd("/news");
        untilShown("1 / 4");
        assertEquals(List.of(false, false, true, true), Stream.of("f0", "f1", "f2", "f3").map(ElteRaConfig::isRead).toList());
    }

    /** A game restart as the start does it; without keepReadState it is a fresh install. */
    private static void launch(boolean keepReadState) throws Exception {
        // Configs are unloaded before the read file is removed, then loaded again after the mod is
        // constructed, in the order of a real start.
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        if (!keepReadState) Files.delete(CONFIG.resolve("unreadnews.toml"));
        new ElteRa();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
    }
}
