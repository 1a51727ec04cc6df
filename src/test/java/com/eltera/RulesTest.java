/*
 * Exercises news loading and rendering against routes on TestClient's local server and the client
 * it boots. It covers index filtering, URL resolution and caching, frontmatter, read keys, dates,
 * markdown elements, button blitting and the scrolled-to-bottom flag. Config changes go through
 * setConfig, which rewrites the file and then reloads.
 */
package com.eltera;

import static com.eltera.TestClient.*;
import static org.junit.jupiter.api.Assertions.*;

import com.eltera.client.ElteRaClientController;
import com.eltera.gui.ScrollableNewsWidget;
import com.eltera.gui.TextureButton;
import com.eltera.markdown.MarkdownRenderer;
import com.eltera.markdown.MarkdownRenderer.InlineSpan;
import com.eltera.markdown.MarkdownRenderer.RenderElement;
import com.eltera.model.NewsArticle;
import com.eltera.model.NewsEntry;
import com.eltera.model.NewsFrontmatter;
import com.eltera.network.NewsLoader;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The parsing, formatting and scrolling rules, each through its public entry point. */
class RulesTest {
    private final NewsLoader loader = new NewsLoader();

    /**
     * Caps each wait at 10 seconds; a failed load arrives as ExecutionException, which the
     * malformed-JSON case expects.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    void indexParsingResolvesRelativeUrlsAndReusesTheCacheWithinCooldown() throws Exception {
        String url = BASE + "/r/i/news.json";
        // Of six items only two survive: the blank title, the missing url, the bare 7 and the
        // absolute URL on another host are dropped. a/index.md resolves to BASE/r/i/a/index.md and
        // ../b/ to BASE/r/b/, and a missing date becomes an empty string.
        serve("/r/i/news.json", 200, "[{\"title\":\"Rel\",\"date\":\"d\",\"url\":\"a/index.md\"},{\"title\":\"Up\",\"url\":\"../b/\"},"
            + "{\"title\":\"Abs\",\"url\":\"https://example.org/c/index.md\"},{\"title\":\" \",\"url\":\"d/\"},{\"title\":\"NoUrl\"},7]");
        setConfig("newsIndexUrl", url);
        assertEquals(List.of(new NewsEntry("Rel", "d", BASE + "/r/i/a/index.md"), new NewsEntry("Up", "", BASE + "/r/b/")),
            await(loader.loadIndex()));
        serve("/r/object.json", 200, "{\"title\":\"x\"}");
        setConfig("newsIndexUrl", BASE + "/r/object.json");
        // A top-level object instead of an array gives an empty list, not a failure.
        assertEquals(List.of(), await(loader.loadIndex()));
        serve("/r/bad.json", 200, "[{");
        setConfig("newsIndexUrl", BASE + "/r/bad.json");
        assertThrows(ExecutionException.class, () -> await(loader.loadIndex()));

        setConfig("newsCheckCooldownSeconds", 60);
        try {
            setConfig("newsIndexUrl", url);
            int fetched = HITS.get("/r/i/news.json");
            await(loader.loadIndex());
            assertEquals(2, await(loader.loadIndex()).size());
            // Two loads within the 60 second cooldown cost one request, and the cached second load
            // still returns both entries.
            assertEquals(fetched + 1, HITS.get("/r/i/news.json"));
            loader.resetIndexCache();
            await(loader.loadIndex());
            assertEquals(fetched + 2, HITS.get("/r/i/news.json"));
        } finally {
            // Put back to 0 even when an assertion fails, so that later loads fetch fresh.
            setConfig("newsCheckCooldownSeconds", 0);
        }
    }

    @Test
    void frontmatterIsReadAfterBomWithQuotesAndIgnoredWhenUnclosed() throws Exception {
        // Handles a leading BOM, the capitalised Date key and quoted values containing a colon;
        // the note line, which has no colon, adds nothing.
        serve("/r/fm/index.md", 200, "\uFEFF---\ntitle: \"Quoted: yes\"\nDate: '2024-03-05'\nnote\ncover: c.png\n---\n# Body\n\nMore\n");
        NewsArticle article = await(loader.loadArticle(new NewsEntry("Index title", "", BASE + "/r/fm/index.md")));
        assertEquals(new NewsFrontmatter("Quoted: yes", "2024-03-05", "", "c.png", ""), article.frontmatter());
        assertEquals("# Body\n\nMore\n", article.markdown());
        // The cover resolves against the article URL, so c.png becomes BASE/r/fm/c.png.
        assertEquals(BASE + "/r/fm/c.png", article.coverUrl());

        String unclosed = "---\ntitle: Never closed\nBody";
        serve("/r/open/index.md", 200, unclosed);
        article = await(loader.loadArticle(new NewsEntry("Index title", "", BASE + "/r/open/index.md")));
        // With no closing ---, the frontmatter is empty and the whole text stays markdown, opening
        // --- included.
        assertEquals(NewsFrontmatter.EMPTY, article.frontmatter());
        assertEquals(unclosed, article.markdown());
    }

    @Test
    void readKeyIsTheArticleFolderName() {
        // The key is the last folder name: index.md, a trailing slash, the query and the fragment
        // are dropped, backslashes also separate, and no folder, a blank or a null give an empty
        // key.
        String[][] cases = {{"https://h/news/update-1/index.md", "update-1"}, {"https://h/news/update-1/", "update-1"},
            {"https://h/news/update-1?x=1#top", "update-1"}, {"https://h/index.md", ""}, {"news\\v2\\index.md", "v2"},
            {" ", ""}, {null, ""}};
        for (String[] c : cases) {
            assertEquals(c[1], new NewsEntry("t", "", c[0]).readKey(), c[0]);
        }
    }

    @Test
    void formatDateAcceptsFourPatternsAndFallsBackToTheRawValue() {
        // The day-first dotted form and the month-first slashed form both read as 5 March.
        for (String raw : List.of("2024-03-05", "05.03.2024", "03/05/2024", "2024/03/05")) {
            assertEquals("5 Mar 2024", NewsFrontmatter.formatDate(raw), raw);
        }
        assertEquals("2024-13-01", NewsFrontmatter.formatDate("2024-13-01"));
        assertEquals("soon", NewsFrontmatter.formatDate("soon"));
        assertEquals(" ", NewsFrontmatter.formatDate(" "));
        assertNull(NewsFrontmatter.formatDate(null));
    }

    @Test
    void markdownBecomesTypedElements() {
        List<RenderElement> elements = MarkdownRenderer.parse("""
            #### Deep
            # Top
            - a
              - b
                1. c
                2. d

            3. x
            4. y

            Before ![pic](p.png) after

            <span style="color:#112233">tinted</span> and ~~gone~~ ~~kept

            See [the docs][d] and [nope].

            [d]: docs/page.html

            | H1 | H2 |
            |----|----|
            | c1 | c2 |

                indented

            > quoted
            > **text**
            """, "http://h/n/a/");
        // The #### heading caps at level 3. List items become paragraphs with • or their own
        // number, indented two spaces per nesting level. The image splits its paragraph in three,
        // and its URL is resolved against the base. The definition line and the table separator
        // row yield no element, and the undefined [nope] stays literal.
        assertEquals(List.of("HEADING3 Deep", "HEADING1 Top", "PARAGRAPH • a", "PARAGRAPH   • b", "PARAGRAPH     1. c",
            "PARAGRAPH     2. d", "PARAGRAPH 3. x", "PARAGRAPH 4. y", "PARAGRAPH Before ", "IMAGE pic http://h/n/a/p.png",
            "PARAGRAPH  after", "PARAGRAPH tinted and gone ~~kept", "PARAGRAPH See the docs and [nope].", "TABLE [[H1, H2], [c1, c2]]", "CODE_BLOCK [indented]",
            "BLOCKQUOTE quoted\ntext"), elements.stream().map(RulesTest::describe).toList());
        // The tag colour gains an FF alpha, the closed ~~ pair sets the fourth flag, and the
        // unclosed ~~ stays literal.
        assertEquals(List.of(new InlineSpan("tinted", "", false, false, false, false, 0xFF112233),
            new InlineSpan(" and ", "", false, false, false, false, 0), new InlineSpan("gone", "", false, false, false, true, 0),
            new InlineSpan(" ~~kept", "", false, false, false, false, 0)), elements.get(11).inlineSpans());
        // Element 12 is the reference-link paragraph and element 15 the blockquote; span 1 of each
        // is the resolved link and the bold line.
        assertEquals("http://h/n/a/docs/page.html", elements.get(12).inlineSpans().get(1).url());
        assertTrue(elements.get(15).inlineSpans().get(1).bold());
    }

    /**
     * Gives one line per element, its type followed by its payload, so a level-3 heading reads
     * HEADING3 Deep and the other kinds join their span texts.
     */
    private static String describe(RenderElement e) {
        String text = e.inlineSpans().stream().map(InlineSpan::text).collect(Collectors.joining());
        return e.type() + switch (e.type()) {
            case HEADING -> e.headingLevel() + " " + text;
            case IMAGE -> " " + e.imageAlt() + " " + e.imageUrl();
            case TABLE -> " " + e.tableRows();
            case CODE_BLOCK -> " " + e.codeLines();
            default -> " " + text;
        };
    }

