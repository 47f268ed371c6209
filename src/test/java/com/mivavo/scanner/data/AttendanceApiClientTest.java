/*
 * Checks how the API client builds route URLs and which error text it reports in three cases: a
 * JSON failure reply, a plain-text status reply and a refused connection. Each error case posts an
 * empty JSON body and waits until the callback fills the shared error slot.
 */
package com.mivavo.scanner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivavo.scanner.TestHost;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AttendanceApiClientTest {
    /**
     * One-element array so the anonymous callback can write to it; reset to null before each post
     * because the wait ends on non-null.
     */
    private final String[] error = new String[1];

    private void postExpectingError(String baseUrl, String route) {
        new AttendanceApiClient(RuntimeEnvironment.getApplication()).post(baseUrl, route, new JSONObject(),
                new AttendanceApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Success also fills the slot, so the wait still ends and the assertion
                        // fails with a readable value.
                        error[0] = "unexpected success";
                    }

                    @Override
                    public void onError(String message) {
                        error[0] = message;
                    }
                });
        TestHost.idleUntil(() -> error[0] != null);
    }

    @Test
    public void buildsRouteUrls() {
        // With no scheme, https is added and the trailing slash stays before ?route=; an explicit
        // http scheme and an index.php path are kept.
        assertEquals("https://school.example/?route=api/x", AttendanceApiClient.buildRouteUrl("school.example/", "api/x"));
        assertEquals("http://school.example/index.php?route=api/x",
                AttendanceApiClient.buildRouteUrl("http://school.example/index.php", "api/x"));
    }

    @Test
    public void errorMessageComesFromJsonBodyOrStatusOrConnection() throws Exception {
        String portalUrl = TestHost.startPortal();
        try {
            postExpectingError(portalUrl, "api/attendance-app/unknown");
            // The message comes from the JSON body of the portal's 404 reply.
            assertEquals("Unknown route: api/attendance-app/unknown", error[0]);
        } finally {
            TestHost.stopPortal();
        }

        // Port 0 takes a free port; this server answers 503 with plain text, so the client must
        // fall back to the status code.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = "Service down".getBytes();
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            error[0] = null;
            postExpectingError("http://127.0.0.1:" + plain.getAddress().getPort(), "api/attendance-app/pair");
            assertEquals("Server returned 503.", error[0]);
        } finally {
            plain.stop(0);
        }

        error[0] = null;
        postExpectingError(TestHost.closedPortUrl(), "api/attendance-app/pair");
        // The assertion message is the error text itself, so a failure shows what the client
        // reported.
        assertTrue(error[0], error[0].contains("Connection refused"));
    }
}
