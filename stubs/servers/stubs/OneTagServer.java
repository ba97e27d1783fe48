/*
 * Stand-in for the OneTag conversion server, on loopback: GET /api/all/reurl.php answers with a
 * landing URL of its own for the app named in the query (or the body set in `landing`), with the
 * status set in `status`.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OneTagServer extends StubServer {
    private static final Pattern APP = Pattern.compile("(?:^|&)app=([^&]*)");
    public volatile int status = 200;
    public volatile String landing;

    public OneTagServer() throws IOException {
        super(HttpServer.create());
    }

    /** The value of the meta-data net.cyletec.onetag.sdk.endpoint. */
    public String endpoint() {
        return "http://localhost:" + port();
    }

    @Override
    protected void answer(HttpExchange exchange, String body) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher app = APP.matcher(query == null ? "" : query);
        if (!"/api/all/reurl.php".equals(exchange.getRequestURI().getPath()) || !app.find()) {
            send(exchange, 404, "");
        } else {
            send(exchange, status, landing != null ? landing : endpoint() + "/landing/" + app.group(1));
        }
    }
}
