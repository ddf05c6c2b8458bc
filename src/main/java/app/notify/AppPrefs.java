/*
 * Wraps the app's default SharedPreferences as one shared object holding login details,
 * registration and device ids, the stored app version and several notification flags. The object
 * is created on the first getInstance call but does nothing useful until init supplies a Context:
 * before that, each getter returns a fallback value and each setter returns without writing. Once
 * loaded, getters pass their own defaults for keys never written, and each setter writes one key
 * with a synchronous commit.
 */
package app.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

    /**
     * Created on first request and then handed to every caller of getInstance for the life of the
     * process.
     */
    private static AppPrefs instance = null;
    private SharedPreferences prefs;
    private Context context;

    private AppPrefs() {
        // Exist to defeat instantiation.
    }

    public static AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    /**
     * Only the first call takes effect: once context is set, later calls return at once, so a
     * different Context passed later is ignored.
     */
    public void init(Context cont) {
        if (context != null) {
            return;
        }
        context = cont;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Integer.MIN_VALUE stands both for "not initialized" and "never stored", so callers cannot
     * tell the two apart.
     */
    public int getAppVersion() {
        if (prefs == null) {
            return Integer.MIN_VALUE;
        }
        return prefs.getInt("preference_appversion", Integer.MIN_VALUE);
    }

    /**
     * With prefs loaded, an absent key reads as true, but before init this returns false, so a
     * fresh install's answer depends on whether init has run.
     */
    public boolean isDoorbellSoundEnabled() {
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("checkbox_doorbellsound", true);
    }

    /**
     * Same split as isDoorbellSoundEnabled: true for an unset key, false before init.
     */
    public boolean isFreshLogin() {
        if (prefs == null) {
            return false;
        }
       return prefs.getBoolean("freshlogin", true);
    }

    /**
     * An empty string covers both an unset name and a store that was never initialized.
     */
    public String getLoginName() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("preference_loginname", "");
    }

    public boolean isLoginValid() {
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("loginvalid", false);
    }

    public String getPassword() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("preference_password", "");
    }

    public String getRegId() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("preference_regid", "");
    }

    public String getUUID() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("preference_UUID", "");
    }

    /**
     * Defaults to true when the key was never written, so the event list counts as needing an
     * update until setUpdateEventList(false) is stored.
     */
    public boolean isUpdateEventList() {
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("update_eventlist", true);
    }

    /**
     * commit writes to storage before returning; its success flag is ignored here, and every
     * setter below follows the same pattern.
     */
    public void setAppVersion(int version) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("preference_appversion", version);
        editor.commit();
    }

    public void setDoorbellSound(boolean doorbell) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("checkbox_doorbellsound", doorbell);
        editor.commit();
    }

    public void setFreshLogin(boolean fresh) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("freshlogin", fresh);
        editor.commit();
    }

    public void setLed(boolean doled) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("checkbox_led", doled);
        editor.commit();
    }

    public void setLoginName(String name) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_loginname", name);
        editor.commit();
    }

    public void setLoginValid(boolean valid) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("loginvalid", valid);
        editor.commit();
    }

    public void setPassword(String pass) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_password", pass);
        editor.commit();
    }

    public void setRegId(String regid) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_regid", regid);
        editor.commit();
    }

    public void setSound(boolean dosound) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("checkbox_sound", dosound);
        editor.commit();
    }

    public void setUUID(String uuid) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_UUID", uuid);
        editor.commit();
    }

    public void setUpdateEventList(boolean update) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("update_eventlist", update);
        editor.commit();
    }

    public void setVibrate(boolean dovibrate) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("checkbox_vibrate", dovibrate);
        editor.commit();
    }
}
