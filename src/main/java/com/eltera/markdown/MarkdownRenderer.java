/*
 * Converts Markdown text into a flat, ordered list of RenderElement values (paragraphs, headings,
 * lists, code, quotes, tables, images, rules) for a custom renderer to draw. parse runs the shared
 * flexmark parser, then hands each top-level block to appendBlock, which picks a branch by node
 * type. Inline content flows through collectInlineNodes and collectInline, which carry an
 * immutable InlineStyle down the tree and emit InlineSpan runs through addTextSpan, where adjacent
 * runs with equal style are merged. Nested lists are flattened into indented, prefixed paragraphs.
 * Link and image targets are resolved against the caller's base URL.
 */
package com.eltera.markdown;

import com.eltera.network.NewsLoader;
import com.vladsch.flexmark.ast.AutoLink;
import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.BulletList;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.HardLineBreak;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.HtmlInline;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.LinkRef;
import com.vladsch.flexmark.ast.ListItem;
import com.vladsch.flexmark.ast.MailLink;
import com.vladsch.flexmark.ast.OrderedList;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.SoftLineBreak;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.ast.ThematicBreak;
import com.vladsch.flexmark.ext.tables.TableBlock;
import com.vladsch.flexmark.ext.tables.TableBody;
import com.vladsch.flexmark.ext.tables.TableCell;
import com.vladsch.flexmark.ext.tables.TableHead;
import com.vladsch.flexmark.ext.tables.TableRow;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;

import java.util.ArrayList;
import java.util.List;

public final class MarkdownRenderer {
    /**
     * Built once and reused by every parse call; the tables extension is what makes pipe tables
     * arrive as TableBlock nodes, without it they would parse as ordinary paragraphs.
     */
    private static final Parser PARSER = Parser.builder()
        .extensions(List.of(TablesExtension.create()))
        .build();

    /**
     * Only static members exist, so no instance is ever created.
     */
    private MarkdownRenderer() {
    }

    /**
     * A null input is parsed as empty text, giving an empty list. Top-level blocks are visited in
     * sibling order, so elements come out in source order; the returned list is a plain mutable
     * ArrayList.
     */
    public static List<RenderElement> parse(String markdown, String baseUrl) {
        String source = markdown == null ? "" : markdown;
        Document document = PARSER.parse(source);
        List<RenderElement> elements = new ArrayList<>();

        Node node = document.getFirstChild();
        while (node != null) {
            appendBlock(node, baseUrl, elements);
            node = node.getNext();
        }
        return elements;
    }

