// Stand-in for the exam server, which can't be had here: a small working replacement for the
// calls the app makes, on the JDK's own HTTP server, listening on this machine only.
//   java stubs/ExamServer.java PORT USERNAME PASSWORD
// GET  /lab/login                 the login form (inputs username and password, button #submit)
// POST /lab/login                 right credentials go on to /lab/waiting, wrong ones back to /lab/login
// GET  /lab/waiting               the waiting page: #software-status and #shutdown_pc (1 while a shutdown is asked for, else 0)
// POST /api/lab/request-shutdown  the lab operator asks for a shutdown
// POST /api/lab/cancel-shutdown   clears the shutdown flag
// POST /api/lab/reset-shutdown    clears the shutdown flag
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ExamServer {
    private static volatile boolean shutdownRequested;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String username = args[1];
        String password = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/lab/login", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean valid = username.equals(form.get("username")) && password.equals(form.get("password"));
                redirect(exchange, valid ? "/lab/waiting" : "/lab/login");
                return;
            }
            respond(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/lab/login\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button id=\"submit\" type=\"submit\">Sign in</button></form></body></html>");
        });
        server.createContext("/lab/waiting", exchange -> respond(exchange, 200, "text/html",
            "<html><body><p id=\"software-status\">"
                + (shutdownRequested ? "Shutdown requested by the operator" : "Waiting for the exam to start")
                + "</p><span id=\"shutdown_pc\" hidden>" + (shutdownRequested ? 1 : 0) + "</span></body></html>"));
        server.createContext("/api/lab/request-shutdown", exchange -> setFlag(exchange, true));
        server.createContext("/api/lab/cancel-shutdown", exchange -> setFlag(exchange, false));
        server.createContext("/api/lab/reset-shutdown", exchange -> setFlag(exchange, false));
        server.start();
        System.out.println("Exam server on http://localhost:" + port);
    }

    private static void setFlag(HttpExchange exchange, boolean value) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            respond(exchange, 405, "application/json", "{\"ok\":false}");
            return;
        }
        exchange.getRequestBody().readAllBytes();
        shutdownRequested = value;
        respond(exchange, 200, "application/json", "{\"ok\":true,\"shutdown_pc\":" + (value ? 1 : 0) + "}");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(303, -1);
        exchange.close();
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
