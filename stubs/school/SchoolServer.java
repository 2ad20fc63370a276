/*
 * Stand-in for the school server, on the JDK's HTTP server and 127.0.0.1 only:
 *   java -cp target/classes school.SchoolServer PORT TOKEN FILE
 * GET /api/notifications/pending answers FILE's contents, read again on each request, and
 * POST /api/session/refresh answers 200, both only for "Authorization: Bearer TOKEN" (else 401);
 * any other path gets 404. One line per request is printed.
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class SchoolServer {
    private SchoolServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
        System.out.println("School server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    // Port 0 picks a free port; the server's address tells which.
    public static HttpServer start(int port, String token, Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, token, file));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String token, Path file) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status;
        boolean pending = method.equals("GET") && path.equals("/api/notifications/pending");
        if (!pending && !(method.equals("POST") && path.equals("/api/session/refresh"))) {
            status = 404;
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            status = 200;
            if (pending) {
                body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        }
        System.out.println(method + " " + path + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