    /**
     * Every branch returns, so a node is handled by the first matching type only. Unrecognised
     * nodes with children are walked recursively so blocks wrapped in other containers still
     * render; unrecognised leaf nodes produce nothing.
     */
    private static void appendBlock(Node node, String baseUrl, List<RenderElement> out) {
        if (node instanceof Heading heading) {
            List<InlineSpan> spans = collectInlineChildren(heading, baseUrl, InlineStyle.PLAIN);
            // A heading with no text, such as a bare "#", emits nothing; the level is clamped by
            // RenderElement.heading, so a level-5 heading becomes level 3.
            if (!spans.isEmpty()) out.add(RenderElement.heading(spans, heading.getLevel()));
            return;
        }

        if (node instanceof Paragraph paragraph) {
            appendParagraph(paragraph, baseUrl, out);
            return;
        }

        if (node instanceof BulletList bulletList) {
            Node item = bulletList.getFirstChild();
            while (item != null) {
                if (item instanceof ListItem listItem) {
                    // Each item becomes its own element or elements with a "• " marker; children
                    // that are not ListItem nodes are skipped.
                    appendListItem(listItem, "• ", baseUrl, out);
                }
                item = item.getNext();
            }
            return;
        }

        if (node instanceof OrderedList orderedList) {
            // The start number is raised to at least 1, so a list written from "0." is numbered
            // 1., 2., …; one starting at "3." gives 3., 4., 5. The counter advances only for real
            // ListItem children.
            int number = Math.max(1, orderedList.getStartNumber());
            Node item = orderedList.getFirstChild();
            while (item != null) {
                if (item instanceof ListItem listItem) {
                    appendListItem(listItem, number + ". ", baseUrl, out);
                    number++;
                }
                item = item.getNext();
            }
            return;
        }

        if (node instanceof FencedCodeBlock fencedCodeBlock) {
            // The fence's info string is not used; only the body is kept, split into lines with
            // trailing blank lines dropped.
            out.add(RenderElement.codeBlock(splitLines(fencedCodeBlock.getContentChars().toString())));
            return;
        }

        if (node instanceof IndentedCodeBlock indentedCodeBlock) {
            out.add(RenderElement.codeBlock(splitLines(indentedCodeBlock.getContentChars().toString())));
            return;
        }

        if (node instanceof ThematicBreak) {
            out.add(RenderElement.rule());
            return;
        }

        // All kept paragraphs of one quote end up in a single BLOCKQUOTE element.
        if (node instanceof BlockQuote blockQuote) {
            List<InlineSpan> spans = new ArrayList<>();
            Node child = blockQuote.getFirstChild();
            while (child != null) {
                if (child instanceof Paragraph p) {
                    Node inline = p.getFirstChild();
                    // Only paragraphs inside a quote are kept; nested lists, code blocks and inner
                    // quotes are dropped, and each later paragraph starts on a new line of the one
                    // span list.
                    if (!spans.isEmpty()) addTextSpan(spans, "\n", InlineStyle.PLAIN);
                    // collectInline is called directly here rather than collectInlineNodes, so a
                    // colored span tag inside a quote is dropped without coloring its text, and an
                    // image shows only as its alt text.
                    while (inline != null) { collectInline(inline, baseUrl, InlineStyle.PLAIN, spans); inline = inline.getNext(); }
                }
                child = child.getNext();
            }
            if (!spans.isEmpty()) out.add(RenderElement.blockquote(spans));
            return;
        }

        if (node instanceof TableBlock tableBlock) {
            // A table with no non-empty rows yields null and adds nothing.
            RenderElement table = parseTable(tableBlock);
            if (table != null) out.add(table);
            return;
        }

        if (node instanceof Image image) {
            out.add(RenderElement.image(extractPlainText(image), resolveUrl(baseUrl, image.getUrl().toString())));
            return;
        }

        // Recursion keeps any block content held inside node types the branches above don't name.
        if (node.hasChildren()) {
            Node child = node.getFirstChild();
            while (child != null) { appendBlock(child, baseUrl, out); child = child.getNext(); }
        }
    }

