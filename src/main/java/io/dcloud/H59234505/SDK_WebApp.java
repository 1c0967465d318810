package io.dcloud.H59234505;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's home activity. It keeps its current instance so that plug-ins can ask for runtime
 * permissions through it.
 */
public class SDK_WebApp extends Activity {

    private static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared on destroy so getActivity() gives null afterwards; callers must handle that
        // null.
        activity = null;
        super.onDestroy();
    }

    public static Activity getActivity() {
        return activity;
    }
}
