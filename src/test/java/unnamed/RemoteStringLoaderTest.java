/*
 * Tests how RemoteStringLoader reads a table from a reply made of an int count followed by int key
 * and UTF value pairs. The reply comes from an in-process HttpServer on a free loopback port.
 * load() writes the bytes into the shared reply field and then runs a loader against that server.
 * Because all tests share that field, they depend on running one at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import NorveVo.Phone;

/** The table rules that the start job rests on, against replies that the stand-in never gives. */
public class RemoteStringLoaderTest {
    private static HttpServer server;
    /**
     * The test thread writes this field and the server's handler thread reads it, so it is
     * volatile.
     */
    private static volatile byte[] reply;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Loads a reply of the count, then the given keys and values. */
    private static RemoteStringLoader load(int count, Object... pairs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (int i = 0; i < pairs.length; i += 2) {
            out.writeInt((Integer) pairs[i]);
            out.writeUTF((String) pairs[i + 1]);
        }
        reply = bytes.toByteArray();
        RemoteStringLoader loader = new RemoteStringLoader("http://localhost:" + server.getAddress().getPort() + "/GetAtt.aspx", null, null);
        loader.load(false, null, null, null, null);
        // The worker field becoming null is taken as the sign that the download has finished.
        Phone.await("the download", () -> loader.worker == null);
        return loader;
    }

    @Test
    public void oddShortOrCutCountLeavesNothingAndDefaultsAnswer() throws Exception {
        // The count 3 is odd, the count 0 is empty, and the count 4 comes with only one pair. Each
        // leaves loaded false, count at 0 and lookup falling back to its default.
        RemoteStringLoader[] broken = {load(3, 1201, "odd", 1202, "1.3"), load(0), load(4, 1201, "cut short")};
        for (RemoteStringLoader loader : broken) {
            assertFalse(loader.loaded);
            assertEquals(0, loader.count);
            assertEquals("default", loader.lookup(1201, "default"));
        }
    }

    @Test
    public void lookupAnswersFirstMatchingKey() throws Exception {
        // A count of 6 means three pairs. Key 1201 appears twice and lookup answers with the first
        // one, while the absent key 1203 gives null.
        RemoteStringLoader loader = load(6, 1201, "first", 1202, "1.3", 1201, "second");
        assertEquals("first", loader.lookup(1201));
        assertEquals("1.3", loader.lookup(1202, ""));
        assertNull(loader.lookup(1203));
    }
}
