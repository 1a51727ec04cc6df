// Stand-in for Forge's net.minecraftforge.fml.config.ConfigTracker, not Forge: opens each
// registered file of a type under the config folder (created with its defaults when absent),
// corrects missing or invalid values to their defaults and saves; unloading rereads, saves and
// closes them.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<String, ModConfig> configs = new LinkedHashMap<>();

    public void trackConfig(ModConfig config) {
        // A second config with the same file name replaces the first; Forge throws on such a
        // conflict.
        configs.put(config.getFileName(), config);
    }

    public void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configs.values()) {
            if (config.getType() != type) {
                continue;
            }
            Path file = configBasePath.resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE).build();
            data.load();
            config.getSpec().correct(data);
            data.save();
            config.getSpec().setConfig(data);
        }
    }

    public void unloadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configs.values()) {
            CommentedFileConfig data = config.getSpec().getConfig();
            if (config.getType() == type && data != null) {
                // Forge's file watcher has read an edited file back by now; rereading it here
                // stands for that watcher, so the save below keeps the edit.
                data.load();
                data.save();
                data.close();
                config.getSpec().setConfig(null);
            }
        }
    }
}
