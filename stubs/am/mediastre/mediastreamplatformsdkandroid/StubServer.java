package am.mediastre.mediastreamplatformsdkandroid;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for the outside servers that the library reaches over https: the DAI metadata server
 * (dai.google.com) and the media platform (mdstrm.com, develop.mdstrm.com). An HttpServer on
 * 127.0.0.1 answers the JSON registered for a path and 404 otherwise; every https URL of this JVM
 * is pointed at it, so nothing leaves this machine.
 */
public final class StubServer {
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void serve(String path, String json) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String answer = answers.get(exchange.getRequestURI().getPath());
                byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            int port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The host is dropped, so every https host shares one answer table, unlike the
                    // separate real servers.
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        }
        answers.put(path, json);
    }
}
