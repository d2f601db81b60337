/*
 * Stand-in for the USDK server, which is not served here: it answers the settings' verifyUrl on localhost.
 * A non-empty channel token gives a user id computed from the token and a new USDK token.
 */
package usdk.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UsdkServer {

    private final HttpServer server;

    public UsdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/verify", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = "";
            for (String pair : body.split("&")) {
                if (pair.startsWith("token=")) {
                    token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
                }
            }
            String answer = token.isEmpty()
                    ? "{\"success\":false,\"msg\":\"token is empty\"}"
                    : "{\"success\":true,\"userId\":\"" + Integer.toHexString(token.hashCode())
                    + "\",\"token\":\"" + UUID.randomUUID() + "\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public UsdkServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }
}
