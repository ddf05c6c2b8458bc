/*
 * Hosts a NotificationFragment and passes it the extras of the starting intent as its arguments.
 */
package nl.fentaren.notifymydevice;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.notify.NotificationFragment;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        final Bundle bundle = getIntent().getExtras();

        // Added only on first creation; a recreated activity restores the fragment with its
        // arguments. If the intent has no extras, the fragment gets no arguments.
        if (savedInstanceState == null) {
            Fragment fragment = new NotificationFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerNotification, fragment)
                    .commit();
        }
    }
}
