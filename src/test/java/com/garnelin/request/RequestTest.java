/*
 * Tests JsonUrlRequest, JsonPathRequest and FormRequest end to end against one MockWebServer that
 * is started once for the class. Each case enqueues a canned response and fires a request with a
 * token header and a Result callback. It then idles the main looper until Result has a code and
 * takes the recorded request to check method, path, body and headers. The responses cover success,
 * where code 1 means success and data arrives as raw JSON text, plus other codes, an HTTP 500, a
 * top-level array, an unreachable host, and FormRequest's nested state object.
 */
package com.garnelin.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garnelin.request.interfaces.IRequestCallback;
import com.garnelin.request.models.RequestCode;
import com.garnelin.request.request.FormRequest;
import com.garnelin.request.request.JsonPathRequest;
import com.garnelin.request.request.JsonUrlRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.MainLooper;

/**
 * The JSON and form requests against one server: each request class keeps its first init.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private static MockWebServer server;

    static class Result implements IRequestCallback {
        volatile RequestCode code;
        volatile String message;
        volatile String data;

        @Override
        public void onSuccess(RequestCode code, String message, String data) {
            this.message = message;
            this.data = data;
            // Set last because await returns as soon as code is non-null, so message and data must
            // already be in place by then.
            this.code = code;
        }

        @Override
        public void onFailed(RequestCode code, String message) {
            this.message = message;
            this.code = code;
        }

        Result await() throws InterruptedException {
            MainLooper.idleUntil(() -> code != null);
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.shutdown();
    }

    @Before
    public void init() {
        Context context = RuntimeEnvironment.getApplication();
        String baseUrl = server.url("/api/").toString();
        // Runs before every test, but the base URL stays the same each time because the server is
        // shared across the class.
        JsonUrlRequest.getInstance().init(context, baseUrl);
        JsonPathRequest.getInstance().init(context, baseUrl);
        FormRequest.getInstance().init(context, baseUrl);
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("token", "t1");
        return headers;
    }

    /**
     * The request the server recorded for the latest jsonUrl call, taken only after the callback
     * has answered.
     */
    private RecordedRequest lastRequest;

    private Result jsonUrl(MockResponse response) throws InterruptedException {
        server.enqueue(response);
        Result result = new Result();
        // A full URL is passed, so the path is /full/url regardless of the /api/ base set in init.
        JsonUrlRequest.getInstance().request(server.url("/full/url").toString(), "{\"q\":1}", headers(), result);
        result.await();
        // takeRequest blocks until a request arrives; with one enqueued response per call,
        // requests and results pair up in order.
        lastRequest = server.takeRequest();
        return result;
    }

    @Test
    public void jsonUrlRequestPostsJsonAndGivesCodeOneToOnSuccess() throws Exception {
        Result result = jsonUrl(new MockResponse().setBody("{\"code\":1,\"message\":\"ok\",\"data\":{\"a\":[1,2]}}"));

        assertEquals(RequestCode.Success, result.code);
        assertEquals("ok", result.message);
        assertEquals("{\"a\":[1,2]}", result.data);
        RecordedRequest request = lastRequest;
        assertEquals("POST", request.getMethod());
        assertEquals("/full/url", request.getPath());
        assertEquals("{\"q\":1}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("t1", request.getHeader("token"));
    }

    @Test
    public void jsonUrlRequestFailures() throws Exception {
        // A well-formed body with code 0 fails and carries the server's message.
        Result otherCode = jsonUrl(new MockResponse().setBody("{\"code\":0,\"message\":\"no such user\",\"data\":null}"));
        assertEquals(RequestCode.Failed, otherCode.code);
        assertEquals("no such user", otherCode.message);

        Result httpError = jsonUrl(new MockResponse().setResponseCode(500).setBody("{\"code\":0}"));
        assertEquals(RequestCode.Failed, httpError.code);
        // Here the HTTP status decides the outcome, and the message is Server Error rather than
        // anything taken from the body.
        assertEquals("Server Error", httpError.message);

        Result wrongShape = jsonUrl(new MockResponse().setBody("[1,2]"));
        assertEquals(RequestCode.Failed, wrongShape.code);
        assertNull(wrongShape.data);

        Result unreachable = new Result();
        JsonUrlRequest.getInstance().request("http://127.0.0.1:1/closed", "{}", headers(), unreachable);
        assertEquals(RequestCode.Failed, unreachable.await().code);
        assertEquals("[网络异常]", unreachable.message);
    }

    @Test
    public void jsonPathRequestPostsUnderTheBaseUrl() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":1,\"message\":\"ok\",\"data\":\"text\"}"));
        Result result = new Result();
        JsonPathRequest.getInstance().request("user/info", "{\"id\":7}", headers(), result);

        assertEquals(RequestCode.Success, result.await().code);
        // A string data field is handed over in its JSON form, with the quotes included.
        assertEquals("\"text\"", result.data);
        RecordedRequest request = server.takeRequest();
        // The relative path user/info resolves against the base URL, giving /api/user/info.
        assertEquals("/api/user/info", request.getPath());
        assertEquals("{\"id\":7}", request.getBody().readUtf8());
    }

    @Test
    public void formRequestPostsFieldsAndReadsTheState() throws Exception {
        // FormRequest reads code and message from the nested state object, not from the top level.
        server.enqueue(new MockResponse().setBody("{\"state\":{\"code\":1,\"message\":\"ok\"},\"data\":[{\"n\":1}]}"));
        Map<String, String> fields = new HashMap<>();
        fields.put("name", "a b");
        Result result = new Result();
        FormRequest.getInstance().request("form/send", fields, headers(), result);

        assertEquals(RequestCode.Success, result.await().code);
        assertEquals("ok", result.message);
        assertEquals("[{\"n\":1}]", result.data);
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/form/send", request.getPath());
        // The space in a b is encoded as %20, not +.
        assertEquals("name=a%20b", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));

        // A state code of 2 is a failure carrying the state message. Each takeRequest below drains
        // its request so the shared server stays in step.
        server.enqueue(new MockResponse().setBody("{\"state\":{\"code\":2,\"message\":\"closed\"},\"data\":{}}"));
        Result failed = new Result();
        FormRequest.getInstance().request("form/send", fields, headers(), failed);
        assertEquals(RequestCode.Failed, failed.await().code);
        assertEquals("closed", failed.message);
        server.takeRequest();

        // A body with no data field still succeeds on state code 1.
        server.enqueue(new MockResponse().setBody("{\"state\":{\"code\":1,\"message\":\"sent\"}}"));
        Result noData = new Result();
        FormRequest.getInstance().request("form/send", fields, headers(), noData);
        assertEquals(RequestCode.Success, noData.await().code);
        assertEquals("sent", noData.message);
        server.takeRequest();

        // A body without a state object fails.
        server.enqueue(new MockResponse().setBody("[1,2]"));
        Result wrongShape = new Result();
        FormRequest.getInstance().request("form/send", fields, headers(), wrongShape);
        assertEquals(RequestCode.Failed, wrongShape.await().code);
        server.takeRequest();
    }
}
