/*
 * Login screen. A fragment takes email and password, stores them in preferences and sends them to
 * the server with the push registration id and device UUID through ServerApi.LoginTask. The task
 * answers through onResult with tag 1. Success marks the login valid and fresh and opens the event
 * list; failure re-enables the button and asks the user to retry. When the stored login is already
 * valid, the fragment logs in again by itself once its view is created.
 */
package nl.fentaren.notifymydevice;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.notify.AppPrefs;
import app.notify.AppState;
import app.notify.DbAdapter;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Adds the fragment only on first creation; a recreated activity gets it back from the
        // fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerNotification, new LoginFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.general_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 1);
                return true;

            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                startActivityForResult(intent, 1);
                return true;

            // Runs the same log-off steps as the event list and also clears the stored
            // registration id, then restarts this login screen and finishes the current one.
            case R.id.logoff:
                DbAdapter dbAdapter = new DbAdapter(this);
                dbAdapter.open();

                String userName = AppPrefs.getInstance().getLoginName();

                if (!userName.isEmpty()) {
                    dbAdapter.deleteSettings(userName);
                    dbAdapter.deleteEvents(userName);
                }
                dbAdapter.close();

                AppPrefs.getInstance().setFreshLogin(true);

                AppPrefs.getInstance().setLed(true);
                AppPrefs.getInstance().setVibrate(true);
                AppPrefs.getInstance().setSound(true);
                AppPrefs.getInstance().setDoorbellSound(false);


                AppPrefs.getInstance().setLoginValid(false);
                AppPrefs.getInstance().setPassword("");
                AppPrefs.getInstance().setRegId("");


                intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, 1);
                finish();
                return true;

            case R.id.exit:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fragment holding the login form.
     */
    static public class LoginFragment extends Fragment implements View.OnClickListener, ServerApi.ResultListener {
        private EditText emailField = null;
        private EditText passwordField = null;
        private Button loginButton = null;
        private TextView signupText = null;
        private Toolbar toolbar;
        List<ServerApi.Subscription> items = null;

        /**
         * Credentials are saved before the request, so they are kept even if the server rejects
         * them. Arguments go in the order login, password, registration id, UUID, and tag 1 ties
         * the reply to onResult.
         */
        public void login() {
            // Retrieve login info
            String login = emailField.getText().toString();
            String password = passwordField.getText().toString();

            // Save login info to app settings
            AppPrefs.getInstance().setLoginName(login);
            AppPrefs.getInstance().setPassword(password);
            String regid = AppPrefs.getInstance().getRegId();
            String identifier = AppPrefs.getInstance().getUUID();
            // Start login task
            ServerApi.LoginTask task = new ServerApi.LoginTask(getActivity(), this, 1, true, "Login...");
            task.execute(login, password, regid, identifier);
        }

        @Override
        public void onResult(int tag, ServerApi.ServerResponse r) {
            // Only replies with tag 1 are handled; any other tag is ignored.
            if (tag == 1) {
                if (r.success) {
                    // Login is correct. Open the event list

                    AppPrefs.getInstance().setLoginValid(true);
                    AppPrefs.getInstance().setFreshLogin(true);
                    // Sets the shared AppState enabled flag, opens the event list and finishes the
                    // host activity, so back does not return to login.
                    AppState.getInstance().enabled = true;
                    Intent intent = new Intent(getActivity(), EventListActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // Login is not correct. Let the user try again
                    AppPrefs.getInstance().setLoginValid(false);
                    // The button is re-enabled here because an automatic login from onCreateView
                    // disables it. Marking the login invalid makes the next view ask for manual
                    // input.
                    loginButton.setEnabled(true);
                    Toast.makeText(getActivity(), "Email or password invalid.\n Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onClick(View v) {
            int viewID = v.getId();

            if (viewID == R.id.blogin) {
                String loginName = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // matches with an empty pattern is true only for an empty string, so blank spaces
                // still pass. Email is checked before password.
                if (loginName.matches("")) {
                    Toast.makeText(getActivity(), "Email expected", Toast.LENGTH_LONG).show();
                } else if (password.matches("")) {
                    Toast.makeText(getActivity(), "Password expected", Toast.LENGTH_LONG).show();
                } else {
                    login();
                }
            }
        }

        @Override
        public void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
            View rootView = inflater.inflate(R.layout.fragment_login, container, false);
            // The toolbar sits inside the included header view and becomes the action bar, with
            // the app icon as its up indicator.
            toolbar = rootView.findViewById(R.id.header).findViewById(R.id.app_bar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.nmd_icon_notify);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Setup login controls
            emailField = rootView.findViewById(R.id.name);
            // Prefilled from preferences, so the last entered email and password reappear.
            emailField.setText(AppPrefs.getInstance().getLoginName());
            passwordField = rootView.findViewById(R.id.passwd);
            passwordField.setText(AppPrefs.getInstance().getPassword());
            loginButton = rootView.findViewById(R.id.blogin);
            loginButton.setOnClickListener(this);
            signupText = rootView.findViewById(R.id.textViewSignup);
            signupText.setMovementMethod(LinkMovementMethod.getInstance());

            // With a valid stored login, the fragment logs in at once with the button disabled;
            // onResult re-enables the button on failure.
            if (AppPrefs.getInstance().isLoginValid()) {
                loginButton.setEnabled(false);
                // Start login
                login();
            } else {
                // Inform user to login.  This will highlight the login button
                Toast.makeText(getActivity(), getActivity().getString(R.string.loggin_message), Toast.LENGTH_LONG).show();
            }

                return rootView;

        }
    }
}
