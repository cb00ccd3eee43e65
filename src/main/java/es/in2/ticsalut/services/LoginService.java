/*
 * Keeps the logged-in patient id in the app's private "PSD" SharedPreferences under idPatient,
 * where an empty string means nobody is logged in, and runs the login and logout flows that write
 * it. login succeeds at once when an id is stored. Otherwise a non-cancelable dialog shows the
 * terms page, reveals the cip and token fields once they are accepted, and hands them to Task,
 * which fetches the id from /mobile/login and stores it. LogoutTask calls /mobile/logout and
 * clears the id on a 200 reply. Every outcome reaches the caller through PSDCallback.
 */
package es.in2.ticsalut.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.atraura.sdk.R;

import es.in2.ticsalut.exceptions.PSDException;
import es.in2.ticsalut.interfaces.PSDCallback;
import es.in2.ticsalut.services.models.PSDLogin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login management.
 */
class LoginService {

    /**
     * Taken from PSD at construction, so PSD.initialize must have run first; every instance reads
     * the same preferences file.
     */
    private Context context;
    private static final String SHARED_PREFERENCES_NAME = "PSD";
    private static final String ID_PATIENT = "idPatient";
    private static final String ACCEPT_DISCLAIMER = "acceptDisclaimer";

    public LoginService(){
        this.context = PSD.context();
    }

    public void login(Activity activity, PSDCallback callback){
        if (isLogged()){
            callback.success();
            return;
        }
        launchLoginDialog(activity, callback);
    }

