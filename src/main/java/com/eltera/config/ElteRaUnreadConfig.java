package com.eltera.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Backs eltera/unreadnews.toml, which holds the read keys (NewsEntry.readKey()) of the articles
 * already read; ElteRaConfig reads and changes it.
 */
public final class ElteRaUnreadConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Package-private, so only classes in com.eltera.config change it directly.
     */
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> READ_NEWS = BUILDER
        .comment("Read keys of the news articles already read")
        .defineList("readNews", List.of(), value -> value instanceof String);

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private ElteRaUnreadConfig() {
    }
}
