/*
 * Tests run YNHttpClient against a fresh mock server for each test. Each download saves to a
 * temporary file named "out", and the tests check the saved bytes, the request headers, how
 * failures are reported and whether connections are reused. The client is initialized once for the
 * whole class.
 */
package com.norderel.ysonetwork.NordeRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// Name order: settings runs last, since the pooled client it builds is kept for the JVM's life.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YNHttpClientTest {
    /**
     * As a rule, the server starts before each test and stops after it, so queued responses never
     * carry over between tests.
     */
    @Rule public MockWebServer server = new MockWebServer();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        YNHttpClient.Initialize();
    }

    /**
     * Every call requests path "/f" on this test's server and writes to tmp/out, and returns that
     * file whether or not anything was written.
     */
    private File download(String setting) throws IOException {
        File file = new File(tmp.getRoot(), "out");
        YNHttpClient.downloadAndSaveToFile(new JSONObject(setting), server.url("/f").toString(), file.getPath());
        return file;
    }

    @Test
    public void download() throws Exception {
        File file = new File(tmp.getRoot(), "out");
        // The file is first filled with 100 bytes, so the 5-byte result proves the download
        // replaces the old contents instead of leaving a tail.
        Files.write(file.toPath(), new byte[100]);
        // Zero and 255 check that raw bytes pass through unchanged rather than being treated as
        // text.
        byte[] body = {1, 2, 3, 0, (byte) 255};
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        download("{}");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"));
    }

    @Test
    public void failures() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured because the test expects the 404 to be reported there.
        System.setErr(new PrintStream(log, true));
        try {
            download("{}");
            fail("404, no IOException");
        } catch (IOException expected) {
        } finally {
            // Restoring in finally keeps later output visible even when fail throws.
            System.setErr(err);
        }
        // A failed response must leave no output file behind.
        assertFalse(new File(tmp.getRoot(), "out").exists());
        assertTrue(log.toString(), log.toString().contains("404"));
        // Once the server is stopped, the connection is refused, so this checks that a transport
        // error also surfaces as IOException.
        server.shutdown();
        try {
            download("{}");
            fail("no server, no IOException");
        } catch (IOException expected) {
        }
    }

    @Test
    public void gzip() throws Exception {
        Buffer gzipped = new Buffer();
        // Closing the stream writes the gzip trailer before the body is queued.
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped.outputStream())) {
            out.write("hello gzip".getBytes("UTF-8"));
        }
        server.enqueue(new MockResponse().setBody(gzipped).setHeader("Content-Encoding", "gzip"));
        // With Content-Encoding gzip, the saved file must hold the decoded text, not the
        // compressed bytes.
        assertEquals("hello gzip", new String(Files.readAllBytes(download("{}").toPath()), "UTF-8"));
    }

    @Test
    public void settings() throws Exception {
        // With "tre" set to 500, a body sent after a 2-second delay must make the download fail.
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(2, TimeUnit.SECONDS));
        try {
            download("{\"tre\":500}");
            fail("late body, no IOException");
        } catch (IOException expected) {
        }
        // This consumes the first request, so the checks below see only the next four.
        server.takeRequest();
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("x"));
        }
        download("{}");
        download("{}");
        // Sequence number 0 on both means each "{}" download opened a new connection.
        assertEquals(0, server.takeRequest().getSequenceNumber());
        assertEquals(0, server.takeRequest().getSequenceNumber());
        download("{\"pco\":5}");
        download("{\"pco\":5}");
        // With "pco" at 5, the second request has sequence number 1, meaning it reused the first
        // connection.
        assertEquals(0, server.takeRequest().getSequenceNumber());
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }
}