    private void launchLoginDialog(Activity activity, PSDCallback callback){

        final Dialog loginDialog = new Dialog(activity);
        loginDialog.setContentView(R.layout.dialog_login);

        final Button declineButton = (Button) loginDialog.findViewById(R.id.decline);
        final Button acceptButton = (Button) loginDialog.findViewById(R.id.accept);
        final EditText cip = (EditText) loginDialog.findViewById(R.id.dialogloginCip);
        final EditText token = (EditText) loginDialog.findViewById(R.id.dialogLogineToken);
        final Button loginButton = (Button) loginDialog.findViewById(R.id.dialogLoginButton);

        loginDialog.setTitle(activity.getString(R.string.iniciar_sessio));
        // Back presses and outside touches don't close it, so the dialog ends only through the
        // decline or login buttons, each of which reports to the callback.
        loginDialog.setCancelable(false);

        final WebView view = (WebView) loginDialog.findViewById(R.id.webView);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The accept button is enabled only once the terms page has finished loading.
                acceptButton.setEnabled(true);
            }
        });


        String language;
        // Picks "es" when the default locale's display language name contains "esp", e.g.
        // "español"; any other name, e.g. "English", falls back to "ca".
        if (Locale.getDefault().getDisplayLanguage().contains("esp")) language = "es";
        else language = "ca";
        view.loadUrl(PSD.url() + "/mobile/termsAndConditions/" + language);


        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
                callback.error(new PSDException("terms declined"));
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting swaps the terms buttons for the credential fields and login button in
                // the same dialog; no request is sent yet.
                declineButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.GONE);
                cip.setVisibility(View.VISIBLE);
                token.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request starts, so after a failed login the caller
                // must call login again to show it anew.
                loginDialog.cancel();
                try {
                    // The PSDLogin constructor can throw PSDException for the entered values, and
                    // that goes straight to the callback with no request.
                    login(new PSDLogin(cip.getText().toString(), token.getText().toString()), callback);
                } catch (PSDException e) {
                    callback.error(e);
                }
            }
        });

        loginDialog.show();
    }

    private void login(PSDLogin model, PSDCallback callback){
        new Task(model, callback).execute();
    }

    public void logout(PSDCallback callback){
        new LogoutTask(callback).execute();
    }

    public boolean isLogged(){
        // An absent key reads as "", so a fresh install and a logged-out user both count as not
        // logged.
        String idPatient = context.getSharedPreferences (SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString (ID_PATIENT, "");
        return !idPatient.isEmpty();
    }

    /**
     * Same preference read as isLogged, but throws instead of returning an empty id; DataService
     * and LogoutTask get the id through it.
     */
    String loggedAs() throws PSDException {
        if (!isLogged()){
            throw new PSDException("user not logged");
        }
        return context.getSharedPreferences (SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString (ID_PATIENT, "");
    }

    /**
     * Logout
     */
    class LogoutTask extends AsyncTask<Void, Void, Void>{
        final PSDCallback callback;
        final String token;
        final String idApp;
        String idPatient;
        private PSDException exception;

        /**
         * The id is read here, on the thread that creates the task; when no one is logged in it
         * stays null and the request is still sent.
         */
        public LogoutTask (PSDCallback callback) {
            this.callback = callback;
            this.token = PSD.apiKey();
            this.idApp = PSD.context().getPackageName();
            try {
                this.idPatient = new LoginService().loggedAs();
            } catch (PSDException e) {
                e.printStackTrace();
                idPatient = null;
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(PSD.url() + "/mobile/logout");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Input stays on, as getResponseCode needs it; the body is not read, only the status
                // code decides the outcome.
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("x-token", token);
                connection.setRequestProperty("idApp", idApp);
                connection.setRequestProperty("idPatient", idPatient);
                connection.connect();

                if (connection.getResponseCode() != 200) throw new PSDException("server returns "+connection.getResponseCode());
            } catch (Exception e) {
                exception = new PSDException(e.getMessage());
                // cancel makes AsyncTask skip onPostExecute, so the stored id is kept when logout
                // fails.
                cancel(true);
            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The id is cleared by writing "" rather than removing the key, which matches the
            // empty-string test in isLogged; apply writes asynchronously.
            SharedPreferences.Editor editor = context.getSharedPreferences (SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit ();
            editor.putString (ID_PATIENT, "");
            editor.apply();

            callback.success();
        }

        /**
         * AsyncTask calls this result variant after a cancel; overriding it without super keeps
         * the default from also invoking onCancelled(), so the error is reported once.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            callback.error(exception);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            callback.error(exception);
        }
    }

    /**
     * Login
     */

    class Task extends AsyncTask<Void, Void, JSONObject> {

        private PSDLogin model;
        private PSDCallback callback;
        private Exception exception;

        public Task(PSDLogin model, PSDCallback callback) {
            this.model = model;
            this.callback = callback;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HttpsURLConnection connection = null;
            JSONObject response = null;
            try {
                // cip and token go in the query string, each URL-encoded as UTF-8; String.valueOf
                // turns a null into the text "null".
                URL url = new URL(PSD.url() + "/mobile/login?cip=" + URLEncoder.encode(String.valueOf(model.cip()), "UTF-8")
                        + "&token=" + URLEncoder.encode(String.valueOf(model.token()), "UTF-8"));
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("x-token", PSD.apiKey());
                connection.setRequestProperty("idApp",PSD.context().getPackageName());
                connection.setUseCaches(false);
                connection.connect();

                if (connection.getResponseCode() != 200) throw new PSDException("server returns "+connection.getResponseCode());

                // Lines are joined without separators, which keeps valid JSON intact because
                // newlines there are only whitespace between tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                // A body that is not a JSON object throws here and takes the same cancel path as a
                // network error.
                response = new JSONObject(builder.toString());


            } catch (Exception e) {
                exception = e;
                cancel(true);
            } finally {
                if (connection != null) connection.disconnect();
            }
            return response;
        }



        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            SharedPreferences.Editor editor = context.getSharedPreferences (SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit ();
            try {

                if (result != null) {
                    // getString throws JSONException when the reply has no idPatient field, which
                    // becomes an error and stores nothing; an empty value would be stored but
                    // still read as not logged.
                    editor.putString (ID_PATIENT, result.getString(ID_PATIENT));
                    editor.apply();
                    callback.success();
                } else {
                    callback.error(new PSDException("error fetching data"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                callback.error(new PSDException(e.getMessage()));
            }
        }

        /**
         * As in LogoutTask, this override runs instead of onCancelled(), so callback.error fires
         * once per failure.
         */
        @Override
        protected void onCancelled(JSONObject jsonObject) {
            callback.error(new PSDException(exception.getMessage()));
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            callback.error(new PSDException(exception.getMessage()));
        }
    }

}
