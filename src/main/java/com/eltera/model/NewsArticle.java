/*
 * Pairs an index entry with its parsed frontmatter, markdown body and the directory URL of the
 * markdown file; display values prefer the frontmatter and fall back to the entry's title and
 * date.
 */
package com.eltera.model;

import com.eltera.network.NewsLoader;

import java.util.Locale;

public record NewsArticle(NewsEntry entry, NewsFrontmatter frontmatter, String markdown, String baseUrl) {
    public String displayTitle() {
        return this.frontmatter.displayTitle(this.entry.title());
    }

    public String displayDate() {
        return this.frontmatter.displayDate(this.entry.date(), Locale.ENGLISH);
    }

    public String displayDate(Locale locale) {
        return this.frontmatter.displayDate(this.entry.date(), locale);
    }

    /**
     * A null or blank cover gives an empty string; relative covers resolve against baseUrl, and
     * absolute http(s) ones pass through unchanged.
     */
    public String coverUrl() {
        if (this.frontmatter.cover() == null || this.frontmatter.cover().isBlank()) {
            return "";
        }

        return NewsLoader.resolveUrl(this.baseUrl, this.frontmatter.cover().trim());
    }
}
