/*
 * Draws a textured rectangle with a one-pixel frame and optional label text, and passes m_5691_
 * calls to a caller-supplied PressAction. The constructor overloads all chain into the last one,
 * which clamps its inputs and stores the layout values that m_87963_ reads on every draw. Drawing
 * either stretches the whole texture across the bounds, or draws the texture at iconScreenWidth
 * and stretches its last pixel column over the remaining width. It then adds a light overlay and
 * the aligned, clamped label.
 */
package com.eltera.gui;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class TextureButton extends AbstractButton {
    /**
     * Vertical gap kept above the label; the text is centred in the height left below it.
     */
    private static final int TEXT_TOP_PADDING = 1;

    private final ResourceLocation texture;
    private final PressAction action;
    private final TextAlign textAlign;
    /**
     * Only RIGHT alignment reads this; CENTER ignores it.
     */
    private final int textPadding;
    private final float textScale;
    /**
     * Texture size in pixels, used both as the sampled region and as the full texture size, so the
     * single draw and the icon draw sample the whole image; shorter constructors default it to the
     * button's width and height.
     */
    private final int textureNativeWidth;
    private final int textureNativeHeight;
    /**
     * -1 by default; any value that is not between 0 and the button width selects the single
     * stretched draw instead of the icon split.
     */
    private final int iconScreenWidth;

    public TextureButton(int x, int y, int width, int height, ResourceLocation texture, Component message, PressAction action) {
        // Defaults: no label is drawn, and padding is 2.
        this(x, y, width, height, texture, message, action, TextAlign.NONE, 2);
    }

    public TextureButton(int x, int y, int width, int height, ResourceLocation texture, Component message, PressAction action, TextAlign textAlign, int textPadding) {
        this(x, y, width, height, texture, message, action, textAlign, textPadding, 1.0F);
    }

    public TextureButton(int x, int y, int width, int height, ResourceLocation texture, Component message, PressAction action, TextAlign textAlign, int textPadding, float textScale) {
        // The native texture size defaults to the on-screen size, so the image is drawn 1:1.
        this(x, y, width, height, texture, message, action, textAlign, textPadding, textScale, width, height);
    }

    public TextureButton(int x, int y, int width, int height, ResourceLocation texture, Component message, PressAction action, TextAlign textAlign, int textPadding, float textScale, int textureNativeWidth, int textureNativeHeight) {
        // -1 turns off the icon split.
        this(x, y, width, height, texture, message, action, textAlign, textPadding, textScale, textureNativeWidth, textureNativeHeight, -1);
    }

    public TextureButton(int x, int y, int width, int height, ResourceLocation texture, Component message, PressAction action, TextAlign textAlign, int textPadding, float textScale, int textureNativeWidth, int textureNativeHeight, int iconScreenWidth) {
        super(x, y, width, height, message);
        this.texture = texture;
        this.action = action;
        // Null alignment becomes NONE, padding is floored at 0 and scale at 0.1, so the text
        // layout never sees a negative padding or a non-positive scale.
        this.textAlign = textAlign == null ? TextAlign.NONE : textAlign;
        this.textPadding = Math.max(0, textPadding);
        this.textScale = Math.max(0.1F, textScale);
        this.textureNativeWidth = textureNativeWidth;
        this.textureNativeHeight = textureNativeHeight;
        this.iconScreenWidth = iconScreenWidth;
    }

    @Override
    public void m_5691_() {
        // The action is called without a null check, so it must be supplied.
        this.action.onPress(this);
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = this.m_252754_();
        int y = this.m_252907_();
        int right = x + this.f_93618_;
        int bottom = y + this.f_93619_;
        // The frame colour, the tint and the text colour all switch on f_93623_.
        int frameColor = this.f_93623_ ? 0xAA87A5C7 : 0x775A5A5A;

        guiGraphics.m_280168_().m_85836_();
        // The frame extends one pixel past each side of the bounds, so a 1px ring stays visible
        // around the texture.
        guiGraphics.m_280509_(x - 1, y - 1, right + 1, bottom + 1, frameColor);

        // When f_93623_ is false the texture is drawn at 0.58 of its colour values; f_93625_ is
        // passed as the fourth component.
        float tint = this.f_93623_ ? 1.0F : 0.58F;
        guiGraphics.m_280246_(tint, tint, tint, this.f_93625_);

        if (this.iconScreenWidth > 0 && this.iconScreenWidth < this.f_93618_) {
            // Draw the whole texture scaled down to iconScreenWidth
            float scaleX = (float) this.iconScreenWidth / this.textureNativeWidth;
            // Example: a 64x32 texture on a 100x16 button with iconScreenWidth 16 gives scaleX
            // 0.25 and scaleY 0.5, so the full 64x32 draw fills the 16x16 left area.
            float scaleY = (float) this.f_93619_ / this.textureNativeHeight;
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(x, y, 0.0F);
            guiGraphics.m_280168_().m_85841_(scaleX, scaleY, 1.0F);
            guiGraphics.m_280163_(this.texture, 0, 0, 0.0F, 0.0F, this.textureNativeWidth, this.textureNativeHeight, this.textureNativeWidth, this.textureNativeHeight);
            guiGraphics.m_280168_().m_85849_();
            // Stretch the last texture column (1px wide) to fill remaining width
            int rightPartX = x + this.iconScreenWidth;
            // Continuing the example, rightPartWidth is 84, so the 1px column is scaled 84 wide
            // and spans x+16 to x+100.
            int rightPartWidth = this.f_93618_ - this.iconScreenWidth;
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(rightPartX, y, 0.0F);
            guiGraphics.m_280168_().m_85841_(rightPartWidth, scaleY, 1.0F);
            guiGraphics.m_280163_(this.texture, 0, 0, this.textureNativeWidth - 1, 0.0F, 1, this.textureNativeHeight, this.textureNativeWidth, this.textureNativeHeight);
            guiGraphics.m_280168_().m_85849_();
        } else {
            // Without the split, the whole native image is stretched to the button's width and
            // height.
            guiGraphics.m_280411_(this.texture, x, y, this.f_93618_, this.f_93619_, 0.0F, 0.0F, this.textureNativeWidth, this.textureNativeHeight, this.textureNativeWidth, this.textureNativeHeight);
        }

        // Reset to 1 so the overlay and label below are not tinted by the value set above.
        guiGraphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);

        if (this.m_274382_() && this.f_93623_) {
            // A faint white fill over the full bounds, drawn only when m_274382_() and f_93623_
            // are both true.
            guiGraphics.m_280509_(x, y, right, bottom, 0x22FFFFFF);
        }

        if (this.textAlign != TextAlign.NONE) {
            Minecraft minecraft = Minecraft.m_91087_();
            Font font = minecraft.f_91062_;
            String text = this.m_6035_().getString();
            // A blank message draws nothing, even with an alignment set.
            if (!text.isBlank()) {
                int textWidth = Math.round(font.m_92895_(text) * this.textScale);
                int textX;
                switch (this.textAlign) {
                    // Example with x 10, width 100 and textWidth 40: RIGHT with padding 2 gives
                    // 68, CENTER gives 40.
                    case RIGHT -> textX = right - this.textPadding - textWidth;
                    case CENTER -> textX = x + (this.f_93618_ - textWidth) / 2;
                    default -> textX = x;
                }

                // The clamp keeps at least 1px from both edges; for the example the range is 11 to
                // 69. Text wider than width minus 2 empties the range, so the label starts at x+1
                // and runs past the right edge.
                int minTextX = x + 1;
                int maxTextX = right - textWidth - 1;
                if (maxTextX < minTextX) {
                    textX = minTextX;
                } else {
                    textX = Math.max(minTextX, Math.min(textX, maxTextX));
                }
                int lineHeight = Math.round(font.f_92710_ * this.textScale);
                int minTextY = y + TEXT_TOP_PADDING;
                int usableHeight = Math.max(0, this.f_93619_ - TEXT_TOP_PADDING);
                // With height 20 and a line height of 9, usable is 19 and the offset is (19-9)/2 =
                // 5, so textY is y+6; a line taller than the space is pinned to y+1.
                int textY = minTextY + Math.max(0, (usableHeight - lineHeight) / 2);
                int textColor = this.f_93623_ ? 0xFFE8EEF7 : 0xFF9A9A9A;
                guiGraphics.m_280168_().m_85836_();
                // Translating first and then scaling keeps the computed position as the text's
                // anchor, whatever textScale is.
                guiGraphics.m_280168_().m_252880_(textX, textY, 0.0F);
                guiGraphics.m_280168_().m_85841_(this.textScale, this.textScale, 1.0F);
                guiGraphics.m_280056_(font, text, 0, 0, textColor, false);
                guiGraphics.m_280168_().m_85849_();
            }
        }

        guiGraphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        this.m_168802_(narrationElementOutput);
    }

    /**
     * Callback that m_5691_ calls with the button that fired.
     */
    public interface PressAction {
        void onPress(TextureButton button);
    }

    /**
     * NONE suppresses the label; CENTER and RIGHT choose the horizontal anchor before clamping.
     */
    public enum TextAlign {
        NONE,
        CENTER,
        RIGHT
    }
}
