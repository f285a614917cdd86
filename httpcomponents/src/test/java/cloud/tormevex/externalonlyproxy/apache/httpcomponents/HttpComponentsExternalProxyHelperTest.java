/*
 * Tests HttpComponentsExternalProxyHelper in two ways. The first checks that its request config
 * carries a proxy HttpHost only while a host property is set. The second builds a real client and
 * checks where requests go, using two local JDK HttpServers: one listens on the configured proxy
 * port, the other serves the exempt host. Each server records the request target it receives.
 */
package cloud.tormevex.externalonlyproxy.apache.httpcomponents;

import static cloud.tormevex.externalonlyproxy.common.ExternalOnlyProxyProperties.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpComponentsExternalProxyHelperTest {

    /**
     * Only system properties are snapshotted and restored here, since these tests change nothing
     * else.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    @Test
    void configAndBuilderTakeTheProxyOnlyWithAHost() {
        System.setProperty(EXTERNAL_ONLY_PROXY_HOST_PROPERTY_NAME, "proxy.test");
        System.setProperty(EXTERNAL_ONLY_PROXY_PORT_PROPERTY_NAME, "3128");
        // The config is built from the properties at call time, so clearing the host below takes
        // effect on the next call.
        assertEquals(new HttpHost("proxy.test", 3128), HttpComponentsExternalProxyHelper.getConfig().getProxy());
        System.clearProperty(EXTERNAL_ONLY_PROXY_HOST_PROPERTY_NAME);
        assertNull(HttpComponentsExternalProxyHelper.getConfig().getProxy());
        HttpClientBuilder builder = HttpClientBuilder.create();
        assertSame(builder, HttpComponentsExternalProxyHelper.configureBuilder(builder));
    }

    @Test
    void clientSendsExternalRequestsToProxyAndExemptOnesDirect() throws IOException {
        // The handlers add to these lists on server threads while the test thread reads them,
        // hence thread-safe lists.
        List<String> proxied = new CopyOnWriteArrayList<>();
        List<String> direct = new CopyOnWriteArrayList<>();
        HttpServer proxy = start(proxied);
        HttpServer local = start(direct);
        System.setProperty(EXTERNAL_ONLY_PROXY_HOST_PROPERTY_NAME, "127.0.0.1");
        System.setProperty(EXTERNAL_ONLY_PROXY_PORT_PROPERTY_NAME, String.valueOf(proxy.getAddress().getPort()));
        // localhost is exempt, so only external.test should go through the proxy.
        System.setProperty(EXTERNAL_ONLY_PROXY_NON_PROXY_HOSTS_PROPERTY_NAME, "localhost");
        try (CloseableHttpClient client = HttpComponentsExternalProxyHelper.configureBuilder(HttpClientBuilder.create()).build()) {
            // external.test never has to resolve: the request goes to the proxy server, which sees
            // the full absolute URI as its target.
            client.execute(new HttpGet("http://external.test/page")).close();
            // A direct request carries only its path, so this server records "/local".
            client.execute(new HttpGet("http://localhost:" + local.getAddress().getPort() + "/local")).close();
        } finally {
            proxy.stop(0);
            local.stop(0);
        }
        assertEquals(Collections.singletonList("http://external.test/page"), proxied);
        assertEquals(Collections.singletonList("/local"), direct);
    }

    private static HttpServer start(List<String> received) throws IOException {
        // Port 0 picks a free ephemeral port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().toString());
            // Status 204 with length -1 sends no body, and close ends the exchange.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
