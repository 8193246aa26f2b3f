// Stand-in for the photo platform access server (POST .../access/activate, an activation / licence-like
// check): a small HTTP server on 127.0.0.1 that always refuses, answering {"access":false,"duration":N}
// (N seconds). The client is pointed at it with the system property "photoplatform.endpoint" = url().
package hoststandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class AccessServer {
    private final HttpServer mServer;
    private final AtomicInteger mRequests = new AtomicInteger();

    public AccessServer(final long durationSeconds) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", (HttpExchange ex) -> {
            ex.getRequestBody().readAllBytes();
            boolean activate = "POST".equals(ex.getRequestMethod())
                    && ex.getRequestURI().getPath().endsWith("/access/activate")
                    && ex.getRequestHeaders().getFirst("X-Htc-Device-Id") != null;
            if (activate) mRequests.incrementAndGet();
            byte[] body = (activate ? "{\"access\":false,\"duration\":" + durationSeconds + "}" : "")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(activate ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    /** Base URL to use as the client's endpoint. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
    }

    /** Number of activation requests answered. */
    public int requests() {
        return mRequests.get();
    }

    public void stop() {
        mServer.stop(0);
    }
}
