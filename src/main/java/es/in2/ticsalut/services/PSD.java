package es.in2.ticsalut.services;

import android.content.Context;

/**
 * Singleton to store the environment variable's and context.
 *
 */
public class PSD {

    private Context context = null;
    private String apiKey = null;

    private static PSD instance = null;

    private PSD(){ }

    /**
     * Method that initialize the PSD library.
     * @param context The app context (usually, the app itself)
     * @param apiKey The token provided to communicate with the backend.
     */
    public static synchronized void initialize(Context context, String apiKey){
        // Only the first call has any effect; later calls with another context or key are ignored.
        if (instance == null){
            instance = new PSD();
            instance.context = context;
            instance.apiKey = apiKey;
        }
    }

    /**
     * Method that provides the context (usually, de application itself)
     * @return The application context.
     */
    public static Context context(){
        // Throws NullPointerException if initialize has not been called; apiKey() behaves the same
        // way.
        return instance.context;
    }

    /**
     * Method that provide the stored API KEY
     * @return The stored token.
     */
    public static String apiKey(){
        return instance.apiKey;
    }

    /**
     * Fixed backend base; every endpoint path is appended to it.
     */
    static String url(){
        return "https://health-data.example";
    }

}
