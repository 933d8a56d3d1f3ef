/*
 * Splits a byte stream into framed JSON messages. listen reads header lines up to a blank line and
 * takes the body length from Content-Length. It then reads exactly that many bytes, parses them
 * with Jackson into a map and passes the map to the consumer with the session id. It returns
 * quietly when the stream ends between or inside a message, and throws when a frame has no length
 * header. Everything runs on the caller's thread and blocks on reads.
 */
package com.cyderia.notifier.util;

import com.cyderia.notifier.constants.ErrorConstants;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Reads JSON-RPC messages in LSP base-protocol framing (Content-Length header, blank line, UTF-8 JSON body).
 */
public class JsonRpcStreamReader {

    private static final String CONTENT_LENGTH = "content-length:";

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final InputStream inputStream;

    public JsonRpcStreamReader(InputStream inputStream) {
        // Buffering matters because headers are read one byte at a time; a null stream is kept so
        // that listen can report it.
        this.inputStream = inputStream == null ? null : new BufferedInputStream(inputStream);
    }

    /**
     * Hands each message to the consumer until the stream ends.
     */
    @SuppressWarnings("unchecked")
    public void listen(String sessionId, BiConsumer<String, Map<String, Object>> consumer) throws IOException {
        if (inputStream == null) {
            throw new IOException(ErrorConstants.CS_NOTIFIER_0000004);
        }
        while (true) {
            int contentLength = -1;
            String header;
            // Header names are matched case-insensitively and other headers are skipped. If
            // Content-Length repeats, the last value wins, and a non-numeric value throws
            // NumberFormatException.
            while ((header = readHeaderLine()) != null && !header.isEmpty()) {
                if (header.toLowerCase().startsWith(CONTENT_LENGTH)) {
                    contentLength = Integer.parseInt(header.substring(CONTENT_LENGTH.length()).trim());
                }
            }
            // A null header means the stream ended before the blank line, which is treated as a
            // normal close.
            if (header == null) {
                return;
            }
            if (contentLength < 0) {
                throw new IOException("Content-Length header missing");
            }
            byte[] body = inputStream.readNBytes(contentLength);
            // A short read means the stream ended mid-body, so the partial message is dropped.
            if (body.length < contentLength) {
                return;
            }
            consumer.accept(sessionId, objectMapper.readValue(body, Map.class));
        }
    }

    // one header line without its line break, null when the stream has ended
    private String readHeaderLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Only LF ends a line and any CR is discarded, so both CRLF and bare LF work; for example
        // "Content-Length: 42\r\n" yields "Content-Length: 42".
        while ((b = inputStream.read()) != '\n') {
            if (b == -1) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    public void close() throws IOException {
        if (inputStream != null) {
            inputStream.close();
        }
    }
}