    /**
     * A first pass checks only direct children for images. Without one, the whole paragraph
     * becomes one element; an image nested inside emphasis or a link does not split it and shows
     * as alt text through collectInline.
     */
    private static void appendParagraph(Paragraph paragraph, String baseUrl, List<RenderElement> out) {
        boolean hasImage = false;
        Node probe = paragraph.getFirstChild();
        while (probe != null) {
            if (probe instanceof Image) { hasImage = true; break; }
            probe = probe.getNext();
        }
        if (!hasImage) {
            List<InlineSpan> inline = new ArrayList<>();
            collectInlineNodes(paragraph.getFirstChild(), baseUrl, InlineStyle.PLAIN, inline);
            if (!inline.isEmpty()) out.add(RenderElement.paragraph(inline));
            return;
        }
        // Images split the paragraph into separate text and image elements
        List<InlineSpan> inline = new ArrayList<>();
        Node node = paragraph.getFirstChild();
        while (node != null) {
            if (node instanceof Image image) {
                // Pending text is flushed before each image so order is kept: "a ![i](p.png) b"
                // gives paragraph "a ", the image, then paragraph " b".
                if (!inline.isEmpty()) { out.add(RenderElement.paragraph(inline)); inline = new ArrayList<>(); }
                String url = resolveUrl(baseUrl, image.getUrl().toString());
                // When the resolved URL is blank the image is left out entirely, alt text
                // included.
                if (!url.isBlank()) out.add(RenderElement.image(extractPlainText(image), url));
                node = node.getNext();
            } else if (node instanceof HtmlInline htmlInline) {
                // The colored-span handling of collectInlineNodes is repeated here because that
                // method cannot emit image elements. Any other inline HTML tag, or a span without
                // a usable color, is skipped and the text after it continues uncolored.
                String tag = htmlInline.getChars().toString().trim();
                if (tag.toLowerCase().startsWith("<span")) {
                    int color = parseSpanColor(tag);
                    // Zero is the "no color" signal; an explicit "#000000" parses to 0xFF000000,
                    // which is nonzero, so black is still applied.
                    if (color != 0) {
                        node = node.getNext();
                        // The first "</span>" ends the colored run; nested spans are not counted,
                        // so an inner "<span>" is dropped by collectInline and its "</span>"
                        // closes the outer color early.
                        while (node != null && !(node instanceof HtmlInline hi
                            && hi.getChars().toString().trim().equalsIgnoreCase("</span>"))) {
                            if (node instanceof Image img) {
                                if (!inline.isEmpty()) { out.add(RenderElement.paragraph(inline)); inline = new ArrayList<>(); }
                                String url = resolveUrl(baseUrl, img.getUrl().toString());
                                if (!url.isBlank()) out.add(RenderElement.image(extractPlainText(img), url));
                            } else {
                                collectInline(node, baseUrl, InlineStyle.PLAIN.withColor(color), inline);
                            }
                            node = node.getNext();
                        }
                        // Steps past the closing tag; with no closing tag the rest of the
                        // paragraph is colored and the loop ends.
                        node = (node != null) ? node.getNext() : null;
                        continue;
                    }
                }
                node = node.getNext();
            } else {
                collectInline(node, baseUrl, InlineStyle.PLAIN, inline);
                node = node.getNext();
            }
        }
        if (!inline.isEmpty()) out.add(RenderElement.paragraph(inline));
    }

    private static void appendListItem(ListItem listItem, String prefix, String baseUrl, List<RenderElement> out) {
        appendListItem(listItem, prefix, baseUrl, out, 0);
    }

