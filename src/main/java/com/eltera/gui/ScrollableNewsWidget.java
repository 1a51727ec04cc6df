package com.eltera.gui;

import com.eltera.markdown.MarkdownRenderer.InlineSpan;
import com.eltera.markdown.MarkdownRenderer.RenderElement;
import com.eltera.texture.RemoteTextureManager;
import com.eltera.texture.RemoteTextureManager.TextureHandle;
import com.eltera.texture.RemoteTextureManager.TextureStatus;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

/**
 * The article area of the news screen: a loading spinner, a centred status message, or the
 * rendered markdown of one article, clipped to the widget and scrolled by wheel and keys.
 */
public class ScrollableNewsWidget extends AbstractWidget {
    private static final int LINE_SPACING = 1;
    private static final int ELEMENT_GAP = 4;
    private static final int SCROLL_LINES = 3;
    private static final int SCROLLBAR_WIDTH = 3;
    // Content width always leaves room for the scrollbar, so the layout never depends on whether
    // the scrollbar shows, which itself depends on the layout.
    private static final int SCROLLBAR_RESERVE = SCROLLBAR_WIDTH + 3;
    private static final int CODE_PADDING = 3;
    private static final int CELL_PADDING = 2;
    private static final int QUOTE_INDENT = 8;

    private static final int TEXT_COLOR = 0xFFDCE3EC;
    private static final int HEADING_COLOR = 0xFFFFFFFF;
    private static final int CODE_COLOR = 0xFFE6C07B;
    private static final int LINK_COLOR = 0xFF6FB7FF;
    private static final int QUOTE_COLOR = 0xFFB8C8DA;
    private static final int ALT_COLOR = 0xFF8F9BAA;
    private static final int STATUS_COLOR = 0xFFC5CEDA;

    private enum State { LOADING, STATUS, CONTENT }

    private final Font font;
    private final RemoteTextureManager textureManager;

    private State state = State.LOADING;
    private Component statusMessage = Component.m_237119_();
    private String coverUrl = "";
    private List<RenderElement> elements = List.of();
    private int scrollOffset;
    /**
     * When set, the loading state draws nothing at all.
     */
    private boolean suppressSpinner;
    /**
     * Cleared only by resetScroll; scrolling back up keeps it set.
     */
    private boolean scrolledToBottomByUser;

    public ScrollableNewsWidget(int x, int y, int width, int height, Font font, RemoteTextureManager textureManager) {
        super(x, y, width, height, Component.m_237119_());
        this.font = font;
        this.textureManager = textureManager;
    }

    public void setSuppressSpinner(boolean suppressSpinner) {
        this.suppressSpinner = suppressSpinner;
    }

    public void setLoadingState() {
        this.showState(State.LOADING);
    }

    public void setStatusMessage(Component message) {
        this.showState(State.STATUS);
        this.statusMessage = message;
    }

    // Only records the cover; NewsScreen calls setElements right after, which switches to content.
    public void setCover(String url) {
        this.coverUrl = url;
        this.resetScroll();
    }

    public void setElements(List<RenderElement> elements) {
        this.state = State.CONTENT;
        // Copied, so later changes to the caller's list never alter the laid-out content; a null
        // element throws here.
        this.elements = List.copyOf(elements);
        this.resetScroll();
    }

    public void setBounds(int x, int y, int width, int height) {
        this.m_252865_(x);
        this.m_253211_(y);
        this.m_93674_(width);
        this.setHeight(height);
        // A new width re-wraps the content, so the old offset may now lie past the end.
        this.scrollOffset = Mth.m_14045_(this.scrollOffset, 0, this.maxScroll());
    }

