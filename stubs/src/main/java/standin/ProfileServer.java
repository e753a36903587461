// Stand-in for the Mojang profile lookup (not the real service): an HTTP server on loopback that
// knows the premium names it was started with.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class ProfileServer {
    public static final String PATH = "/users/profiles/minecraft/";

    private ProfileServer() {}

    /**
     * GET PATH + name answers 200 with {"id", "name"} for a known name (any case) and 404 for any
     * other. Port 0 takes a free port.
     */
    public static HttpServer start(int port, List<String> names) throws IOException {
        Map<String, String> known = names.stream()
                .collect(Collectors.toMap(n -> n.toLowerCase(Locale.ROOT), Function.identity()));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, exchange -> {
            String asked = exchange.getRequestURI().getPath().substring(PATH.length());
            String name = known.get(asked.toLowerCase(Locale.ROOT));
            if (name == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String id = UUID.nameUUIDFromBytes(("Profile:" + name).getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "");
                byte[] body = ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        http.start();
        return http;
    }

    /** Arguments: PORT NAME... */
    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Profile lookup on http://" + http.getAddress().getAddress().getHostAddress() + ":"
                + http.getAddress().getPort() + PATH + " knows " + Arrays.asList(args).subList(1, args.length));
    }
}
