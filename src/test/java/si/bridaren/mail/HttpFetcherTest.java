/*
 * Checks that HttpFetcher refuses to fetch from a loopback server even while one is listening. It
 * also checks that isPublicAddress rejects private, link-local, shared, unspecified and IPv6 local
 * addresses, including an IPv4-mapped private one, while accepting a public address.
 */
package si.bridaren.mail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class HttpFetcherTest {
    @Test
    void loopbackAndPrivateAddressesAreRefused() throws Exception {
        // A real server answering 200 makes sure the IOException comes from the refusal and not
        // from nothing listening on the port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            assertThrows(IOException.class, () -> HttpFetcher.fetch("http://127.0.0.1:" + port + "/"));
        } finally {
            server.stop(0);
        }
        // InetAddress.getByName parses these address literals without a DNS lookup.
        for (String address : new String[] {"10.1.2.3", "169.254.1.1",
                "100.64.0.1", "0.0.0.0", "::1", "fd00::1", "::ffff:10.0.0.1"}) {
            assertFalse(HttpFetcher.isPublicAddress(InetAddress.getByName(address)), address);
        }
        assertTrue(HttpFetcher.isPublicAddress(InetAddress.getByName("93.184.216.34")));
    }
}
