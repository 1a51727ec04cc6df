package com.eltera.client;

import com.eltera.ElteRa;
import com.eltera.config.ElteRaConfig;
import com.eltera.gui.NewsScreen;
import com.eltera.markdown.MarkdownRenderer;
import com.eltera.model.NewsArticle;
import com.eltera.model.NewsEntry;
import com.eltera.network.NewsLoader;
import com.eltera.texture.RemoteTextureManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = ElteRa.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ElteRaClientController {
    /**
     * A single controller holds all session state, and the static event handlers forward to it.
     */
    private static final ElteRaClientController INSTANCE = new ElteRaClientController();
    private static volatile boolean shutdownHookRegistered = false;

    private final NewsLoader newsLoader = new NewsLoader();
    private final RemoteTextureManager textureManager = new RemoteTextureManager();
    private final Map<String, CachedArticle> articleCache = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<CachedArticle>> articleFutures = new ConcurrentHashMap<>();
    // Stores error messages keyed by article cache key
    private final Map<String, String> articleErrors = new ConcurrentHashMap<>();
    /**
     * Bumped on every login and logout. Async article work captures the value at its start and
     * drops its result when the value no longer matches.
     */
    private final AtomicInteger sessionVersion = new AtomicInteger(0);
    // Optional callback: receives (articleTitle, errorMessage) when an asynchronous article load fails
    private volatile BiConsumer<String, String> articleErrorCallback = null;

    /**
     * -1 means no auto-open is pending. Otherwise this is the wall-clock time in milliseconds at
     * which the screen should open.
     */
    private long scheduledAutoOpenAtMs = -1L;
    private boolean waitingForMouseMove = false;
    /**
     * NaN marks that no baseline view angle has been captured yet since scheduling.
     */
    private float lastYaw = Float.NaN;
    private float lastPitch = Float.NaN;
    /**
     * Only read and written on the client thread, because the completion handlers hop back through
     * Minecraft.execute. This keeps index loads from overlapping.
     */
    private boolean loadingNews = false;
    // The running index load, which a command typed while it runs also waits on.
    private CompletableFuture<List<NewsEntry>> indexLoad;

    private ElteRaClientController() {}

    public static ElteRaClientController getInstance() {
        return INSTANCE;
    }

    public static void bootstrap() {
        // The flag makes a second bootstrap call a no-op, so only one shutdown hook is ever added.
        if (!shutdownHookRegistered) {
            shutdownHookRegistered = true;
            // Releases textures on JVM exit. Exceptions are swallowed because nothing can report
            // them during shutdown.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    INSTANCE.shutdown();
                } catch (Exception ignored) {
                }
            }, "eltera-shutdown"));
        }
    }

    public void shutdown() {
        textureManager.releaseAll();
    }

    @SubscribeEvent
    public static void onPlayerLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clearing before scheduling means nothing from a previous server is reused.
        INSTANCE.clearSessionCaches();
        INSTANCE.scheduleAutoOpen();
    }

    @SubscribeEvent
    public static void onPlayerLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        INSTANCE.clearSessionCaches();
        INSTANCE.scheduledAutoOpenAtMs = -1L;
        INSTANCE.waitingForMouseMove = false;
        INSTANCE.lastYaw = Float.NaN;
        INSTANCE.lastPitch = Float.NaN;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the END phase, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        INSTANCE.handleAutoOpenTick();
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        String newsCommand = ElteRaConfig.newsCommandLiteral();
        // The command literal comes from config and is read only when commands are registered. A
        // changed literal takes effect on the next registration, not on reload.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_(newsCommand)
                .executes(ctx -> {
                    INSTANCE.openNewsScreen(true);
                    return 1;
                });
        event.getDispatcher().register(root);
        // Registers the reload subcommand under the literal "beternews", spelled exactly as
        // written here.
        event.getDispatcher().register(Commands.m_82127_("beternews")
                .then(Commands.m_82127_("reload").executes(ctx -> {
                    INSTANCE.reloadClientConfigs();
                    return 1;
                })));
    }

    public void showChatMessage(Component message) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player, for example while on the title screen, the message goes to the log
        // instead.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(message, false);
        } else {
            ElteRa.LOGGER.warn("ElteRa chat message without player: {}", message.getString());
        }
    }

    private void scheduleAutoOpen() {
        // With no index URL configured, auto-open is disarmed entirely.
        if (ElteRaConfig.newsIndexUrl().isBlank()) {
            scheduledAutoOpenAtMs = -1L;
            waitingForMouseMove = false;
            return;
        }
        scheduledAutoOpenAtMs = -1L;
        // Auto-open waits for the player to turn the camera, so the screen does not pop up while
        // the world is still loading.
        waitingForMouseMove = true;
        lastYaw = Float.NaN;
        lastPitch = Float.NaN;
    }

    private void handleAutoOpenTick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // Never opens over another screen. The delay simply waits until no screen is shown.
        if (mc.f_91080_ != null) {
            return;
        }
        if (waitingForMouseMove) {
            float yaw = mc.f_91074_.m_146908_();
            float pitch = mc.f_91074_.m_146909_();
            // The first tick only records the baseline angles, and any change after that counts as
            // movement.
            if (Float.isNaN(lastYaw) || Float.isNaN(lastPitch)) {
                lastYaw = yaw;
                lastPitch = pitch;
                return;
            }
            if (yaw != lastYaw || pitch != lastPitch) {
                waitingForMouseMove = false;
                // Example: showDelaySeconds 5 gives an open time of now + 5000 ms. The 1000L
                // literal forces long arithmetic.
                scheduledAutoOpenAtMs = System.currentTimeMillis() + (ElteRaConfig.showDelaySeconds() * 1000L);
            }
            return;
        }
        // Triggers once, because the time is reset to -1 before opening.
        if (scheduledAutoOpenAtMs >= 0L && System.currentTimeMillis() >= scheduledAutoOpenAtMs) {
            scheduledAutoOpenAtMs = -1L;
            openNewsScreen(false);
        }
    }

    private void openNewsScreen(boolean fromCommand) {
        String indexUrl = ElteRaConfig.newsIndexUrl();
        if (indexUrl.isBlank()) {
            if (fromCommand) {
                showChatMessage(Component.m_237115_("eltera.error.not_configured"));
                // When opened from the command, an empty screen still opens so the player gets
                // visible feedback.
                Minecraft.m_91087_().m_91152_(new NewsScreen(this, List.of(), 0));
            }
            return;
        }

        if (fromCommand) {
            NewsScreen screen = new NewsScreen(this, List.of(), 0);
            // The placeholder screen opens at once and is then replaced when the index arrives.
            screen.setIndexLoading(true);
            Minecraft.m_91087_().m_91152_(screen);
            // If a load is already running, this placeholder waits on that same load.
            if (!loadingNews) {
                indexLoad = newsLoader.loadIndex();
            }
            loadingNews = true;
            indexLoad.whenComplete((entries, error) -> Minecraft.m_91087_().execute(() -> {
                loadingNews = false;
                Screen openScreen = Minecraft.m_91087_().f_91080_;
                // If the player closed or changed screens meanwhile, the result is discarded.
                if (!(openScreen instanceof NewsScreen currentScreen)) {
                    return;
                }
                if (error != null || entries == null) {
                    currentScreen.showIndexError(Component.m_237115_("eltera.error.unavailable"));
                    return;
                }
                if (entries.isEmpty()) {
                    currentScreen.showIndexError(Component.m_237115_("eltera.error.no_news"));
                    return;
                }
                List<String> orderedKeys = entries.stream().map(NewsEntry::readKey).toList();
                ElteRaConfig.initializeUnreadOnFirstLaunch(orderedKeys);
                // When every entry is read, this falls back to the first entry, because the
                // command always shows news.
                int indexToOpen = Math.max(firstUnreadIndex(entries), 0);
                Minecraft.m_91087_().m_91152_(new NewsScreen(this, entries, indexToOpen));
            }));
            return;
        }

        if (loadingNews) {
            return;
        }
        loadingNews = true;
        indexLoad = newsLoader.loadIndex();
        indexLoad.whenComplete((entries, error) -> Minecraft.m_91087_().execute(() -> {
            loadingNews = false;
            // Auto-open failures appear only in chat, and an empty index stays silent.
            if (error != null || entries == null) {
                showChatMessage(Component.m_237115_("eltera.error.unavailable"));
                return;
            }
            if (entries.isEmpty()) {
                return;
            }
            List<String> orderedKeys = entries.stream().map(NewsEntry::readKey).toList();
            ElteRaConfig.initializeUnreadOnFirstLaunch(orderedKeys);
            int firstUnreadIndex = firstUnreadIndex(entries);
            // Auto-open shows nothing when every entry is already read, nor over a screen opened
            // meanwhile.
            if (firstUnreadIndex < 0 || Minecraft.m_91087_().f_91080_ != null) {
                return;
            }
            Minecraft.m_91087_().m_91152_(new NewsScreen(this, entries, firstUnreadIndex));
        }));
    }

    private int firstUnreadIndex(List<NewsEntry> entries) {
        for (int i = 0; i < entries.size(); i++) {
            if (!ElteRaConfig.isRead(entries.get(i).readKey())) {
                return i;
            }
        }
        // -1 means every entry is read, including when the list is empty.
        return -1;
    }

    public RemoteTextureManager textureManager() {
        return textureManager;
    }

    public void setArticleErrorCallback(BiConsumer<String, String> callback) {
        this.articleErrorCallback = callback;
    }

    public void prefetchAround(List<NewsEntry> entries, int currentIndex) {
        prefetchIndex(entries, currentIndex, false);
    }

    public ArticleLoadState articleState(NewsEntry entry) {
        // Entries without a title are never loaded and always report MISSING.
        if (entry == null || entry.title() == null || entry.title().isBlank()) {
            return ArticleLoadState.MISSING;
        }
        String key = cacheKey(entry);
        CachedArticle cached = articleCache.get(key);
        if (cached != null) {
            // An article counts as READY only once none of its images is still LOADING.
            return areImagesSettled(cached.imageUrls()) ? ArticleLoadState.READY : ArticleLoadState.LOADING;
        }
        if (articleErrors.containsKey(key)) {
            return ArticleLoadState.ERROR;
        }
        if (articleFutures.containsKey(key)) {
            return ArticleLoadState.LOADING;
        }
        return ArticleLoadState.MISSING;
    }

    public CachedArticle cachedArticle(NewsEntry entry) {
        if (entry == null) {
            return null;
        }
        return articleCache.get(cacheKey(entry));
    }

    private void prefetchIndex(List<NewsEntry> entries, int index, boolean quietFailure) {
        if (entries == null || index < 0 || index >= entries.size()) {
            return;
        }
        NewsEntry entry = entries.get(index);
        if (entry.title() == null || entry.title().isBlank()) {
            return;
        }
        startArticleLoad(entry, quietFailure);
    }

    private void startArticleLoad(NewsEntry entry, boolean quietFailure) {
        String key = cacheKey(entry);
        // Deduplicates loads. An existing cached article or in-flight future wins, while a
        // recorded error is cleared so the load can be retried.
        if (articleCache.containsKey(key) || articleFutures.containsKey(key)) {
            return;
        }
        articleErrors.remove(key);
        final int currentSession = sessionVersion.get();
        CompletableFuture<CachedArticle> future = newsLoader.loadArticle(entry)
                .thenApply(article -> withModContextClassLoader(() -> buildCachedArticle(article, currentSession)))
                .whenComplete((cachedArticle, error) -> {
                    // Runs on the loader's completion thread, not the client thread, which is why
                    // the callback and chat are posted through execute.
                    articleFutures.remove(key);
                    // Results from a session that has since been cleared are dropped, even
                    // successful ones.
                    if (currentSession != sessionVersion.get()) {
                        return;
                    }
                    if (error != null) {
                        // Treat cancellations triggered by session clearing as benign and suppress noisy logs
                        if (error instanceof CancellationException) {
                            return;
                        }
                        // Stores a placeholder when the exception has no message, so articleState
                        // can still report ERROR.
                        String errorMsg = error.getMessage() == null ? "unknown_error" : error.getMessage();
                        articleErrors.put(key, errorMsg);
                        if (quietFailure) {
                            ElteRa.LOGGER.debug("ElteRa prefetch failed for {}: {}", entry.title(), error.toString());
                        } else {
                            ElteRa.LOGGER.warn("ElteRa article load failed for {}: {}", entry.title(), error.toString());
                            Minecraft.m_91087_().execute(() -> {
                                // Checks the session again, because a logout may happen
                                // between the failure and the main-thread task.
                                if (currentSession != sessionVersion.get()) {
                                    return;
                                }
                                // If a controller callback is registered, forward the error message to it instead of posting chat
                                BiConsumer<String, String> cb = this.articleErrorCallback;
                                if (cb != null) {
                                    cb.accept(entry.title(), errorMsg);
                                } else {
                                    showChatMessage(Component.m_237110_("eltera.error.news_load_failed", entry.title()));
                                }
                            });
                        }
                        return;
                    }
                    articleErrors.remove(key);
                    articleCache.put(key, cachedArticle);
                });
        // The future is stored only after it is built. A load that has already completed removed
        // its key before this put, so its finished future is taken out again.
        articleFutures.put(key, future);
        if (future.isDone()) {
            articleFutures.remove(key, future);
        }
    }

    /**
     * Run an action with the mod's classloader set as the current thread context classloader.
     */
    private static <T> T withModContextClassLoader(Supplier<T> action) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        ClassLoader modClassLoader = ElteRaClientController.class.getClassLoader();
        // Skips the swap when the loader is already correct, so the previous loader is never
        // restored needlessly.
        if (previous == modClassLoader) {
            return action.get();
        }
        thread.setContextClassLoader(modClassLoader);
        try {
            return action.get();
        } finally {
            // Restores the previous loader even if the action throws, so the pooled thread is not
            // left altered.
            thread.setContextClassLoader(previous);
        }
    }

    private CachedArticle buildCachedArticle(NewsArticle article, int sessionAtStart) {
        // Checked before parsing and before each texture request, so a logout stops a stale
        // article from queueing textures.
        if (sessionAtStart != sessionVersion.get()) {
            throw new CancellationException("stale_session");
        }
        List<MarkdownRenderer.RenderElement> rendered = MarkdownRenderer.parse(article.markdown(), article.baseUrl());
        // LinkedHashSet removes repeated URLs, for example a cover also used inline, while keeping
        // first-seen order with the cover first.
        LinkedHashSet<String> imageUrls = new LinkedHashSet<>();
        String coverUrl = article.coverUrl();
        if (!coverUrl.isBlank()) {
            imageUrls.add(coverUrl);
        }
        for (MarkdownRenderer.RenderElement element : rendered) {
            if (element.type() == MarkdownRenderer.RenderElement.Type.IMAGE && !element.imageUrl().isBlank()) {
                imageUrls.add(element.imageUrl());
            }
        }
        for (String url : imageUrls) {
            if (sessionAtStart != sessionVersion.get()) {
                throw new CancellationException("stale_session");
            }
            textureManager.request(url);
        }
        return new CachedArticle(article, List.copyOf(rendered), new ArrayList<>(imageUrls));
    }

    private boolean areImagesSettled(List<String> urls) {
        for (String url : urls) {
            // request is used here to look up status, and it is also the same call that starts
            // texture loads.
            RemoteTextureManager.TextureHandle handle = textureManager.request(url);
            if (handle.status() == RemoteTextureManager.TextureStatus.LOADING) {
                return false;
            }
        }
        return true;
    }

    private String cacheKey(NewsEntry entry) {
        // The URL is the key when present. Otherwise the title is used, so two URL-less entries
        // with the same title share one cache slot.
        return entry.url() == null || entry.url().isBlank() ? entry.title() : entry.url();
    }

    private void reloadClientConfigs() {
        try {
            // Unloading and then loading CLIENT configs rereads both TOML files from disk.
            ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
            showChatMessage(Component.m_237115_("eltera.command.reload.success"));
        } catch (Exception ex) {
            ElteRa.LOGGER.error("ElteRa failed to reload client configs", ex);
            showChatMessage(Component.m_237115_("eltera.command.reload.failed"));
        }
    }

    private void clearSessionCaches() {
        // The version is bumped first, so in-flight completions see a mismatch before the maps are
        // cleared.
        sessionVersion.incrementAndGet();
        // Drop the error callback together with the session
        articleErrorCallback = null;
        for (CompletableFuture<CachedArticle> future : articleFutures.values()) {
            future.cancel(true);
        }
        articleFutures.clear();
        articleErrors.clear();
        articleCache.clear();
        textureManager.releaseAll();
    }

    public record CachedArticle(NewsArticle article, List<MarkdownRenderer.RenderElement> renderedElements, List<String> imageUrls) {}

    public enum ArticleLoadState {
        MISSING,
        LOADING,
        READY,
        ERROR
    }
}
