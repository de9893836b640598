/*
 * Stand-in for the monitoring endpoint that receives the beacons: a small HTTP server on a
 * loopback port. It answers 200 to every request and prints what it received.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Prints one line for each request, with its method, path and parameters, then each record of
 * its body on a line of its own, indented.
 */
public class MonitoringEndpoint {

    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (out) {
                out.println(String.format("%s %s %s", exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery()));
                body.lines().forEach(record -> out.println("  " + record));
                out.flush();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out);
        System.out.println("Monitoring endpoint stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
