/*
 * Runs under Robolectric against a local HttpServer that TestSupport starts for each test,
 * answering each path with the bytes stored in bodies and recording each request body in requests.
 * The HttpRequest tests build a request with a fixed URL and a listener that writes one line per
 * callback into results, then check routing, filtering and destroy behaviour from those lines. The
 * downloader test drives downloads from a background thread while checking that progress arrives
 * on the main looper. The JSON tests check how each parse and serialize family treats null,
 * numbers, booleans and wrong input.
 */
package cc.bratalio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cc.bratalio.android.http.HttpParams;
import cc.bratalio.android.http.HttpRequest;
import cc.bratalio.android.http.HttpResult;
import cc.bratalio.android.http.ProgressHttpDownloader;
import cc.bratalio.android.util.JSONUtils;

import com.sun.net.httpserver.HttpServer;
import com.weltarex.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpLibraryTest {
    /**
     * Keyed by request path; a test stores the reply here before submitting.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * One line per listener callback, such as "success user.get {name=a}" or "failure E01 busy".
     */
    private final List<String> results = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.serve(bodies, requests);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpRequest request(final String url) {
        // getUrl ignores the params, so every submit goes to the given URL.
        HttpRequest request = new HttpRequest() {
            @Override
            public String getUrl(HttpParams httpParams) {
                return url;
            }
        };
        request.setOnHttpResultListener(new HttpRequest.OnHttpResultListener() {
            @Override
            public void onSuccess(String wsid, Object data, HttpParams httpParams) {
                results.add("success " + wsid + " " + data);
            }

            @Override
            public void onException(String wsid, String resultCode, String resultMsg, HttpParams httpParams) {
                results.add("exception " + resultCode);
            }

            @Override
            public void onFailure(String wsid, String resultCode, String resultMsg, HttpParams httpParams) {
                results.add("failure " + resultCode + " " + resultMsg);
            }
        });
        return request;
    }

    /** Submits to the path answering the reply and gives back what the listener got. */
    private String submit(HttpRequest request, String reply) throws Exception {
        bodies.put("/ws", reply.getBytes("UTF-8"));
        // Counted before submitting so the wait ends on this request and not an earlier one.
        int before = requests.size();
        results.clear();
        request.submit("user.get", new HashMap<String, String>());
        TestSupport.await(() -> requests.size() > before);
        // Gives the main looper time to deliver the callback; null comes back when none was
        // delivered, as with a filter or after onDestroy.
        TestSupport.runFor(200);
        return results.isEmpty() ? null : results.get(0);
    }

    @Test
    public void submitPostsTheFormAndRoutesEachReply() throws Exception {
        HttpRequest request = request(TestSupport.url(server, "/ws"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "1");
        bodies.put("/ws", "{\"result_code\":\"0\",\"data\":{\"name\":\"a\"}}".getBytes("UTF-8"));
        request.submit("user.get", params);
        TestSupport.await(() -> !results.isEmpty());
        assertEquals("success user.get {name=a}", results.get(0));
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : requests.get(0).split("&")) {
            // The recorded body is split into form pairs; the server is expected to see wsid and
            // dataPost, with the params as JSON.
            form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        assertEquals("user.get", form.get("wsid"));
        assertEquals("{\"page\":\"1\"}", form.get("dataPost"));

        // Asserted routing: a non-zero result_code with result_msg reaches onFailure, code L16 and
        // a non-JSON body give exceptions L16 and L15, and a path with no stored body gives L14.
        assertEquals("failure E01 busy", submit(request, "{\"result_code\":\"E01\",\"result_msg\":\"busy\"}"));
        assertEquals("exception L16", submit(request, "{\"result_code\":\"L16\"}"));
        assertEquals("exception L15", submit(request, "<html>oops</html>"));
        assertEquals("exception L14", submit(request(TestSupport.url(server, "/missing")), ""));

        // A filter returning true keeps the result from the listener: code 0 yields no callback,
        // while E02 still reaches onFailure with a null message.
        request.setOnHttpResultFilter(new HttpRequest.OnHttpResultFilter() {
            @Override
            public boolean doFilter(HttpResult httpResult) {
                return "0".equals(httpResult.getResultCode());
            }
        });
        assertNull(submit(request, "{\"result_code\":\"0\"}"));
        assertEquals("failure E02 null", submit(request, "{\"result_code\":\"E02\"}"));
        // After onDestroy no callback is delivered at all.
        request.onDestroy();
        assertNull(submit(request, "{\"result_code\":\"E02\"}"));
    }

    @Test
    public void refusedConnectionIsALocalException() throws Exception {
        // Binding and closing frees a port with nothing listening, so the connection is refused
        // and L11 is expected.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        request("http://127.0.0.1:" + closed.getLocalPort() + "/ws").submit("user.get", new HashMap<String, String>());
        TestSupport.await(() -> !results.isEmpty());
        assertEquals("exception L11", results.get(0));
    }

    @Test
    public void userInfoIsMergedOverParams() {
        HttpParams httpParams = new HttpParams();
        httpParams.setWsid("user.get");
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "1");
        params.put("token", "old");
        httpParams.setParams(params);
        // The token from userInfo must replace the one in params; the second pair's JSON is
        // compared as a map so key order does not matter.
        httpParams.setUserInfo(new HashMap<String, String>(Map.of("token", "new")));
        List<NameValuePair> pairs = new HttpRequest().onBuildParamPairs(httpParams);
        assertEquals("user.get", pairs.get(0).getValue());
        assertEquals(JSONUtils.toMap("{\"id\":\"1\",\"token\":\"new\"}"), JSONUtils.toMap(pairs.get(1).getValue()));
    }

    @Test
    public void downloaderCopiesWithProgressOnTheMainThread() throws Exception {
        final byte[] body = TestSupport.bytes(50000);
        bodies.put("/big", body);
        bodies.put("/tiny", new byte[32]);
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        ProgressHttpDownloader downloader = new ProgressHttpDownloader();
        downloader.setOnProgressUpdateListener(new ProgressHttpDownloader.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(String uri, int value) {
                // Fails the test unless the listener runs on the main looper, while the download
                // itself runs on the thread started below.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                progress.add(value);
            }
        });
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // done[0] marks that the download returned and done[1] holds what it returned; an array
        // lets the lambda write them.
        final boolean[] done = new boolean[2];
        new Thread(() -> {
            done[1] = downloader.downloadToLocalStreamByUrl(TestSupport.url(server, "/big"), out);
            done[0] = true;
        }).start();
        TestSupport.await(() -> done[0]);
        // Drains progress updates still queued on the main looper before the last one is checked
        // for 100.
        TestSupport.runFor(100);
        assertTrue(done[1]);
        assertArrayEquals(body, out.toByteArray());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        // A 32-byte body, a stream that throws on write and a refused connection are each expected
        // to give false rather than an exception.
        assertFalse(downloader.downloadToLocalStreamByUrl(TestSupport.url(server, "/tiny"), new ByteArrayOutputStream()));
        bodies.put("/small", new byte[100]);
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        assertFalse(downloader.downloadToLocalStreamByUrl(TestSupport.url(server, "/small"), full));
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertFalse(downloader.downloadToLocalStreamByUrl("http://127.0.0.1:" + closed.getLocalPort() + "/", new ByteArrayOutputStream()));
    }

    @Test
    public void jsonUtilsParseFamilies() {
        String json = "{\"n\":1,\"s\":\"x\",\"z\":null,\"o\":{\"b\":true},\"l\":[1,{\"k\":\"v\"}]}";
        Map map = JSONUtils.toMap(json);
        assertEquals(1, map.get("n"));
        // toMap turns null into an empty string, the Original family keeps null, and the Simple
        // family turns numbers and booleans into strings.
        assertEquals("", map.get("z"));
        assertEquals(true, ((Map) map.get("o")).get("b"));
        assertEquals("v", ((Map) ((List) map.get("l")).get(1)).get("k"));
        Map original = JSONUtils.toOriginalMap(json);
        assertTrue(original.containsKey("z"));
        assertNull(original.get("z"));
        Map simple = JSONUtils.toSimpleMap(json);
        assertEquals("1", simple.get("n"));
        assertEquals("true", ((Map) simple.get("o")).get("b"));
        assertEquals(Arrays.asList(1, ""), JSONUtils.toList("[1,null]"));
        assertEquals(Arrays.asList(1, null), JSONUtils.toOriginalList("[1,null]"));
        assertEquals(Arrays.asList("1", ""), JSONUtils.toSimplelList("[1,null]"));
        assertEquals(Map.of("a", "1"), JSONUtils.json2map("{\"a\":1}"));
        assertEquals("2", JSONUtils.json2maplist("[{\"a\":2}]").get(0).get("a"));

        // Input of the wrong shape or malformed JSON gives null instead of throwing.
        assertNull(JSONUtils.toMap("[1]"));
        assertNull(JSONUtils.toMap("{bad"));
        assertNull(JSONUtils.toList("{}"));
        assertNull(JSONUtils.json2map("{bad"));
        assertNull(JSONUtils.json2maplist("[1]"));
        assertNull(JSONUtils.toJson("text"));
    }

    @Test
    public void jsonUtilsSerializeFamilies() {
        Map<String, Object> inner = new HashMap<String, Object>();
        inner.put("b", true);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("n", 1);
        map.put("z", null);
        map.put("o", inner);
        map.put("l", Arrays.asList(2, null));
        // Compared after parsing back, since a HashMap's key order is not fixed.
        assertEquals(JSONUtils.toMap("{\"n\":1,\"z\":\"\",\"o\":{\"b\":true},\"l\":[2,\"\"]}"), JSONUtils.toMap(JSONUtils.toJson(map)));
        assertEquals(JSONUtils.toOriginalMap("{\"n\":1,\"z\":null,\"o\":{\"b\":true},\"l\":[2,null]}"),
                JSONUtils.toOriginalMap(JSONUtils.toOriginalJson(map)));
        assertEquals(JSONUtils.toMap("{\"n\":\"1\",\"z\":\"\",\"o\":{\"b\":\"true\"},\"l\":[\"2\",\"\"]}"),
                JSONUtils.toMap(JSONUtils.toSimpleJson(map)));
        // A list keeps its order, so the exact text can be compared.
        assertEquals("[\"2\",\"\"]", JSONUtils.toSimpleJson(Arrays.asList(2, null)));
        Map<String, Object> flat = new HashMap<String, Object>();
        flat.put("a", 1);
        flat.put("z", null);
        assertEquals(JSONUtils.json2map("{\"a\":\"1\",\"z\":\"\"}"), JSONUtils.json2map(JSONUtils.map2json(flat)));
        assertEquals("[{\"a\":\"1\"}]", JSONUtils.maplist2json(Arrays.asList(Map.of("a", 1))));
    }
}
