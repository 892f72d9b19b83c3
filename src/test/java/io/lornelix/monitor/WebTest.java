package io.lornelix.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.digest.Digest;
import io.lornelix.monitor.authentication.Authentication;
import io.lornelix.server.Cluster;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebTest {

    private static HttpResponse<String> call(HttpClient client, int port, String method, String path, String body, String apiKey) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + Web.API + path));
        if (apiKey != null) {
            b.header("Authorization", "Digest " + apiKey);
        }
        if ("POST".equals(method)) {
            b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void everyServiceAnswersALoggedUserOrAnApiKeyAndRefusesOthers(@TempDir Path tmp) throws Exception {
        ConfBaseOptions.WAREHOUSE.setOverride(tmp.toString());
        WarehouseConfiguration.getInstance().init();
        Cluster.getInstance().getHost().setPrimaryMaster(true);
        HiveAuthProvider.createUser(new HiveAuthProvider.User("ann", "secret", false));
        ConfSecurityOptions.MONITOR_API_KEY.setOverride("key-of-the-monitor");

        Web web = new Web(0, new Authentication(true));
        try {
            int port = web.getPort();
            String today = LocalDate.now().toString();
            String now = String.valueOf(System.currentTimeMillis());
            String[] routes = {
                WebRoute.VERSION.route(),                                           // MetadataService
                WebRoute.NODES.route(),                                             // NodesService
                "/get/event/count/" + now + "/" + now,                              // EventsService
                "/get/query/count/" + now + "/" + now,                              // QueriesService
                WebRoute.SUPPORTED_DBS.route(),                                     // ExternalTableService
                WebRoute.NOTIFICATIONS_PARAMETERS.route(),                          // NotificationService
                "/download/xray/" + today + "/" + today };                          // DiagnosticService

            HttpClient anonymous = HttpClient.newHttpClient();
            for (String route : routes) {
                assertEquals(401, call(anonymous, port, "GET", route, null, null).statusCode(), route);
            }
            assertEquals(401, call(anonymous, port, "POST", WebRoute.LOGIN.route(), "{\"user\":\"ann\",\"password\":\"wrong\"}", null).statusCode());
            assertEquals(401, call(anonymous, port, "GET", WebRoute.VERSION.route(), null, "not-a-key").statusCode());

            HttpClient logged = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            HttpResponse<String> login = call(logged, port, "POST", WebRoute.LOGIN.route(), "{\"user\":\"ann\",\"password\":\"secret\"}", null);
            assertEquals(200, login.statusCode());
            assertTrue(login.body().contains("ann"));
            for (String route : routes) {
                assertEquals(200, call(logged, port, "GET", route, null, null).statusCode(), route);
            }
            assertTrue(call(logged, port, "GET", WebRoute.SUPPORTED_DBS.route(), null, null).body().startsWith("["));
            assertTrue(call(logged, port, "GET", WebRoute.AUTH.route(), null, null).body().contains("\"ann\""));

            String key = Digest.generate("bob", "key-of-the-monitor");
            assertEquals(200, call(anonymous, port, "GET", WebRoute.VERSION.route(), null, key).statusCode());

            call(logged, port, "GET", WebRoute.LOGOUT.route(), null, null);
            assertEquals(401, call(logged, port, "GET", WebRoute.VERSION.route(), null, null).statusCode());
        } finally {
            web.stop();
            ConfSecurityOptions.MONITOR_API_KEY.clearOverride();
        }
    }
}
