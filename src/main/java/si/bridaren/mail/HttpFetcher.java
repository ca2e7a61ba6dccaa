/*
 * Fetches a URL over HTTP(S), following redirects by hand so each hop passes through checkedUri
 * before any connection is opened. checkedUri applies the URL check from ContentValidator, then
 * resolves the host and rejects it unless every resolved address passes isPublicAddress. The body
 * is refused early when the declared length exceeds the cap and is otherwise read through
 * LimitedStreams. The overloads all funnel into fetchLimited and differ only in the cap and in
 * whether the final URI and content type are returned.
 */
package si.bridaren.mail;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;

/**
 * HTTP(S) GET for remote content. Only public addresses are contacted, every redirect hop is
 * checked again, and bodies are read through LimitedStreams.
 */
public final class HttpFetcher {
    /** Page cap; matches HtmlCleaner's absolutize limit. */
    private static final int MAX_PAGE_BYTES = 4 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    private HttpFetcher() {}

    /** uri is the final address after redirects; contentType is "" when the server sends none. */
    public record Result(URI uri, String contentType, byte[] bytes) {}

    public static Result fetch(String url) throws IOException {
        return fetchLimited(url, MAX_PAGE_BYTES);
    }

    public static byte[] fetch(String url, int maxBytes) throws IOException {
        return fetchBytes(url, maxBytes);
    }

    public static byte[] fetchBytes(String url, int maxBytes) throws IOException {
        return fetchLimited(url, maxBytes).bytes();
    }

    public static Result fetchLimited(String url, int maxBytes) throws IOException {
        String current = url;
        // hop runs from 0 to 5, so six requests at most; if the sixth also redirects, the loop
        // ends and the "Too many redirects" error is thrown.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            URI uri = checkedUri(current);
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
            // Automatic redirects are off so every target goes through checkedUri on the next pass
            // instead of being followed unchecked.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            try {
                int status = connection.getResponseCode();
                // 304 is not treated as a redirect; it falls through to the status check below and
                // fails as "HTTP 304".
                if (status >= 300 && status < 400 && status != 304) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) throw new IOException("HTTP " + status);
                    // A relative Location such as "/next" is resolved against the current URI; the
                    // result is only checked at the top of the next hop.
                    current = uri.resolve(location.strip()).toString();
                    continue;
                }
                if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
                // This is -1 when the server sends no length, so the early check passes and only
                // readLimited bounds the body.
                long length = connection.getContentLengthLong();
                if (length > maxBytes) throw new Limits.TooLargeException();
                String contentType = connection.getContentType();
                InputStream input = connection.getInputStream();
                byte[] bytes = LimitedStreams.readLimited(input, maxBytes);
                return new Result(uri, contentType == null ? "" : contentType, bytes);
            } finally {
                // Runs on every exit, including the continue taken for a redirect, so each hop's
                // connection is released before the next is opened.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    /** Accepts only a public http(s) URL whose host resolves to public addresses only. */
    private static URI checkedUri(String url) throws IOException {
        if (url == null || !ContentValidator.isPublicHttpUrl(url)) {
            throw new IOException("Address not allowed: " + url);
        }
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("Address not allowed: " + url, e);
        }
        String host = uri.getHost();
        // getHost keeps the square brackets around an IPv6 literal, and getAllByName needs them
        // removed.
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        InetAddress[] addresses = InetAddress.getAllByName(host);
        // One non-public address among several rejects the whole URL.
        for (InetAddress address : addresses) {
            if (!isPublicAddress(address)) throw new IOException("Address not allowed: " + url);
        }
        return uri;
    }

    /** False for local, private, shared, reserved, multicast and unique-local addresses. */
    public static boolean isPublicAddress(InetAddress address) {
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) return isPublicIpv4(bytes);
        if (address instanceof Inet6Address) {
            // fc00::/7 unique local
            if ((bytes[0] & 0xfe) == 0xfc) return false;
            // ::/96 (IPv4-compatible, unspecified) and ::ffff:0:0/96 (IPv4-mapped)
            boolean zeroPrefix = true;
            for (int i = 0; i < 10; i++) if (bytes[i] != 0) zeroPrefix = false;
            if (zeroPrefix && ((bytes[10] == 0 && bytes[11] == 0)
                    || (bytes[10] == (byte) 0xff && bytes[11] == (byte) 0xff))) {
                byte[] v4 = {bytes[12], bytes[13], bytes[14], bytes[15]};
                try {
                    return isPublicAddress(InetAddress.getByAddress(v4));
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isPublicIpv4(byte[] b) {
        int first = b[0] & 0xff;
        int second = b[1] & 0xff;
        if (first == 0 || first >= 240) return false;          // 0/8, 240/4 and broadcast
        if (first == 100 && second >= 64 && second < 128) return false; // 100.64/10
        return true;
    }
}
