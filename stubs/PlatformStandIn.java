// Stand-in for the two platform services that the notifier calls; for local runs and tests, not the real services.
//  - CRUD-Hub's token check: GET /api/3 answers 200 when the Authorization header is one of the given tokens, else 401.
//  - The cluster (DAS) service: GET /api/cluster/nodes/self and /api/cluster/nodes/others answer this node's id and
//    its peers, as given, as {"nodes":[{"nodeId":...}]}, to requests signed with the appliance private key, else 401.
// Run (JDK only): java stubs/PlatformStandIn.java port=8091 tokens=token1,token2 node=node-a peers=node-b \
//                     private_key=run/APPLIANCE_PRIVATE_KEY
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformStandIn {

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        List<String> tokens = split(options.get("tokens"));
        String privateKey = Files.readString(Path.of(options.getOrDefault("private_key", "run/APPLIANCE_PRIVATE_KEY"))).trim();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(options.getOrDefault("port", "8091"))), 0);
        server.createContext("/api/3", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            reply(exchange, token != null && tokens.contains(token) ? 200 : 401, "{}");
        });
        server.createContext("/api/cluster/nodes/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!signed(exchange, path, privateKey)) {
                reply(exchange, 401, "{}");
                return;
            }
            List<String> nodes = path.endsWith("/self") ? split(options.get("node")) : split(options.get("peers"));
            reply(exchange, 200, nodes.stream().map(node -> "{\"nodeId\":\"" + node + "\"}")
                    .collect(Collectors.joining(",", "{\"nodes\":[", "]}")));
        });
        server.start();
        System.out.println("Platform stand-in listening on " + server.getAddress());
    }

    private static List<String> split(String value) {
        return value == null || value.isBlank() ? List.of() : Arrays.asList(value.split(","));
    }

    // Authorization: CS <public key>:<epoch millis>:<hex HMAC-SHA256 of "GET\n<path>\n<epoch millis>">
    private static boolean signed(HttpExchange exchange, String path, String privateKey) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = header == null || !header.startsWith("CS ") ? new String[0] : header.substring(3).split(":");
        if (parts.length != 3) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((exchange.getRequestMethod() + "\n" + path + "\n" + parts[1]).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, HexFormat.of().parseHex(parts[2]));
        } catch (Exception e) {
            return false;
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
