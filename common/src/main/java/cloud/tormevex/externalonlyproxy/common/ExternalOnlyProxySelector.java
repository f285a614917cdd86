/*
 * A ProxySelector that sends http and https requests through the configured external proxy unless
 * the host matches the bypass pattern. Everything else goes to the selector that was the JVM
 * default when this one was created. Proxy and pattern are read from system properties once, at
 * construction, so later property changes need a new instance.
 */
package cloud.tormevex.externalonlyproxy.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class ExternalOnlyProxySelector extends ProxySelector {

    /**
     * Captured at construction: if this instance is later installed as the default, the delegate
     * stays the previous default rather than this selector.
     */
    private final ProxySelector delegate = ProxySelector.getDefault();
    private final Proxy proxy = ExternalOnlyProxyProperties.getProxy().orElse(null);
    private final Pattern pattern = ExternalOnlyProxyProperties.getNonProxyHostsPattern().orElse(null);
    private static final List<String> PROTOCOLS = Arrays.asList("http", "https");

    @Override
    public List<Proxy> select(final URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI can't be null.");
        }

        String protocol = uri.getScheme().toLowerCase();
        String hostname = getHostnameFromUri(uri);

        if (this.proxy == null || hostname == null || protocol == null || !PROTOCOLS.contains(protocol) || shouldNotExternallyProxy(hostname)) {
            return delegate.select(uri);
        } else {
            return Collections.singletonList(this.proxy);
        }
    }

    boolean shouldNotExternallyProxy(String hostname) {
        // Uses matches(), so the pattern must cover the whole hostname; a literal entry like
        // "corp.local" does not exempt "a.corp.local".
        return pattern != null && pattern.matcher(hostname).matches();
    }

    String getHostnameFromUri(URI uri) {
        String hostname;
        try {
            // Converting to URL throws MalformedURLException for schemes with no URL handler; the
            // null returned then sends the request to the delegate.
            hostname = uri.toURL().getHost();
        } catch (MalformedURLException e) {
            return null;
        }
        return hostname.toLowerCase();
    }

    @Override
    public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
        this.delegate.connectFailed(uri, sa, ioe);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ExternalOnlyProxySelector)) {
            return false;
        }

        final ExternalOnlyProxySelector selector = ((ExternalOnlyProxySelector) obj);
        // Pattern has no value equality, so the regex strings are compared instead.
        String patternForComparison = this.pattern != null ? this.pattern.pattern() : null;
        String otherPattern = selector.pattern != null ? selector.pattern.pattern() : null;

        return Objects.equals(this.delegate, selector.delegate) &&
                Objects.equals(this.proxy, selector.proxy) &&
                Objects.equals(patternForComparison, otherPattern);
    }

    @Override
    public int hashCode() {
        // Leaves out the delegate; equal selectors still hash alike because equals also requires
        // the same proxy and pattern text.
        return Objects.hash(this.proxy, this.pattern != null ? this.pattern.pattern() : null);
    }
}
