package com.mivonia.utils.tools.enums;

/**
 * MIME types by file extension; DownloadElement looks a URL's extension up with valueOf when the
 * server sends no Content-Type.
 */
public enum MimeType {
    html("text/html"),
    htm("text/html"),
    css("text/css"),
    js("application/javascript"),
    json("application/json"),
    xml("application/xml"),
    txt("text/plain"),
    png("image/png"),
    jpg("image/jpeg"),
    jpeg("image/jpeg"),
    gif("image/gif"),
    bmp("image/bmp"),
    webp("image/webp"),
    svg("image/svg+xml"),
    ico("image/x-icon"),
    mp4("video/mp4"),
    webm("video/webm"),
    mp3("audio/mpeg"),
    wav("audio/wav"),
    ogg("audio/ogg"),
    pdf("application/pdf"),
    ttf("font/ttf"),
    otf("font/otf"),
    woff("font/woff"),
    woff2("font/woff2");

    public final String value;

    MimeType(String value) {
        this.value = value;
    }
}
