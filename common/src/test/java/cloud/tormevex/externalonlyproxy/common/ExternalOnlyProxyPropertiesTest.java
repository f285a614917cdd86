/*
 * Tests how ExternalOnlyProxyProperties turns system properties for proxy host, port and non-proxy
 * hosts into a Proxy, a port, a host pattern and a ProxySelector. The tests change global state:
 * system properties, and in one case the default ProxySelector. The fields snapshot both before
 * each test runs, and the AfterEach hook puts them back so no setting leaks into the next test.
 */
package cloud.tormevex.externalonlyproxy.common;

import static cloud.tormevex.externalonlyproxy.common.ExternalOnlyProxyProperties.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ExternalOnlyProxyPropertiesTest {

    /**
     * System.getProperties returns the live object, so it is cloned; without the copy, later
     * setProperty calls would change the snapshot as well.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private final ProxySelector savedDefault = ProxySelector.getDefault();

    @AfterEach
    void restore() {
        ProxySelector.setDefault(savedDefault);
        System.setProperties(saved);
    }

    @Test
    void proxyIsReadFromProperties() {
        System.setProperty(EXTERNAL_ONLY_PROXY_HOST_PROPERTY_NAME, "proxy.test");
        System.setProperty(EXTERNAL_ONLY_PROXY_PORT_PROPERTY_NAME, "3128");
        // The port string "3128" is parsed as a number, and the result is an HTTP-type proxy.
        assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("proxy.test", 3128)), getProxy().get());
    }

    @Test
    void blankHostIsUnsetAndPortThatIsNotANumberIs443() {
        System.setProperty(EXTERNAL_ONLY_PROXY_HOST_PROPERTY_NAME, "  ");
        System.setProperty(EXTERNAL_ONLY_PROXY_PORT_PROPERTY_NAME, "http");
        assertFalse(getProxy().isPresent());
        assertFalse(getProxySelector().isPresent());
        assertEquals(443, getProxyPort());
    }

    @Test
    void nonProxyHostsBecomeOnePattern() {
        System.setProperty(EXTERNAL_ONLY_PROXY_NON_PROXY_HOSTS_PROPERTY_NAME, "*.internal|localhost");
        // "*.internal|localhost" is split on "|"; a leading * becomes ".*", the rest is quoted
        // with \Q..\E, and the parts are joined with "|".
        assertEquals(".*\\Q.internal\\E|\\Qlocalhost\\E", getNonProxyHostsPattern().get().pattern());
        // The entry is lowercased, so "Intranet*" becomes "intranet" and its trailing * becomes
        // ".*".
        assertEquals("\\Qintranet\\E.*", nonProxyHostToRegex("Intranet*"));
        // With only a bare wildcard and blank entries, no pattern is produced at all.
        System.setProperty(EXTERNAL_ONLY_PROXY_NON_PROXY_HOSTS_PROPERTY_NAME, "*| |");
        assertFalse(getNonProxyHostsPattern().isPresent());
    }

    @Test
    void selectorProxiesExternalHostsAndLeavesTheRestToTheDefault() {
        // This stub default selector returns a fixed SOCKS answer and records failures, so the
        // assertions can tell when the selector delegates.
        List<Proxy> defaultAnswer = Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("default.test", 1080)));
        List<URI> defaultFailures = new ArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return defaultAnswer;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                defaultFailures.add(uri);
            }
        });
        System.setProperty(EXTERNAL_ONLY_PROXY_HOST_PROPERTY_NAME, "proxy.test");
        System.setProperty(EXTERNAL_ONLY_PROXY_NON_PROXY_HOSTS_PROPERTY_NAME, "*.internal");
        ProxySelector selector = getProxySelector().get();
        URI external = URI.create("https://example.test/a");
        // An https URI whose host does not match *.internal gets the configured proxy as its only
        // entry.
        assertEquals(Collections.singletonList(getProxy().get()), selector.select(external));
        // Two separate calls give selectors that are equal and have the same hash code.
        assertEquals(selector, getProxySelector().get());
        assertEquals(selector.hashCode(), getProxySelector().get().hashCode());

        // Host matching ignores case, so Build.INTERNAL matches *.internal and is handed to the
        // default.
        assertEquals(defaultAnswer, selector.select(URI.create("http://Build.INTERNAL/x")));
        // The ftp and socket schemes go to the default even for a host that would otherwise be
        // proxied.
        assertEquals(defaultAnswer, selector.select(URI.create("ftp://example.test/file")));
        assertEquals(defaultAnswer, selector.select(URI.create("socket://example.test:25")));
        assertThrows(IllegalArgumentException.class, () -> selector.select(null));
        // connectFailed is forwarded to the default selector, which records the URI.
        selector.connectFailed(external, null, new IOException("refused"));
        assertEquals(Collections.singletonList(external), defaultFailures);
    }
}
