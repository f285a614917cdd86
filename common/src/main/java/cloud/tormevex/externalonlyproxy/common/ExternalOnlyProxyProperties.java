/*
 * Reads the external-only proxy settings from JVM system properties and turns them into a proxy, a
 * proxy selector and a host-bypass pattern. Each getter reads the properties again on every call,
 * so later calls see values set later. getProxy and getProxySelector return something only when
 * the host property is non-blank. getNonProxyHostsPattern builds one alternation regex from the
 * pipe-separated wildcard list, converting each entry with nonProxyHostToRegex.
 */
package cloud.tormevex.externalonlyproxy.common;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ExternalOnlyProxyProperties {

    public static final String EXTERNAL_ONLY_PROXY_HOST_PROPERTY_NAME = "atlassian.externalonly.proxy.host";
    public static final String EXTERNAL_ONLY_PROXY_PORT_PROPERTY_NAME = "atlassian.externalonly.proxy.port";
    public static final String EXTERNAL_ONLY_PROXY_NON_PROXY_HOSTS_PROPERTY_NAME = "atlassian.externalonly.proxy.nonProxyHosts";

    /**
     * Escaped because String.split takes a regex, where a bare pipe would match the empty string
     * and split between every character.
     */
    private static final String HOSTS_SPLIT_DELIMETER = "\\|";

    public static int getProxyPort() {
        // Falls back to 443 both when the property is unset and when its value does not parse as
        // an integer.
        return Integer.getInteger(EXTERNAL_ONLY_PROXY_PORT_PROPERTY_NAME, 443);
    }

    public static Optional<String> getProxyHost() {
        // A blank value counts as no host, which makes getProxy and getProxySelector return empty.
        return Optional.ofNullable(System.getProperty(EXTERNAL_ONLY_PROXY_HOST_PROPERTY_NAME))
                .filter(s -> !s.trim().isEmpty());
    }

    public static Optional<Proxy> getProxy() {
        return getProxyHost().map(host -> new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, getProxyPort())));
    }

    public static Optional<ProxySelector> getProxySelector() {
        if (getProxyHost().isPresent()) {
            // The selector reads the properties again in its own constructor, so its proxy and
            // pattern reflect the values at that moment.
            return Optional.of(new ExternalOnlyProxySelector());
        } else {
            return Optional.empty();
        }
    }

    public static Optional<Pattern> getNonProxyHostsPattern() {
        String nonProxyHosts = System.getProperty(EXTERNAL_ONLY_PROXY_NON_PROXY_HOSTS_PROPERTY_NAME);
        if (nonProxyHosts == null || nonProxyHosts.trim().isEmpty()) {
            return Optional.empty();
        }

        // Example: "*.corp.local|localhost" gives ".*\Q.corp.local\E|\Qlocalhost\E"; blank entries
        // and lone "*" entries are dropped.
        String regex = Arrays
                .stream(nonProxyHosts.split(HOSTS_SPLIT_DELIMETER))
                .filter(host -> !host.trim().isEmpty())
                .map(ExternalOnlyProxyProperties::nonProxyHostToRegex)
                .filter(pattern -> pattern != null && !pattern.trim().isEmpty())
                .collect(Collectors.joining("|"));

        // Reached when every entry was blank or "*", so no host is exempted.
        if (regex.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(Pattern.compile(regex));
    }

    /*
     * Convert wildcard to regex. A lone "*" yields null.
     */
    public static String nonProxyHostToRegex(String nonProxyHost) {
        // Lowercased to match the lowercased hostnames the selector compares against; the wildcard
        // checks below use the original string, which differs only in case.
        String pattern = nonProxyHost.toLowerCase();
        String prefix = "";
        String suffix = "";

        // Special case for match-all regex
        if (nonProxyHost.equals("*")) {
            return null;
        }

        // Look for wildcard (*) at the beginning or end
        if (nonProxyHost.startsWith("*")) {
            prefix = ".*";
            // Example: "*.corp" becomes prefix ".*" plus the literal ".corp", quoted so its dot is
            // not a regex wildcard.
            pattern = pattern.substring(1);
        }

        if (nonProxyHost.endsWith("*")) {
            suffix = ".*";
            pattern = pattern.substring(0, pattern.length() - 1);
        }

        // Quote the rest
        return prefix + Pattern.quote(pattern) + suffix;
    }
}
