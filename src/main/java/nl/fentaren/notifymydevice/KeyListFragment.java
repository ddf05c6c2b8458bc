/*
 * Shows the logged-in user's subscriptions from the local database and starts the server requests
 * that change them. Each user action (toggling, adding a scanned key, validating a code, pulling
 * to refresh) turns on the swipe spinner and starts a ServerApi task with a request code, and
 * onResult branches on that code. Successful results for codes 1, 3 and 4 are followed by a
 * LoginTask with code 2. The code-2 result reloads the list, stops the spinner and broadcasts
 * UPDATE_LIST. The list handed to KeyListAdapter is refilled in place, so the fragment and the
 * adapter share one instance.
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

import app.notify.AppPrefs;
import app.notify.DbAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

public class KeyListFragment extends Fragment implements ListView.OnItemClickListener,
        ServerApi.ResultListener, KeyActionListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * The same instance the adapter reads, so refreshList changes it in place rather than
     * replacing it.
     */
    List<ServerApi.Subscription> keys;
    KeyListAdapter keyAdapter;

    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;

    private ListView listView;

    /**
     * Holds the code most recently passed to validateCode, so that a failed code-3 result can show
     * it in the retry dialog.
     */
    private String lastCode = "";

    public KeyListFragment() {
    }

    public static KeyListFragment newInstance() {
        return new KeyListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_keylist, container, false);
        // The toolbar inside the header becomes the activity's action bar, with up navigation
        // shown.
        View head = v.findViewById(R.id.header);
        toolbar = head.findViewById(R.id.app_bar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        swipeRefresh = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        listView = v.findViewById(R.id.lvKeys);
        keys = loadKeys(AppPrefs.getInstance().getLoginName());
        // With no stored rows, a hint toast is shown. With at least one row, the fresh-login flag
        // is cleared.
        if (keys.size() == 0) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.apps_message), Toast.LENGTH_LONG ).show();
        } else {
            AppPrefs.getInstance().setFreshLogin(false);
        }
        keyAdapter = new KeyListAdapter(getActivity(), this, keys);
        listView.setAdapter(keyAdapter);
        return v;
    }

    /**
     * Stores the code before the request so that onResult can show it if code 3 fails.
     */
    public void validateCode(String code) {
        lastCode = code;
        swipeRefresh.setRefreshing(true);
        new ServerApi.AddApiKeyTask(getActivity(), this, 3, false, "", AppPrefs.getInstance().getLoginName(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getRegId(),
                AppPrefs.getInstance().getUUID(), code, true).execute();
    }

    /**
     * A successful scanCode 1 adds the scanned value as a key. A successful scanCode 2 opens the
     * ZXing scanner with ScanActivity as the capture screen. Failures and other codes do nothing.
     * The numbers 1 and 2 are the same ones passed to the delete and invalid-code dialogs.
     */
    public void onScanResult(Boolean scanSuccess, int scanCode, String scanValue) {
        if (scanCode == 1) {
            if (scanSuccess) {
                addKey(scanValue);
            }
        } else if (scanCode == 2) {
            if (scanSuccess) {
                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                integrator.setPrompt("Place QR code inside the viewfinder");
                integrator.setBeepEnabled(false);
                integrator.setCaptureActivity(ScanActivity.class).initiateScan();
            }
        }

    }

    /**
     * Uses request code 4, which onResult handles the same way as code 1.
     */
    public void addKey(String apiKey) {
        swipeRefresh.setRefreshing(true);
        new ServerApi.DeleteApiKeyTask(getActivity(), this, 4, false, "", AppPrefs.getInstance().getLoginName(), AppPrefs.getInstance().getPassword(),
                AppPrefs.getInstance().getRegId(), AppPrefs.getInstance().getUUID(), apiKey).execute();
    }

    /**
     * clear plus addAll keeps the adapter's list reference. Assigning a new list to keys would
     * leave the adapter showing the old rows.
     */
    public void  refreshList() {
        keys.clear();
        keys.addAll(loadKeys(AppPrefs.getInstance().getLoginName()));
        keyAdapter.notifyDataSetChanged();
    }

    /**
     * Each cursor row becomes one Subscription, with fields read by column name. An empty cursor
     * yields an empty list. The cursor and the database are closed before returning.
     */
    public List<ServerApi.Subscription> loadKeys(String login) {
        DbAdapter dbAdapter = new DbAdapter(getActivity());
        List<ServerApi.Subscription> elements = new ArrayList<ServerApi.Subscription>();
        dbAdapter.open();
        Cursor cursor = dbAdapter.getSettings(login);
        if (cursor.moveToFirst()) {
            do {
                if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                    ServerApi.Subscription entry = new ServerApi.Subscription();
                    entry.applicationName = cursor.getString(cursor.getColumnIndex("name"));
                    entry.applicationDescription = cursor.getString(cursor.getColumnIndex("desc"));
                    entry.enable = cursor.getInt(cursor.getColumnIndex("enable"));
                    entry.type = cursor.getInt(cursor.getColumnIndex("type"));
                    entry.owner = cursor.getString(cursor.getColumnIndex("owner"));
                    entry.apiKeySubscribe = cursor.getString(cursor.getColumnIndex("key"));
                    elements.add(entry);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbAdapter.close();
        return elements;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onResult(int code, ServerApi.ServerResponse response) {
        // For codes 1 and 4, success chains a login with code 2, and that result stops the
        // spinner. Failure redraws the rows from the stored values, including a checkbox the user
        // just flipped, and stops the spinner here.
        if (code == 1 || code == 4) {
            if (response.success) {
                new ServerApi.LoginTask(getActivity(), this, 2, false, "").execute(AppPrefs.getInstance().getLoginName(), AppPrefs.getInstance().getPassword(),
                        AppPrefs.getInstance().getRegId(), AppPrefs.getInstance().getUUID());
            } else {
                refreshList();
                swipeRefresh.setRefreshing(false);
            }
        }
        else if (code == 3) {
            if (response.success) {
                new ServerApi.LoginTask(getActivity(), this, 2, false, "").execute(AppPrefs.getInstance().getLoginName(), AppPrefs.getInstance().getPassword(),
                        AppPrefs.getInstance().getRegId(), AppPrefs.getInstance().getUUID());
            } else {
                swipeRefresh.setRefreshing(false);
                ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
                        "Invalid code, try again?",
                        "The following QR-code has been scanned or added: " +
                                lastCode +
                                "\nThis is not a valid subscription, please" +
                                " visit www.subscriptions.example for instructions. \n\n" +
                                "Press comfirm to try again or cancel",
                        2, lastCode);
                dlg.show(getFragmentManager(), "ConfirmDialog");
            }
        }
        else if (code == 2) {
            // The list is reloaded only on success, but the spinner is stopped and UPDATE_LIST is
            // broadcast either way.
            if (response.success) {
                //Update list
                refreshList();
            }
            swipeRefresh.setRefreshing(false);
            Intent intent = new Intent( "UPDATE_LIST" );
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Request code 1. The adapter passes the row's application name as the first argument.
     */
    @Override
    public void updateKey(String owner, String key, int type, boolean enable) {
        swipeRefresh.setRefreshing(true);
        new ServerApi.SetSubscriptionTask(getActivity(),
                this, 1, false, "", AppPrefs.getInstance().getLoginName(),
                AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getRegId(),
                AppPrefs.getInstance().getUUID(), owner, key,
                type, enable).execute();
    }

    /**
     * Only shows a dialog with request number 1, carrying the key; no deletion happens here. It
     * returns true in every case.
     */
    @Override
    public boolean confirmDelete(String owner, String key) {
        ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
                "Delete subscription?",
                "Are you sure that you want to delete the public subscription to : " +
                        owner,
                1, key);
        dlg.show(getFragmentManager(), "ConfirmDialog");
        return true;
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        new ServerApi.LoginTask(getActivity(), this, 2, false, "").execute(AppPrefs.getInstance().getLoginName(),
                AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getRegId(),
                AppPrefs.getInstance().getUUID());
    }
}
