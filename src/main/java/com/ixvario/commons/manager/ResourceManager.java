/*
 * Opens a file from the app's assets by name and turns its bytes into the requested form: a
 * Drawable, a loaded Properties, a deserialized object, a String, or the raw InputStream itself.
 * getAssets is the single entry point. It returns null when an argument is rejected or when
 * opening or reading fails, and it logs the failure under TAG. Every form except STREAM is read in
 * full before the method returns, so the stream is closed there; a STREAM result leaves closing to
 * the caller.
 */
package com.ixvario.commons.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvario.commons.util.StreamUtils;
import com.ixvario.commons.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Properties;

public class ResourceManager {

    public enum ResourceType {
        DRAWABLE, PROPERTIES, OBJECT, STRING, STREAM
    }

    private final static String TAG = ResourceManager.class.getSimpleName();

    public static Object getAssets(Context context, String fileName, ResourceType type) {
        Object result = null;
        // A null context, a file name that Utils.hasValue rejects, or a null type skips all work
        // and returns null.
        if (context != null && Utils.hasValue(fileName) && type != null) {
            InputStream stream = null;
            try {
                stream = context.getAssets().open(fileName);
                if (stream != null) {
                    switch (type) {
                        case DRAWABLE:
                            result = Drawable.createFromStream(stream, fileName);
                            break;
                        case PROPERTIES:
                            // The Properties is assigned before load, so if load throws
                            // IOException the outer catch logs it and the empty or partly filled
                            // object is still returned.
                            result = new Properties();
                            ((Properties) result).load(stream);
                            break;
                        case STREAM:
                            result = stream;
                            break;
                        case OBJECT:
                            ObjectInputStream is;
                            // Deserialization failures are caught here and leave result null; the
                            // finally block still closes the stream.
                            try {
                                is = new ObjectInputStream(stream);
                                result = is.readObject();
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage());
                            } catch (ClassNotFoundException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            break;
                        case STRING:
                            result = StreamUtils.readInputStream(stream);
                            break;
                        default:
                            break;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                // a stream handed back to the caller stays open
                if (stream != null && result != stream) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }

}
