/*
 * Command-line demo that, for each URL argument, prints the configured proxy, what the selector
 * picks for that URL and the proxy in the HttpComponents request config, then sends a GET and
 * prints the status line or the error. One client built through the helper serves all URLs and is
 * closed at the end.
 */
package cloud.tormevex.externalonlyproxy.example;

import cloud.tormevex.externalonlyproxy.apache.httpcomponents.HttpComponentsExternalProxyHelper;
import cloud.tormevex.externalonlyproxy.common.ExternalOnlyProxyProperties;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ExternalOnlyProxyExample {

    public static void main(String[] args) throws Exception {
        // configureBuilder returns the builder it was given, so build() can be chained onto it.
        try (CloseableHttpClient client = HttpComponentsExternalProxyHelper.configureBuilder(HttpClients.custom()).build()) {
            for (String url : args) {
                URI uri = URI.create(url);
                System.out.println(url);
                // When no proxy host is set, this prints "null".
                System.out.println("  proxy:    " + ExternalOnlyProxyProperties.getProxy().orElse(null));
                // The selector line appears only when a proxy host is configured.
                ExternalOnlyProxyProperties.getProxySelector().ifPresent(selector -> System.out.println("  selector: " + selector.select(uri)));
                System.out.println("  config:   " + HttpComponentsExternalProxyHelper.getConfig().getProxy());
                try (CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
                    System.out.println("  response: " + response.getStatusLine());
                } catch (Exception e) {
                    System.out.println("  failed:   " + e);
                }
            }
        }
    }
}
