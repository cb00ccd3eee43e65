package es.in2.ticsalut.services;

import android.app.Activity;

import es.in2.ticsalut.exceptions.PSDException;
import es.in2.ticsalut.interfaces.PSDCallback;
import es.in2.ticsalut.services.models.PSDData;

/**
 * Public API. Any communication with PSD services are here.
 */
public class PSDService {

    /**
     * Method that start the whole login process.
     * @param activity from where you ask for login.
     * @param callback your callback to know what is going on.
     */
    public static void login(Activity activity, PSDCallback callback){
        // A new LoginService on every call. The login state lives in shared preferences, so any
        // instance sees the same session.
        new LoginService().login(activity, callback);
    }

    /**
     * Method that start the whole logout process.
     * @param callback your callback to know what is going on.
     */
    public static void logout(PSDCallback callback){
        // The logout request is sent even when no one is logged in; the server's status decides
        // the result.
        new LoginService().logout(callback);
    }

    /**
     * Method to determine if an user is logged or not.
     * @return true if an user is logged.
     */
    public static boolean isLogged(){
        return new LoginService().isLogged();
    }

    /**
     * Method that initiate your data sending. In order to do that, that method must be called with a
     * PSDData instance that has been initialised with the variable's you want to sent and with the callback,
     * prepared to receive response.
     * @param data the variables to send.
     * @param callback your callback to know what is going on.
     */
    public static void sendVariables(PSDData data, PSDCallback callback){
        // A logged-out caller gets an error without any request being started. DataService checks
        // again through loggedAs.
        if (!new LoginService().isLogged()){
            callback.error(new PSDException("User is not logged"));
        }
        else {
            new DataService().save(data, callback);
        }
    }

}
