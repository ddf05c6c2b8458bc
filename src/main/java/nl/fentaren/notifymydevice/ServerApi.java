/*
 * Talks to the notification server over HTTPS and turns its answers into listener callbacks and
 * local database rows. Each AsyncTask subclass gathers its arguments, runs a form POST through one
 * of the build helpers on a background thread, and hands the ServerResponse to a ResultListener
 * along with the caller's request code. postForm does the network work for all of them: it
 * URL-encodes the fields, limits the connection to one host name, and folds the outcome into the
 * success, hasError and body fields. Only LoginTask also parses the answer into subscriptions and
 * history events, replacing the current user's settings and events in the DbAdapter database
 * before calling back.
 */
package nl.fentaren.notifymydevice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

import app.notify.AppPrefs;
import app.notify.DbAdapter;

public final class ServerApi {

    /**
     * Outcome of one postForm call. A 200 answer read fully gives success true, hasError false and
     * the body text. Any other status gives success false, hasError false and the body "HTTP error
     * found". An exception before a 200 status gives success false, hasError true and the
     * exception text. An exception while reading a 200 answer gives success true with hasError
     * true.
     */
    static class ServerResponse
    {
        /**
         * Stays 0 when no status was received.
         */
        int responseCode;
        boolean hasError;
        boolean success;
        String body;

        public ServerResponse(int responseCode, boolean success, boolean hasError, String body) {
            this.responseCode = responseCode;
            this.hasError = hasError;
            this.success = success;
            this.body = body;
        }
    }
    /**
     * One subscription entry from the login answer, copied into the settings table by LoginTask;
     * enable and type keep the integers the server sends.
     */
    static class Subscription
    {
        String applicationName;
        String applicationDescription;
        int enable;
        int type;
        String owner;
        String apiKeySubscribe;

    }

    /**
     * One history entry from the login answer, stored as an event row by LoginTask; id is the
     * server's value, later used to order and open events.
     */
    static class HistoryEvent
    {
        String applicationName;
        String applicationDescription;
        String timestamp;
        String source;
        String title;
        String message;

        int id;

    }


