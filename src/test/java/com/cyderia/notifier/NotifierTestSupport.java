/*
 * Base class for these integration tests. It boots the whole application on a random port against
 * RabbitMQ and PostgreSQL, and it starts stubs/PlatformStandIn.java in a separate JVM that serves
 * as both crudhub_host and das_host. The static fields run once when the class loads, so the port
 * is picked and the process is listening before the Spring context resolves those hosts.
 * Subclasses share connect, publish and await, and the short ha.* intervals let them wait for
 * polling and cleanup within await's limit.
 */
package com.cyderia.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderia.notifier.application.Application;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the application against the real RabbitMQ and PostgreSQL, with the stand-in of stubs/ as CRUD-Hub's token
 * check and as the cluster service (this node and one peer).
 */
@SpringBootTest(classes = Application.class, webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
        "ha.poll.interval=1", "ha.cleanup.interval=1", "ha.retain.interval=60",
        "language.server.websocket.max.connection=2", "language.server.python.command=/usr/bin/python3,-m,pylsp,-vv" })
public abstract class NotifierTestSupport {

    // Passed to the platform process as tokens=, which makes it the token that connect presents
    // and expects to be accepted.
    static final String TOKEN = "test-token";
    static final String SELF_NODE = "node-test";
    static final String PEER_NODE = "node-peer";
    // Must be declared before STAND_IN, because startStandIn reads it during static
    // initialization.
    static final int STAND_IN_PORT = freePort();
    static final Process STAND_IN = startStandIn();

    @LocalServerPort
    protected int port;

    @Autowired
    protected RabbitTemplate rabbitTemplate;

    // Both host properties point at the same platform process.
    @DynamicPropertySource
    static void platformServices(DynamicPropertyRegistry registry) {
        registry.add("crudhub_host", () -> "http://127.0.0.1:" + STAND_IN_PORT);
        registry.add("das_host", () -> "http://127.0.0.1:" + STAND_IN_PORT);
    }

    // Fails the test unless CONNECT returns CONNECTED; the caller owns the open client and must
    // close it.
    protected StompTestClient connect() throws Exception {
        StompTestClient client = StompTestClient.open(port);
        assertEquals("CONNECTED", client.connect(TOKEN).command());
        return client;
    }

    protected void publish(String exchange, String routingKey, String body) {
        rabbitTemplate.convertAndSend(exchange, routingKey, body);
    }

    // Checks the condition up to 150 times, 100 ms apart (about 15 s), then asserts one final
    // check.
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Binding port 0 lets the OS choose a free port; the socket is closed so the platform process
    // can bind that port.
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Process startStandIn() {
        try {
            // Runs the stubs file in source-file mode with the java launcher of the running JVM,
            // and inheritIO puts its output on the test console.
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/PlatformStandIn.java", "port=" + STAND_IN_PORT, "tokens=" + TOKEN, "node=" + SELF_NODE,
                    "peers=" + PEER_NODE, "private_key=run/APPLIANCE_PRIVATE_KEY").inheritIO().start();
            // Destroys the process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // The process is ready once a TCP connect succeeds; up to 150 attempts are made, 100
            // ms apart.
            for (int i = 0; i < 150; i++) {
                try (Socket socket = new Socket("127.0.0.1", STAND_IN_PORT)) {
                    return process;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("The platform stand-in did not start");
        } catch (IOException | InterruptedException e) {
            // Any failure here is thrown during class initialization, which stops every test that
            // uses this class.
            throw new IllegalStateException(e);
        }
    }
}