    /**
     * Spans for the item's own content are gathered and flushed as paragraph elements whenever a
     * nested list or image interrupts them. Because prefixAdded is reset after every flush, each
     * flushed text segment gets the indent and marker: "1. a ![i](p.png) b" yields "1. a ", the
     * image, then "1.  b".
     */
    private static void appendListItem(ListItem listItem, String prefix, String baseUrl, List<RenderElement> out, int depth) {
        List<InlineSpan> spans = new ArrayList<>();
        boolean prefixAdded = false;
        // Two spaces per nesting level, so a third-level item (depth 2) gets four spaces before
        // its marker.
        String indent = "  ".repeat(depth);
        Node child = listItem.getFirstChild();
        while (child != null) {
            if (child instanceof BulletList nestedBullet) {
                if (!spans.isEmpty()) {
                    if (!prefixAdded) { prependPrefix(spans, indent + prefix); prefixAdded = true; }
                    out.add(RenderElement.paragraph(spans));
                    spans = new ArrayList<>();
                    prefixAdded = false;
                }
                Node nc = nestedBullet.getFirstChild();
                while (nc != null) {
                    // Nested items recurse at depth + 1 after the parent's text has been flushed,
                    // so the parent line precedes its children; nested bullets always use "• "
                    // whatever the outer marker.
                    if (nc instanceof ListItem li) appendListItem(li, "• ", baseUrl, out, depth + 1);
                    nc = nc.getNext();
                }
            } else if (child instanceof OrderedList nestedOrdered) {
                if (!spans.isEmpty()) {
                    if (!prefixAdded) { prependPrefix(spans, indent + prefix); prefixAdded = true; }
                    out.add(RenderElement.paragraph(spans));
                    spans = new ArrayList<>();
                    prefixAdded = false;
                }
                // Same start-number clamp as a top-level ordered list.
                int num = Math.max(1, nestedOrdered.getStartNumber());
                Node nc = nestedOrdered.getFirstChild();
                while (nc != null) {
                    if (nc instanceof ListItem li) {
                        appendListItem(li, num + ". ", baseUrl, out, depth + 1);
                        num++;
                    }
                    nc = nc.getNext();
                }
            } else if (child instanceof Paragraph paragraph) {
                // A later paragraph of the same item starts on a new line.
                if (!spans.isEmpty()) addTextSpan(spans, "\n", InlineStyle.PLAIN);
                boolean hasImg = false;
                Node n = paragraph.getFirstChild();
                while (n != null) { if (n instanceof Image) { hasImg = true; break; } n = n.getNext(); }
                if (!hasImg) {
                    // This path honors colored span tags; the image path below calls collectInline
                    // per node, which drops those tags without coloring.
                    collectInlineNodes(paragraph.getFirstChild(), baseUrl, InlineStyle.PLAIN, spans);
                } else {
                    Node inline = paragraph.getFirstChild();
                    while (inline != null) {
                        if (inline instanceof Image image) {
                            if (!spans.isEmpty()) {
                                if (!prefixAdded) { prependPrefix(spans, indent + prefix); prefixAdded = true; }
                                out.add(RenderElement.paragraph(spans));
                                spans = new ArrayList<>();
                                prefixAdded = false;
                            }
                            String url = resolveUrl(baseUrl, image.getUrl().toString());
                            if (!url.isBlank()) {
                                out.add(RenderElement.image(extractPlainText(image), url));
                            }
                        } else {
                            collectInline(inline, baseUrl, InlineStyle.PLAIN, spans);
                        }
                        inline = inline.getNext();
                    }
                }
            } else if (child instanceof Image image) {
                if (!spans.isEmpty()) {
                    if (!prefixAdded) { prependPrefix(spans, indent + prefix); prefixAdded = true; }
                    out.add(RenderElement.paragraph(spans));
                    spans = new ArrayList<>();
                    prefixAdded = false;
                }
                String url = resolveUrl(baseUrl, image.getUrl().toString());
                if (!url.isBlank()) {
                    out.add(RenderElement.image(extractPlainText(image), url));
                }
            } else {
                // Any other child is flattened into the current line's spans through
                // collectInline.
                collectInline(child, baseUrl, InlineStyle.PLAIN, spans);
            }
            child = child.getNext();
        }
        // Flushes whatever text remains after the last child; an item with no text and no images
        // emits no paragraph.
        if (!spans.isEmpty()) {
            if (!prefixAdded) prependPrefix(spans, indent + prefix);
            out.add(RenderElement.paragraph(spans));
        }
    }

    /**
     * Returns a fresh list so the caller can test emptiness before building a heading.
     */
    private static List<InlineSpan> collectInlineChildren(Node parent, String baseUrl, InlineStyle style) {
        List<InlineSpan> spans = new ArrayList<>();
        collectInlineNodes(parent.getFirstChild(), baseUrl, style, spans);
        return spans;
    }

    // Inline nodes between a colored <span> and its </span> get that color
    private static void collectInlineNodes(Node firstChild, String baseUrl, InlineStyle style, List<InlineSpan> out) {
        // Inline HTML other than a colored span is skipped. A span with no usable color is dropped
        // too, and because its closing tag is also HtmlInline, its contents simply render in the
        // outer style. withColor replaces any outer color rather than blending.
        Node node = firstChild;
        while (node != null) {
            if (node instanceof HtmlInline htmlInline) {
                String tag = htmlInline.getChars().toString().trim();
                if (tag.toLowerCase().startsWith("<span")) {
                    int color = parseSpanColor(tag);
                    if (color != 0) {
                        node = node.getNext();
                        while (node != null) {
                            if (node instanceof HtmlInline hi) {
                                String t = hi.getChars().toString().trim();
                                if (t.equalsIgnoreCase("</span>")) {
                                    break;
                                }
                            }
                            collectInline(node, baseUrl, style.withColor(color), out);
                            node = node.getNext();
                        }
                        // Moves past the "</span>" so it is not processed again; when the run
                        // reached the end without one, node becomes null and the loop stops.
                        node = (node != null) ? node.getNext() : null;
                        continue;
                    }
                }
                node = node.getNext();
                continue;
            }
            collectInline(node, baseUrl, style, out);
            node = node.getNext();
        }
    }

