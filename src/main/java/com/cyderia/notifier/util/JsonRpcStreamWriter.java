/*
 * Serializes a map to JSON with Jackson and writes it behind a Content-Length header and a blank
 * line, the framing that JsonRpcStreamReader parses. write is synchronized, so messages sent from
 * several threads never interleave their bytes.
 */
package com.cyderia.notifier.util;

import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_10;
import static com.cyderia.notifier.constants.MessageConstants.LanguageSeverDebugConstants.MESSAGE_9;

import com.cyderia.notifier.constants.ErrorConstants;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes JSON-RPC messages to a language server in LSP base-protocol framing.
 */
public class JsonRpcStreamWriter {

    private static final Logger log = LoggerFactory.getLogger(JsonRpcStreamWriter.class);

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final OutputStream outputStream;

    public JsonRpcStreamWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public synchronized void write(Map<String, Object> message) throws IOException {
        byte[] body = objectMapper.writeValueAsBytes(message);
        log.debug(CommonUtils.format(MESSAGE_9, body.length));
        try {
            // The length counts the UTF-8 bytes of the body, not its characters; a 40-byte body is
            // sent as "Content-Length: 40" followed by CRLF CRLF.
            outputStream.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            outputStream.write(body);
            // Flushing sends each message at once instead of leaving it in a buffer.
            outputStream.flush();
        } catch (IOException e) {
            // The write failure is wrapped with its message and cause, so the original exception
            // stays available.
            throw new IOException(CommonUtils.format(ErrorConstants.CS_NOTIFIER_0000005, e.getLocalizedMessage()), e);
        }
        // Logged only after a successful write.
        log.debug(CommonUtils.format(MESSAGE_10, message.get("method")));
    }

    public void close() throws IOException {
        outputStream.close();
    }
}
