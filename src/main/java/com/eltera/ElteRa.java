package com.eltera;

import com.eltera.client.ElteRaClientController;
import com.eltera.config.ElteRaConfig;
import com.eltera.config.ElteRaUnreadConfig;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod(ElteRa.MODID)
public class ElteRa {
    public static final String MODID = "eltera";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ElteRa() {
        Path elteRaConfigDir = FMLPaths.CONFIGDIR.get().resolve(MODID);
        Path unreadConfigPath = elteRaConfigDir.resolve("unreadnews.toml");
        // Records whether the unread-tracking file existed before Forge creates it, so
        // first-launch handling can tell a fresh install from an existing one. It must run before
        // registerConfig.
        ElteRaConfig.setConfigExistedBeforeLoad(Files.exists(unreadConfigPath));

        // Both specs are registered as CLIENT configs under the mod's own subfolder, the same
        // folder checked above.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ElteRaConfig.SPEC, "eltera/eltera.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ElteRaUnreadConfig.SPEC, "eltera/unreadnews.toml");
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onClientSetup);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers bootstrap to the main thread after parallel mod setup.
        event.enqueueWork(ElteRaClientController::bootstrap);
    }
}
