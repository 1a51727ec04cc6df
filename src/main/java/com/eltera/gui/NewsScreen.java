/*
 * Shows a paged news reader in a centered panel, with a title and date header, a scrollable
 * content area and a footer holding prev/next arrows, a counter and a read-all button. Each tick
 * polls the controller for the current entry's load state and switches the content widget between
 * loading, error and the rendered article; displayedState and displayedArticleUrl stop the same
 * content from being pushed again. Selecting an entry resets that state, starts the read timer and
 * asks the controller to prefetch nearby entries. An article is marked read once it is loaded, the
 * minimum read time has passed and the user has scrolled to the bottom.
 */
package com.eltera.gui;

import com.eltera.client.ElteRaClientController;
import com.eltera.config.ElteRaConfig;
import com.eltera.model.NewsArticle;
import com.eltera.model.NewsEntry;
import com.eltera.model.NewsFrontmatter;
import com.eltera.texture.RemoteTextureManager;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class NewsScreen extends Screen {
    private static final ResourceLocation BUTTON_PREV = new ResourceLocation("eltera", "textures/gui/button_next.png");
    private static final ResourceLocation BUTTON_NEXT = new ResourceLocation("eltera", "textures/gui/button_prev.png");
    private static final ResourceLocation BUTTON_READ_ALL = new ResourceLocation("eltera", "textures/gui/button_read_all.png");

    /**
     * Placeholder until layout runs; the layout method overwrites both scales with
     * GuiScaleHelper.textScale().
     */
    private float textScale = 0.5F;
    private float footerTextScale = 0.5F;
    private final ElteRaClientController controller;
    private final RemoteTextureManager textureManager;
    private final List<NewsEntry> entries;

    private int currentIndex;
    private NewsArticle currentArticle;

    private ScrollableNewsWidget contentWidget;
    private TextureButton prevButton;
    private TextureButton nextButton;
    private TextureButton readAllButton;
    /**
     * Set when an entry is selected and read by minReadTimerPassed; 0 means no entry has been
     * selected yet.
     */
    private long articleOpenTimestampMs;
    /**
     * True while the current article is not ready. It disables prev/next so navigation waits until
     * the state resolves.
     */
    private boolean loadingArticle;
    private boolean currentArticleError;
    /**
     * Separates the first layout pass, which selects the start entry, from later passes, which
     * keep the index and force the content to be pushed again.
     */
    private boolean initialized = false;
    /**
     * Can be set before layout runs. It is applied to the widget when the widget is created.
     */
    private boolean indexLoading = false;
    /**
     * What the content widget currently shows. Repeated ticks compare against it so the widget is
     * only reset when the state actually changes.
     */
    private ElteRaClientController.ArticleLoadState displayedState;
    private String displayedArticleUrl = "";

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int headerHeight;
    private int footerHeight;

    public NewsScreen(ElteRaClientController controller, List<NewsEntry> entries, int startIndex) {
        super(Component.m_237115_("eltera.gui.title"));
        this.controller = controller;
        this.textureManager = controller.textureManager();
        this.entries = new ArrayList<>(entries);
        // Clamps the start index into the list. For example, index 5 with 3 entries gives 2, -1
        // gives 0, and an empty list gives 0.
        this.currentIndex = Math.max(0, Math.min(startIndex, Math.max(0, entries.size() - 1)));
    }

    @Override
    protected void m_7856_() {
        // Builds the layout from the screen size. Sizes scale with uiMul, so with uiMul 2 the
        // arrows are 26x22 and the read-all icon area is 32 wide.
        int uiMul = GuiScaleHelper.uiMul();
        this.textScale = GuiScaleHelper.textScale();
        this.footerTextScale = GuiScaleHelper.textScale();

        // For a 400x240 screen: panel 320x216, header clamp(15, 40, 52) = 40, footer clamp(12, 30,
        // 40) = 30.
        this.panelWidth = Math.max(260, (int) (this.f_96543_ * 0.8F));
        this.panelHeight = Math.max(180, (int) (this.f_96544_ * 0.9F));
        this.panelX = (this.f_96543_ - this.panelWidth) / 2;
        this.panelY = (this.f_96544_ - this.panelHeight) / 2;
        this.headerHeight = Mth.m_14045_((int) (this.panelHeight * 0.07F), 20 * uiMul, 26 * uiMul);
        this.footerHeight = Mth.m_14045_((int) (this.panelHeight * 0.056F), 15 * uiMul, 20 * uiMul);

        int arrowButtonWidth = 13 * uiMul;
        int arrowButtonHeight = 11 * uiMul;
        int readAllButtonHeight = 11 * uiMul;
        float readAllTextScale = this.textScale;
        int readAllTextPadding = 2 * uiMul;
        int readAllIconWidth = 16 * uiMul;
        String readAllText = Component.m_237115_("eltera.gui.read_all").getString();
        int scaledTextWidth = Math.round(this.f_96547_.m_92895_(readAllText) * readAllTextScale);
        // The read-all button is wide enough for icon, scaled label and padding, so its width
        // follows the translated text.
        int readAllButtonWidth = readAllIconWidth + scaledTextWidth + readAllTextPadding;

        // Centers the arrow buttons vertically inside the footer band. With footer 30 and height
        // 22, they sit 4 pixels below the footer top.
        int buttonsY = this.panelY + this.panelHeight - this.footerHeight + (this.footerHeight - arrowButtonHeight) / 2;
        int arrowsGap = 3;
        int arrowsGroupWidth = (arrowButtonWidth * 2) + arrowsGap;
        // Arrows are centered on the left quarter of the panel and read-all on the right quarter.
        // With panelX 40 and width 320, the arrow group of 55 is centered at 120, giving prev at
        // 93 and next at 122.
        int arrowsZoneCenterX = this.panelX + (this.panelWidth / 4);
        int prevButtonX = arrowsZoneCenterX - (arrowsGroupWidth / 2);
        int nextButtonX = prevButtonX + arrowButtonWidth + arrowsGap;
        int readAllZoneCenterX = this.panelX + (this.panelWidth * 3 / 4);
        int readAllButtonX = readAllZoneCenterX - (readAllButtonWidth / 2);

        // Created with empty bounds; relayoutContentBounds sizes it below, once the panel metrics
        // are known.
        this.contentWidget = new ScrollableNewsWidget(0, 0, 0, 0, this.f_96547_, this.textureManager);
        this.contentWidget.setSuppressSpinner(this.indexLoading);
        this.m_142416_(this.contentWidget);

        this.prevButton = this.m_142416_(new TextureButton(
            prevButtonX,
            buttonsY,
            arrowButtonWidth,
            arrowButtonHeight,
            BUTTON_PREV,
            Component.m_237115_("eltera.gui.prev"),
            button -> this.onPrevPressed()
        ));

        this.nextButton = this.m_142416_(new TextureButton(
            nextButtonX,
            buttonsY,
            arrowButtonWidth,
            arrowButtonHeight,
            BUTTON_NEXT,
            Component.m_237115_("eltera.gui.next"),
            button -> this.onNextPressed()
        ));

        this.readAllButton = this.m_142416_(new TextureButton(
            readAllButtonX,
            this.panelY + this.panelHeight - this.footerHeight + (this.footerHeight - readAllButtonHeight) / 2,
            readAllButtonWidth,
            readAllButtonHeight,
            BUTTON_READ_ALL,
            Component.m_237115_("eltera.gui.read_all"),
            button -> this.onReadAllPressed(),
            TextureButton.TextAlign.RIGHT,
            readAllTextPadding,
            readAllTextScale,
            32, 22,
            readAllIconWidth
        ));

        // Must run after contentWidget exists, because relayoutContentBounds skips the resize
        // while the widget is null.
        this.relayoutContentBounds();

        // With no entries, the content area shows either the index spinner state or a "no news"
        // message, depending on whether the index is still loading.
        if (entries.isEmpty()) {
            this.loadingArticle = false;
            this.currentArticleError = false;
            if (this.indexLoading) {
                this.contentWidget.setLoadingState();
            } else {
                this.contentWidget.setStatusMessage(Component.m_237115_("eltera.gui.no_news"));
            }
        } else if (!this.initialized) {
            this.selectIndex(this.currentIndex);
        } else {
            // On a repeat layout the new widget is empty, so clearing displayedState forces
            // refreshCurrentArticleState to push the current content into it.
            this.displayedState = null;
            this.displayedArticleUrl = "";
            this.refreshCurrentArticleState();
        }

        this.initialized = true;
        this.updateButtons();
        // Registered again on every layout pass and cleared on close. It only refreshes when the
        // failing article's title matches the current entry's title.
        controller.setArticleErrorCallback((title, errorMsg) -> {
            if (entries.isEmpty()) return;
            NewsEntry current = entries.get(this.currentIndex);
            if (current.title().equals(title)) {
                this.refreshCurrentArticleState();
                this.updateButtons();
            }
        });
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Polls each tick, because load results arrive from the controller without any other
        // notification here.
        this.refreshCurrentArticleState();
        if (this.currentArticle == null || this.currentArticleError || this.loadingArticle) {
            // nothing to evaluate
        } else {
            // Marks the article read only when all three hold: it is loaded without error, the
            // read timer has elapsed, and the widget reports a user scroll to the bottom.
            boolean read = ElteRaConfig.isRead(this.currentArticle.entry().readKey());
            if (!read && this.minReadTimerPassed() && this.contentWidget.wasScrolledToBottomByUser()) {
                ElteRaConfig.markRead(this.currentArticle.entry().readKey());
            }
        }
        this.updateButtons();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: background and panel first, then widgets via super, then header and
        // footer text on top, and the index spinner last.
        this.m_280273_(guiGraphics);
        this.renderPanelBackground(guiGraphics);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        this.renderHeader(guiGraphics, mouseX, mouseY);
        this.renderFooter(guiGraphics);
        if (indexLoading) {
            this.renderIndexLoading(guiGraphics);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The content widget gets keys first, so its own key handling takes priority over screen
        // navigation.
        if (contentWidget != null && contentWidget.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 258) {
            // Swallow Tab so the screen doesn't move focus between widgets
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Detaches the callback so the controller stops refreshing this screen once it is closed.
        controller.setArticleErrorCallback(null);
        if (ElteRaConfig.hasNewsCloseHint()) {
            controller.showChatMessage(ElteRaConfig.newsCloseHintMessage());
        }
        super.m_7379_();
    }

    /**
     * May be called before layout, when contentWidget is still null. The flag is kept and applied
     * when the widget is created.
     */
    public void setIndexLoading(boolean loading) {
        this.indexLoading = loading;
        if (this.contentWidget != null) {
            this.contentWidget.setSuppressSpinner(loading);
            if (this.entries.isEmpty() && loading) {
                this.contentWidget.setLoadingState();
            }
        }
    }

    /**
     * Replaces whatever the content area shows with the message and stops suppressing the widget
     * spinner.
     */
    public void showIndexError(Component message) {
        this.indexLoading = false;
        if (this.contentWidget != null) {
            this.contentWidget.setSuppressSpinner(false);
            this.contentWidget.setStatusMessage(message);
        }
    }

    private void selectIndex(int index) {
        if (entries.isEmpty()) {
            return;
        }

        // Resets everything tied to the previous article. loadingArticle stays true until
        // refreshCurrentArticleState sees the new state, which blocks prev/next in the meantime.
        this.currentIndex = Math.max(0, Math.min(index, entries.size() - 1));
        this.displayedState = null;
        this.displayedArticleUrl = "";
        this.currentArticle = null;
        this.currentArticleError = false;
        this.loadingArticle = true;
        this.articleOpenTimestampMs = System.currentTimeMillis();
        this.relayoutContentBounds();
        this.contentWidget.setLoadingState();

        // Prefetch is requested before the refresh, so an article that is already cached can show
        // as READY immediately.
        controller.prefetchAround(entries, this.currentIndex);
        this.refreshCurrentArticleState();
        this.updateButtons();
    }

    private void refreshCurrentArticleState() {
        if (entries.isEmpty() || this.contentWidget == null) {
            return;
        }

        NewsEntry entry = entries.get(this.currentIndex);
        ElteRaClientController.ArticleLoadState state = controller.articleState(entry);
        // MISSING means nothing has been requested yet. Prefetching and then querying again
        // usually moves the state to LOADING.
        if (state == ElteRaClientController.ArticleLoadState.MISSING) {
            controller.prefetchAround(entries, this.currentIndex);
            state = controller.articleState(entry);
        }

        if (state == ElteRaClientController.ArticleLoadState.LOADING) {
            this.loadingArticle = true;
            this.currentArticleError = false;
            this.currentArticle = null;
            // The widget is only reset on the transition into LOADING, so the per-tick refresh
            // does not restart it every frame.
            if (this.displayedState != ElteRaClientController.ArticleLoadState.LOADING) {
                this.relayoutContentBounds();
                this.contentWidget.setLoadingState();
            }
            this.displayedState = ElteRaClientController.ArticleLoadState.LOADING;
            this.displayedArticleUrl = "";
            return;
        }

        if (state == ElteRaClientController.ArticleLoadState.ERROR) {
            this.loadingArticle = false;
            this.currentArticleError = true;
            this.currentArticle = null;
            // Same transition guard as LOADING: the error message is set once, not every tick.
            if (this.displayedState != ElteRaClientController.ArticleLoadState.ERROR) {
                this.relayoutContentBounds();
                this.contentWidget.setStatusMessage(Component.m_237115_("eltera.gui.article_error"));
            }
            this.displayedState = ElteRaClientController.ArticleLoadState.ERROR;
            this.displayedArticleUrl = "";
            return;
        }

        ElteRaClientController.CachedArticle cached = controller.cachedArticle(entry);
        // Treated like loading, but displayedState is left unchanged, so the widget is reset each
        // tick until the cache has the article.
        if (cached == null) {
            this.loadingArticle = true;
            this.currentArticleError = false;
            this.currentArticle = null;
            this.relayoutContentBounds();
            this.contentWidget.setLoadingState();
            return;
        }

        this.loadingArticle = false;
        this.currentArticleError = false;
        NewsArticle article = cached.article();
        String articleUrl = article.entry().url();
        // Content is pushed only when coming from another state or when the shown URL differs, so
        // a stable READY article is not refed to the widget each tick.
        boolean shouldRefreshContent = this.displayedState != ElteRaClientController.ArticleLoadState.READY
            || !articleUrl.equals(this.displayedArticleUrl);
        this.currentArticle = article;
        if (shouldRefreshContent) {
            this.relayoutContentBounds();
            this.contentWidget.setCover(article.coverUrl());
            this.contentWidget.setElements(cached.renderedElements());
        }
        this.displayedState = ElteRaClientController.ArticleLoadState.READY;
        this.displayedArticleUrl = articleUrl;
    }

    private void renderIndexLoading(GuiGraphics guiGraphics) {
        int centerX = this.panelX + this.panelWidth / 2;
        int contentTop = this.panelY + this.headerHeight;
        int contentBottom = this.panelY + this.panelHeight - this.footerHeight;
        int centerY = contentTop + ((contentBottom - contentTop) / 2);

        renderIndexSpinner(guiGraphics, centerX, centerY);
    }

    static void renderIndexSpinner(GuiGraphics guiGraphics, int centerX, int centerY) {
        // Twelve dots on a radius-9 circle; the active dot advances every 70 ms, so one full cycle
        // takes 840 ms.
        int dotCount = 12;
        float radius = 9.0F;
        int dotSize = 2;
        int activeDot = (int) ((System.currentTimeMillis() / 70L) % dotCount);

        for (int i = 0; i < dotCount; i++) {
            // The minus pi/2 offset puts dot 0 at the top. With screen y pointing down, higher
            // indices go clockwise.
            double angle = (Math.PI * 2.0D / dotCount) * i - (Math.PI / 2.0D);
            int dotX = (int) Math.round(centerX + Math.cos(angle) * radius);
            int dotY = (int) Math.round(centerY + Math.sin(angle) * radius);

            // Dots trailing behind the active one fade out
            int behind = (activeDot - i + dotCount) % dotCount;
            // Squared falloff: behind 0 gives alpha 1, behind 6 gives 0.25, behind 11 gives about
            // 0.007, which is clamped up to 0.08.
            float alpha = Math.max(0.08F, (float) Math.pow(1.0F - (behind / (float) dotCount), 2.0D));
            int a = ((int) (alpha * 255.0F)) & 255;
            // Puts the computed alpha in the top byte of an ARGB color with a fixed RGB part.
            int color = (a << 24) | 0x00A7BED8;
            // Draws a dotSize square centered on the dot position; with size 2 it spans from one
            // pixel before to one pixel after.
            guiGraphics.m_280509_(dotX - dotSize / 2, dotY - dotSize / 2,
                dotX - dotSize / 2 + dotSize,
                dotY - dotSize / 2 + dotSize,
                color);
        }
    }

    private void renderPanelBackground(GuiGraphics guiGraphics) {
        // Layers in order: a shadow 3 pixels outside the panel, the panel fill, the header band
        // and the footer band. The ARGB colors are semi-transparent.
        guiGraphics.m_280509_(this.panelX - 3, this.panelY - 3, this.panelX + this.panelWidth + 3, this.panelY + this.panelHeight + 3, 0x60000000);
        guiGraphics.m_280509_(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + this.panelHeight, 0xEA111723);
        guiGraphics.m_280509_(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + this.headerHeight, 0xEA1A2434);
        guiGraphics.m_280509_(this.panelX, this.panelY + this.panelHeight - this.footerHeight, this.panelX + this.panelWidth, this.panelY + this.panelHeight, 0xEA151E2B);

        int borderColor = 0xAA5A7A9E;
        // One-pixel borders on all four edges, then separator lines at the header bottom and the
        // footer top.
        guiGraphics.m_280509_(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + 1, borderColor);
        guiGraphics.m_280509_(this.panelX, this.panelY + this.panelHeight - 1, this.panelX + this.panelWidth, this.panelY + this.panelHeight, borderColor);
        guiGraphics.m_280509_(this.panelX, this.panelY, this.panelX + 1, this.panelY + this.panelHeight, borderColor);
        guiGraphics.m_280509_(this.panelX + this.panelWidth - 1, this.panelY, this.panelX + this.panelWidth, this.panelY + this.panelHeight, borderColor);
        int headerBottom = this.panelY + this.headerHeight;
        guiGraphics.m_280509_(this.panelX, headerBottom, this.panelX + this.panelWidth, headerBottom + 1, borderColor);
        int footerTop = this.panelY + this.panelHeight - this.footerHeight;
        guiGraphics.m_280509_(this.panelX, footerTop - 1, this.panelX + this.panelWidth, footerTop, borderColor);
    }

    private void renderHeader(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int uiMul = GuiScaleHelper.uiMul();
        int pad = 12 * uiMul;
        // Header text uses its own scale, not textScale: 1.5 when uiMul is at least 2, otherwise
        // 0.75.
        float headerScale = uiMul >= 2 ? 1.5F : 0.75F;
        int textHeight = this.newsTextHeight(headerScale);
        int textY = this.panelY + (this.headerHeight - textHeight) / 2;
        if (entries.isEmpty()) {
            this.drawNewsString(guiGraphics, Component.m_237115_("eltera.gui.title"), this.panelX + pad, textY, 0xFFFFFFFF, headerScale);
            return;
        }

        Locale mcLocale = getMinecraftLocale();
        NewsEntry entry = entries.get(this.currentIndex);
        // Uses the loaded article's title and date when available, and falls back to the index
        // entry's values while loading or on error.
        String title = currentArticle != null ? currentArticle.displayTitle() : entry.title();
        String date = currentArticle != null
            ? currentArticle.displayDate(mcLocale)
            : NewsFrontmatter.formatDate(entry.date(), mcLocale);

        int dateWidth = this.newsTextWidth(date, headerScale);
        // The date is right-aligned against the padding. The title gets the remaining width, minus
        // a gap of 10*uiMul, and is clipped to fit.
        int dateX = this.panelX + this.panelWidth - pad - dateWidth;
        int maxTitleWidth = dateX - (this.panelX + pad) - 10 * uiMul;
        String clippedTitle = clipWithEllipsis(title, Math.max(0, maxTitleWidth), headerScale);
        int titleX = this.panelX + pad;
        int titleWidth = this.newsTextWidth(clippedTitle, headerScale);

        this.drawNewsString(guiGraphics, clippedTitle, titleX, textY, 0xFFFFFFFF, headerScale);
        this.drawNewsString(guiGraphics, date, dateX, textY, 0xFFB8C8DA, headerScale);

        // Full title as a tooltip when hovering the visible (possibly clipped) title area.
        if (!title.isBlank()) {
            // The hit box is the drawn width of the clipped title, not the full title width.
            if (mouseX >= titleX && mouseX <= titleX + titleWidth && mouseY >= textY && mouseY <= textY + textHeight) {
                guiGraphics.m_280557_(this.f_96547_, Component.m_237113_(title), mouseX, mouseY);
            }
        }
    }

    private void renderFooter(GuiGraphics guiGraphics) {
        if (entries.isEmpty()) {
            return;
        }

        NewsEntry entry = entries.get(this.currentIndex);
        boolean read = ElteRaConfig.isRead(entry.readKey());

        // The counter shows a 1-based position, for example "3" of "7" for currentIndex 2 in 7
        // entries, through the translated format.
        String counterText = Component.m_237110_(
            "eltera.gui.counter",
            this.currentIndex + 1,
            entries.size()
        ).getString();

        int counterWidth = this.newsTextWidth(counterText, this.footerTextScale);
        int textHeight = this.newsTextHeight(this.footerTextScale);
        int y = this.panelY + this.panelHeight - this.footerHeight + (this.footerHeight - textHeight) / 2;
        int counterX = this.panelX + this.panelWidth / 2 - counterWidth / 2;
        // Green when unread, grey once read. The unread marker plus a space is drawn directly left
        // of the centered counter.
        int counterColor = read ? 0xFFC5CEDA : 0xFF6FD27A;

        this.drawNewsString(guiGraphics, counterText, counterX, y, counterColor, this.footerTextScale);

        if (!read) {
            String marker = Component.m_237115_("eltera.gui.unread_marker").getString() + " ";
            int markerWidth = this.newsTextWidth(marker, this.footerTextScale);
            this.drawNewsString(guiGraphics, marker, counterX - markerWidth, y, 0xFF6FD27A, this.footerTextScale);
        }
    }

    private void onPrevPressed() {
        // Navigation is ignored while an article is loading, matching the disabled buttons.
        if (loadingArticle) {
            return;
        }
        if (this.currentIndex > 0) {
            this.selectIndex(this.currentIndex - 1);
        }
    }

    private void onNextPressed() {
        if (loadingArticle) {
            return;
        }
        if (this.currentIndex < entries.size() - 1) {
            this.selectIndex(this.currentIndex + 1);
        }
    }

    private void onReadAllPressed() {
        // Marks every entry in the list read in one call, then closes the screen through this
        // class's own close handler, so the callback is cleared and the hint shown.
        List<String> readKeys = entries.stream().map(NewsEntry::readKey).toList();
        ElteRaConfig.markAllRead(readKeys);
        this.m_7379_();
    }

    private void relayoutContentBounds() {
        int uiMul = GuiScaleHelper.uiMul();
        // The content area is inset 12*uiMul on each side, starts 6*uiMul under the header and
        // leaves 10*uiMul of vertical margin. With panel height 216, header 40 and footer 30, it
        // gets 126 pixels. The height never goes below 32.
        int contentX = this.panelX + 12 * uiMul;
        int contentY = this.panelY + this.headerHeight + 6 * uiMul;
        int contentWidth = this.panelWidth - 24 * uiMul;
        int contentHeight = this.panelHeight - this.headerHeight - this.footerHeight - 10 * uiMul;
        if (this.contentWidget != null) {
            this.contentWidget.setBounds(contentX, contentY, contentWidth, Math.max(32, contentHeight));
        }
    }

    private String clipWithEllipsis(String value, int maxWidth) {
        return clipWithEllipsis(value, maxWidth, this.textScale);
    }

    /**
     * Widths here are in scaled pixels, while the font trims in unscaled units, so the budget is
     * divided by scale before trimming.
     */
    private String clipWithEllipsis(String value, int maxWidth, float scale) {
        if (value == null || value.isBlank() || maxWidth <= 0) {
            return "";
        }
        if (this.newsTextWidth(value, scale) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int ellipsisWidth = this.newsTextWidth(ellipsis, scale);
        // When even "..." does not fit, the text is cut to maxWidth with no ellipsis.
        if (maxWidth <= ellipsisWidth) {
            return this.f_96547_.m_92854_(this.newsText(value), Math.round(maxWidth / scale)).getString();
        }
        // For example, maxWidth 90 at scale 1.5 with an ellipsis measuring 12 trims to (90 - 12) /
        // 1.5 = 52 unscaled units, then appends "...".
        return this.f_96547_.m_92854_(this.newsText(value), Math.round((maxWidth - ellipsisWidth) / scale)).getString() + ellipsis;
    }

    private Component newsText(String value) {
        return Component.m_237113_(value == null ? "" : value);
    }

    private Component newsText(Component value) {
        return value == null ? Component.m_237119_() : value.m_6881_();
    }

    private int newsTextWidth(String value) {
        return newsTextWidth(value, this.textScale);
    }

    private int newsTextWidth(String value, float scale) {
        // Measures at the font's natural size and scales the result, rounded to whole pixels.
        return Math.round(this.f_96547_.m_92852_(this.newsText(value)) * scale);
    }

    private int newsTextHeight(float scale) {
        // Font line height times scale, never less than 1, so the centering math always has a
        // positive height.
        return Math.max(1, Math.round(this.f_96547_.f_92710_ * scale));
    }

    private void drawNewsString(GuiGraphics guiGraphics, Component text, int x, int y, int color) {
        drawNewsString(guiGraphics, text, x, y, color, this.textScale);
    }

    private void drawNewsString(GuiGraphics guiGraphics, Component text, int x, int y, int color, float scale) {
        // Snap the origin to the physical pixel grid before scaling
        double guiScale = this.f_96541_.m_91268_().m_85449_();
        // With a GUI scale of 2.5, x = 7 becomes round(17.5) / 2.5 = 7.2, which lands exactly on a
        // physical pixel.
        float px = Math.round(x * guiScale) / (float) guiScale;
        float py = Math.round(y * guiScale) / (float) guiScale;
        PoseStack ps = guiGraphics.m_280168_();
        // The push/pop pair keeps the translate and scale local to this string; text is drawn at
        // the origin without a shadow.
        ps.m_85836_();
        ps.m_252880_(px, py, 0.0F);
        ps.m_85841_(scale, scale, 1.0F);
        guiGraphics.m_280614_(this.f_96547_, this.newsText(text), 0, 0, color, false);
        ps.m_85849_();
    }

    private void drawNewsString(GuiGraphics guiGraphics, String text, int x, int y, int color) {
        drawNewsString(guiGraphics, this.newsText(text), x, y, color);
    }

    private void drawNewsString(GuiGraphics guiGraphics, String text, int x, int y, int color, float scale) {
        drawNewsString(guiGraphics, this.newsText(text), x, y, color, scale);
    }

    private Locale getMinecraftLocale() {
        try {
            String langCode = Minecraft.m_91087_().m_91102_().m_264236_();
            // A code like "en_us" gives language "en" and country "US"; a code without an
            // underscore gives a language-only locale. Any exception falls back to English.
            String[] parts = langCode.split("_");
            if (parts.length >= 2) {
                return new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT));
            }
            return new Locale(parts[0]);
        } catch (Exception e) {
            return Locale.ENGLISH;
        }
    }

    private boolean minReadTimerPassed() {
        // An errored article counts as having met the timer immediately.
        if (currentArticleError) {
            return true;
        }
        if (articleOpenTimestampMs <= 0L) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - articleOpenTimestampMs;
        // minReadSeconds is converted to milliseconds; for example, 5 seconds requires 5000 ms
        // since the entry was selected.
        return elapsed >= ElteRaConfig.minReadSeconds() * 1000L;
    }

    private void updateButtons() {
        // Can run from the tick or the callback before layout has created the buttons, so it waits
        // until all three exist.
        if (this.prevButton == null || this.nextButton == null || this.readAllButton == null) {
            return;
        }
        this.prevButton.f_93623_ = !loadingArticle && this.currentIndex > 0;
        this.nextButton.f_93623_ = !loadingArticle && this.currentIndex < entries.size() - 1;
        this.readAllButton.f_93623_ = !entries.isEmpty();
    }

    private int shiftTowardCenterX(int x, int width, int panelCenterX, float factor) {
        int center = x + width / 2;
        int shiftedCenter = Math.round(center + (panelCenterX - center) * factor);
        return shiftedCenter - width / 2;
    }
}
