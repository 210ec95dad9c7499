/*
 * Tests the DroidRest builder end to end under Robolectric, pointing it at an embedded JDK
 * HttpServer on a free loopback port. Each test sets the status and body the server will reply
 * with, builds a request and passes it to send, which attaches a callback and pumps the main
 * looper until that callback fires. The server handler records the method, content type and body
 * it received, so tests can check both what went out and what came back. The fields the handler
 * touches are volatile because it runs on a server thread, not the test thread.
 */
package solutions.rty.droidrestapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the library on Robolectric against a local HTTP server that records what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class DroidRestTest {

    /**
     * Tests expect it to serialize with title before count, as in the JSON strings they compare.
     */
    public static class Item {
        public String title;
        public int count;
    }

    private HttpServer mServer;
    private String mUrl;
    /**
     * Defaults give a 200 reply with one Item; tests overwrite them before calling send.
     */
    private volatile int mStatus = 200;
    private volatile String mReply = "{\"title\":\"a\",\"count\":1}";
    private volatile String mMethod, mContentType, mBody;

    /**
     * Set only by the callback in send; a test making two sends must reset mDone and mSucceeded
     * itself.
     */
    private boolean mDone, mSucceeded;
    private Object mResult;
    private String mErrorMessage;
    private Throwable mError;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back when the URL is built.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mMethod = exchange.getRequestMethod();
            mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Lines are joined with newlines, so a trailing newline is dropped and tests compare
            // the JSON exactly.
            mBody = new BufferedReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
            byte[] reply = mReply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so multibyte replies
            // still match the header.
            exchange.sendResponseHeaders(mStatus, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/items";
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private void send(DroidRestBuilder builder) throws InterruptedException {
        builder.withCallback(new RequestResponse<Object>() {
            @Override
            public void onRequestSuccess(Object responseData) {
                mDone = mSucceeded = true;
                mResult = responseData;
            }

            @Override
            public void onRequestError(String errorMessage, Throwable throwable) {
                mDone = true;
                mErrorMessage = errorMessage;
                mError = throwable;
            }
        });
        // Up to 1000 rounds of about 10 ms, roughly ten seconds, each running queued main-looper
        // tasks so a callback posted there can fire.
        for (int i = 0; i < 1000 && !mDone; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no callback", mDone);
    }

    /**
     * An error must carry the exact expected message and a non-null throwable.
     */
    private void assertError(String message) {
        assertFalse(mSucceeded);
        assertEquals(message, mErrorMessage);
        assertNotNull(mError);
    }

    @Test
    public void getParsesObjectIntoClass() throws Exception {
        send(DroidRest.Builder().url(mUrl).GET().as(Item.class));
        assertEquals("GET", mMethod);
        Item item = (Item) mResult;
        assertEquals("a", item.title);
        assertEquals(1, item.count);
    }

    @Test
    public void getParsesArrayIntoTypedList() throws Exception {
        mReply = "[{\"title\":\"a\"},{\"title\":\"b\"},{\"title\":\"c\"}]";
        send(DroidRest.Builder().url(mUrl).GET().as(new TypeReference<List<Item>>() {}));
        @SuppressWarnings("unchecked")
        List<Item> items = (List<Item>) mResult;
        assertEquals("abc", items.stream().map(item -> item.title).collect(Collectors.joining()));
    }

    @Test
    public void postSendsBodyAsItWasAtTheCall() throws Exception {
        Item body = new Item();
        body.title = "old";
        DroidRestBuilder builder = DroidRest.Builder().url(mUrl).POST(body).as(Item.class);
        // Changing the object after POST must not reach the wire; the request holds the body as it
        // was when POST was called.
        body.title = "new";
        send(builder);
        assertEquals("POST", mMethod);
        assertEquals("application/json", mContentType);
        assertEquals("{\"title\":\"old\",\"count\":0}", mBody);
        assertEquals("a", ((Item) mResult).title);
    }

    @Test
    public void putSendsTheBodyOfTheEarlierPost() throws Exception {
        Item body = new Item();
        body.title = "put";
        send(DroidRest.Builder().url(mUrl).POST(body).PUT().as(Item.class));
        assertEquals("PUT", mMethod);
        assertEquals("{\"title\":\"put\",\"count\":0}", mBody);
    }

    @Test
    public void deleteIsSentAndReplyParsed() throws Exception {
        send(DroidRest.Builder().url(mUrl).DELETE().as(Item.class));
        assertEquals("DELETE", mMethod);
        assertEquals("a", ((Item) mResult).title);
        // Without this reset the next send would see mDone already true and return before its own
        // callback ran.
        mDone = mSucceeded = false;
        // With no as(...) type, success delivers null instead of a parsed object.
        send(DroidRest.Builder().url(mUrl).DELETE());
        assertTrue(mSucceeded);
        assertNull(mResult);
    }

    @Test
    public void httpErrorReachesOnRequestError() throws Exception {
        mStatus = 404;
        mReply = "not found";
        send(DroidRest.Builder().url(mUrl).GET().as(Item.class));
        // For a non-2xx status, the reply body becomes the error message.
        assertError("not found");
    }

    @Test
    public void unparsableReplyReachesOnRequestError() throws Exception {
        mReply = "{\"title\": oops";
        send(DroidRest.Builder().url(mUrl).GET().as(Item.class));
        // Unparsable JSON reports the raw reply text as the message.
        assertError("{\"title\": oops");
    }

    @Test
    public void missingUrlIsRefused() {
        // The missing URL is rejected at withCallback, before any request reaches the server.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> DroidRest.Builder().GET().withCallback(null));
        assertEquals("path url must not be null.", e.getMessage());
    }

}
