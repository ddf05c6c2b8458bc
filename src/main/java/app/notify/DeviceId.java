/*
 * Returns a device identifier kept in the app's private files directory. The first call writes a
 * random UUID there and later calls read the same text back, so the id survives restarts but not a
 * wipe of app data.
 */
package app.notify;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class DeviceId {

    public static String getDeviceId(Context context) throws IOException {
        File filesDir = context.getFilesDir();
        File idfile = new File(filesDir, "notifyMyDeviceDeviceId");
        if (idfile.exists()) {
            byte[] bytes = Files.readAllBytes(idfile.toPath());
            return new String(bytes);
        } else {
            String id = UUID.randomUUID().toString();
            byte[] bytes = id.getBytes();
            Files.write(idfile.toPath(), bytes);
            return id;
        }
    }
}