    /**
     * Recursive and style-accumulating: "**_x_**" reaches the Text node with bold then italic set,
     * giving one bold-italic span. Text goes through parseTextInline for "~~" strikethrough since
     * the parser is built without a strikethrough extension. The final fallback walks children of
     * any other node type with the style unchanged.
     */
    private static void collectInline(Node node, String baseUrl, InlineStyle style, List<InlineSpan> out) {
        if (node instanceof Text text) { parseTextInline(text.getChars().toString(), style, out); return; }
        if (node instanceof HtmlInline) return;
        // Soft and hard breaks both become "\n", so source line wrapping inside a paragraph is
        // kept as a line break.
        if (node instanceof SoftLineBreak || node instanceof HardLineBreak) { addTextSpan(out, "\n", style); return; }
        // Code spans keep any outer bold, italic, link or color and add the code flag; their text
        // is not scanned for "~~".
        if (node instanceof Code code) { addTextSpan(out, code.getText().toString(), style.withCode(true)); return; }
        if (node instanceof StrongEmphasis) {
            Node child = node.getFirstChild();
            while (child != null) { collectInline(child, baseUrl, style.withBold(true), out); child = child.getNext(); }
            return;
        }
        if (node instanceof Emphasis) {
            Node child = node.getFirstChild();
            while (child != null) { collectInline(child, baseUrl, style.withItalic(true), out); child = child.getNext(); }
            return;
        }
        // A link's children inherit its resolved URL; a link with no children falls back to its
        // raw text, which is dropped by addTextSpan if empty. A link inside another link takes the
        // inner URL because withUrl replaces.
        if (node instanceof Link link) {
            String url = resolveUrl(baseUrl, link.getUrl().toString());
            if (!node.hasChildren()) {
                addTextSpan(out, link.getText().toString(), style.withUrl(url));
            } else {
                Node child = node.getFirstChild();
                while (child != null) { collectInline(child, baseUrl, style.withUrl(url), out); child = child.getNext(); }
            }
            return;
        }
        if (node instanceof AutoLink autoLink) {
            String url = resolveUrl(baseUrl, autoLink.getUrl().toString());
            addTextSpan(out, autoLink.getText().toString(), style.withUrl(url));
            return;
        }
        if (node instanceof MailLink mailLink) {
            // The mailto target is built from the visible address text, not passed through
            // resolveUrl.
            String url = "mailto:" + mailLink.getText().toString();
            addTextSpan(out, mailLink.getText().toString(), style.withUrl(url));
            return;
        }
        // Inline images reached here contribute only their alt text, in the surrounding style; a
        // blank alt adds nothing.
        if (node instanceof Image image) {
            String alt = image.getText().toString();
            if (!alt.isBlank()) addTextSpan(out, alt, style);
            return;
        }
        if (node instanceof LinkRef linkRef) {
            // A reference defined in the document links its text to the definition's URL.
            if (linkRef.isDefined()) {
                // The definition's URL is resolved against the base like any other link target.
                String url = resolveUrl(baseUrl, linkRef.getReferenceNode(linkRef.getDocument()).getUrl().toString());
                Node child = node.getFirstChild();
                while (child != null) { collectInline(child, baseUrl, style.withUrl(url), out); child = child.getNext(); }
                return;
            }
            // An undefined reference is shown literally with brackets, e.g. "[foo]", in the
            // current style, and its children are not rendered.
            String ref = "[" + linkRef.getReference().toString() + "]";
            addTextSpan(out, ref, style);
            return;
        }
        Node child = node.getFirstChild();
        while (child != null) { collectInline(child, baseUrl, style, out); child = child.getNext(); }
    }