    /**
     * True once wheel or keys reached the bottom of the shown article, or when it fits without
     * scrolling; reset whenever the content or state changes.
     */
    public boolean wasScrolledToBottomByUser() {
        if (this.state != State.CONTENT) {
            return false;
        }
        // An article that fits the view counts as scrolled to the bottom without any input.
        return this.scrolledToBottomByUser || this.contentHeight() <= this.f_93619_;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!this.m_5953_(mouseX, mouseY)) {
            return false;
        }
        // Positive delta is the wheel turned away from the user, which scrolls up.
        this.scrollBy((int) Math.round(-delta * SCROLL_LINES * this.lineHeight()));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // One line of the old page stays in view; with height 100 and lineHeight 10 a page is 90.
        int page = Math.max(this.lineHeight(), this.f_93619_ - this.lineHeight());
        // GLFW codes: Up 265, Down 264, Page Up 266, Page Down 267, Home 268, End 269. Home and
        // End scroll by more than any content, and scrollBy clamps.
        int amount = switch (keyCode) {
            case 265 -> -this.lineHeight();
            case 264 -> this.lineHeight();
            case 266 -> -page;
            case 267 -> page;
            // Halved so scrollOffset plus amount cannot overflow int before the clamp.
            case 268 -> -Integer.MAX_VALUE / 2;
            case 269 -> Integer.MAX_VALUE / 2;
            default -> 0;
        };
        // Other keys return false so the screen can handle them.
        if (amount == 0) {
            return false;
        }
        this.scrollBy(amount);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = this.m_252754_();
        int y = this.m_252907_();
        int width = this.f_93618_;
        int height = this.f_93619_;

        if (this.state == State.LOADING) {
            if (!this.suppressSpinner) {
                NewsScreen.renderIndexSpinner(guiGraphics, x + width / 2, y + height / 2);
            }
            return;
        }
        if (this.state == State.STATUS) {
            // A message wider than the widget starts left of x.
            int textX = x + (width - this.font.m_92852_(this.statusMessage)) / 2;
            int textY = y + (height - this.font.f_92710_) / 2;
            guiGraphics.m_280614_(this.font, this.statusMessage, textX, textY, STATUS_COLOR, false);
            return;
        }

        // Measured every frame because image heights change as their textures finish loading;
        // clamping first keeps the view inside content that may have shrunk.
        int contentHeight = this.contentHeight();
        int maxScroll = Math.max(0, contentHeight - height);
        this.scrollOffset = Mth.m_14045_(this.scrollOffset, 0, maxScroll);

        guiGraphics.m_280588_(x, y, x + width, y + height);
        // Content is laid out from a top shifted up by the scroll offset.
        this.layoutContent(guiGraphics, x, y - this.scrollOffset);
        guiGraphics.m_280618_();

        // The scrollbar only shows when the content overflows the view.
        if (maxScroll > 0) {
            int barLeft = x + width - SCROLLBAR_WIDTH;
            // The thumb is sized by the visible share, at least 10; height 100 over content 400
            // gives 25, and offset 150 of 300 puts its top at y + 37.
            int thumbHeight = Math.max(10, height * height / contentHeight);
            int thumbTop = y + (height - thumbHeight) * this.scrollOffset / maxScroll;
            guiGraphics.m_280509_(barLeft, y, x + width, y + height, 0x40FFFFFF);
            guiGraphics.m_280509_(barLeft, thumbTop, x + width, thumbTop + thumbHeight, 0xAAA7BED8);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        // Article text is not narrated; the screen title covers it.
    }

    private void showState(State newState) {
        this.state = newState;
        // Cover and elements are cleared so a previous article never shows under a status or the
        // spinner.
        this.coverUrl = "";
        this.elements = List.of();
        this.resetScroll();
    }

    private void resetScroll() {
        this.scrollOffset = 0;
        this.scrolledToBottomByUser = false;
    }

    private void scrollBy(int amount) {
        int maxScroll = this.maxScroll();
        this.scrollOffset = Mth.m_14045_(this.scrollOffset + amount, 0, maxScroll);
        // When everything fits, maxScroll is 0, so any scroll, even upward, sets the flag.
        if (this.state == State.CONTENT && this.scrollOffset >= maxScroll) {
            this.scrolledToBottomByUser = true;
        }
    }

    private int maxScroll() {
        // Outside the content state there is nothing to scroll.
        return this.state == State.CONTENT ? Math.max(0, this.contentHeight() - this.f_93619_) : 0;
    }

    private int contentHeight() {
        // Each measurement lays out everything again, including textureManager.request for every
        // image.
        return this.layoutContent(null, this.m_252754_(), this.m_252907_());
    }

