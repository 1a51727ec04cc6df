/*
 * Every test in the JVM shares this state. The static initializer starts a loopback HTTP server
 * that answers from ROUTES, writes config into a temporary game folder and hooks stdout for chat.
 * Only then does it boot the client, so startup already sees that config and server. Tests then
 * serve routes, change config, drive ticks and commands, and read the open screen. Nothing here
 * clears ROUTES, HITS or CHAT, so their entries carry over from one test to the next.
 */
package com.eltera;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltera.gui.TextureButton;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;

/** One booted client per JVM, a local HTTP server with per-test routes, chat capture and waits. */
public final class TestClient {
    record Reply(int status, byte[] body) {}

    /**
     * Concurrent because the server thread reads routes and counts hits while the test thread
     * writes them.
     */
    public static final Map<String, Reply> ROUTES = new ConcurrentHashMap<>();
    public static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    public static final List<String> CHAT = new CopyOnWriteArrayList<>();
    public static final String BASE;
    public static final Path CONFIG;
    public static final Minecraft MC;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                HITS.merge(path, 1, Integer::sum);
                Reply r = ROUTES.getOrDefault(path, new Reply(404, new byte[0]));
                boolean empty = r.body.length == 0 || ex.getRequestMethod().equals("HEAD");
                // Hits are counted before lookup, so unrouted paths and HEAD requests count too. A
                // length of -1 tells HttpServer to send no body; an unrouted path gets a bodyless
                // 404 this way.
                ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
                if (!empty) ex.getResponseBody().write(r.body);
                ex.close();
            });
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort();
            Path game = Files.createTempDirectory("eltera-test");
            CONFIG = Files.createDirectories(game.resolve("config/eltera"));
            // An existing unreadnews.toml: the boot is not a fresh install.
            Files.writeString(CONFIG.resolve("unreadnews.toml"), "");
            // The index URL starts at a path with no route, so loads get 404 until a test serves
            // it or changes the URL. Cooldown 0 makes every load fetch again.
            Files.writeString(CONFIG.resolve("eltera.toml"), "newsIndexUrl = \"" + BASE + "/none.json\"\n"
                + "showDelaySeconds = 1\nminReadSeconds = 1\nnewsCheckCooldownSeconds = 0\n");
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    // Only println(String) is checked; the 7 characters stripped are the [CHAT]
                    // prefix.
                    if (line != null && line.startsWith("[CHAT] ")) CHAT.add(line.substring(7));
                    super.println(line);
                }
            });
            MC = Main.boot(game);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestClient() {}

    public static void serve(String path, int status, String body) {
        serve(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void serve(String path, int status, byte[] body) {
        ROUTES.put(path, new Reply(status, body));
    }

    /** Serves an index at path listing the given "title|url" entries. */
    public static String index(String path, String... entries) {
        // Each entry is split on | into a title and a url, and a fixed date is added. For example,
        // index("/n.json", "A|a/") serves a one-item array and returns BASE/n.json. The values are
        // pasted in without escaping.
        serve(path, 200, "[" + java.util.Arrays.stream(entries).map(e -> e.split("\\|"))
            .map(e -> "{\"title\":\"" + e[0] + "\",\"date\":\"2024-01-02\",\"url\":\"" + e[1] + "\"}")
            .collect(Collectors.joining(",")) + "]");
        return BASE + path;
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    public static void cmd(String line) {
        Main.handle(MC, line);
    }

    public static void editConfig(String key, Object value) throws IOException {
        Path file = CONFIG.resolve("eltera.toml");
        // Strings are quoted and other values are written with toString, so 60 gives
        // newsCheckCooldownSeconds = 60. Only an existing key = line is replaced; a key missing
        // from the file is not added.
        String line = key + " = " + (value instanceof String s ? "\"" + s + "\"" : value);
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + " = .*$", line));
    }

    /** Edits eltera.toml and runs /beternews reload. */
    public static void setConfig(String key, Object value) throws IOException {
        editConfig(key, value);
        cmd("/beternews reload");
    }

    /** Ticks the client until the condition holds, failing after 10 seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is tested before each round, so one that already holds returns without
        // ticking; otherwise each round ticks for about 10 ms until 10 seconds pass.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            tick(10);
        }
    }

    public static void tick(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while ticks at least once even for tick(0), and each tick is followed by a 10 ms
        // sleep.
        do {
            MC.tick();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Renders the open screen; one line per string, texture or tooltip drawn. */
    public static String drawn() {
        if (MC.f_91080_ == null) return "";
        GuiGraphics g = new GuiGraphics();
        // The pointer at -1,-1 lies outside any widget placed at non-negative coordinates, so none
        // draws as hovered.
        MC.f_91080_.m_88315_(g, -1, -1, 0);
        return g.drawn.stream().map(GuiGraphics.Drawn::text).collect(Collectors.joining("\n"));
    }

    public static void untilShown(String text) throws InterruptedException {
        until(() -> drawn().contains(text));
    }

    /**
     * Throws NoSuchElementException when no TextureButton has that label; when several do, the
     * first one wins.
     */
    public static TextureButton button(String label) {
        return MC.f_91080_.widgets().stream().filter(w -> w instanceof TextureButton)
            .map(w -> (TextureButton) w).filter(b -> b.m_6035_().getString().equals(label)).findFirst().orElseThrow();
    }

    public static void click(String label) {
        TextureButton b = button(label);
        // Aims one pixel inside the top-left corner, which lies within the button's bounds.
        cmd("click " + (b.m_252754_() + 1) + " " + (b.m_252907_() + 1));
    }
}
