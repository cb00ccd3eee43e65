/*
 * Parses an RSS or Atom response body into a ROME SyndFeed, with the same steps for the task path
 * and the loader path. Any failure is logged with its stack trace and yields null.
 */
package com.ixvario.commons.parser;

import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Xml;

import com.ixvario.commons.loader.HttpDataLoader;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;

public class SyndFeedParser implements HttpDataLoader.DataLoaderParser<SyndFeed>, HttpDataTask.DataTaskParser<SyndFeed> {

	private final static String TAG = SyndFeedParser.class.getSimpleName();

    @Override
    public SyndFeed onDataParser(DataTask<SyndFeed> worker, InputStream is, Xml.Encoding encoding, long contentLength) {
        SyndFeed result = null;
        try {
            SyndFeedInput input = new SyndFeedInput();
            // XmlReader works out the character set from the stream itself before SyndFeedInput
            // builds the feed.
            result = input.build(new XmlReader(is));
        } catch (IllegalArgumentException e) {
            // All three exception types end the same way: the error is logged and null is
            // returned, so callers must check for null.
            Log.e(TAG, e.getMessage(), e);
        } catch (FeedException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public SyndFeed onDataLoaderParser(Loader<SyndFeed> worker, InputStream is, Xml.Encoding encoding, long contentLength) {
        SyndFeed result = null;
        try {
            SyndFeedInput input = new SyndFeedInput();
            result = input.build(new XmlReader(is));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (FeedException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

}
