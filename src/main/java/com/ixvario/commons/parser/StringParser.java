/*
 * Returns the response body as a String decoded with the given encoding, the same way for the
 * loader path and the task path. Decoding is left to StreamUtils.readInputStream, and no further
 * parsing is done.
 */
package com.ixvario.commons.parser;

import android.support.v4.content.Loader;
import android.util.Xml;

import com.ixvario.commons.loader.HttpDataLoader;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.StreamUtils;

import java.io.InputStream;

public class StringParser implements HttpDataLoader.DataLoaderParser<String>, HttpDataTask.DataTaskParser<String> {

	private final static String TAG = StringParser.class.getSimpleName();

    @Override
    public String onDataLoaderParser(Loader<String> worker, InputStream is, Xml.Encoding encoding, long contentLength) {
        return StreamUtils.readInputStream(is, encoding);
    }

    @Override
    public String onDataParser(DataTask<String> worker, InputStream is, Xml.Encoding encoding, long contentLength) {
        return StreamUtils.readInputStream(is, encoding);
    }

}
