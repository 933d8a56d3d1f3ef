package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A browser-like STOMP client on the SockJS WebSocket transport of /cyops-websocket; its SockJS session id is the
 * server's STOMP session id.
 */
class StompTestClient implements WebSocket.Listener, AutoCloseable {

    record Frame(String command, Map<String, String> headers, String body) {
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();

    final String sessionId = UUID.randomUUID().toString().replace("-", "");
    private final List<Frame> frames = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private WebSocket webSocket;

    static StompTestClient open(int port) throws Exception {
        StompTestClient client = new StompTestClient();
        URI uri = URI.create("ws://127.0.0.1:" + port + "/cyops-websocket/000/" + client.sessionId + "/websocket");
        client.webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, client).get(10, TimeUnit.SECONDS);
        return client;
    }

    /** Sends CONNECT and returns the answer: CONNECTED or ERROR. */
    Frame connect(String token) throws Exception {
        sendFrame("CONNECT\naccept-version:1.2\nheart-beat:0,0\n" + (token == null ? "" : "Authorization:" + token + "\n"), "");
        return next(frame -> true);
    }

    /** Subscribes and gives the broker time to register it. */
    void subscribe(String... destinations) throws Exception {
        for (String destination : destinations) {
            sendFrame("SUBSCRIBE\nid:" + destination + "\ndestination:" + destination + "\n", "");
        }
        Thread.sleep(300);
    }

    void send(String destination, String body) throws Exception {
        sendFrame("SEND\ndestination:" + destination + "\n", body);
    }

    JsonNode json(String destination) throws Exception {
        return objectMapper.readTree(message(destination));
    }

    String message(String destination) throws Exception {
        return next(frame -> "MESSAGE".equals(frame.command()) && destination.equals(frame.headers().get("destination"))).body();
    }

    boolean received(String destination) {
        synchronized (frames) {
            return frames.stream().anyMatch(frame -> destination.equals(frame.headers().get("destination")));
        }
    }

    private Frame next(Predicate<Frame> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        synchronized (frames) {
            while (System.currentTimeMillis() < end) {
                for (Frame frame : frames) {
                    if (match.test(frame)) {
                        frames.remove(frame);
                        return frame;
                    }
                }
                frames.wait(100);
            }
        }
        return fail("No matching STOMP frame; got " + frames);
    }

    private void sendFrame(String commandAndHeaders, String body) throws Exception {
        String frame = commandAndHeaders + "\n" + body + "\u0000";
        webSocket.sendText(objectMapper.writeValueAsString(List.of(frame)), true).get(10, TimeUnit.SECONDS);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        text.append(data);
        if (last) {
            String message = text.toString();
            text.setLength(0);
            if (message.startsWith("a")) {
                try {
                    for (JsonNode frame : objectMapper.readTree(message.substring(1))) {
                        add(parse(frame.asText()));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        webSocket.request(1);
        return null;
    }

    private void add(Frame frame) {
        synchronized (frames) {
            frames.add(frame);
            frames.notifyAll();
        }
    }

    private static Frame parse(String frame) {
        int bodyStart = frame.indexOf("\n\n");
        String[] lines = frame.substring(0, bodyStart).split("\n");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            headers.putIfAbsent(lines[i].substring(0, lines[i].indexOf(':')), lines[i].substring(lines[i].indexOf(':') + 1));
        }
        return new Frame(lines[0], headers, frame.substring(bodyStart + 2).replace("\u0000", ""));
    }

    /** Sends DISCONNECT and closes the WebSocket, as a browser leaving the page. */
    @Override
    public void close() throws Exception {
        if (!webSocket.isInputClosed()) {
            sendFrame("DISCONNECT\n", "");
            // the server may close first on DISCONNECT
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> webSocket).get(10, TimeUnit.SECONDS);
        }
    }
}
