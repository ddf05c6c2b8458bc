/*
 * Shows the details of one stored notification event, chosen by the integer "id" argument and the
 * saved login name. onCreateView inflates the layout, installs its toolbar as the action bar with
 * an up button and finds the text views. It then loads the event from the database, filling each
 * view from the matching column. The stored timestamp is read as UTC and shown in the device's
 * time zone.
 */
package app.notify;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.fentaren.notifymydevice.R;

public class NotificationFragment extends Fragment
{
    private Toolbar toolbar;
    int notificationId;
    DbAdapter dbAdapter;
    Cursor cursor;

    TextView nameView, descView, titleView, messageView, sourceView, dateView;

    /**
     * Opens its own adapter on each load and releases it at the end; if no row matches, the views
     * keep their layout text.
     */
    public void loadNotification()
    {
        dbAdapter = new DbAdapter(getActivity());
        dbAdapter.open();
        cursor = dbAdapter.getEvent(AppPrefs.getInstance().getLoginName(), notificationId);
        // getEvent has already moved to the first row; moveToFirst returns false here when the
        // login and id match nothing.
        if (cursor.moveToFirst()) {
            nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
            descView.setText(cursor.getString(cursor.getColumnIndex("desc")));

            titleView.setText(cursor.getString(cursor.getColumnIndex("title")));

            sourceView.setText(cursor.getString(cursor.getColumnIndex("src")));
            messageView.setText(cursor.getString(cursor.getColumnIndex("event")));

            String date = cursor.getString(cursor.getColumnIndex("timestamp"));

            // The same formatter is reused and only its time zone changes between parse and
            // format, so a stored 12:00:00 prints as 14:00:00 on a device in a UTC+2 zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date localDate = sdf.parse(date);
                sdf.setTimeZone(Calendar.getInstance().getTimeZone());
                dateView.setText(sdf.format(localDate));
            }
            catch (Exception e) {
                // A timestamp that does not fit yyyy-MM-dd HH:mm:ss is shown exactly as stored.
                dateView.setText(date);
            }
        }
        // The adapter is opened anew on every load, so it and the cursor are released here.
        cursor.close();
        dbAdapter.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        toolbar = rootView.findViewById(R.id.header).findViewById(R.id.app_bar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // When the arguments carry no "id", Bundle.getInt yields 0.
        notificationId = getArguments().getInt("id");

        nameView = rootView.findViewById(R.id.notfiy_name);
        descView = rootView.findViewById(R.id.notfiy_description);
        dateView = rootView.findViewById(R.id.notify_date);
        sourceView = rootView.findViewById(R.id.notify_source);
        titleView = rootView.findViewById(R.id.notify_title);
        messageView = rootView.findViewById(R.id.notify_msg);

        // Runs last because it writes into the views found above.
        loadNotification();

        return rootView;
    }

}
