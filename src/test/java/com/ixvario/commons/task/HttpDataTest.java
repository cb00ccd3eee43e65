/*
 * Runs HttpDataTask and HttpDataLoader against a JDK HttpServer on a loopback port chosen for the
 * whole class, checking each parser, POST bodies and content types, HTTP error reporting, an asset
 * source, and the memory and disk cache. The server echoes a request's method, body and
 * Content-Type as JSON on /json, serves a one-item RSS feed on /feed, counts requests on /count so
 * cached replies can be told from fresh ones, and answers 404 with gone elsewhere. Tasks report
 * through the Result holder and loaders through a LoaderManager of a freshly set-up activity; both
 * are waited on with await, which pumps the main looper between short sleeps.
 */
package com.ixvario.commons.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ixvario.commons.cache.DataCache;
import com.ixvario.commons.loader.HttpDataLoader;
import com.ixvario.commons.loader.SharedPreferencesLoader;
import com.ixvario.commons.parser.FileParser;
import com.ixvario.commons.parser.JsonParser;
import com.ixvario.commons.parser.StringParser;
import com.ixvario.commons.parser.SyndFeedParser;
import com.ixvario.commons.util.MediaType;
import com.ixvario.commons.util.StreamUtils;
import com.sun.net.httpserver.HttpServer;
import com.sun.syndication.feed.synd.SyndFeed;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** HttpDataTask / HttpDataLoader with each parser against a local server, and the data cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpDataTest {

    /**
     * Started once before all tests and stopped after them; base holds the URL prefix with the
     * port the OS picked.
     */
    static HttpServer server;
    static String base;
    /**
     * Shared by the whole class run, so /count replies keep rising across tests; tests only
     * compare replies for equality.
     */
    static final AtomicInteger hits = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The body is read in full before replying, so the /json echo can return it.
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            String reply;
            int status = 200;
            if (path.equals("/feed")) {
                reply = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title><link>http://x</link>"
                        + "<description>d</description><item><title>One</title></item></channel></rss>";
            } else if (path.equals("/json")) {
                // JSONObject.quote escapes the body and header value, so the reply stays valid
                // JSON even when the body itself is JSON.
                reply = "{\"method\":\"" + ex.getRequestMethod() + "\",\"body\":" + JSONObject.quote(body)
                        + ",\"type\":" + JSONObject.quote(ex.getRequestHeaders().getFirst("Content-Type")) + "}";
            } else if (path.equals("/count")) {
                // Each hit answers n1, n2 and so on, so two equal replies mean the second never
                // reached the server.
                reply = "n" + hits.incrementAndGet();
            } else {
                status = 404;
                reply = "gone";
            }
            byte[] bytes = reply.getBytes("UTF-8");
            // The declared length is the UTF-8 byte count, which matches what is written even
            // where it differs from the char count.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Waits at most about ten seconds (2000 rounds of 5 ms), idling the main looper each round so
     * posted callbacks run, then fails with timed out if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Holds a task's delivery; done is set only in onPostExecute, which is what run waits on.
     */
    static class Result<T> implements DataTask.AsyncTaskCallbacks<T> {
        T data;
        boolean done;
        /**
         * Last progress reported; the file download must end at 100.
         */
        float progress;
        public void onPreExecute() {}
        public void onPostExecute(DataTask<T> task, T d) { data = d; done = true; }
        public void onProgressUpdate(float p) { progress = p; }
    }

    /**
     * Registers the holder as callbacks, starts the task and blocks until onPostExecute has run.
     */
    static <T> Result<T> run(HttpDataTask<T> task) throws InterruptedException {
        Result<T> result = new Result<>();
        task.setAsyncTaskCallbacks(result).execute();
        await(() -> result.done);
        return result;
    }

    /**
     * Builds a task for base plus path; for POST it also sends the JSON body {"k":"v"} typed as
     * application/json, which the /json echo lets tests check.
     */
    static <T> HttpDataTask<T> task(Context ctx, String method, String path, HttpDataTask.DataTaskParser<T> parser) throws Exception {
        HttpDataTask<T> task = new HttpDataTask<>(ctx);
        task.getHttpDataParams().httpMethod = method;
        if (method.equals("POST")) {
            task.getHttpDataParams().httpContentType = MediaType.APPLICATION_JSON;
            task.getHttpDataParams().setParams(new JSONObject().put("k", "v"));
        }
        return task.setSource(base + path, parser);
    }

    @Test
    public void taskDownloadsWithEachParserAndReportsHttpErrors() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONObject get = run(task(ctx, "GET", "/json", new JsonParser())).data;
        assertEquals("GET", get.getString("method"));
        JSONObject post = run(task(ctx, "POST", "/json", new JsonParser())).data;
        assertEquals("POST", post.getString("method"));
        // The JSON params arrive as the raw request body, and the content type gains an explicit
        // UTF-8 charset.
        assertEquals("{\"k\":\"v\"}", post.getString("body"));
        assertEquals("application/json; charset=UTF-8", post.getString("type"));

        SyndFeed feed = run(task(ctx, "GET", "/feed", new SyndFeedParser())).data;
        assertEquals("News", feed.getTitle());
        assertEquals(1, feed.getEntries().size());

        // FileParser writes the POST echo to a file named body.json; reading it back must show
        // POST, and progress must reach 100.
        Result<File> file = run(task(ctx, "POST", "/json", new FileParser("body.json")));
        assertTrue(StreamUtils.readInputStream(new FileInputStream(file.data)).contains("\"POST\""));
        assertEquals(100f, file.progress, 0.01f);

        // A 404 still passes the body through the parser, and the error message pairs the code
        // with its reason phrase.
        HttpDataTask<String> missing = task(ctx, "GET", "/missing", new StringParser());
        assertEquals("gone", run(missing).data);
        assertEquals(404, missing.getErrorMessage().getCode());
        assertEquals("404 - Not Found", missing.getErrorMessage().getMessage());
    }

    /** Loads through the support LoaderManager of a fresh activity; returns every delivery. */
    static <T> List<T> load(FragmentActivity activity, Loader<T> loader, int count) throws InterruptedException {
        // Collects every onLoadFinished delivery; await stops once count have arrived.
        List<T> delivered = new ArrayList<>();
        // Loader id 0 with no args; onCreateLoader hands back the prepared loader instead of
        // building one.
        activity.getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<T>() {
            public Loader<T> onCreateLoader(int id, Bundle args) { return loader; }
            public void onLoadFinished(Loader<T> l, T data) { delivered.add(data); }
            public void onLoaderReset(Loader<T> l) {}
        });
        await(() -> delivered.size() >= count);
        return delivered;
    }

    /**
     * Each call gives a new resumed activity, so its LoaderManager and FragmentManager start
     * empty.
     */
    static FragmentActivity activity() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void loaderDownloadsAndCachesToDisk() throws Exception {
        FragmentActivity first = activity();
        HttpDataLoader<String> loader = new HttpDataLoader<>(first);
        // Cache on, with a lambda that returns false for every entry it is asked about.
        loader.setCacheEnabled(true, 0, (l, data, expires) -> false);
        loader.getHttpDataParams().httpMethod = "POST";
        loader.getHttpDataParams().setParams(new JSONObject().put("x", 1));
        loader.setSource(base + "/json", new StringParser());
        // The first load reaches the server, whose echo carries POST and the x param.
        String fresh = load(first, loader, 1).get(0);
        assertTrue(fresh, fresh.contains("\"POST\"") && fresh.contains("x"));

        HttpDataLoader<JSONObject> missing = new HttpDataLoader<>(activity());
        missing.setSource(base + "/missing", new JsonParser());
        // A 404 delivers null through the JsonParser, and the code stays readable on the loader.
        assertNull(load(missing.getActivity(), missing, 1).get(0));
        assertEquals(404, missing.getErrorMessage().getCode());

        // A fresh activity with the same POST to the same URL but no params must still get the
        // first text exactly, so this hit comes from the stored copy, not a new request.
        FragmentActivity second = activity();
        HttpDataLoader<String> cached = new HttpDataLoader<>(second);
        cached.setCacheEnabled(true, 0, (l, data, expires) -> false);
        cached.getHttpDataParams().httpMethod = "POST";
        cached.setSource(base + "/json", new StringParser());
        assertEquals(fresh, load(second, cached, 1).get(0));
    }

    @Test
    public void loaderReadsAssetSource() throws Exception {
        FragmentActivity activity = activity();
        HttpDataLoader<String> loader = new HttpDataLoader<>(activity);
        loader.setSource("file:///android_asset/app.xml", new StringParser());
        String xml = load(activity, loader, 1).get(0);
        assertTrue(xml, xml != null && xml.contains("<config"));
    }

    /**
     * A GET of the counting path, optionally cached; each uncached run bumps the server counter.
     */
    HttpDataTask<String> counter(Context ctx, boolean cache) throws Exception {
        HttpDataTask<String> task = task(ctx, "GET", "/count", new StringParser());
        if (cache) task.setCacheEnabled(true, 0, (t, data, expires) -> false);
        return task;
    }

    @Test
    public void taskCacheGivesBackDownloadFromMemoryThenDisk() throws Exception {
        FragmentActivity activity = activity();
        // If the first cached run fetches n3, the second in the same activity gets n3, a run in a
        // new activity gets n3 again, and an uncached run fetches n4, so it differs.
        String first = run(counter(activity, true)).data;
        assertEquals(first, run(counter(activity, true)).data);
        assertEquals(first, run(counter(activity(), true)).data);
        assertTrue(!first.equals(run(counter(activity, false)).data));
    }

    @Test
    public void oneFragmentManagerAndDirGiveOneCache() {
        FragmentActivity activity = activity();
        // Looked up by the same FragmentManager and cache name, the second call returns the
        // instance that already holds k in memory.
        DataCache<String> cache = DataCache.getInstance(activity.getSupportFragmentManager(), new DataCache.DataCacheParams(activity, "one"));
        cache.addToCache("k", "v", false);
        DataCache<String> again = DataCache.getInstance(activity.getSupportFragmentManager(), new DataCache.DataCacheParams(activity, "one"));
        assertEquals("v", again.getFromMemCache("k"));
    }

    @Test
    public void sharedPreferencesLoaderDeliversDefaultPreferencesAndPersists() throws Exception {
        FragmentActivity activity = activity();
        SharedPreferencesLoader loader = new SharedPreferencesLoader(activity);
        SharedPreferences prefs = load(activity, loader, 1).get(0);
        // The loader delivers the very default preferences instance, not another one.
        assertSame(PreferenceManager.getDefaultSharedPreferences(activity), prefs);
        // persist takes an editor; one idle of the main looper is enough before the value is
        // visible through a fresh lookup.
        loader.persist(prefs.edit().putString("k", "v"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v", PreferenceManager.getDefaultSharedPreferences(activity).getString("k", null));
    }
}