    @Test
    void textureButtonStretchesTheWholeTextureOverItsSize() {
        GuiGraphics graphics = new GuiGraphics();
        // The last two arguments are the texture size; the whole 32x22 texture is stretched over
        // the 20x10 button at 4,6.
        new TextureButton(4, 6, 20, 10, new ResourceLocation("eltera", "b.png"), Component.m_237119_(), button -> {},
            TextureButton.TextAlign.NONE, 0, 1.0F, 32, 22).m_88315_(graphics, 0, 0, 0.0F);
        assertEquals("[texture \"eltera:b.png 0,0 32x22 of 32x22\" at 4,6 20x10]", graphics.drawn.toString());
    }

    @Test
    void widgetCountsAsScrolledToBottomOnlyAfterReachingItOrWhenContentFits() {
        // Thirty paragraphs overflow the 100-pixel height, so the flag starts false until the End
        // key (GLFW 269) reaches the bottom. New elements clear the flag, and content that fits
        // sets it at once.
        var widget = new ScrollableNewsWidget(0, 0, 200, 100, MC.f_91062_, ElteRaClientController.getInstance().textureManager());
        String longText = IntStream.range(0, 30).mapToObj(i -> "Line " + i).collect(Collectors.joining("\n\n"));
        widget.setElements(MarkdownRenderer.parse(longText, BASE));
        assertFalse(widget.wasScrolledToBottomByUser());
        widget.m_7933_(269, 0, 0);
        assertTrue(widget.wasScrolledToBottomByUser());
        widget.setElements(MarkdownRenderer.parse(longText, BASE));
        assertFalse(widget.wasScrolledToBottomByUser());
        widget.setElements(MarkdownRenderer.parse("Short", BASE));
        assertTrue(widget.wasScrolledToBottomByUser());
    }
}
