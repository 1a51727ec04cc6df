/*
 * One news index item whose readKey derives a folder-style identifier from its url.
 */
package com.eltera.model;

import java.net.URI;

public record NewsEntry(String title, String date, String url) {
    /**
     * Empty when the url is null, blank, or has no usable folder segment.
     */
    public String readKey() {
        return folderNameFromUrl(url);
    }

    /**
     * Takes the parsed URI path first; if URI.create rejects the string, the raw text goes through
     * the same path logic, where the manual query and fragment stripping then matters.
     */
    private static String folderNameFromUrl(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        try {
            URI uri = URI.create(value.trim());
            return folderNameFromPath(uri.getPath());
        } catch (Exception ignored) {
            return folderNameFromPath(value.trim());
        }
    }

    private static String folderNameFromPath(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }

        // Backslashes count as separators, and the query and fragment are cut before trailing
        // slashes are removed.
        String normalized = path.trim().replace('\\', '/');
        int queryIndex = normalized.indexOf('?');
        if (queryIndex >= 0) {
            normalized = normalized.substring(0, queryIndex);
        }

        int fragmentIndex = normalized.indexOf('#');
        if (fragmentIndex >= 0) {
            normalized = normalized.substring(0, fragmentIndex);
        }

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        if (normalized.isEmpty()) {
            return "";
        }

        int lastSlash = normalized.lastIndexOf('/');
        String lastSegment = lastSlash >= 0 ? normalized.substring(lastSlash + 1) : normalized;
        if (lastSegment.isEmpty()) {
            return "";
        }

        // A dotted last segment is taken as a file name and its parent folder is returned, so
        // "/news/spring-event/index.md" and "/news/spring-event/" both give "spring-event"; a file
        // with no folder before it, such as "index.md" or "/index.md", gives an empty key.
        if (lastSegment.contains(".")) {
            if (lastSlash <= 0) {
                return "";
            }

            String parentPath = normalized.substring(0, lastSlash);
            while (parentPath.endsWith("/")) {
                parentPath = parentPath.substring(0, parentPath.length() - 1);
            }

            if (parentPath.isEmpty()) {
                return "";
            }

            int parentSlash = parentPath.lastIndexOf('/');
            return parentSlash >= 0 ? parentPath.substring(parentSlash + 1) : parentPath;
        }

        return lastSegment;
    }
}
