// Stand-in for Minecraft's client start net.minecraft.client.main.Main, not the game: boots the
// mod as Forge does, ticks the client 20 times a second on one client thread and reads typed
// lines from standard input (see README.md).
package net.minecraft.client.main;

import com.eltera.ElteRa;
import com.eltera.client.ElteRaClientController;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public class Main {
    /**
     * Minecraft's Main has no such field; here it is the dispatcher that client commands register
     * into at boot and that typed lines starting with a slash run against.
     */
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    public static void main(String[] args) throws Exception {
        // The game folder is the first argument, or run when none is given, where Minecraft's own
        // start reads it from a --gameDir option.
        Minecraft minecraft = boot(Path.of(args.length > 0 ? args[0] : "run"));
        ScheduledExecutorService client = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Render thread"));
        client.scheduleAtFixedRate(() -> {
            try {
                // In the game, an exception in a tick crashes the game. Here it is printed and the
                // next tick still runs.
                minecraft.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                continue;
            }
            String input = line;
            client.submit(() -> handle(minecraft, input)).get();
        }
        // Exiting runs the shutdown hooks, the mod's among them.
        System.exit(0);
    }

    /**
     * The game's order: game folder, client, mod construction, CLIENT configs, client setup, the
     * Forge-bus subscriber, client commands.
     */
    public static Minecraft boot(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        Minecraft minecraft = new Minecraft();
        new ElteRa();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(setup);
        setup.runEnqueuedWork();
        MinecraftForge.EVENT_BUS.register(ElteRaClientController.class);
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(COMMANDS));
        return minecraft;
    }

    /**
     * Runs one typed line; call it on the client thread.
     */
    public static void handle(Minecraft minecraft, String line) {
        String[] words = line.trim().split("\\s+");
        Screen screen = minecraft.f_91080_;
        try {
            if (line.startsWith("/")) {
                COMMANDS.execute(line.substring(1), new CommandSourceStack());
            } else if (words[0].equals("join")) {
                minecraft.f_91073_ = new ClientLevel();
                minecraft.f_91074_ = new LocalPlayer();
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            } else if (words[0].equals("leave")) {
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                minecraft.m_91152_(null);
                minecraft.f_91073_ = null;
                minecraft.f_91074_ = null;
            } else if (words[0].equals("look") && minecraft.f_91074_ != null) {
                minecraft.f_91074_.turn(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            } else if (words[0].equals("screen")) {
                printScreen(screen);
            } else if (screen != null && words[0].equals("click")) {
                screen.m_6375_(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
            } else if (screen != null && words[0].equals("scroll")) {
                screen.m_6050_(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            } else if (screen != null && words[0].equals("key")) {
                screen.m_7933_(Integer.parseInt(words[1]), 0, 0);
            } else {
                System.out.println("Can't do that now: " + line);
            }
        } catch (CommandSyntaxException e) {
            System.out.println("[CHAT] " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("Bad input: " + line + " (" + e + ")");
        }
    }

    private static void printScreen(Screen screen) {
        if (screen == null) {
            System.out.println("No screen is open");
            return;
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, -1, -1, 0.0F);
        System.out.println("Screen " + screen.getClass().getSimpleName() + " " + screen.f_96543_ + "x" + screen.f_96544_);
        graphics.drawn.forEach(drawn -> System.out.println("  " + drawn));
        for (AbstractWidget widget : screen.widgets()) {
            System.out.println("  widget " + widget.getClass().getSimpleName() + " at " + widget.m_252754_() + "," + widget.m_252907_()
                + " " + widget.f_93618_ + "x" + widget.f_93619_ + " \"" + widget.m_6035_().getString() + "\" " + (widget.f_93623_ ? "active" : "inactive"));
        }
    }
}
