/*
 * Tests the RequestManager bridge module and HttpRequest against a MockWebServer that answers from
 * a queue of canned responses. Before each test the API base is pointed at the server's /api path,
 * and the static common headers and token are cleared because they outlive a single test. Each
 * request enqueues its response first, then calls the module and waits, and take() reads what the
 * server received.
 */
package com.elvevan.router.net;

import com.alibaba.fastjson.JSON;
import com.elvevan.router.AppTestBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.JsSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpReactModuleTest extends AppTestBase {
    @Rule
    public MockWebServer server = new MockWebServer();
    private String base;

    @Before
    public void initWithUrl() throws Exception {
        base = server.url("/api").toString();
        assertEquals(true, js.call("RequestManager", "initWithUrl", base, null).await(5000).value);
        HttpRequest.setCommonHeaders(null);
        HttpRequest.setToken(null);
    }

    private RecordedRequest take() throws InterruptedException {
        // Gives null if no request arrives within five seconds, so a request that was never sent
        // fails at the next assertion instead of hanging.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private JsSide.Call requestApi(String uri, String method, String params, String headers, int httpCode, String body) throws Exception {
        server.enqueue(new MockResponse().setResponseCode(httpCode).setBody(body));
        return js.call("RequestManager", "requestApi", uri, method, params, headers, true).await(5000);
    }

    @Test
    public void initWithUrlSetsTheApiBase() {
        // The relative path is joined to the base with one slash: "user/info" gives base +
        // "/user/info".
        assertEquals(base + "/user/info", HostManager.getUrl("user/info"));
    }

    @Test
    public void commonHeadersAndTokenGoWithLaterRequests() throws Exception {
        js.call("RequestManager", "setCommonHeaders", JSON.parseObject("{\"X-App\":\"router\",\"ver\":1}")).await(5000);
        HttpRequest.setToken("tok");
        requestApi("/ping", "GET", null, null, 200, "{\"code\":0,\"msg\":\"\",\"data\":1}");
        RecordedRequest request = take();
        assertEquals("router", request.getHeader("X-App"));
        // The JSON number 1 from the common headers reaches the request as "1.0", while the
        // per-request header below keeps 2 as "2".
        assertEquals("1.0", request.getHeader("ver"));
        assertEquals("Bearer tok", request.getHeader("Authorization"));
    }

    @Test
    public void accessTokenIsReturnedInAMap() throws Exception {
        HttpRequest.setToken("tok-7");
        assertEquals("{\"token\":\"tok-7\"}", JSON.toJSONString(js.call("RequestManager", "getAccessToken").await(5000).value));
    }

    @Test
    public void requestApiRoutesEachMethodWithStringValues() throws Exception {
        String ok = "{\"code\":0,\"msg\":\"\",\"data\":{\"id\":3}}";
        assertEquals(ok, requestApi("/list?sort=asc", "GET", "{\"page\":1}", "{\"ver\":2}", 200, ok).value);
        RecordedRequest get = take();
        // Params are added after the query already in the URI with "&": /list?sort=asc plus page 1
        // becomes /api/list?sort=asc&page=1.
        assertEquals("/api/list?sort=asc&page=1", get.getPath());
        assertEquals("2", get.getHeader("ver"));
        requestApi("/form", "POST", "{\"page\":1,\"all\":true}", null, 200, ok);
        RecordedRequest post = take();
        assertEquals("POST", post.getMethod());
        // The order of the form fields is not fixed, so both orders are accepted.
        assertTrue(post.getBody().readUtf8().matches("(page=1&all=true|all=true&page=1)"));
        requestApi("/json", "post_json", "{\"page\":1}", null, 200, ok);
        // post_json sends the params string as the raw JSON body; PUT below is form-encoded and
        // DELETE sends JSON.
        assertEquals("{\"page\":1}", take().getBody().readUtf8());
        requestApi("/item", "PUT", "{\"name\":\"a\"}", null, 200, ok);
        RecordedRequest put = take();
        assertEquals("PUT name=a", put.getMethod() + " " + put.getBody().readUtf8());
        requestApi("/item", "DELETE", "{\"id\":3}", null, 200, ok);
        RecordedRequest delete = take();
        assertEquals("DELETE {\"id\":3}", delete.getMethod() + " " + delete.getBody().readUtf8());
    }

    @Test
    public void requestApiEnvelopeRules() throws Exception {
        // A body code of 200, like 0 above, is success and the body is answered unchanged; a body
        // code of 500 on HTTP 200 gives a string whose status and code are both 500.
        assertEquals("{\"code\":200,\"data\":\"plain\"}",
                requestApi("/a", "GET", null, null, 200, "{\"code\":200,\"data\":\"plain\"}").value);
        assertEquals("{status:500,code: 500, message: 'busy'}",
                requestApi("/a", "GET", null, null, 200, "{\"code\":500,\"msg\":\"busy\"}").value);
        // With HTTP 404 the status is the HTTP code and code is the body's own 40400.
        assertEquals("{status:404,code: 40400, message: 'none'}",
                requestApi("/a", "GET", null, null, 404, "{\"code\":40400,\"msg\":\"none\"}").value);
        // A body that is not JSON gives only the HTTP code, with the body text as message and no
        // status key.
        assertEquals("{code: 502, message: 'Bad Gateway'}",
                requestApi("/a", "GET", null, null, 502, "Bad Gateway").value);
        // The apostrophe must not break the single-quoted message, so the answer still parses to
        // "it's down".
        assertEquals("it's down", JSON.parseObject((String) requestApi("/a", "GET", null, null, 503, "it's down").value)
                .getString("message"));
    }

    @Test
    public void requestApiWithoutATargetClassAnswersNull() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"data\":{\"id\":3}}"));
        CompletableFuture<Object> result = new CompletableFuture<>();
        // With no target class the callback gets null even though the body has data; the future
        // also completes on error, so a failure shows as a mismatch rather than a timeout.
        HttpRequest.requestApi("GET", "/a", (Map<String, String>) null, null, false, null, new INetCallBack<Object>() {
            @Override
            public void onResponse(Object response) {
                result.complete(String.valueOf(response));
            }

            @Override
            public void onError(Exception e, int status) {
                result.complete(e);
            }
        });
        assertEquals("null", result.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void requestHttpResolvesTheBodyAndRejectsErrors() throws Exception {
        server.enqueue(new MockResponse().setBody("pong"));
        // requestHttp answers the raw body with no envelope, and its GET params become the query.
        assertEquals("pong", js.call("RequestManager", "requestHttp", "GET", "/ping", "{\"a\":\"1\"}", null).await(5000).value);
        assertEquals("/api/ping?a=1", take().getPath());
        server.enqueue(new MockResponse().setBody("posted"));
        assertEquals("posted", js.call("RequestManager", "requestHttp", "POST", base + "/p", "{\"a\":2}", null).await(5000).value);
        assertEquals("a=2", take().getBody().readUtf8());
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        JsSide.Call failed = js.call("RequestManager", "requestHttp", "POSTJSON", base + "/p", "{}", null).await(5000);
        // HTTP 404 rejects the call with code -1 and a message holding the HTTP code and body.
        assertEquals("-1 {code: 404, message: 'missing'}", failed.code + " " + failed.message);
    }

    @Test
    public void uploadFileSendsAMultipartWithParametersAndToken() throws Exception {
        File file = File.createTempFile("photo", ".txt");
        Files.write(file.toPath(), "picture".getBytes());
        HttpRequest.setToken("tok");
        server.enqueue(new MockResponse().setBody("/files/a.txt"));
        // Params go into the query (dir=feedback) and the next JSON into multipart fields, and the
        // answer is a JSON string whose result is the server's body.
        assertEquals("/files/a.txt", JSON.parseObject((String) js.call("RequestManager", "uploadFile", "/upload", "file://" + file.getPath(),
                "{\"dir\":\"feedback\"}", "{\"note\":\"hi\"}", "text/plain", "file", "a.txt").await(5000).value).getString("result"));
        RecordedRequest request = take();
        String body = request.getBody().readUtf8();
        assertEquals("/api/upload?dir=feedback", request.getPath());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        assertTrue(body.contains("name=\"note\"") && body.contains("hi") && body.contains("filename=\"a.txt\"") && body.contains("picture"));
    }
}
