package jp.co.dalvalix.androidwebrequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dalvalix.androidwebrequest.handler.DownloadHandler;
import jp.co.dalvalix.androidwebrequest.handler.UploadHandler;
import jp.co.dalvalix.androidwebrequest.primitive.ByteArray;

/** Drives AndroidWebRequest as Unity does, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AndroidWebRequestTest
{
    /**
     * Byte i holds i cast to byte, so the values repeat every 256 and a lost or reordered chunk
     * changes the compared array.
     */
    private static final byte[] FILE = new byte[5000];
    static {
        for (int i = 0; i < FILE.length; ++i) FILE[i] = (byte)i;
    }

    private HttpServer server;
    private String base;
    /** One line a request the server got: "METHOD path", then the headers and body asked for. */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /** "path Authorization" a request the server got. */
    private final List<String> auths = new CopyOnWriteArrayList<>();
    /**
     * Lets /stream write its second 100 bytes. A JUnit test gets a fresh instance, so each latch
     * serves one test only.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once /held has read the request, so the abort test knows the server holds it.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * Lets /held answer. Until then the client waits with no response.
     */
    private final CountDownLatch respond = new CountDownLatch(1);
    /** Path to the Location of a 302; an empty one sends no Location. */
    private final Map<String, String> redirects = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port; getAddress then reports the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each exchange on its own thread, so a handler waiting on a latch does
        // not stop the server taking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            final String path = ex.getRequestURI().getPath();
            // Reads the whole request body before any reply, and the default branch echoes it
            // back.
            final byte[] body = ex.getRequestBody().readAllBytes();
            // getFirst returns null for an absent header, which is why the expected lines read
            // "cookie=null" and the like.
            seen.add(ex.getRequestMethod() + " " + path + " cookie=" + ex.getRequestHeaders().getFirst("Cookie")
                    + " type=" + ex.getRequestHeaders().getFirst("Content-Type")
                    + " token=" + ex.getRequestHeaders().getFirst("X-Token")
                    + " body=" + new String(body, StandardCharsets.UTF_8));
            auths.add(path + " " + ex.getRequestHeaders().getFirst("Authorization"));
            if (path.equals("/file")) {
                // Two add calls send X-Multi twice, so the client has to join both values under
                // one key.
                ex.getResponseHeaders().add("X-Multi", "a");
                ex.getResponseHeaders().add("X-Multi", "b");
                reply(ex, 200, FILE);
            } else if (path.equals("/missing")) {
                reply(ex, 404, "not here".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/unchanged")) {
                // With an empty body, reply passes -1 and the 304 goes out with no body at all.
                reply(ex, 304, new byte[0]);
            } else if (path.equals("/held")) {
                // answers once the test lets it
                arrived.countDown();
                try { respond.await(); } catch (InterruptedException ignored) { }
                reply(ex, 200, FILE);
            } else if (path.equals("/stream")) {
                // Length 0 makes the server use chunked encoding with no Content-Length, which is
                // why the abort test expects contentLength to stay -1.
                ex.sendResponseHeaders(200, 0);
                final OutputStream out = ex.getResponseBody();
                out.write(FILE, 0, 100);
                // Flushing sends the first 100 bytes before the handler blocks, so the client can
                // deliver a chunk while the rest is held back.
                out.flush();
                try { release.await(); } catch (InterruptedException ignored) { }
                out.write(FILE, 100, 100);
                out.close();
            } else if (redirects.containsKey(path)) {
                // An empty map value sends a 302 with no Location header.
                if (!redirects.get(path).isEmpty()) {
                    ex.getResponseHeaders().set("Location", redirects.get(path));
                }
                reply(ex, 302, new byte[0]);
            } else {
                reply(ex, 200, body);
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        // Releasing both latches first lets any handler still blocked return, and stop(0) then
        // closes the server without waiting.
        release.countDown();
        respond.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException
    {
        // -1 means no body and no Content-Length. Any other value sets Content-Length to the
        // body's size, 5000 for FILE.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static void sleep(long millis)
    {
        try { Thread.sleep(millis); } catch (InterruptedException ignored) { }
    }

    /**
     * Records every DownloadHandler callback for the test to check later. The fields are volatile
     * and receiveData is synchronized because the test thread reads what the callbacks wrote.
     */
    private static final class Collector implements DownloadHandler
    {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final CountDownLatch firstChunk = new CountDownLatch(1);
        /**
         * Starts at -1 so a test can tell when no length was reported.
         */
        volatile long contentLength = -1;
        volatile int chunks;
        volatile boolean completed;

        @Override public void receiveContentLength(long contentLength) { this.contentLength = contentLength; }
        @Override public synchronized boolean receiveData(ByteArray byteArray, int length)
        {
            body.write(byteArray.bytes, 0, length);
            ++chunks;
            firstChunk.countDown();
            return true;
        }
        @Override public void completeContent() { completed = true; }
        String text() { return new String(body.toByteArray(), StandardCharsets.UTF_8); }
    }

    private static UploadHandler upload(final String contentType, final String data)
    {
        return new UploadHandler() {
            @Override public String getContentType() { return contentType; }
            @Override public byte[] getData() { return data.getBytes(StandardCharsets.UTF_8); }
        };
    }

    private AndroidWebRequest request(String method, String path, DownloadHandler handler)
    {
        final AndroidWebRequest request = new AndroidWebRequest();
        request.setMethod(method);
        // Only paths that begin with "/" are joined to base. Anything else, such as "not a url",
        // is passed on as given.
        request.setUrl(path.startsWith("/") ? base + path : path);
        request.setDownloadHandler(handler);
        return request;
    }

    /** Sends and polls isDone as Unity does each frame. */
    private static AndroidWebRequest send(AndroidWebRequest request)
    {
        request.sendWebRequest();
        return poll(request);
    }

    private static AndroidWebRequest poll(AndroidWebRequest request)
    {
        // Waits at most 1000 frames of 16 ms, about 16 seconds, and then the assert fails the
        // test.
        for (int frame = 0; !request.isDone() && frame < 1000; ++frame) {
            sleep(16);
        }
        assertTrue("request did not finish", request.isDone());
        return request;
    }

    // job 1
    @Test
    public void downloadGivesCodeHeadersAndBodyInChunks()
    {
        final Collector collector = new Collector();
        final AndroidWebRequest request = request("GET", "/file", collector);
        // Before sending, the request reports an empty error, code -1, an empty header value, the
        // URL as set and no upload progress.
        assertEquals("", request.getError());
        assertFalse(request.isDone() || request.isHttpError() || request.isNetworkError());
        assertEquals(-1, request.getResponseCode());
        assertEquals("", request.getResponseHeader("Content-Length"));
        assertEquals(base + "/file", request.getUrl());
        assertEquals(0f, request.getUploadProgress(), 0f);

        send(request);
        assertEquals(200, request.getResponseCode());
        assertFalse(request.isHttpError() || request.isNetworkError());
        // Header lookups ignore case: "content-length" and "X-MULTI" find what the server sent
        // under other casing.
        assertEquals("5000", request.getResponseHeader("content-length"));
        final String multi = request.getResponseHeader("X-MULTI");
        assertTrue(multi, multi.equals("a,b") || multi.equals("b,a"));
        final HTTPHeader.Array array = request.getResponseHeadersArray();
        // The JDK server writes header names with only their first letter in upper case, and the
        // array keeps that casing, so the key searched for is "Content-length".
        assertEquals("5000", array.values[Arrays.asList(array.keys).indexOf("Content-length")]);
        assertEquals(5000, collector.contentLength);
        assertArrayEquals(FILE, collector.body.toByteArray());
        // All 5000 bytes must arrive over at least three receiveData calls.
        assertTrue(collector.chunks >= 3);
        assertTrue(collector.completed);
    }

    // job 2: the handler's Content-Type, else application/octet-stream; the caller's header wins.
    @Test
    public void uploadSendsBodyWithContentType()
    {
        final AndroidWebRequest post = request("POST", "/echo", new Collector());
        post.setUploadHandler(upload("text/plain", "one"));
        // Upload progress reads 1 once the request is done.
        assertEquals(1f, send(post).getUploadProgress(), 0f);

        final AndroidWebRequest empty = request("PUT", "/echo", new Collector());
        // An empty Content-Type from the handler gives application/octet-stream on the wire, as
        // the second expected line shows.
        empty.setUploadHandler(upload("", "two"));
        send(empty);

        final AndroidWebRequest own = request("PUT", "/echo", new Collector());
        own.setUploadHandler(upload(null, "three"));
        // A null handler type plus the caller's own header gives application/json, the caller's
        // value.
        own.setRequestHeader("Content-Type", "application/json");
        send(own);

        assertEquals(Arrays.asList(
                "POST /echo cookie=null type=text/plain token=null body=one",
                "PUT /echo cookie=null type=application/octet-stream token=null body=two",
                "PUT /echo cookie=null type=application/json token=null body=three"), seen);
    }

    // job 3
    @Test
    public void requestHeadersAreKeptCaseInsensitiveAndSent()
    {
        final Collector collector = new Collector();
        final AndroidWebRequest request = request("GET", "/echo", collector);
        request.setRequestHeader("X-Token", "abc");
        assertEquals("abc", request.getRequestHeader("x-TOKEN"));
        // An unset header reads as "", not null.
        assertEquals("", request.getRequestHeader("X-Unset"));
        send(request);

        // Keys are lower-cased the same in every locale: a Turkish one must not make "cookıe".
        final Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            final AndroidWebRequest turkish = request("GET", "/echo", new Collector());
            turkish.setRequestHeader("COOKIE", "k=v");
            send(turkish);
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals(Arrays.asList(
                "GET /echo cookie=null type=null token=abc body=",
                "GET /echo cookie=k=v type=null token=null body="), seen);
    }

    /**
     * Chains four redirects, each with a different Location form: absolute URL, scheme-relative
     * "//host:port/c", absolute path "/d/", and relative "./e". A limit of 4 reaches /d/./e, and a
     * limit of 3 stops before it.
     */
    private AndroidWebRequest redirectChain(int limit)
    {
        final int port = server.getAddress().getPort();
        redirects.put("/a", base + "/b");
        redirects.put("/b", "//127.0.0.1:" + port + "/c");
        redirects.put("/c", "/d/");
        redirects.put("/d/", "./e");
        final AndroidWebRequest request = request("GET", "/a", new Collector());
        request.setRequestHeader("Cookie", "k=v");
        request.setRedirectLimit(limit);
        return send(request);
    }

    // job 4: each Location form, with the Cookie on the first hop only.
    @Test
    public void redirectsAreFollowedToTheFinalUrl()
    {
        final AndroidWebRequest request = redirectChain(4);
        assertEquals(200, request.getResponseCode());
        // "./e" is resolved against /d/ and the dot segment is kept, both in getUrl and in the
        // path the server got.
        assertEquals(base + "/d/./e", request.getUrl());
        assertEquals(Arrays.asList(
                "GET /a cookie=k=v type=null token=null body=",
                "GET /b cookie=null type=null token=null body=",
                "GET /c cookie=null type=null token=null body=",
                "GET /d/ cookie=null type=null token=null body=",
                "GET /d/./e cookie=null type=null token=null body="), seen);
    }

    // job 4: one redirect more than the limit fails; a negative limit has none.
    @Test
    public void redirectLimit()
    {
        final AndroidWebRequest limited = redirectChain(3);
        assertTrue(limited.isNetworkError());
        assertEquals("Redirect limit exceeded", limited.getError());
        // Four requests reach the server, /a, /b, /c and /d/. The fourth redirect goes past limit
        // 3, so /d/./e is never asked for.
        assertEquals(4, seen.size());

        // With -1 the same chain has no limit and ends at the 200.
        final AndroidWebRequest unlimited = redirectChain(-1);
        assertFalse(unlimited.isNetworkError());
        assertEquals(200, unlimited.getResponseCode());
    }

    // job 4: a redirect with no Location is a network error; a 304 Not Modified is an answer.
    @Test
    public void redirectWithoutLocationIsANetworkError()
    {
        redirects.put("/nowhere", "");
        final AndroidWebRequest request = send(request("GET", "/nowhere", new Collector()));
        assertTrue(request.isNetworkError());
        assertEquals("redirect location is not specified. HTTP response code : 302", request.getError());

        final Collector collector = new Collector();
        // A 304 counts as an answer: no error flag, and the download handler is still told the
        // content is complete.
        final AndroidWebRequest unchanged = send(request("GET", "/unchanged", collector));
        assertEquals(304, unchanged.getResponseCode());
        assertFalse(unchanged.getError(), unchanged.isNetworkError() || unchanged.isHttpError());
        assertTrue(collector.completed);
    }

    // job 4: Authorization follows a redirect on the same origin only.
    @Test
    public void authorizationIsNotSentToAnotherHost()
    {
        redirects.put("/here", "/there");
        redirects.put("/there", "http://localhost:" + server.getAddress().getPort() + "/echo");
        final AndroidWebRequest request = request("GET", "/here", new Collector());
        request.setRequestHeader("Authorization", "Bearer t");
        request.setRedirectLimit(2);
        send(request);
        assertEquals(Arrays.asList("/here Bearer t", "/there Bearer t", "/echo null"), auths);
    }

    // job 9: the redirects of one run leave the caller's settings as they were.
    @Test
    public void resendStartsFromTheCallersSettings()
    {
        final AndroidWebRequest request = redirectChain(4);
        // The Cookie the caller set is still readable after the redirects, even though only the
        // first hop sent it.
        assertEquals("k=v", request.getRequestHeader("cookie"));
        seen.clear();
        send(request);
        assertEquals(base + "/d/./e", request.getUrl());
        // The second send starts at /a again with the Cookie, not at the last URL of the first
        // run.
        assertEquals("GET /a cookie=k=v type=null token=null body=", seen.get(0));
    }

    // job 8: with no handlers the code and headers still come.
    @Test
    public void noHandlersStillGiveCodeAndHeaders()
    {
        final AndroidWebRequest request = request("GET", "/file", null);
        // Both null paths are covered: a null handler given to the setter, then the explicit
        // clearing call.
        request.setDownloadHandlerNull();
        send(request);
        assertFalse(request.getError(), request.isNetworkError());
        assertEquals(200, request.getResponseCode());
        assertEquals("5000", request.getResponseHeader("Content-Length"));
    }

    // job 5
    @Test
    public void slowServerEndsAsTimeout()
    {
        final AndroidWebRequest request = request("GET", "/held", new Collector());
        // /held does not answer until teardown releases respond, so this request can only end
        // through the timeout.
        request.setTimeout(1);
        send(request);
        assertTrue(request.isNetworkError());
        assertEquals("Request timeout", request.getError());
    }

    // job 6
    @Test
    public void abortBeforeSendAndWhileRunning() throws InterruptedException
    {
        final Collector before = new Collector();
        final AndroidWebRequest early = request("GET", "/file", before);
        // Abort before sendWebRequest: the request ends with the abort error, nothing reaches the
        // server and no data comes.
        early.abort();
        send(early);
        assertTrue(early.isNetworkError());
        assertEquals("Abort() called", early.getError());
        assertEquals(0, before.chunks);
        assertTrue(seen.isEmpty());

        final Collector waiting = new Collector();
        final AndroidWebRequest held = request("GET", "/held", waiting);
        held.sendWebRequest();
        // Aborts only once the server holds the request, then lets it answer. The body it sends
        // must not reach the handler.
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        held.abort();
        respond.countDown();
        assertEquals("Abort() called", poll(held).getError());
        assertEquals(0, waiting.chunks);

        final Collector during = new Collector();
        final AndroidWebRequest running = request("GET", "/stream", during);
        running.sendWebRequest();
        // Aborts after the first chunk has arrived. The release then lets the server finish, but
        // only those 100 bytes are kept and completeContent is never called.
        assertTrue(during.firstChunk.await(20, TimeUnit.SECONDS));
        running.abort();
        release.countDown();
        poll(running);
        assertEquals("Abort() called", running.getError());
        assertEquals(100, during.body.size());
        assertFalse(during.completed);
        // A chunked response has no Content-Length, so none is reported.
        assertEquals(-1, during.contentLength);
    }

    // job 7: an HTTP error is no network error and its body comes from the error stream.
    @Test
    public void httpErrorGivesCodeAndBody()
    {
        final Collector collector = new Collector();
        final AndroidWebRequest request = send(request("GET", "/missing", collector));
        assertEquals(404, request.getResponseCode());
        assertTrue(request.isHttpError());
        assertFalse(request.isNetworkError());
        assertEquals("not here", collector.text());
        assertTrue(collector.completed);
    }

    // job 7: a refused connection, a bad URL and an empty method are network errors.
    @Test
    public void failuresBeforeAResponseAreNetworkErrors() throws IOException
    {
        final int closedPort;
        // Binding a socket and closing it right away gives a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        final AndroidWebRequest refused = send(request("GET", "http://127.0.0.1:" + closedPort + "/", new Collector()));
        assertTrue(refused.isNetworkError());
        assertTrue(refused.getError(), refused.getError().contains("Connection refused"));

        final AndroidWebRequest badUrl = send(request("GET", "not a url", new Collector()));
        assertTrue(badUrl.isNetworkError());
        // The message is the one java.net.URL gives for a string with no scheme.
        assertEquals("no protocol: not a url", badUrl.getError());

        // An empty method fails before any connection: no response code and no request in seen.
        final AndroidWebRequest noMethod = send(request("", "/echo", new Collector()));
        assertTrue(noMethod.isNetworkError());
        assertEquals("Invalid HTTP method: ", noMethod.getError());
        assertFalse(noMethod.isHttpError());
        assertEquals(-1, noMethod.getResponseCode());
        assertTrue(seen.isEmpty());
    }

    // the rule the response headers rest on: one pair a key whatever its case.
    @Test
    public void httpHeaderKeepsOnePairAKey()
    {
        final HTTPHeader header = new HTTPHeader();
        header.put("Accept", "x");
        // A key that differs only in case replaces the value and the stored key. "accept" then
        // replaces "Accept", as the array checks below show.
        header.put("accept", "y");
        header.put("Cookie", "c");
        assertEquals("y", header.get("ACCEPT"));
        assertEquals(2, header.keySet().size());
        header.remove("COOKIE");
        assertFalse(header.containsKey("cookie"));
        final HTTPHeader.Array array = new HTTPHeader.Array(header);
        assertArrayEquals(new String[] {"accept"}, array.keys);
        assertArrayEquals(new String[] {"y"}, array.values);
    }
}