    // Reads a six-digit "color:#rrggbb" from a span tag; 0 means no usable color
    private static int parseSpanColor(String tag) {
        // Matches "color:" case-insensitively and takes the first "#" after it, so whitespace
        // between is allowed. Example: `color: #1a2B3c` gives hex "1a2B3c" and returns 0xFF1A2B3C;
        // "#fff" (three digits) or an eight-digit value gives 0.
        String lower = tag.toLowerCase();
        int colorIdx = lower.indexOf("color:");
        if (colorIdx == -1) return 0;
        int hashIdx = tag.indexOf('#', colorIdx);
        if (hashIdx == -1) return 0;
        int end = hashIdx + 1;
        while (end < tag.length() && "0123456789abcdefABCDEF".indexOf(tag.charAt(end)) >= 0) end++;
        String hex = tag.substring(hashIdx + 1, end);
        if (hex.length() != 6) return 0;
        // The OR sets the alpha byte to fully opaque, which also keeps the result nonzero for any
        // six-digit value.
        try { return 0xFF000000 | Integer.parseInt(hex, 16); } catch (NumberFormatException e) { return 0; }
    }

    // Text between paired "~~" markers is struck through; an unpaired marker stays literal
    private static void parseTextInline(String raw, InlineStyle style, List<InlineSpan> out) {
        // Example: "a~~b~~c" gives "a", struck "b", then "c"; "~~~~" emits nothing; "x~~y" emits
        // "x" then "~~y", which addTextSpan merges back into "x~~y". Markers pair only within the
        // characters of one Text node.
        if (raw == null || raw.isEmpty()) return;
        int i = 0;
        while (i < raw.length()) {
            int start = raw.indexOf("~~", i);
            if (start == -1) {
                addTextSpan(out, raw.substring(i), style);
                return;
            }
            if (start > i) {
                addTextSpan(out, raw.substring(i, start), style);
            }
            int end = raw.indexOf("~~", start + 2);
            if (end == -1) {
                addTextSpan(out, raw.substring(start), style);
                return;
            }
            String strikeText = raw.substring(start + 2, end);
            if (!strikeText.isEmpty()) {
                addTextSpan(out, strikeText, style.withStrikethrough(true));
            }
            i = end + 2;
        }
    }

    /**
     * Null or empty text adds nothing. When the last span has the same style and URL, the record
     * is replaced by one with the text appended, so consecutive Text nodes and the literal pieces
     * from parseTextInline end up as one span.
     */
    private static void addTextSpan(List<InlineSpan> out, String text, InlineStyle style) {
        if (text == null || text.isEmpty()) return;
        if (!out.isEmpty()) {
            InlineSpan previous = out.get(out.size() - 1);
            if (previous.canMerge(style)) {
                out.set(out.size() - 1, previous.append(text));
                return;
            }
        }
        out.add(new InlineSpan(text, style.url(), style.bold(), style.italic(), style.code(), style.strikethrough(), style.color()));
    }

    /**
     * The prefix is a separate plain span at index 0 with no URL or color; it is never merged, so
     * a bold first word stays bold and the marker does not.
     */
    private static void prependPrefix(List<InlineSpan> spans, String prefix) {
        spans.add(0, new InlineSpan(prefix, "", false, false, false, false, 0));
    }

    /**
     * Header and body rows are joined into one list with the header row first and no flag marking
     * it; rows sitting directly under the block are also taken. Rows with no cells are skipped,
     * and rows may differ in length.
     */
    private static RenderElement parseTable(TableBlock tableBlock) {
        List<List<String>> rows = new ArrayList<>();
        Node blockPart = tableBlock.getFirstChild();
        while (blockPart != null) {
            if (blockPart instanceof TableHead || blockPart instanceof TableBody) {
                Node rowNode = blockPart.getFirstChild();
                while (rowNode != null) {
                    if (rowNode instanceof TableRow tableRow) {
                        List<String> row = parseTableRow(tableRow);
                        if (!row.isEmpty()) rows.add(row);
                    }
                    rowNode = rowNode.getNext();
                }
            } else if (blockPart instanceof TableRow tableRow) {
                List<String> row = parseTableRow(tableRow);
                if (!row.isEmpty()) rows.add(row);
            }
            blockPart = blockPart.getNext();
        }
        return rows.isEmpty() ? null : RenderElement.table(rows);
    }

