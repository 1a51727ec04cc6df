// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput, not the
// game: the stand-in client has no narrator.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
