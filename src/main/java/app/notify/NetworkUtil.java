/*
 * Checks whether the device has an active network and, when it has none, shows a blocking dialog
 * whose Ok button closes the calling activity. Callers only get the boolean; the dialog is a side
 * effect of a false result.
 */
package app.notify;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class NetworkUtil
{

    public static boolean isConnected(final Activity activity)
    {
        if (!checkConnectivity(activity)) {
            return false;
        }
        return true;
    }

    private static boolean checkConnectivity(final Activity activity)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active; any non-null result counts
        // as connected, whatever its type.
        if (info != null) {
            int infoType = info.getType();

            switch (infoType) {
                case ConnectivityManager.TYPE_WIFI:

                    break;
                case ConnectivityManager.TYPE_MOBILE:

                    break;
            }

            return true;
        }
        else {
            showErrorDialog(activity, "This app needs internet connectivity, you should enable it");
        }
        return false;
    }

    private static void showErrorDialog(final Activity activity, final String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // Not cancelable, so back presses and outside taps cannot dismiss it; only Ok closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", null);

        final AlertDialog dialog = builder.show();
        // The listener is attached after show because getButton returns null until the dialog is
        // shown. Replacing the default handler lets Ok finish the activity as well as dismiss the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                activity.finish();
            }
        });
    }

}
