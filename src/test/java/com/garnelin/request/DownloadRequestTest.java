/*
 * Runs DownloadRequest against a MockWebServer that serves a 20000-byte array, and checks the
 * callback sequence, the Range headers sent and the bytes written to disk. The fileServer
 * dispatcher answers HEAD with the size. It answers any other request with status 206 and the
 * bytes from the Range start onward, recording each Range header. download() starts a request and
 * idles the main looper until an event other than start arrives, so each test asserts on a
 * finished outcome. The cases are a fresh file, resuming after 7000 bytes, a failing range
 * request, a file already complete, and an empty response in place of the size.
 */
package com.garnelin.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnelin.request.interfaces.IDownloadCallback;
import com.garnelin.request.models.Constants;
import com.garnelin.request.request.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testutil.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadRequestTest {

    /**
     * Each byte is (i * 31) cast to a byte, so the content is not uniform and a shifted or
     * truncated copy fails assertArrayEquals. For example, index 9 gives 279, which wraps to 23.
     */
    private static final byte[] CONTENT = new byte[20000];

    static {
        for (int i = 0; i < CONTENT.length; i++) {
            CONTENT[i] = (byte) (i * 31);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockWebServer server;
    /**
     * The dispatcher runs on the server's threads while the test thread reads these, hence the
     * copy-on-write lists and the volatile progress.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile long lastProgress;

    /** HEAD gives the size, a Range GET the bytes from its start */
    private final Dispatcher fileServer = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if (request.getMethod().equals("HEAD")) {
                return new MockResponse().setHeader("Content-Length", CONTENT.length);
            }
            String range = request.getHeader("Range");
            ranges.add(range);
            // Takes the start offset from a header such as bytes=7000-20000, giving 7000. Only
            // non-HEAD requests that carry a Range header are expected here.
            int start = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            return new MockResponse().setResponseCode(206)
                    .setBody(new Buffer().write(Arrays.copyOfRange(CONTENT, start, CONTENT.length)));
        }
    };

    private final IDownloadCallback callback = new IDownloadCallback() {
        @Override
        public void onDownloadStart() {
            events.add("start");
        }

        @Override
        public void onProgress(long progress, long total) {
            lastProgress = progress;
        }

        @Override
        public void onDownloadComplete() {
            events.add("complete");
        }

        @Override
        public void onDownloadError(String message) {
            events.add("error " + message);
        }
    };

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
        DownloadRequest.getInstance().init(RuntimeEnvironment.getApplication(), server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private void download(File file) throws InterruptedException {
        DownloadRequest.getInstance().download(server.url("/files/app.apk").toString(), file.getPath(), callback);
        // Waits for the first event other than start, which is either complete or an error, so the
        // asserts run after the outcome is known.
        MainLooper.idleUntil(() -> events.stream().anyMatch(e -> !e.equals("start")));
    }

    @Test
    public void downloadsTheWholeFileWithProgress() throws Exception {
        server.setDispatcher(fileServer);
        File file = new File(folder.getRoot(), "app.apk");

        download(file);

        assertEquals(List.of("start", "complete"), events);
        // A missing file is fetched from offset 0 in a single range GET that ends at the length,
        // 20000.
        assertEquals(List.of("bytes=0-20000"), ranges);
        // The last progress reported equals all 20000 bytes.
        assertEquals(CONTENT.length, lastProgress);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        // Each request is logged on its own
        String getLog = ShadowLog.getLogsForTag(Constants.LOG_TAG).stream().map(log -> log.msg)
                .filter(msg -> msg.contains("--> GET")).findFirst().get();
        assertFalse(getLog, getLog.contains("--> HEAD"));
    }

    @Test
    public void resumesAPartialFile() throws Exception {
        server.setDispatcher(fileServer);
        File file = folder.newFile("app.apk");
        Files.write(file.toPath(), Arrays.copyOf(CONTENT, 7000));

        download(file);

        assertEquals(List.of("start", "complete"), events);
        // The 7000 bytes on disk set the range start, so only the remaining 13000 are fetched to
        // make up the full 20000.
        assertEquals(List.of("bytes=7000-20000"), ranges);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailedRangeRequestIsOneErrorAndKeepsThePartialFile() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // HEAD still reports 20000, but every range GET gets a 500.
                return request.getMethod().equals("HEAD") ? fileServer.dispatch(request) : new MockResponse().setResponseCode(500);
            }
        });
        File file = folder.newFile("app.apk");
        Files.write(file.toPath(), Arrays.copyOf(CONTENT, 7000));

        download(file);

        // A single error event carries the message for the 500, and the 7000 bytes already on disk
        // are left as they were.
        assertEquals(List.of("start", "error Server Error"), events);
        assertEquals(7000, file.length());
    }

    @Test
    public void aWholeFileCompletesWithoutDownloading() throws Exception {
        server.setDispatcher(fileServer);
        File file = folder.newFile("app.apk");
        Files.write(file.toPath(), CONTENT);

        download(file);

        // With 20000 bytes present and HEAD reporting 20000, complete is the only event: no start
        // and no range request.
        assertEquals(List.of("complete"), events);
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void aMissingSizeIsAnError() throws Exception {
        // No dispatcher is set here, so the server answers from its queue, and the first request
        // gets this single empty response.
        server.enqueue(new MockResponse());
        File file = new File(folder.getRoot(), "app.apk");

        download(file);

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("获取文件大小失败"));
        // The failure comes before any file is created.
        assertFalse(file.exists());
    }
}