    /**
     * Builds the form for adding a public API key. Enable is sent as 1 or 0, and DeviceType is the
     * fixed string "3", as in the delete and set forms.
     */
    private static ServerResponse buildAddApiKeyRequest(Context context, String user, String pass, String id, String uuid, String apiKey, boolean enable)
    {
        List<Pair<String, String>> parameters = new ArrayList<>();

        parameters.add(new Pair<String, String>("Username", user));
        parameters.add(new Pair<String, String>("Password", pass));
        parameters.add(new Pair<String, String>("PublicApiKey", apiKey));
        parameters.add(new Pair<String, String>("UUID", uuid));
        parameters.add(new Pair<String, String>("DeviceId", id));
        parameters.add(new Pair<String, String>("DeviceType", Integer.toString(3)));
        parameters.add(new Pair<String, String>("Enable", Integer.toString(enable?1:0)));

        String url = context.getResources().getString(R.string.main_url) + "/mobiledevicelogin/addpublicapikey";
        return postForm(url, parameters);
    }
    /**
     * Same fields as the add form except Enable.
     */
    private static ServerResponse buildDelApiKeyRequest(Context context, String user, String pass, String id, String uuid, String apiKey)
    {
        List<Pair<String, String>> parameters = new ArrayList<>();

        parameters.add(new Pair<String, String>("Username", user));
        parameters.add(new Pair<String, String>("Password", pass));
        parameters.add(new Pair<String, String>("PublicApiKey", apiKey));
        parameters.add(new Pair<String, String>("UUID", uuid));
        parameters.add(new Pair<String, String>("DeviceId", id));
        parameters.add(new Pair<String, String>("DeviceType", Integer.toString(3)));

        String url = context.getResources().getString(R.string.main_url) + "/mobiledevicelogin/delpublicapikey";
        return postForm(url, parameters);
    }
    /**
     * Form for switching one application subscription on or off; type is sent as its decimal
     * string.
     */
    private static ServerResponse buildSetSubscriptionRequest(Context context, String user, String pass, String id, String uuid, String application, String apiKeySubscribe, int type, boolean enable){
        List<Pair<String, String>> parameters = new ArrayList<>();

        parameters.add(new Pair<String, String>("Username", user));
        parameters.add(new Pair<String, String>("Password", pass));
        parameters.add(new Pair<String, String>("DeviceId", id));
        parameters.add(new Pair<String, String>("UUID", uuid));
        parameters.add(new Pair<String, String>("Application", application));
        parameters.add(new Pair<String, String>("type", String.valueOf(type)));
        parameters.add(new Pair<String, String>("apiKeySubscribe", apiKeySubscribe));
        parameters.add(new Pair<String, String>("Enable", Integer.toString(enable?1:0)));
        parameters.add(new Pair<String, String>("DeviceType", Integer.toString(3)));

        String url = context.getResources().getString(R.string.main_url) + "/mobiledevicelogin/set";
        return postForm(url, parameters);
    }
    /**
     * The login form carries only credentials and device identifiers; its answer is the JSON read
     * by parseSubscriptions and parseHistoryEvents.
     */
    private static ServerResponse buildLoginRequest(Context context, String user, String pass, String id, String uuid)
    {
        List<Pair<String, String>> parameters = new ArrayList<>();

        parameters.add(new Pair<String, String>("Username", user));
        parameters.add(new Pair<String, String>("Password", pass));
        parameters.add(new Pair<String, String>("DeviceId", id));
        parameters.add(new Pair<String, String>("UUID", uuid));

        String url = context.getResources().getString(R.string.main_url) + "/mobiledevicelogin";
        return postForm(url, parameters);
    }

