// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture, not the game: it
// holds the image instead of uploading it to the GPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage image;

    public DynamicTexture(NativeImage image) {
        this.image = image;
    }

    @Override
    public void close() {
        image.close();
    }
}
