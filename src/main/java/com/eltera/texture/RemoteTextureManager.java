/*
 * Downloads images from URLs asynchronously and registers them as client textures, keeping one
 * TextureHandle per URL that callers poll for LOADING, READY or ERROR. request starts a full GET
 * through sendWithRetry. When that fails or returns a non-2xx status, loadByRangeFallback sends a
 * HEAD to learn Content-Length, and fetchRangeChunks downloads the body in 256KB Range requests
 * that combineChunks joins. decodeAndRegister decodes the bytes and hands registration to the
 * Minecraft client's executor, which marks the handle READY. The cache map is shared by callers,
 * HTTP completion threads and the client thread, and releaseAll empties it.
 */
package com.eltera.texture;

import com.eltera.ElteRa;
import com.eltera.config.ElteRaConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class RemoteTextureManager {
    /**
     * Counts sends, not retries: attempts 0, 1 and 2 run, so a request goes out at most three
     * times. Only exceptions trigger another try, never a non-2xx status.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * 256 * 1024 = 262144, so a 600000-byte image is fetched as bytes=0-262143, 262144-524287 and
     * 524288-599999.
     */
    private static final int CHUNK_SIZE = 256 * 1024; // 256KB

    /**
     * Shared by every request. The 30-second limit covers connecting only, while each request's
     * overall timeout comes from imageRequestBuilder.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * Keyed by the exact URL string, so differently spelled URLs for one image load separately.
     * ERROR handles stay here too, so a failed URL keeps returning the same failed handle until
     * releaseAll clears the map.
     */
    private final Map<String, TextureHandle> cache = new ConcurrentHashMap<>();

    public enum TextureStatus { LOADING, READY, ERROR }

    /**
     * Callers poll this while loading continues on other threads. The fields are volatile so that
     * writes from HTTP and client threads are visible to readers.
     */
    public static final class TextureHandle {
        private volatile TextureStatus status;
        private volatile ResourceLocation location;
        private volatile int width;
        private volatile int height;
        private volatile String error;

        private TextureHandle(TextureStatus status) {
            this.status = status;
            this.location = null;
            this.width = 0;
            this.height = 0;
            this.error = "";
        }

        public static TextureHandle loading() {
            return new TextureHandle(TextureStatus.LOADING);
        }

        /**
         * Used for blank URLs. Such a handle is returned directly and never stored in the cache.
         */
        public static TextureHandle error(String err) {
            TextureHandle handle = new TextureHandle(TextureStatus.ERROR);
            handle.error = err;
            return handle;
        }

        public TextureStatus status() { return status; }
        public ResourceLocation location() { return location; }
        public int width() { return width; }
        public int height() { return height; }
        public String error() { return error; }

        /**
         * Called only from the client-thread task in decodeAndRegister after registration, and it
         * clears any earlier error text.
         */
        private void setReady(ResourceLocation loc, int w, int h) {
            this.status = TextureStatus.READY;
            this.location = loc;
            this.width = w;
            this.height = h;
            this.error = "";
        }

        /**
         * Leaves location, width and height as they were.
         */
        private void setError(String err) {
            this.status = TextureStatus.ERROR;
            this.error = err == null ? "unknown_error" : err;
        }
    }

    /**
     * computeIfAbsent makes the first caller for a URL start the download, and every later caller
     * gets that same handle whatever its status.
     */
    public TextureHandle request(String url) {
        if (url == null || url.isBlank()) {
            return TextureHandle.error("blank_url");
        }
        return cache.computeIfAbsent(url, this::startLoading);
    }

    /**
     * Each READY location is passed to the client's m_91097_().m_118513_ before the map is
     * cleared. LOADING handles are simply dropped, and decodeAndRegister then declines to register
     * them.
     */
    public void releaseAll() {
        Minecraft client = Minecraft.m_91087_();
        for (TextureHandle handle : cache.values()) {
            if (handle.status == TextureStatus.READY && handle.location != null) {
                client.m_91097_().m_118513_(handle.location);
            }
        }
        cache.clear();
    }

    /**
     * Runs inside computeIfAbsent, so it only builds and launches the request and returns the
     * LOADING handle. All further work happens in completion callbacks.
     */
    private TextureHandle startLoading(String url) {
        TextureHandle handle = TextureHandle.loading();

        HttpRequest request;
        // URI.create throws on malformed text, and that becomes an ERROR handle here rather than
        // an exception out of request.
        try {
            request = imageRequestBuilder(url).GET().build();
        } catch (Exception e) {
            setHandleError(handle, url, "invalid_url: " + e.getMessage());
            return handle;
        }

        // The whole body is buffered into a byte array. A transport failure after three attempts
        // and a non-2xx status both fall through to the range download.
        sendWithRetry(request, HttpResponse.BodyHandlers.ofByteArray(), 0)
                .whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        loadByRangeFallback(url, handle, rootMessage(throwable));
                        return;
                    }
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        loadByRangeFallback(url, handle, "HTTP " + response.statusCode());
                        return;
                    }
                    decodeAndRegister(url, response.body(), handle);
                });

        return handle;
    }

    /**
     * This is the second strategy after the full GET fails. It learns the size from a HEAD
     * response whose body is discarded, then downloads in ranges.
     */
    private void loadByRangeFallback(String url, TextureHandle handle, String reason) {
        ElteRa.LOGGER.warn("ElteRa image full GET failed for {}, trying range fallback: {}", url, reason);

        HttpRequest headRequest;
        try {
            headRequest = imageRequestBuilder(url)
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .build();
        } catch (Exception e) {
            setHandleError(handle, url, "invalid_url_head: " + e.getMessage());
            return;
        }

        sendWithRetry(headRequest, HttpResponse.BodyHandlers.discarding(), 0)
                .whenComplete((response, throwable) -> {
                    if (throwable != null) {
                        setHandleError(handle, url, "head_failed: " + rootMessage(throwable));
                        return;
                    }
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        setHandleError(handle, url, "head_http_" + response.statusCode());
                        return;
                    }

                    // A missing header becomes the empty string, which parseContentLength maps to
                    // -1. A zero or unparseable length therefore ends here as
                    // head_no_content_length.
                    long totalSize = parseContentLength(response.headers().firstValue("Content-Length").orElse(""));
                    if (totalSize <= 0) {
                        setHandleError(handle, url, "head_no_content_length");
                        return;
                    }
                    // Larger sizes cannot fit a single byte array, so they are refused before the
                    // int cast below.
                    if (totalSize > Integer.MAX_VALUE) {
                        setHandleError(handle, url, "content_too_large");
                        return;
                    }

                    fetchRangeChunks(url, (int) totalSize, handle);
                });
    }

    /**
     * Runs on the thread completing the HEAD future and blocks on each chunk with join, so chunks
     * are fetched strictly one after another.
     */
    private void fetchRangeChunks(String url, int totalSize, TextureHandle handle) {
        List<byte[]> parts = new ArrayList<>();
        int offset = 0;

        while (offset < totalSize) {
            // end is inclusive as HTTP Range requires, hence the minus ones, and the last range is
            // clipped to totalSize - 1.
            int end = Math.min(totalSize - 1, offset + CHUNK_SIZE - 1);
            String rangeHeader = "bytes=" + offset + "-" + end;

            HttpRequest rangeRequest;
            try {
                rangeRequest = imageRequestBuilder(url)
                        .header("Range", rangeHeader)
                        .GET()
                        .build();
            } catch (Exception e) {
                setHandleError(handle, url, "range_build_failed: " + e.getMessage());
                return;
            }

            HttpResponse<byte[]> response;
            try {
                response = sendWithRetry(rangeRequest, HttpResponse.BodyHandlers.ofByteArray(), 0).join();
            } catch (CompletionException e) {
                setHandleError(handle, url, "range_failed_" + rangeHeader + ": " + rootMessage(e));
                return;
            } catch (Exception e) {
                setHandleError(handle, url, "range_failed_" + rangeHeader + ": " + e.getMessage());
                return;
            }

            // A 200 means the whole body came back instead of a range, and it is still accepted.
            // Its length pushes offset to or past totalSize, and combineChunks trims any excess.
            if (response.statusCode() != 206 && response.statusCode() != 200) {
                setHandleError(handle, url, "range_http_" + response.statusCode() + "_" + rangeHeader);
                return;
            }

            byte[] data = response.body();
            // An empty body would leave offset unchanged and repeat the same range forever, so it
            // is treated as an error.
            if (data == null || data.length == 0) {
                setHandleError(handle, url, "range_empty_body_" + rangeHeader);
                return;
            }

            parts.add(data);
            // Advances by the bytes actually received rather than by CHUNK_SIZE. If a server
            // returns a shorter range than asked, the next request starts where it stopped.
            offset += data.length;
        }

        byte[] full = combineChunks(parts, totalSize);
        if (full.length == 0) {
            setHandleError(handle, url, "range_combine_failed");
            return;
        }

        decodeAndRegister(url, full, handle);
    }

    /**
     * Returns an empty array as the failure signal, both when fewer than totalSize bytes arrived
     * and when copying does not end exactly at totalSize. Bytes past totalSize are dropped: for
     * chunks of 262144, 262144 and 100000 with totalSize 600000, the last chunk contributes only
     * 75712 bytes.
     */
    private static byte[] combineChunks(List<byte[]> chunks, int totalSize) {
        final int sourceLength = chunks.stream().mapToInt(chunk -> chunk.length).sum();
        if (sourceLength < totalSize) {
            return new byte[0];
        }

        byte[] full = new byte[totalSize];
        int write = 0;
        for (byte[] chunk : chunks) {
            int toWrite = Math.min(chunk.length, totalSize - write);
            if (toWrite <= 0) {
                break;
            }
            System.arraycopy(chunk, 0, full, write, toWrite);
            write += toWrite;
            if (write >= totalSize) {
                break;
            }
        }
        return write == totalSize ? full : new byte[0];
    }

    /**
     * Shared by the GET, HEAD and Range requests. The per-request timeout is read from
     * ElteRaConfig each time a builder is made.
     */
    private HttpRequest.Builder imageRequestBuilder(String url) {
        return HttpRequest.newBuilder(URI.create(url))
            .version(HttpClient.Version.HTTP_1_1)
            .timeout(Duration.ofSeconds(ElteRaConfig.httpTimeoutSeconds()))
            .header("User-Agent", "ElteRaMod/1.0 (Minecraft Forge)")
            .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
    }

    /**
     * handle turns each outcome into a future holding either the response, a fresh recursive send
     * with attempt + 1, or the final failure. thenCompose then flattens that nested future, so
     * callers see a single result.
     */
    private <T> CompletableFuture<HttpResponse<T>> sendWithRetry(HttpRequest request, HttpResponse.BodyHandler<T> handler, int attempt) {
        return this.httpClient.sendAsync(request, handler)
                .handle((response, throwable) -> {
                    if (throwable == null) {
                        return CompletableFuture.completedFuture(response);
                    }
                    if (attempt + 1 < MAX_ATTEMPTS) {
                        return sendWithRetry(request, handler, attempt + 1);
                    }
                    return CompletableFuture.<HttpResponse<T>>failedFuture(throwable);
                })
                .thenCompose(future -> future);
    }

    /**
     * Follows getCause to the deepest exception, because futures wrap the real failure. If that
     * exception has no message, it falls back to the class name so the error text is never blank.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * Returns -1 for absent, blank or non-numeric input, and the caller rejects that value along
     * with 0.
     */
    private static long parseContentLength(String value) {
        if (value == null || value.isBlank()) {
            return -1L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Decoding runs on whichever thread calls in: an HTTP completion thread for the full GET, or
     * the range loop's thread. Only the texture registration is moved to the client thread through
     * execute.
     */
    private void decodeAndRegister(String url, byte[] body, TextureHandle handle) {
        try (ByteArrayInputStream input = new ByteArrayInputStream(body)) {
            NativeImage image = NativeImage.m_85058_(input);
            // A null result ends as ERROR just as a decode exception caught below does.
            if (image == null) {
                setHandleError(handle, url, "decode_failed");
                return;
            }

            final int w = image.m_84982_();
            final int h = image.m_85084_();

            Minecraft.m_91087_().execute(() -> {
                try {
                    // A handle that releaseAll dropped meanwhile registers nothing, as nothing would release it.
                    if (cache.get(url) != handle) {
                        image.close();
                        return;
                    }
                    // The path is eltera:img/ followed by the URL's MD5 in lowercase hex, so the
                    // same URL always maps to the same location.
                    ResourceLocation location = new ResourceLocation("eltera", "img/" + md5(url));
                    Minecraft.m_91087_().m_91097_().m_118495_(location, new DynamicTexture(image));
                    handle.setReady(location, w, h);
                } catch (Exception e) {
                    // Closes the decoded image so it is not left open when registration fails.
                    image.close();
                    setHandleError(handle, url, e.getMessage());
                }
            });
        } catch (Exception e) {
            setHandleError(handle, url, e.getMessage());
        }
    }

    /**
     * All failures come through here. It logs the reason once and marks the handle ERROR, and a
     * null message becomes unknown_error.
     */
    private void setHandleError(TextureHandle handle, String url, String error) {
        String reason = error == null ? "unknown_error" : error;
        ElteRa.LOGGER.warn("ElteRa image load failed for {}: {}", url, reason);
        handle.setError(reason);
    }

    /**
     * Produces 32 lowercase hex characters from the UTF-8 bytes of the URL.
     */
    private static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // The fallback name from String.hashCode is shorter and can repeat across different
            // URLs.
            return Integer.toHexString(value.hashCode());
        }
    }
}
