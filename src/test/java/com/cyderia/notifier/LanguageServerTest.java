/*
 * Drives the /language-server/python WebSocket as the playbook editor would, and counts pylsp
 * processes under the test JVM to see each session start and stop its own server. The tests check
 * a JSON-RPC exchange with diagnostics and a burst of completions, then check that a session
 * beyond language.server.websocket.max.connection=2 is closed with POLICY_VIOLATION. They also
 * check that four sessions opened at once leave exactly two open. Each test closes its remaining
 * sockets and waits for the pylsp count to reach 0, so the next test starts with none running.
 */
package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.CloseStatus;

class LanguageServerTest extends NotifierTestSupport {

    /**
     * Shared by every EditorSocket's listener callbacks to parse incoming messages.
     */
    static final ObjectMapper objectMapper = new ObjectMapper();

    /** The playbook code editor's side of /language-server/python. */
    static class EditorSocket implements WebSocket.Listener {
        /**
         * Filled by onText with one parsed JSON-RPC message per complete text message, and drained
         * by next.
         */
        final BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
        /**
         * Completed by onClose with the server's status code; the tests use isDone to tell which
         * sockets the server closed.
         */
        final CompletableFuture<Integer> closeStatus = new CompletableFuture<>();
        /**
         * Collects the fragments of a text message until the fragment marked last arrives.
         */
        final StringBuilder text = new StringBuilder();
        WebSocket webSocket;

        /**
         * Blocks up to 10 s for the handshake and registers this object as the listener, so
         * incoming messages land in messages.
         */
        EditorSocket(int port) throws Exception {
            webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + "/language-server/python"), this).get(10, TimeUnit.SECONDS);
        }

        void send(String json) {
            webSocket.sendText(json, true).join();
        }

        /**
         * Polls up to 30 s for each message and drops any that do not match, so earlier replies
         * are lost. asText turns the numeric id 1 into "1", so ids can be matched as strings. An
         * AssertionError is thrown once a 30 s wait yields nothing.
         */
        JsonNode next(String key, String value) throws InterruptedException {
            for (JsonNode message; (message = messages.poll(30, TimeUnit.SECONDS)) != null;) {
                if (value.equals(message.path(key).asText())) {
                    return message;
                }
            }
            throw new AssertionError("No message with " + key + " " + value);
        }

        /** The initialize round trip; the server reads a session's messages only once it has counted the session. */
        JsonNode initialize() throws InterruptedException {
            send("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"processId\":null,\"rootUri\":null,\"capabilities\":{}}}");
            return next("id", "1");
        }

        /**
         * Waits for the close frame to be sent, but not for the server's reply.
         */
        void close() {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }

        /**
         * A parse failure surfaces as an UncheckedIOException from the callback.
         */
        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                try {
                    messages.add(objectMapper.readTree(text.toString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                text.setLength(0);
            }
            // The JDK WebSocket delivers a further message only after request, so leaving this out
            // would stall delivery after the first one.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closeStatus.complete(statusCode);
            return null;
        }
    }

    @Test
    void sessionTalksJsonRpcWithItsOwnPylspUntilClosed() throws Exception {
        EditorSocket editor = new EditorSocket(port);
        // completionProvider in the initialize result shows a real pylsp answered.
        assertTrue(editor.initialize().get("result").get("capabilities").has("completionProvider"));
        // Exactly one pylsp process exists for this one session.
        assertEquals(1, pylspProcesses());
        editor.send("{\"jsonrpc\":\"2.0\",\"method\":\"initialized\",\"params\":{}}");
        // The opened text "def step(:" is not valid Python, so pylsp must publish at least one
        // diagnostic.
        editor.send("{\"jsonrpc\":\"2.0\",\"method\":\"textDocument/didOpen\",\"params\":{\"textDocument\":{\"uri\":\"file:///tmp/playbook_step.py\","
                + "\"languageId\":\"python\",\"version\":1,\"text\":\"import json\\ndef step(:\\n\"}}}");
        JsonNode diagnostics = editor.next("method", "textDocument/publishDiagnostics").get("params").get("diagnostics");
        assertFalse(diagnostics.isEmpty());
        // pylsp runs with -vv here: its log on stderr must not stall the session
        for (int id = 2; id <= 40; id++) {
            // Sends requests with ids 2 through 40 (39 in all) without waiting for any reply.
            editor.send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"textDocument/completion\",\"params\":{\"textDocument\":"
                    + "{\"uri\":\"file:///tmp/playbook_step.py\"},\"position\":{\"line\":0,\"character\":8}}}");
        }
        // Only the last reply is awaited; next discards the 38 earlier replies on the way.
        editor.next("id", "40");
        editor.close();
        // Closing the socket must end its pylsp process.
        await(() -> pylspProcesses() == 0);
    }

    @Test
    void sessionsPastTheLimitAreClosedWithPolicyViolation() throws Exception {
        EditorSocket first = new EditorSocket(port);
        // Each of the first two sessions is initialized, so the server has counted it before the
        // third one connects.
        first.initialize();
        EditorSocket second = new EditorSocket(port);
        second.initialize();
        EditorSocket third = new EditorSocket(port);
        // The third session is refused with the POLICY_VIOLATION code within 10 s, while the two
        // counted sessions stay open.
        assertEquals(CloseStatus.POLICY_VIOLATION.getCode(), third.closeStatus.get(10, TimeUnit.SECONDS));
        assertFalse(first.closeStatus.isDone() || second.closeStatus.isDone());
        first.close();
        second.close();
        await(() -> pylspProcesses() == 0);
    }

    @Test
    void sessionsOpenedTogetherStayWithinTheLimit() throws Exception {
        List<EditorSocket> editors = new ArrayList<>();
        Callable<EditorSocket> open = () -> new EditorSocket(port);
        // The four constructors run at the same time on a cached thread pool, and every handshake
        // completes before any check.
        for (Future<EditorSocket> editor : Executors.newCachedThreadPool().invokeAll(Collections.nCopies(4, open))) {
            editors.add(editor.get());
        }
        // With a limit of 2, exactly two of the four must be closed by the server.
        await(() -> editors.stream().filter(editor -> editor.closeStatus.isDone()).count() == 2);
        // Only the sockets still open are closed by the client.
        editors.stream().filter(editor -> !editor.closeStatus.isDone()).forEach(EditorSocket::close);
        await(() -> pylspProcesses() == 0);
    }

    private static long pylspProcesses() {
        // Counts live descendants whose command line contains "pylsp"; a process whose command
        // line is not available counts as "" and is skipped.
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
                .filter(process -> process.info().commandLine().orElse("").contains("pylsp")).count();
    }
}
