/*
 * Fetches a JSON news index from the configured URL and markdown articles from the entries it
 * lists, all over one shared HttpClient and returning CompletableFutures. Index entries must use
 * relative URLs, which are resolved against the index URL; absolute http(s) entries are logged and
 * dropped. A successful index fetch stores the list, its URL and the fetch time in volatile fields
 * that loadIndex checks against the configured cooldown, and resetIndexCache clears them.
 * loadArticle takes one of those entries, splits an optional "---" frontmatter block from the
 * markdown, and records the article's directory so relative links such as the cover can be
 * resolved later.
 */
package com.eltera.network;

import com.eltera.ElteRa;
import com.eltera.config.ElteRaConfig;
import com.eltera.model.NewsArticle;
import com.eltera.model.NewsEntry;
import com.eltera.model.NewsFrontmatter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class NewsLoader {
    private final HttpClient httpClient;
    private volatile List<NewsEntry> cachedIndexEntries = null;
    private volatile long lastIndexFetchAtMs = -1L;
    private volatile String cachedIndexUrl = "";

    public NewsLoader() {
        // Redirects are followed and the connect timeout is fixed at 30 s; each request adds its
        // own overall timeout from config.
        this.httpClient = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    public CompletableFuture<List<NewsEntry>> loadIndex() {
        String indexUrl = ElteRaConfig.newsIndexUrl();
        if (indexUrl.isBlank()) {
            return CompletableFuture.failedFuture(new IOException("newsIndexUrl is blank"));
        }

        // A cooldown of 0 or less turns caching off, so every call fetches.
        long cooldownMs = ElteRaConfig.newsCheckCooldownMillis();
        if (cooldownMs > 0L) {
            List<NewsEntry> cached = this.cachedIndexEntries;
            long lastFetch = this.lastIndexFetchAtMs;
            // A cache hit needs the same URL and a fetch within the cooldown: with a 60000 ms
            // cooldown, a list fetched 30000 ms ago is returned as is.
            if (cached != null
                    && indexUrl.equals(this.cachedIndexUrl)
                    && lastFetch > 0L
                    && System.currentTimeMillis() - lastFetch < cooldownMs) {
                return CompletableFuture.completedFuture(cached);
            }
        }

        return fetchIndex(indexUrl);
    }

    /**
     * After this the next loadIndex always fetches, because cachedIndexEntries is null.
     */
    public synchronized void resetIndexCache() {
        this.cachedIndexEntries = null;
        this.lastIndexFetchAtMs = -1L;
        this.cachedIndexUrl = "";
    }

    public CompletableFuture<NewsArticle> loadArticle(NewsEntry entry) {
        // URI.create throws here, before any future exists, if the entry url is malformed; urls
        // produced by parseIndex have already passed through URI.
        HttpRequest request = HttpRequest.newBuilder(URI.create(entry.url()))
                .timeout(Duration.ofSeconds(ElteRaConfig.httpTimeoutSeconds()))
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenCompose(response -> {
                    // Any non-2xx status fails the future with an IOException naming the status
                    // and URL; the body is not parsed.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        return CompletableFuture.failedFuture(new IOException("HTTP " + response.statusCode() + " for " + entry.url()));
                    }

                    ParsedFrontmatter parsed = parseFrontmatter(response.body());
                    String baseUrl = baseUrl(entry.url());
                    return CompletableFuture.completedFuture(new NewsArticle(entry, parsed.frontmatter(), parsed.markdown(), baseUrl));
                });
    }

    private CompletableFuture<List<NewsEntry>> fetchIndex(String url) {
        ElteRa.LOGGER.info("ElteRa requesting news index: {}", url);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(ElteRaConfig.httpTimeoutSeconds()))
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenCompose(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        return CompletableFuture.failedFuture(new IOException("HTTP " + response.statusCode() + " for " + url));
                    }

                    // A JSON syntax error thrown here completes the returned future exceptionally
                    // and leaves the previous cache untouched, since the cache is only written
                    // after parsing.
                    List<NewsEntry> parsed = parseIndex(response.body(), url);
                    // The cache holds an immutable copy, while the caller receives the list that
                    // was just parsed.
                    this.cachedIndexEntries = List.copyOf(parsed);
                    this.cachedIndexUrl = url;
                    this.lastIndexFetchAtMs = System.currentTimeMillis();
                    return CompletableFuture.completedFuture(parsed);
                });
    }

    private static List<NewsEntry> parseIndex(String json, String indexUrl) {
        List<NewsEntry> entries = new ArrayList<>();
        JsonElement root = JsonParser.parseString(json);
        // A root that is not an array gives an empty list, which is still cached as a successful
        // fetch.
        if (!root.isJsonArray()) {
            return entries;
        }

        JsonArray array = root.getAsJsonArray();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject object = element.getAsJsonObject();
            String title = asString(object, "title");
            String date = asString(object, "date");
            String relativeUrl = asString(object, "url");
            // Entries without a title or url are skipped silently; a missing date is kept as an
            // empty string.
            if (title.isBlank() || relativeUrl.isBlank()) {
                continue;
            }

            // Only relative URLs are accepted; the check ignores case.
            if (isAbsoluteHttpUrl(relativeUrl)) {
                ElteRa.LOGGER.warn("ElteRa index entry '{}' skipped: absolute url is not allowed: {}", title, relativeUrl);
                continue;
            }

            // Example: "spring/post.md" resolved against an index at ".../news/index.json" gives
            // ".../news/spring/post.md".
            String resolvedUrl = resolveRelativeIndexUrl(indexUrl, relativeUrl);
            if (resolvedUrl.isBlank()) {
                ElteRa.LOGGER.warn("ElteRa index entry '{}' skipped: failed to resolve url '{}'", title, relativeUrl);
                continue;
            }

            entries.add(new NewsEntry(title, date, resolvedUrl));
        }

        return entries;
    }

    private static String asString(JsonObject object, String key) {
        // A missing key or JSON null gives an empty string; other values are trimmed.
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        return object.get(key).getAsString().trim();
    }

    private static ParsedFrontmatter parseFrontmatter(String rawMarkdown) {
        if (rawMarkdown == null || rawMarkdown.isEmpty()) {
            return new ParsedFrontmatter(NewsFrontmatter.EMPTY, "");
        }

        // Splitting on any line break with limit -1 keeps trailing empty lines, so the rebuilt
        // body keeps its trailing newlines.
        String[] lines = rawMarkdown.split("\\R", -1);
        int startLine = 0;
        while (startLine < lines.length && lines[startLine].trim().isEmpty()) {
            startLine++;
        }

        if (startLine >= lines.length) {
            return new ParsedFrontmatter(NewsFrontmatter.EMPTY, rawMarkdown);
        }

        String firstLine = stripBom(lines[startLine]).trim();
        // A header needs at least three lines counted from the first non-blank one, and that line
        // must be exactly "---" after the BOM is removed and the line trimmed; otherwise the whole
        // text is returned as markdown with empty frontmatter.
        if (lines.length - startLine < 3 || !firstLine.equals("---")) {
            return new ParsedFrontmatter(NewsFrontmatter.EMPTY, rawMarkdown);
        }

        String title = "";
        String date = "";
        String description = "";
        String cover = "";
        String server = "";

        int closeLine = -1;
        for (int i = startLine + 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.trim().equals("---")) {
                closeLine = i;
                break;
            }

            // A line is split at its first colon, so "title: a: b" gives "a: b"; lines with no
            // colon, or starting with one, are skipped.
            int separator = line.indexOf(':');
            if (separator <= 0) {
                continue;
            }

            String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = unquote(line.substring(separator + 1).trim());
            // Keys ignore case, repeated keys keep the last value, and unknown keys are ignored.
            switch (key) {
                case "title" -> title = value;
                case "date" -> date = value;
                case "description" -> description = value;
                case "cover" -> cover = value;
                case "server" -> server = value;
                default -> {
                }
            }
        }

        // With no closing "---", the fields read so far are discarded and the raw text is kept
        // whole.
        if (closeLine == -1) {
            return new ParsedFrontmatter(NewsFrontmatter.EMPTY, rawMarkdown);
        }

        StringBuilder markdownBody = new StringBuilder();
        // The body is rejoined with "\n", so CRLF and other line breaks come out as "\n".
        for (int i = closeLine + 1; i < lines.length; i++) {
            markdownBody.append(lines[i]);
            if (i < lines.length - 1) {
                markdownBody.append('\n');
            }
        }

        NewsFrontmatter frontmatter = new NewsFrontmatter(title, date, description, cover, server);
        return new ParsedFrontmatter(frontmatter, markdownBody.toString());
    }

    /**
     * One pair of matching quotes is removed; mismatched or single quotes stay as they are.
     */
    private static String unquote(String value) {
        if (value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Applied only to the first non-blank line, where a leading U+FEFF would otherwise stop it
     * matching "---".
     */
    private static String stripBom(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        if (value.charAt(0) == '\uFEFF') {
            return value.substring(1);
        }
        return value;
    }

    private static boolean isAbsoluteHttpUrl(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static String resolveRelativeIndexUrl(String indexUrl, String relativeUrl) {
        try {
            // A resolve failure returns an empty string, which parseIndex logs and skips.
            return URI.create(indexUrl).resolve(relativeUrl).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Used for cover images: absolute http(s) values pass through, others are resolved against
     * baseUrl, and if resolving throws, the trimmed value is returned unresolved.
     */
    public static String resolveUrl(String baseUrl, String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isBlank()) {
            return "";
        }

        String value = pathOrUrl.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }

        try {
            return URI.create(baseUrl).resolve(value).toString();
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Keeps everything up to and including the last '/', so ".../news/spring/post.md" gives
     * ".../news/spring/"; a URL whose path has no '/' is returned unchanged.
     */
    public static String baseUrl(String markdownUrl) {
        try {
            URI uri = URI.create(markdownUrl);
            String path = uri.getPath();
            if (path == null || !path.contains("/")) {
                return markdownUrl;
            }

            int slash = markdownUrl.lastIndexOf('/');
            if (slash < 0) {
                return markdownUrl;
            }

            return markdownUrl.substring(0, slash + 1);
        } catch (Exception ignored) {
            // If the string does not parse as a URI, the same last-slash cut is applied to the raw
            // text.
            int slash = markdownUrl.lastIndexOf('/');
            return slash >= 0 ? markdownUrl.substring(0, slash + 1) : markdownUrl;
        }
    }

    /**
     * Result of parseFrontmatter: the header fields and the markdown that remains after them.
     */
    private record ParsedFrontmatter(NewsFrontmatter frontmatter, String markdown) {
    }
}