    /**
     * Each cell uses its own text, falling back to the plain text of its children when that is
     * blank; inline formatting and links are lost, and runs of whitespace are collapsed.
     */
    private static List<String> parseTableRow(TableRow rowNode) {
        List<String> row = new ArrayList<>();
        Node cellNode = rowNode.getFirstChild();
        while (cellNode != null) {
            if (cellNode instanceof TableCell tableCell) {
                String text = tableCell.getText().toString();
                if (text.isBlank()) text = extractPlainText(tableCell);
                row.add(normalizeSpaces(text));
            }
            cellNode = cellNode.getNext();
        }
        return row;
    }

    /**
     * Concatenates text depth-first; line breaks become a single space, and a link with no child
     * text falls back to its raw text.
     */
    private static String extractPlainText(Node node) {
        if (node instanceof Text text) return text.getChars().toString();
        if (node instanceof Code code) return code.getText().toString();
        if (node instanceof Link link) {
            StringBuilder sb = new StringBuilder();
            Node child = link.getFirstChild();
            while (child != null) { sb.append(extractPlainText(child)); child = child.getNext(); }
            if (sb.isEmpty()) sb.append(link.getText());
            return sb.toString();
        }
        if (node instanceof Image image) return image.getText().toString();
        if (node instanceof SoftLineBreak || node instanceof HardLineBreak) return " ";
        StringBuilder result = new StringBuilder();
        Node child = node.getFirstChild();
        while (child != null) { result.append(extractPlainText(child)); child = child.getNext(); }
        return result.toString();
    }

