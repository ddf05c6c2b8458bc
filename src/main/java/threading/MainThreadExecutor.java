package threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs each task on Android's main thread, later, never inside the caller's call.
 */
public class MainThreadExecutor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void execute(Runnable task) {
        handler.post(task);
    }
}
