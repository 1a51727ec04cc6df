// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation, not the game: a namespace and a path.
package net.minecraft.resources;

/**
 * No character check here, unlike the game, which throws on invalid names.
 */
public record ResourceLocation(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
