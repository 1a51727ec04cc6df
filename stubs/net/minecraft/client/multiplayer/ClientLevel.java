// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, not the game: it only
// marks that a world is joined.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
