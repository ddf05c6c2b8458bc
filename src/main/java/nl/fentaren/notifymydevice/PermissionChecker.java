/*
 * Requests a set of runtime permissions for a RegisterActivity and finishes that activity when
 * they stay refused. checkPermissions stores the list and asks, under request code 0, for each
 * permission not yet granted, recording the missing ones with their descriptions. The activity
 * must forward its permission result to onRequestPermissionsResult, which depends on that record.
 * A refusal leads to a rationale dialog, where Ok asks again and Cancel finishes the activity, or
 * else to a toast and finish. One shared instance carries this state across activity instances.
 */
package nl.fentaren.notifymydevice;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionChecker {

    /**
     * Missing permission names mapped to their descriptions; rebuilt on each request and read when
     * the result arrives.
     */
    private Map<String,String> deniedPermissions;
    private AlertDialog rationaleDialog;
    private RegisterActivity activity;
    private static PermissionChecker instance;
    /**
     * Must match the case handled in onRequestPermissionsResult.
     */
    private final int requestCode = 0;
    private PermissionInfo[] permissions;

    private PermissionChecker(RegisterActivity activity) {
        this.activity = activity;
    }

    /**
     * True if the system advises a rationale for any permission that was missing at the last
     * request.
     */
    private boolean shouldShowRationale() {
        Set<Map.Entry<String, String>> entrySet = deniedPermissions.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when every stored permission is already granted. Otherwise it starts the
     * system request, or defers to an open rationale dialog, and returns false; the outcome
     * arrives later in onRequestPermissionsResult.
     */
    private boolean requestMissingPermissions() {
        // If a rationale dialog is already displayed, a permission has already been requested.
        if (rationaleDialog != null && rationaleDialog.isShowing()) {
            return false;
        }


        List<PermissionInfo> missingPermissions = new ArrayList<>();

        for (PermissionInfo perm : permissions) {
            // Check if each permission is granted
            if (ContextCompat.checkSelfPermission(activity, perm.permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(perm);
            }
        }

        // Request permission(s) if missing
        if (!missingPermissions.isEmpty()) {
            List<String> permissionNames = new ArrayList<>();
            // A fresh map each time, so permissions granted since an earlier request no longer
            // count as denied.
            deniedPermissions = new HashMap<>();
            for (PermissionInfo perm : missingPermissions) {
                permissionNames.add(perm.permission);
                deniedPermissions.put(perm.permission,perm.description);
            }
            ActivityCompat.requestPermissions( activity,
                    permissionNames.toArray(new String[permissionNames.size()]),
                    requestCode);
            return false;
        }
        return true;
    }

    /**
     * The one instance keeps its request state, and acts on the activity passed last, so a
     * recreated activity gets the requests, dialogs and finish.
     */
    public static PermissionChecker getInstance(RegisterActivity activity) {
        if (instance == null) {
            instance = new PermissionChecker(activity);
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * setCancelable(false) leaves the two buttons as the only way out; one listener serves both
     * and tells them apart by the button id.
     */
    private void showRationaleDialog(String description, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(description);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", listener);
        builder.setNegativeButton("Cancel", listener);
        rationaleDialog = builder.show();
    }

    /**
     * Every permission from the last request starts as granted and is then overwritten by the
     * reported results. Each refused one adds a line of its name after the last dot plus its
     * description; for example, android.permission.CAMERA becomes "CAMERA : " followed by its
     * text. If all are granted, nothing else happens.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                Map<String, Integer> perms = new HashMap<>();

                // Initialize permission map as granted
                Set<Map.Entry<String, String>> entrySet = deniedPermissions.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    perms.put(entry.getKey(), PackageManager.PERMISSION_GRANTED);
                }

                // Read actual permission results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }

                    StringBuilder description = new StringBuilder();

                    boolean allGranted = true;
                    for (Map.Entry<String, String> entry : entrySet) {
                        String permission = entry.getKey();
                        if (perms.get(permission) != PackageManager.PERMISSION_GRANTED) {
                            String permDescription = entry.getValue();
                            description.append(permission.substring(permission.lastIndexOf(".") + 1)+" : "+permDescription+"\n");
                            allGranted = false;
                        }
                    }

                    // Check if all permissions are granted
                    if (allGranted) {
                        return;
                    } else if (shouldShowRationale()) {
                        showRationaleDialog(description.toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog is dismissed before asking again, because
                                        // requestMissingPermissions returns early while it is
                                        // still showing.
                                        rationaleDialog.dismiss();
                                        requestMissingPermissions();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        activity.finish();
                                        break;
                                }
                            }
                        });

                        return;
                    }
                }

                // Reached when the system advises no rationale for any refused permission, or when
                // no results came back.
                Toast.makeText(activity, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                        .show();
                activity.finish();

                break;
            }
        }
    }

    /**
     * Replaces the stored list, so later re-requests from the rationale dialog use this one.
     */
    public boolean checkPermissions(PermissionInfo[] permissions) {
        this.permissions = permissions;
        return requestMissingPermissions();
    }

    /**
     * One permission name paired with the text shown to the user when it is refused.
     */
    public static class PermissionInfo {
        public String permission;
        public String description;

        public PermissionInfo(String permission, String description) {
            this.permission = permission;
            this.description = description;
        }
    }
}
