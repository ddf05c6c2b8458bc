/*
 * Shows the signed-in user's stored events in a swipe-to-refresh list, highest id first, and opens
 * a NotificationActivity for a tapped or long-pressed row. Rows come from the local database
 * through queryEvents. A server sync goes through ServerApi.LoginTask with request code 1; its
 * onPostExecute rewrites the stored events before onResult reloads the list and stops the spinner.
 * onCreateView must run before refreshEvents, refreshList or onRefresh, because it sets up the
 * refresh layout, the event list and the adapter those methods use.
 */
package nl.fentaren.notifymydevice;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.notify.AppPrefs;
import app.notify.DbAdapter;

/**
 * The fragment registers itself as the click, long-click, refresh and server-result listener, so
 * all four callbacks land here.
 */
public class EventListFragment extends Fragment implements ListView.OnItemClickListener, ListView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener, ServerApi.ResultListener {

    private SwipeRefreshLayout refreshLayout;
    private Toolbar toolbar;

    public static EventListFragment newInstance() {
        return new EventListFragment();
    }
    /**
     * Syncs with the server only while the AppPrefs update flag is set; otherwise it just reloads
     * rows from the database and hides the spinner at once. In the sync case the spinner stays on
     * until onResult turns it off.
     */
    public void refreshEvents()
    {
        if(AppPrefs.getInstance().isUpdateEventList()) {
            // The four values go to LoginTask in the order it reads them: login name, password,
            // regId (sent as DeviceId), UUID. The task shows no progress dialog and reports back
            // through onResult with code 1.
            refreshLayout.setRefreshing(true);
            // get new settings
            String loginName = AppPrefs.getInstance().getLoginName();
            String password = AppPrefs.getInstance().getPassword();
            String regId = AppPrefs.getInstance().getRegId();
            String uuid = AppPrefs.getInstance().getUUID();
            (new ServerApi.LoginTask(this.getActivity(), this, 1, false, "")).execute(loginName, password, regId, uuid);
        }
        else
        {
            refreshList();
            refreshLayout.setRefreshing(false);

        }

    }
    /**
     * Refills the existing events list in place rather than assigning a new one, because the
     * adapter was constructed with this list object in onCreateView; notifyDataSetChanged then
     * redraws the rows.
     */
    public void refreshList()
    {
        events.clear();
        events.addAll(queryEvents(AppPrefs.getInstance().getLoginName()));
        adapter.notifyDataSetChanged();

    }
    /**
     * Both click handlers end here; the event id travels under the extra key "id" in a Bundle
     * attached to the intent.
     */
    public void openEvent(int id)
    {
        Intent intent = new Intent(getActivity(), NotificationActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", id); //Your id
        intent.putExtras(b); //Put your id to your next Intent
        getActivity().startActivity(intent);
    }

    /**
     * One list row, filled from a database cursor in queryEvents. compareTo orders by id
     * descending: for ids 3, 7 and 5, Collections.sort gives 7, 5, 3.
     */
    static class EventItem implements Comparable
    {
        String name;
        String title;
        String event;
        String timestamp;
        String source;
        int id;
        public int compareTo(Object other)
        {

            EventItem eventItem = (EventItem) other;

            // Returning 1 when this id is smaller places this item after the other, which produces
            // the descending order.
            if (this.id < eventItem.id) {
                return 1;
            } else {
                return -1;
            }

        }
    }
    /**
     * Assigned in onCreateView; refreshList only clears and refills it.
     */
    List<EventItem> events;


    private ListView listView;

    /**
     * Opens the database, copies each row of the user's events into an EventItem by column name
     * (the source comes from column "src"), closes cursor and database, then sorts newest id
     * first. When there are no rows, moveToFirst returns false and an empty list comes back.
     */
    public List<EventItem> queryEvents(String loginName)
    {
        DbAdapter dbAdapter = new DbAdapter(this.getActivity());

        List<EventItem> retValue = new ArrayList<EventItem>();
        dbAdapter.open();

        Cursor cursor = dbAdapter.getEvents(loginName);
        // loop through cursor
        if (cursor.moveToFirst())
        {
            do
            {
                if (cursor.isBeforeFirst() || cursor.isAfterLast())
                    continue;

                EventItem eventItem = new EventItem();
                eventItem.name = cursor.getString(cursor.getColumnIndex("name"));
                eventItem.title = cursor.getString(cursor.getColumnIndex("title"));
                eventItem.event = cursor.getString(cursor.getColumnIndex("event"));
                eventItem.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                eventItem.source = cursor.getString(cursor.getColumnIndex("src"));
                eventItem.id = cursor.getInt(cursor.getColumnIndex("id"));

                retValue.add(eventItem);

            } while (cursor.moveToNext());
        }

        cursor.close();
        dbAdapter.close();
        Collections.sort(retValue);

        return retValue;
    }


    /**
     * Handles only request code 1. On success, LoginTask has already written the new events before
     * calling this, so the list is reloaded and the update flag cleared. On failure the flag stays
     * set, so the next refreshEvents tries the server again. The spinner stops either way.
     */
    @Override
    public void onResult(int requestCode, ServerApi.ServerResponse result) {
        if(requestCode == 1)
        {
            if(result.success)
            {
                refreshList();
                AppPrefs.getInstance().setUpdateEventList(false);
            }
            refreshLayout.setRefreshing (false);

        }
    }



    // onRefresh function triggered
    // when user refresh this screen,
    // by swipe down this screen
    @Override
    public void onRefresh() {
        // Unlike refreshEvents, a swipe always syncs with the server, whatever the update flag
        // says.
        refreshLayout.setRefreshing(true);
        // get new settings
        String loginName = AppPrefs.getInstance().getLoginName();
        String password = AppPrefs.getInstance().getPassword();
        String regId = AppPrefs.getInstance().getRegId();
        String uuid = AppPrefs.getInstance().getUUID();
        (new ServerApi.LoginTask(this.getActivity(), this, 1, false, "")).execute(loginName, password, regId, uuid);
    }


    /**
     * The tapped EventItem is looked up through the adapter at the given position, so the
     * row-to-event mapping follows the adapter's order rather than the id parameter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        EventAdapter a = (EventAdapter) parent.getAdapter();

        EventItem e = (EventItem) a.getItem(position);

        openEvent(e.id);

    }
    /**
     * Returning true consumes the long press, so the plain click listener does not also fire for
     * it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        EventAdapter a = (EventAdapter) parent.getAdapter();

        EventItem e = (EventItem) a.getItem(position);
        openEvent(e.id);
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     }



    EventAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host activity must be an AppCompatActivity: it is cast to one to install the
        // header's toolbar as the support action bar with a home indicator and title.
        View view = inflater.inflate(R.layout.fragment_eventlist, container, false);
        // bind toolbar and the header view (they're one unit)
        toolbar = view.findViewById(R.id.header).findViewById(R.id.app_bar);
        // set Toolbar instead of ActionBar ( so toolbar comes from AppCompat lib not from native)
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(" Notify My Device");

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);

        listView = view.findViewById(R.id.lvKeys);

        // The first load reads only the database. The hint toast for an empty list is skipped when
        // AppPrefs reports a fresh login.
        events = queryEvents(AppPrefs.getInstance().getLoginName());
        if(events.size() == 0 && !AppPrefs.getInstance().isFreshLogin())
        {
            int duration = Toast.LENGTH_LONG;
            String msg = getActivity().getString(R.string.events_message);
            Toast toast = Toast.makeText(getActivity(), msg, duration);
            toast.show();
        }

        // The adapter receives the same list object that refreshList later refills.
        adapter = new EventAdapter((AppCompatActivity)getActivity(), events);
        // Assign adapter to ListView
        listView.setAdapter(adapter);


        // ListView Item Click Listener
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        return view;
    }
}