    /**
     * Collapses each whitespace run to one space and trims the ends: "  a \n\t b " becomes "a b".
     */
    private static String normalizeSpaces(String text) {
        StringBuilder out = new StringBuilder();
        boolean ws = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!ws) { out.append(' '); ws = true; }
            } else {
                out.append(c);
                ws = false;
            }
        }
        return out.toString().trim();
    }

    private static String resolveUrl(String baseUrl, String pathOrUrl) {
        // A null path is treated as empty and surrounding whitespace is trimmed before NewsLoader
        // combines it with the base.
        return NewsLoader.resolveUrl(baseUrl, pathOrUrl == null ? "" : pathOrUrl.trim());
    }

    /**
     * Splits on any line terminator (\R covers \r\n, \n and \r) and keeps trailing empty pieces
     * with -1 before dropping trailing blank lines. Example: "x\ny\n\n" splits to ["x","y","",""]
     * and returns ["x","y"]; empty text, or text that is all blank lines, gives a single empty
     * line.
     */
    private static List<String> splitLines(String text) {
        if (text == null || text.isEmpty()) return List.of("");
        String[] raw = text.split("\\R", -1);
        int last = raw.length - 1;
        while (last > 0 && raw[last].isBlank()) last--;
        List<String> result = new ArrayList<>();
        for (int i = 0; i <= last; i++) result.add(raw[i]);
        return result;
    }

    /**
     * One element kind for every block type, tagged by Type. Each factory fills only the fields
     * its type uses and sets the rest to empty lists, "" or 0, so none is null; the lists passed
     * in are copied with List.copyOf into unmodifiable lists.
     */
    public static final class RenderElement {
        public enum Type { PARAGRAPH, IMAGE, RULE, CODE_BLOCK, SPACER, HEADING, TABLE, BLOCKQUOTE }

        private final Type type;
        private final List<InlineSpan> inlineSpans;
        private final List<String> codeLines;
        private final List<List<String>> tableRows;
        private final String imageUrl;
        private final String imageAlt;
        private final int headingLevel;

        private RenderElement(Type type, List<InlineSpan> inlineSpans, List<String> codeLines,
                               List<List<String>> tableRows, String imageUrl, String imageAlt, int headingLevel) {
            this.type = type; this.inlineSpans = inlineSpans; this.codeLines = codeLines;
            this.tableRows = tableRows; this.imageUrl = imageUrl; this.imageAlt = imageAlt;
            this.headingLevel = headingLevel;
        }

        public static RenderElement blockquote(List<InlineSpan> inlineSpans) {
            return new RenderElement(Type.BLOCKQUOTE, List.copyOf(inlineSpans), List.of(), List.of(), "", "", 0);
        }
        public static RenderElement paragraph(List<InlineSpan> inlineSpans) {
            return new RenderElement(Type.PARAGRAPH, List.copyOf(inlineSpans), List.of(), List.of(), "", "", 0);
        }
        public static RenderElement heading(List<InlineSpan> inlineSpans, int level) {
            // Levels are clamped to 1–3: 5 becomes 3, 0 becomes 1.
            return new RenderElement(Type.HEADING, List.copyOf(inlineSpans), List.of(), List.of(), "", "", Math.max(1, Math.min(3, level)));
        }

        public static RenderElement image(String alt, String url) {
            return new RenderElement(Type.IMAGE, List.of(), List.of(), List.of(), url, alt, 0);
        }

        public static RenderElement codeBlock(List<String> lines) {
            return new RenderElement(Type.CODE_BLOCK, List.of(), List.copyOf(lines), List.of(), "", "", 0);
        }

        public static RenderElement table(List<List<String>> rows) {
            return new RenderElement(Type.TABLE, List.of(), List.of(), List.copyOf(rows), "", "", 0);
        }

        public static RenderElement rule() {
            return new RenderElement(Type.RULE, List.of(), List.of(), List.of(), "", "", 0);
        }

        public static RenderElement spacer() {
            return new RenderElement(Type.SPACER, List.of(), List.of(), List.of(), "", "", 0);
        }

        public Type type() { return type; }
        public List<InlineSpan> inlineSpans() { return inlineSpans; }
        public List<String> codeLines() { return codeLines; }
        public List<List<String>> tableRows() { return tableRows; }
        public String imageUrl() { return imageUrl; }
        public String imageAlt() { return imageAlt; }
        public int headingLevel() { return headingLevel; }
    }

    /**
     * One run of text with a single style; text is the only part that changes when spans are
     * merged.
     */
    public record InlineSpan(String text, String url, boolean bold, boolean italic, boolean code, boolean strikethrough, int color) {
        private boolean canMerge(InlineStyle style) {
            // url is never null on either side, since InlineStyle turns null into "" and spans are
            // built from a style or with "", so equals is a plain string comparison.
            return style.bold == bold && style.italic == italic && style.code == code && style.strikethrough == strikethrough && style.color == color && style.url.equals(url);
        }

        private InlineSpan append(String suffix) {
            return new InlineSpan(text + suffix, url, bold, italic, code, strikethrough, color);
        }
    }

    /**
     * Immutable style carried down the inline tree. The boolean with* methods only turn a flag on,
     * since each ORs with the current value, so nesting never clears bold, italic, code or
     * strikethrough; withUrl and withColor replace their value outright.
     */
    private static final class InlineStyle {
        private static final InlineStyle PLAIN = new InlineStyle("", false, false, false, false, 0);
        private final String url;
        private final boolean bold;
        private final boolean italic;
        private final boolean code;
        private final boolean strikethrough;
        private final int color;

        private InlineStyle(String url, boolean bold, boolean italic, boolean code, boolean strikethrough, int color) {
            // A null URL is stored as "" so that canMerge's equals call and the spans built from
            // this style never see null.
            this.url = url == null ? "" : url; this.bold = bold; this.italic = italic; this.code = code; this.strikethrough = strikethrough; this.color = color;
        }

        private InlineStyle withUrl(String newUrl) { return new InlineStyle(newUrl, bold, italic, code, strikethrough, color); }
        private InlineStyle withBold(boolean value) { return new InlineStyle(url, value || bold, italic, code, strikethrough, color); }
        private InlineStyle withItalic(boolean value) { return new InlineStyle(url, bold, value || italic, code, strikethrough, color); }
        private InlineStyle withCode(boolean value) { return new InlineStyle(url, bold, italic, value || code, strikethrough, color); }
        private InlineStyle withStrikethrough(boolean value) { return new InlineStyle(url, bold, italic, code, value || strikethrough, color); }
        private InlineStyle withColor(int newColor) { return new InlineStyle(url, bold, italic, code, strikethrough, newColor); }

        private String url() { return url; }
        private boolean bold() { return bold; }
        private boolean italic() { return italic; }
        private boolean code() { return code; }
        private boolean strikethrough() { return strikethrough; }
        private int color() { return color; }
    }
}