    private int lineHeight() {
        return this.font.f_92710_ + LINE_SPACING;
    }

    /**
     * Lays out cover and elements from the top; with a null GuiGraphics it only measures, so the
     * measured height and the drawing always agree. Returns the content height.
     */
    private int layoutContent(GuiGraphics g, int x, int top) {
        // Never below 1, so a very narrow widget still wraps instead of dividing by zero; a width
        // of 200 lays out at 194.
        int width = Math.max(1, this.f_93618_ - SCROLLBAR_RESERVE);
        int y = top;
        if (!this.coverUrl.isBlank()) {
            // A failed cover without alt text takes no height, but the gap is still added.
            y += this.layoutImage(g, this.coverUrl, "", x, y, width) + ELEMENT_GAP;
        }
        for (RenderElement element : this.elements) {
            y += this.layoutElement(g, element, x, y, width) + ELEMENT_GAP;
        }
        // Every element, the last one too, adds ELEMENT_GAP, so the height ends with one gap.
        return y - top;
    }

    private int layoutElement(GuiGraphics g, RenderElement element, int x, int y, int width) {
        return switch (element.type()) {
            case HEADING -> this.layoutSpans(g, element.inlineSpans(), x, y, width,
                element.headingLevel() <= 1 ? 2.0F : element.headingLevel() == 2 ? 1.5F : 1.25F, true, HEADING_COLOR);
            case PARAGRAPH -> this.layoutSpans(g, element.inlineSpans(), x, y, width, 1.0F, false, TEXT_COLOR);
            case IMAGE -> this.layoutImage(g, element.imageUrl(), element.imageAlt(), x, y, width);
            case TABLE -> this.layoutTable(g, element.tableRows(), x, y, width);
            case SPACER -> this.lineHeight();
            case CODE_BLOCK -> {
                // Three lines with lineHeight 10 give 36 pixels.
                int height = element.codeLines().size() * this.lineHeight() + CODE_PADDING * 2;
                if (g != null) {
                    g.m_280509_(x, y, x + width, y + height, 0xCC0B0F16);
                    int lineY = y + CODE_PADDING;
                    for (String line : element.codeLines()) {
                        // Code keeps its spacing and is cut at the box edge instead of wrapped.
                        String shown = this.font.m_92854_(Component.m_237113_(line.replace("\t", "    ")), width - CODE_PADDING * 2).getString();
                        g.m_280056_(this.font, shown, x + CODE_PADDING, lineY, CODE_COLOR, false);
                        lineY += this.lineHeight();
                    }
                }
                yield height;
            }
            case BLOCKQUOTE -> {
                // Text is indented by QUOTE_INDENT; the 2-pixel bar fills the left edge for the
                // full quote height.
                int height = this.layoutSpans(g, element.inlineSpans(), x + QUOTE_INDENT, y, width - QUOTE_INDENT, 1.0F, false, QUOTE_COLOR);
                if (g != null) {
                    g.m_280509_(x, y, x + 2, y + height, 0xAA5A7A9E);
                }
                yield height;
            }
            case RULE -> {
                if (g != null) {
                    g.m_280509_(x, y + 4, x + width, y + 5, 0x885A7A9E);
                }
                // The rule is 9 pixels tall with its line at y + 4.
                yield 9;
            }
        };
    }