    /**
     * Reads the "history" array of the login answer. Any parse error is logged and ends the loop,
     * so the list keeps the entries read before it; a missing field in the third entry, for
     * example, returns the first two. The context argument is not read.
     */
    static List<HistoryEvent> parseHistoryEvents(Context context, String json)
    {
        List<HistoryEvent> events = new ArrayList<>();
        try
        {

            // JSON string to JSON Object(for example reponse from mobile server).
            JSONObject jsonResponse = new JSONObject(json);
            JSONArray jsonArray = jsonResponse.getJSONArray("history");
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonEvent = jsonArray.getJSONObject(i);
                // parse history event JSONObject here
                HistoryEvent historyEvent = new HistoryEvent();
                historyEvent.id = jsonEvent.getInt("id");
                historyEvent.applicationName = jsonEvent.getString("applicationName");
                historyEvent.applicationDescription = jsonEvent.getString("applicationDescription");
                // The timestamp is kept in the server's text form, taken from "stringTimeStamp".
                historyEvent.timestamp = jsonEvent.getString("stringTimeStamp");
                historyEvent.source = jsonEvent.getString("source");
                historyEvent.title = jsonEvent.getString("title");
                historyEvent.message = jsonEvent.getString("message");

                events.add(historyEvent);

            }

        }  catch (Exception e)
        {
            Log.w("NotifyMyDevice", "ParseHistoryEvents Exception : " + e);
        }
        return events;
    }

    /**
     * Reads the "subscriptions" array the same way, keeping the entries parsed before any error.
     */
    static List<Subscription> parseSubscriptions(Context context, String json)
    {
        List<Subscription> subscriptions = new ArrayList<>();
        try
        {

            // JSON string to JSON Object(for example reponse from mobile server).
            JSONObject jsonResponse = new JSONObject(json);
            JSONArray jsonArray = jsonResponse.getJSONArray("subscriptions");
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonSubscription = jsonArray.getJSONObject(i);
                // parse subscription JSONObject here
                Subscription subscription = new Subscription();
                subscription.applicationName = jsonSubscription.getString("applicationName");
                subscription.applicationDescription = jsonSubscription.getString("applicationDescription");
                subscription.enable = jsonSubscription.getInt("enable");
                subscription.type = jsonSubscription.getInt("type");
                subscription.owner = jsonSubscription.getString("owner");
                // A JSON null owner is stored as an empty string instead of the text getString
                // returned for it.
                if(jsonSubscription.isNull("owner"))
                    subscription.owner = "";
                subscription.apiKeySubscribe = jsonSubscription.getString("apiKeySubscribe");

                subscriptions.add(subscription);

            }

        }
        catch (Exception e)
        {
            Log.w("NotifyMyDevice", "ParseSubscriptions Exception : " + e);
        }
        return subscriptions;

    }


    /**
     * Sends params URL-encoded in a POST body and reads a 200 answer line by line into one string.
     * Exceptions are caught here, so callers get a ServerResponse instead of a thrown exception.
     */
    private static ServerResponse postForm(String requestURL, List<Pair<String, String>> params) {
        InputStream response = null;

        String result = null;

        // Remains 0 if the request fails before a status arrives, which the catch block uses to
        // tell the failure cases apart.
        int responseCode = 0;
        boolean error = true;
        boolean httpResult = true;

        try {
            URL url = new URL(requestURL);

            SSLContext sslContext;
            // Initialising with nulls selects the platform's default key and trust managers, so
            // the server certificate is checked against the system trust store.
            sslContext = SSLContext.getInstance( "TLS");
            sslContext.init ( null, null, new SecureRandom());


            // Accepts only one fixed host name, and then only if the platform's default verifier
            // also accepts the session for it. For any other host the connection throws, and the
            // catch block turns that into a failed response.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return Objects.equals(hostname, "www.pushrelay.example")
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            // Create the connection

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();


            conn.setSSLSocketFactory ( sslContext.getSocketFactory());
            conn.setHostnameVerifier(hostnameVerifier);

            // A 10 s read timeout and a 15 s connect timeout; either one surfaces as an exception
            // handled in the catch block.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);


            // Send request
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
            // Fields are written in list order as name=value pairs joined by "&".
            writer.write(encodeParams(params));

            writer.flush();
            writer.close();
            os.close();


            // Start the query
            conn.connect();
            responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    response = conn.getInputStream();

                    // Convert the InputStream into a string
                    Scanner s = new Scanner(response);
                    // Lines are joined without separators, so line breaks from the body are
                    // dropped.
                    result = "";
                    while (s.hasNextLine()) {
                        result += s.nextLine();
                    }
                    error = false;
                } else {
                    // error stays false here because a reply did arrive, yet success ends up false
                    // and the body is replaced by a fixed message.
                    result = "HTTP error found";
                    httpResult = false;
                    error = false;
                }


        } catch (Exception ex) {
            // a failure while reading an OK response still counts as a received response
            if (responseCode != HttpsURLConnection.HTTP_OK)
                httpResult = false;
            // The body becomes the exception's text, so callers find the failure reason there.
            result = ex.toString();

        }

        return new ServerResponse(responseCode, httpResult, error, result);


    }
    /**
     * Joins each pair as the encoded name, "=", then the encoded value, with "&" between pairs;
     * ("Username","a b") and ("Password","x&y") give Username=a+b&Password=x%26y.
     */
    private static String encodeParams(List<Pair<String, String>> params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Pair<String, String> pair : params) {
            if (first) {
                first = false;
            } else result.append("&");
            try {
                result.append(URLEncoder.encode(pair.first, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.second, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                System.err.println("Uh oh...");
            }
        }
        return result.toString();
    }

// DelApiKeyTask



    public static class DeleteApiKeyTask extends AsyncTask< Void, Void, ServerResponse> {

        /**
         * Handed back unchanged to the listener, so one listener can tell several tasks apart.
         */
        int requestCode;

        Context context;
        ProgressDialog progressDialog;
        ResultListener listener;
        String username;
        String password;
        String deviceId;
        String uuid;
        String apiKey;
        boolean showProgress;

        /**
         * The progress dialog appears as soon as the task is constructed, before execute, and is
         * dismissed only in onPostExecute.
         */
        public DeleteApiKeyTask(Context context, ResultListener listener, int requestCode, boolean showProgress, String progress,
                                String username,
                                String password,
                                String deviceId,
                                String uuid,
                                String apiKey) {
            this.context = context;
            this.listener = listener;
            this.requestCode = requestCode;
            this.showProgress = showProgress;
            this.username = username;
            this.password = password;
            this.deviceId = deviceId;
            this.uuid = uuid;
            this.apiKey = apiKey;


            if (showProgress) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(progress);
                progressDialog.show();
            }

        }
        @Override
        protected ServerResponse doInBackground(Void... arg0) {
            // Runs on the background thread; the constructor captured every argument, so execute
            // takes none.
            return buildDelApiKeyRequest(context, username, password, deviceId, uuid, apiKey);
        }
        @Override
        protected void onProgressUpdate(Void... values) {

        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(ServerResponse result) {
            // onPostExecute runs on the main thread, where the dialog can be dismissed and the
            // listener can touch views.
            if (showProgress) {
                progressDialog.dismiss();
            }
            listener.onResult(requestCode, result);
        }
    }


    // AddApiKeyTask



    public static class AddApiKeyTask extends AsyncTask< Void, Void, ServerResponse> {

        int requestCode;

        Context context;
        ProgressDialog progressDialog;
        ResultListener listener;
        String username;
        String password;
        String deviceId;
        String uuid;
        String apiKey;
        boolean enable;
        boolean showProgress;

        /**
         * Same structure as DeleteApiKeyTask, plus the enable flag sent as Enable.
         */
        public AddApiKeyTask(Context context, ResultListener listener, int requestCode, boolean showProgress, String progress,
                                String username,
                                String password,
                                String deviceId,
                                String uuid,
                                String apiKey,
                                boolean enable) {
            this.context = context;
            this.listener = listener;
            this.requestCode = requestCode;
            this.showProgress = showProgress;
            this.username = username;
            this.password = password;
            this.deviceId = deviceId;
            this.uuid = uuid;
            this.apiKey = apiKey;
            this.enable = enable;

            if (showProgress) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(progress);
                progressDialog.show();
            }

        }
        @Override
        protected ServerResponse doInBackground(Void... arg0) {
            return buildAddApiKeyRequest(context, username, password, deviceId, uuid, apiKey, enable);
        }
        @Override
        protected void onProgressUpdate(Void... values) {

        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(ServerResponse result) {
            if (showProgress) {
                progressDialog.dismiss();
            }
            listener.onResult(requestCode, result);
        }
    }


    // Set Subscription

    public static class SetSubscriptionTask extends AsyncTask< Void, Void, ServerResponse> {

        int requestCode;

        Context context;
        ProgressDialog progressDialog;
        ResultListener listener;
        String username;
        String password;
        String deviceId;
        String uuid;
        String application;
        String apiKeySubscribe;
        int type;
        boolean enable;
        boolean showProgress;

        /**
         * Same pattern; application, apiKeySubscribe, type and enable go into the set form.
         */
        public SetSubscriptionTask(Context context, ResultListener listener, int requestCode, boolean showProgress, String progress,
                                   String username,
                                   String password,
                                   String deviceId,
                                   String uuid,
                                   String application,
                                   String apiKeySubscribe, int type, boolean enable) {
            this.context = context;
            this.listener = listener;
            this.requestCode = requestCode;
            this.showProgress = showProgress;
            this.username = username;
            this.password = password;
            this.deviceId = deviceId;
            this.uuid = uuid;
            this.application = application;
            this.apiKeySubscribe = apiKeySubscribe;
            this.type = type;
            this.enable = enable;

            if (showProgress) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(progress);
                progressDialog.show();
            }

        }
        @Override
        protected ServerResponse doInBackground(Void... arg0) {
            return buildSetSubscriptionRequest(context, username, password, deviceId, uuid, application, apiKeySubscribe, type, enable);
        }
        @Override
        protected void onProgressUpdate(Void... values) {

        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(ServerResponse result) {
            if (showProgress) {
                progressDialog.dismiss();
            }
            listener.onResult(requestCode, result);
        }
    }


    /**
     * Callback for every task here, invoked on the main thread from onPostExecute with the request
     * code given at construction.
     */
    public interface ResultListener {
        void onResult(int requestCode, ServerResponse result);
    }


    /**
     * Unlike the other tasks, it takes its four form values through execute rather than the
     * constructor.
     */
    public static class LoginTask extends AsyncTask<String, Void, ServerResponse> {
        int requestCode;

        Context context;

        ProgressDialog progressDialog;
        ResultListener listener;
        boolean showProgress;

        public LoginTask(Context context, ResultListener listener, int requestCode, boolean showProgress, String progress) {
            this.context = context;
            this.listener = listener;
            this.requestCode = requestCode;
            this.showProgress = showProgress;
            if(showProgress) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(progress);
                progressDialog.show();
            }
        }

        @Override
        protected ServerResponse doInBackground(String... message) {
            // Reads exactly four strings in order: login name, password, device id, UUID. Fewer
            // arguments throw ArrayIndexOutOfBoundsException on the background thread.
            return buildLoginRequest(context, message[0], message[1], message[2], message[3]);
        }
        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Writes the login result into the database before notifying the listener, so onResult
         * handlers can read the fresh rows. When success is true, the current user's settings and
         * events are deleted and replaced by the parsed ones; when it is false, both are only
         * deleted. A body that parses to no entries leaves both tables empty for this user.
         */
        @Override
        protected void onPostExecute(ServerResponse result) {
            if (showProgress)
            progressDialog.dismiss();

            DbAdapter dbAdapter;
            if(result.success) {
                // Delete settings from SQLITE, and replace them with new settings
                dbAdapter = new DbAdapter(context);

                // Rows are keyed by the login name currently in AppPrefs, not by the name sent in
                // the request.
                String currentUser = AppPrefs.getInstance().getLoginName();

                dbAdapter.open();

                List<Subscription> subscriptions = parseSubscriptions(context, result.body);

                dbAdapter.deleteSettings(currentUser);

                for(int i = 0; i < subscriptions.size(); i++) {
                    Subscription subscription = subscriptions.get(i);
                    dbAdapter.insertSetting(currentUser, subscription.applicationName, subscription.applicationDescription, subscription.enable, subscription.type, subscription.apiKeySubscribe, subscription.owner);
                }

                List<HistoryEvent> historyEvents = parseHistoryEvents(context, result.body);

                dbAdapter.deleteEvents(currentUser);

                for(int i = 0; i < historyEvents.size(); i++) {
                    HistoryEvent historyEvent = historyEvents.get(i);
                    dbAdapter.insertEvent(currentUser,
                            historyEvent.id,
                            historyEvent.applicationName,
                            historyEvent.applicationDescription,
                            historyEvent.timestamp,
                            historyEvent.title,
                            historyEvent.source,
                            historyEvent.message);
                }
            }
            else {
                dbAdapter = new DbAdapter(context);
                String currentUser = AppPrefs.getInstance().getLoginName();

                dbAdapter.open();
                dbAdapter.deleteSettings(currentUser);
                dbAdapter.deleteEvents(currentUser);
            }
            // Both branches open the adapter, so this single close covers either path.
            dbAdapter.close();

            // Called last, after the database work has finished and the adapter is closed.
            listener.onResult(requestCode, result);

        }
    }




}
