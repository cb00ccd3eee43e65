/*
 * Streams an HTTP response body into a file named filename in the disk cache directory, and
 * reports the download percentage to whichever worker asked for it, a loader or a task. Both
 * interface methods check the worker type and then hand off to the shared private overload. That
 * overload takes the context from the worker and returns the file only if it exists as a regular
 * file afterwards.
 */
package com.ixvario.commons.parser;

import android.content.Context;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Xml;

import com.ixvario.commons.loader.HttpDataLoader;
import com.ixvario.commons.task.DataTask;
import com.ixvario.commons.task.HttpDataTask;
import com.ixvario.commons.util.FileUtils;
import com.ixvario.commons.util.StreamUtils;

import java.io.File;
import java.io.InputStream;

public class FileParser implements HttpDataLoader.DataLoaderParser<File>, HttpDataTask.DataTaskParser<File> {

	private final static String TAG = FileParser.class.getSimpleName();

    private String filename;

    public FileParser(String filename) {
        this.filename = filename;
    }

    @Override
    public File onDataParser(final DataTask<File> worker, InputStream is, Xml.Encoding encoding, final long contentLength) {
        File result = null;
        // The cast to Object selects the private overload; without it this call would resolve to
        // this same method and recurse.
        if (worker != null && worker instanceof HttpDataTask)
            result = onDataParser((Object) worker, is, encoding, contentLength);
        return result;
    }

    @Override
    public File onDataLoaderParser(Loader<File> worker, InputStream is, Xml.Encoding encoding, long contentLength) {
        File result = null;
        if (worker != null && worker instanceof HttpDataLoader) {
            result = onDataParser(worker, is, encoding, contentLength);
        }
        return result;
    }

    private File onDataParser(final Object worker, InputStream is, Xml.Encoding encoding, final long contentLength) {
        Context context = null;
        if (worker instanceof Loader)
            context = ((Loader) worker).getContext();
        else if (worker instanceof DataTask)
            context = ((DataTask) worker).getContext();
        final File result = FileUtils.getDiskCacheDir(context, filename);
        StreamUtils.downloadDataToFile(
                is,
                encoding,
                result,
                new StreamUtils.OnAmountDownloadListener() {
                    @Override
                    public void onAmountDownload(int downloadedAmount) {
                        // The division is done in double, so a zero contentLength gives Infinity
                        // or NaN rather than an exception; for example, 512 of 2048 bytes gives
                        // 25.0.
                        float percentDownloaded = (float) (downloadedAmount / (double) contentLength * 100);
                        Log.i(TAG, String.format("Downloaded %s of %s bytes (%f) for file", downloadedAmount, contentLength, percentDownloaded));
                        // Loaders receive the float directly; tasks receive it wrapped in a
                        // one-element Float array.
                        if (worker instanceof HttpDataLoader)
                            ((HttpDataLoader) worker).publishProgress(percentDownloaded);
                        else if (worker instanceof DataTask)
                            ((DataTask) worker).publishProgress(new Float[]{percentDownloaded});
                    }
                });
        // If no file was written, null is returned instead of a path that does not exist.
        return result.isFile() ? result : null;
    }

}
