/*
 * Hosts KeyListFragment under the tag "keylisttag" and routes events to it. Scanner results and
 * typed keys go to validateCode, confirm dialog answers go to onScanResult, and the refresh menu
 * item goes to onRefresh. Each route looks the fragment up by tag and skips the call when it is
 * absent. Other menu items open the scanner, the about, settings and event list screens, or log
 * off. Log off clears local data and preferences, then opens LoginActivity.
 */
package nl.fentaren.notifymydevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import app.notify.AppPrefs;
import app.notify.AppState;
import app.notify.DbAdapter;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SubscribeListActivity extends AppCompatActivity implements ConfirmDialogCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keylist);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerNotification, KeyListFragment.newInstance(), "keylisttag")
                    .commit();
        }
    }

    public void refreshKeyList() {
        KeyListFragment keyListFragment = (KeyListFragment) getSupportFragmentManager().findFragmentByTag("keylisttag");
        if (keyListFragment != null) {
            keyListFragment.onRefresh();
        }
    }

    @Override
    public void onConfirmResult(boolean result, int requestId, String msg) {
        KeyListFragment keyListFragment = (KeyListFragment) getSupportFragmentManager().findFragmentByTag("keylisttag");
        if (keyListFragment != null) {
            keyListFragment.onScanResult(result, requestId, msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A scanned code comes from the scanner result, a manually entered key from the "Add" extra.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            Bundle b = intent.getExtras();
            String msg = b.getString("Add");
            switch (resultCode) {
                case RESULT_OK:
                    KeyListFragment keyListFragment = (KeyListFragment) getSupportFragmentManager().findFragmentByTag("keylisttag");
                    if (keyListFragment != null) {
                        // Scanned contents take precedence over a typed key. They are also kept in
                        // AppState.status, so the scanner's name field shows them next time.
                        if (scanResult.getContents() != null) {
                            AppState.getInstance().status = scanResult.getContents();
                            keyListFragment.validateCode(scanResult.getContents());
                        } else if (msg != null) {
                            keyListFragment.validateCode(msg);
                        }
                    }
                    break;
                case RESULT_CANCELED:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.barcode:
                // Swaps in ScanActivity as the capture screen and turns off the beep.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setPrompt("Place QR code inside the viewfinder");
                integrator.setBeepEnabled(false);
                integrator.setCaptureActivity(ScanActivity.class).initiateScan();
                break;
            case R.id.about:

                Intent intent = new Intent(this, AboutActivity.class);
                startActivityForResult(intent, 1);

                return true;
            case R.id.general_settings:

                intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 1);

                return true;
            case R.id.logoff:

                // Deletes the user's stored settings and events only when a login name is stored.
                // The preferences below are then reset: notification options on, doorbell sound
                // off, login invalid, and password and registration id cleared.
                DbAdapter db = new DbAdapter(this);
                db.open();
                String loginName = AppPrefs.getInstance().getLoginName();
                if (!loginName.isEmpty()) {
                    db.deleteSettings(loginName);
                    db.deleteEvents(loginName);
                }
                db.close();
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
                // Finishing means Back from the login screen does not return here.
                finish();
                return true;
            case R.id.eventlist:
                intent = new Intent(this, EventListActivity.class);
                startActivity(intent);
                finish();
                return true;


            case R.id.application_settings:
                // Consumes the item without taking any action.
                return true;
            case R.id.refresh:
                refreshKeyList();
                break;
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.

                Intent upIntent = NavUtils.getParentActivityIntent(this);

                // CLEAR_TOP brings back an existing parent instance instead of stacking a new one.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

               NavUtils.navigateUpTo(this, upIntent);

                break;
            default:
                break;
        }

        // Items that break out of the switch reach the default handling here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppState.enabled is a one-shot flag. When it is set, it is cleared and connected is left
        // alone. Otherwise connected is reset to false.
        if (AppState.getInstance().enabled) {
            AppState.getInstance().enabled = false;
        } else {
            AppState.getInstance().connected = false;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called before teardown for a configuration change. It retains nothing and only marks
        // AppState as connected.
        AppState.getInstance().connected = true;
        return null;
    }


}
