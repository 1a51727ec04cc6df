// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack, not the game: the source a
// client command runs for.
package net.minecraft.commands;

public class CommandSourceStack {
}
