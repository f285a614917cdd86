/*
 * Turns the proxy settings from ExternalOnlyProxyProperties into Apache HttpClient settings: a
 * proxy HttpHost, a RequestConfig carrying that host, or a route planner that picks a proxy per
 * request through the shared ProxySelector.
 */
package cloud.tormevex.externalonlyproxy.apache.httpcomponents;

import cloud.tormevex.externalonlyproxy.common.ExternalOnlyProxyProperties;

import java.net.ProxySelector;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

public class HttpComponentsExternalProxyHelper {

    public static Optional<HttpHost> getProxyHttpHost() {
        // The port is read only when a host is present, so no host means an empty result.
        return ExternalOnlyProxyProperties.getProxyHost().map(host -> new HttpHost(host, ExternalOnlyProxyProperties.getProxyPort()));
    }

    public static RequestConfig getConfig() {
        Optional<HttpHost> proxy = getProxyHttpHost();
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        // With no proxy host, the built config keeps the library defaults.
        proxy.ifPresent(requestConfig::setProxy);
        return requestConfig.build();
    }

    public static HttpClientBuilder configureBuilder(final HttpClientBuilder builder) {
        Optional<ProxySelector> externalOnlyProxySelector = ExternalOnlyProxyProperties.getProxySelector();
        // With no selector, the builder is returned unchanged, keeping its own route planner.
        if (externalOnlyProxySelector.isPresent()) {
            // A null scheme port resolver makes the planner use its default one
            SystemDefaultRoutePlanner routePlanner = new SystemDefaultRoutePlanner(null, externalOnlyProxySelector.get());
            builder.setRoutePlanner(routePlanner);
        }
        return builder;
    }
}
