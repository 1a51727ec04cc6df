package com.eltera.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Backs eltera/eltera.toml and is the one entry point for the settings and the read state. Every
 * getter reads the loaded config on each call, so a reload takes effect at once.
 */
public final class ElteRaConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.ConfigValue<String> NEWS_INDEX_URL = BUILDER
        .comment("URL of the JSON news index; blank turns /news and the automatic opening off")
        .define("newsIndexUrl", "");
    private static final ForgeConfigSpec.ConfigValue<String> NEWS_COMMAND = BUILDER
        .comment("Name of the chat command that opens the news")
        .define("newsCommand", "news");
    private static final ForgeConfigSpec.IntValue SHOW_DELAY_SECONDS = BUILDER
        .comment("Seconds from the first camera move after joining to the automatic opening")
        .defineInRange("showDelaySeconds", 5, 0, Integer.MAX_VALUE);
    private static final ForgeConfigSpec.IntValue MIN_READ_SECONDS = BUILDER
        .comment("Seconds an article must be open before it can count as read")
        .defineInRange("minReadSeconds", 5, 0, Integer.MAX_VALUE);
    private static final ForgeConfigSpec.IntValue HTTP_TIMEOUT_SECONDS = BUILDER
        .comment("Timeout of each index, article and image request, in seconds")
        .defineInRange("httpTimeoutSeconds", 15, 1, Integer.MAX_VALUE);
    private static final ForgeConfigSpec.IntValue NEWS_CHECK_COOLDOWN_SECONDS = BUILDER
        .comment("Seconds a fetched index is reused before it is fetched again; 0 fetches every time")
        .defineInRange("newsCheckCooldownSeconds", 300, 0, Integer.MAX_VALUE);
    private static final ForgeConfigSpec.ConfigValue<String> NEWS_CLOSE_HINT = BUILDER
        .comment("Optional chat line shown when the news screen closes; blank shows none")
        .define("newsCloseHint", "");

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * Starts true, so the first-launch marking stays off until setConfigExistedBeforeLoad reports
     * a missing file.
     */
    private static volatile boolean configExistedBeforeLoad = true;
    /**
     * Reset on each launch, so the first-launch marking runs at most once per launch.
     */
    private static volatile boolean firstLaunchHandled = false;

    private ElteRaConfig() {
    }

    public static String newsIndexUrl() {
        // Surrounding whitespace is dropped, so a value of only spaces comes back as an empty
        // string.
        return NEWS_INDEX_URL.get().trim();
    }

    public static String newsCommandLiteral() {
        return NEWS_COMMAND.get();
    }

    public static int showDelaySeconds() {
        return SHOW_DELAY_SECONDS.get();
    }

    public static int minReadSeconds() {
        return MIN_READ_SECONDS.get();
    }

    public static int httpTimeoutSeconds() {
        return HTTP_TIMEOUT_SECONDS.get();
    }

    public static long newsCheckCooldownMillis() {
        // The long factor keeps the product from overflowing int even at Integer.MAX_VALUE
        // seconds; 300 gives 300000.
        return NEWS_CHECK_COOLDOWN_SECONDS.get() * 1000L;
    }

    public static boolean hasNewsCloseHint() {
        return !NEWS_CLOSE_HINT.get().isBlank();
    }

    public static Component newsCloseHintMessage() {
        return Component.m_237113_(NEWS_CLOSE_HINT.get());
    }

    /**
     * Clearing firstLaunchHandled lets each new load decide the first-launch marking afresh.
     */
    public static void setConfigExistedBeforeLoad(boolean existed) {
        configExistedBeforeLoad = existed;
        firstLaunchHandled = false;
    }

    /**
     * Keys are compared as exact strings.
     */
    public static boolean isRead(String key) {
        return ElteRaUnreadConfig.READ_NEWS.get().contains(key);
    }

    public static void markRead(String key) {
        markAllRead(List.of(key));
    }

    /**
     * An empty list, or one whose keys are all read already, writes nothing.
     */
    public static void markAllRead(List<String> keys) {
        // A copy is needed because the stored type, List<? extends String>, accepts no additions.
        List<String> read = new ArrayList<>(ElteRaUnreadConfig.READ_NEWS.get());
        for (String key : keys) {
            // Duplicates are skipped, so the list only grows by new keys and the size test below
            // is exact.
            if (!read.contains(key)) {
                read.add(key);
            }
        }
        // Saved once for the whole batch, and only when something new was read.
        if (read.size() != ElteRaUnreadConfig.READ_NEWS.get().size()) {
            ElteRaUnreadConfig.READ_NEWS.set(read);
            ElteRaUnreadConfig.READ_NEWS.save();
        }
    }

    /**
     * On a fresh install (no unreadnews.toml before this launch) the first index marks every entry
     * but the newest as read, so the player sees the latest article and not the whole backlog.
     */
    public static void initializeUnreadOnFirstLaunch(List<String> orderedKeys) {
        if (configExistedBeforeLoad || firstLaunchHandled) {
            return;
        }
        // Set before marking, so a second index in the same launch never marks again.
        firstLaunchHandled = true;
        // Only orderedKeys.get(0) stays unread; [f1, f2, f3] marks f2 and f3, and zero or one key
        // marks nothing.
        if (orderedKeys.size() > 1) {
            markAllRead(orderedKeys.subList(1, orderedKeys.size()));
        }
    }
}