    private int layoutImage(GuiGraphics g, String url, String alt, int x, int y, int width) {
        TextureHandle handle = this.textureManager.request(url);
        int textureWidth = handle.width();
        int textureHeight = handle.height();
        if (handle.status() == TextureStatus.READY && handle.location() != null && textureWidth > 0 && textureHeight > 0) {
            // Keeps the texture's aspect ratio; width 194 over a 40x2 texture gives round(9.7) =
            // 10.
            int height = Math.max(1, Math.round(width * (float) textureHeight / textureWidth));
            if (g != null) {
                // The whole texture is blitted at native size and scaled to the content width.
                PoseStack pose = g.m_280168_();
                pose.m_85836_();
                pose.m_252880_(x, y, 0.0F);
                pose.m_85841_(width / (float) textureWidth, height / (float) textureHeight, 1.0F);
                g.m_280163_(handle.location(), 0, 0, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
                pose.m_85849_();
            }
            return height;
        }
        if (handle.status() == TextureStatus.LOADING) {
            // A 16:9 guess keeps the page from jumping much once the real size is known.
            int height = Math.max(this.lineHeight() * 2, width * 9 / 16);
            if (g != null) {
                g.m_280509_(x, y, x + width, y + height, 0x33A7BED8);
            }
            return height;
        }
        // A failed image leaves only its alt text, or nothing when it has none.
        return alt == null || alt.isBlank() ? 0 : this.layoutSpans(g, plainSpans(alt, false, true), x, y, width, 1.0F, false, ALT_COLOR);
    }

    private int layoutTable(GuiGraphics g, List<List<String>> rows, int x, int y, int width) {
        int columns = 0;
        for (List<String> row : rows) {
            columns = Math.max(columns, row.size());
        }
        if (columns == 0) {
            return 0;
        }
        // Columns share the width equally; 194 over 3 gives 64 each, and the 2 spare pixels stay
        // empty.
        int columnWidth = width / columns;
        int rowY = y;
        for (int r = 0; r < rows.size(); r++) {
            // The first row is always drawn as the header.
            boolean header = r == 0;
            List<String> row = rows.get(r);
            // Row height is the tallest wrapped cell, measured before drawing for the background.
            int rowHeight = 0;
            // A short row leaves its last columns empty; the header band and bottom line still
            // span every column.
            for (int c = 0; c < row.size(); c++) {
                rowHeight = Math.max(rowHeight, this.layoutCell(null, row.get(c), header, x + c * columnWidth, rowY, columnWidth));
            }
            rowHeight += CELL_PADDING * 2;
            if (g != null) {
                if (header) {
                    g.m_280509_(x, rowY, x + columnWidth * columns, rowY + rowHeight, 0x44A7BED8);
                }
                for (int c = 0; c < row.size(); c++) {
                    this.layoutCell(g, row.get(c), header, x + c * columnWidth, rowY, columnWidth);
                }
                g.m_280509_(x, rowY + rowHeight - 1, x + columnWidth * columns, rowY + rowHeight, 0x665A7A9E);
            }
            rowY += rowHeight;
        }
        return rowY - y;
    }

    private int layoutCell(GuiGraphics g, String text, boolean header, int cellX, int rowY, int columnWidth) {
        return this.layoutSpans(g, plainSpans(text, header, false), cellX + CELL_PADDING, rowY + CELL_PADDING, columnWidth - CELL_PADDING * 2,
            1.0F, header, header ? HEADING_COLOR : TEXT_COLOR);
    }

    /**
     * Wraps the spans at word boundaries to the width and returns the height used. Positions are
     * kept in unscaled font units, so a heading wraps at width / scale and is drawn under a scale.
     */
    private int layoutSpans(GuiGraphics g, List<InlineSpan> spans, int x, int y, int width, float scale, boolean bold, int baseColor) {
        if (spans.isEmpty()) {
            return 0;
        }
        // Headings wrap at width divided by scale; 194 at 2x wraps at 97.
        int wrapWidth = Math.max(1, (int) (width / scale));
        int lineHeight = this.lineHeight();
        int lineX = 0;
        int line = 0;
        // Leading spaces are kept after an explicit line start (nested list indents) but dropped
        // on a line the wrap created.
        boolean softWrapped = false;
        for (InlineSpan span : spans) {
            int color = this.spanColor(span, baseColor);
            Style style = this.spanStyle(span, bold, color);
            StringBuilder pending = new StringBuilder();
            int pendingX = 0;
            for (String token : tokenize(span.text())) {
                boolean newline = token.equals("\n");
                // charAt(0) is safe because tokenize never yields an empty token.
                boolean space = !newline && Character.isWhitespace(token.charAt(0));
                int tokenWidth = newline ? 0 : this.textWidth(token, style);
                // A token never wraps at the start of a line, so an overlong word starts its own
                // line and is split below.
                boolean wrap = newline || (lineX > 0 && lineX + tokenWidth > wrapWidth);
                if (wrap) {
                    this.drawPiece(g, pending, style, color, x, y, scale, pendingX, line * lineHeight);
                    line++;
                    lineX = 0;
                    softWrapped = !newline;
                }
                // A newline token only ends the line; spaces that would open a wrapped line are
                // dropped.
                if (newline || (space && softWrapped && lineX == 0)) {
                    continue;
                }
                if (pending.length() == 0) {
                    pendingX = lineX;
                }
                // A word wider than a whole line is hard-split at the last character that fits.
                while (!space && lineX == 0 && tokenWidth > wrapWidth && token.length() > 1) {
                    int cut = 1;
                    while (cut < token.length() && this.textWidth(token.substring(0, cut + 1), style) <= wrapWidth) {
                        cut++;
                    }
                    pending.append(token, 0, cut);
                    this.drawPiece(g, pending, style, color, x, y, scale, pendingX, line * lineHeight);
                    line++;
                    pendingX = 0;
                    softWrapped = true;
                    token = token.substring(cut);
                    tokenWidth = this.textWidth(token, style);
                }
                pending.append(token);
                lineX += tokenWidth;
                // Once a word lands on the line, later spaces on it are kept.
                softWrapped = softWrapped && space;
            }
            // Each span flushes its own text, and the next span continues on the same line at
            // lineX.
            this.drawPiece(g, pending, style, color, x, y, scale, pendingX, line * lineHeight);
        }
        // Counts line + 1 lines, scaled; a second line at lineHeight 10 and 1.5x gives 30. Spans
        // made only of spaces still count one line.
        return (int) Math.ceil((line + 1) * lineHeight * scale);
    }

    /**
     * Draws and clears the text gathered for one span on one line; trailing spaces are left out
     * so underlines and strikethroughs stop at the last word.
     */
    private void drawPiece(GuiGraphics g, StringBuilder pending, Style style, int color, int x, int y, float scale, int localX, int localY) {
        String text = pending.toString().stripTrailing();
        pending.setLength(0);
        if (g == null || text.isEmpty()) {
            return;
        }
        Component component = Component.m_237113_(text).m_130948_(style);
        // At exactly 1.0 the pose stack is left untouched.
        if (scale == 1.0F) {
            g.m_280614_(this.font, component, x + localX, y + localY, color, false);
            return;
        }
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        g.m_280614_(this.font, component, localX, localY, color, false);
        pose.m_85849_();
    }

    private static List<InlineSpan> plainSpans(String text, boolean bold, boolean italic) {
        return List.of(new InlineSpan(text, "", bold, italic, false, false, 0));
    }

    private int spanColor(InlineSpan span, int baseColor) {
        // The span's own colour is the most specific, then links, then inline code.
        if (span.color() != 0) {
            // The span colour is RGB and made opaque here, so 0 means no colour and pure black
            // cannot be set.
            return 0xFF000000 | span.color();
        }
        return isLink(span) ? LINK_COLOR : span.code() ? CODE_COLOR : baseColor;
    }

    private Style spanStyle(InlineSpan span, boolean bold, int color) {
        // The style takes the colour without its alpha byte.
        return Style.f_131099_.m_178520_(color & 0xFFFFFF)
            .m_131136_(bold || span.bold())
            .m_131155_(span.italic())
            .m_178522_(span.strikethrough())
            .m_131162_(isLink(span));
    }

    private static boolean isLink(InlineSpan span) {
        return span.url() != null && !span.url().isBlank();
    }

    private int textWidth(String text, Style style) {
        // Measured with the style so bold text, which is wider in game, wraps correctly.
        return this.font.m_92852_(Component.m_237113_(text).m_130948_(style));
    }

    // Splits text into runs of non-space characters, runs of spaces, and single "\n" tokens.
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            char first = text.charAt(start);
            int end = start + 1;
            if (first != '\n') {
                boolean space = Character.isWhitespace(first);
                while (end < text.length() && text.charAt(end) != '\n' && Character.isWhitespace(text.charAt(end)) == space) {
                    end++;
                }
            }
            tokens.add(text.substring(start, end));
            start = end;
        }
        return tokens;
    }
}
