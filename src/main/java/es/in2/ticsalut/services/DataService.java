/*
 * Sends a JSON body to the backend's /mobile/data endpoint with a POST on an AsyncTask, then
 * reports the outcome to a PSDCallback. The body holds the app package name, the stored patient
 * id, a fixed os tag, the app version name and the caller's data. save builds the body on the
 * calling thread, so failures there reach callback.error at once. Network and status failures go
 * through cancel and onCancelled.
 */
package es.in2.ticsalut.services;

import android.os.AsyncTask;
import android.util.Log;

import es.in2.ticsalut.exceptions.PSDException;
import es.in2.ticsalut.interfaces.PSDCallback;
import es.in2.ticsalut.services.models.PSDData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Data management related. In other words, your saves as the present.
 */
class DataService {

    public void save(PSDData variables, PSDCallback callback){
        JSONObject dataBody = new JSONObject();
        try {
            dataBody.put("idApp", PSD.context().getPackageName());
            // loggedAs throws PSDException when no patient id is stored, which lands in the catch
            // below as an immediate error, and no request is sent.
            dataBody.put("idPatient", new LoginService().loggedAs());
            dataBody.put("os", "ANDROID");
            dataBody.put("version", PSD.context().getPackageManager().getPackageInfo(PSD.context().getPackageName(), 0).versionName);
            dataBody.put("data", variables.data());
            new Task(dataBody, callback).execute();
        } catch (Exception e) {
            callback.error(new PSDException(e.getMessage()));
        }

    }

    class Task extends AsyncTask<Void, Void, Void> {
        private JSONObject data;
        private PSDCallback callback;
        private Exception exception;

        public Task(JSONObject data, PSDCallback callback) {
            this.data = data;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(PSD.url() + "/mobile/data");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("x-token", PSD.apiKey());
                // Content-Length uses the UTF-8 byte count rather than the string length, so "é"
                // (one char, two bytes) still matches what is written.
                byte[] body = data.toString().getBytes("UTF-8");
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                connection.connect();
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.flush();
                out.close();

                // Only 200 counts as success; any other code, e.g. 201 or 204, becomes a
                // PSDException.
                if (connection.getResponseCode() != 200){
                    Log.e("connection", "error code "+connection.getResponseCode());
                    Log.e("connection", "message " + connection.getResponseMessage());
                    throw new PSDException("connection error with code " + connection.getResponseCode());
                }
            } catch (IOException | PSDException e) {
                exception = e;
                // Cancelling inside doInBackground makes AsyncTask run onCancelled instead of
                // onPostExecute, so the stored exception is the only way the error reaches the
                // callback.
                cancel(true);
            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            callback.error(new PSDException(exception.getMessage()));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reached only when doInBackground did not cancel, i.e. the server answered 200.
            callback.success();
        }
    }
}
