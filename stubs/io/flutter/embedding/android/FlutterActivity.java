/*
 * Stand-in for the Flutter engine (not served by any registry): an activity that runs on the
 * engine cached under getCachedEngineId(), configures it on create and destroys it with itself only
 * when shouldDestroyEngineWithHost() says so. It shows no Flutter view.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String engineId = getCachedEngineId();
        flutterEngine = engineId == null ? null : FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("No cached FlutterEngine under '" + engineId + "'");
        }
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null && shouldDestroyEngineWithHost()) flutterEngine.destroy();
    }

    public String getCachedEngineId() {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public boolean shouldDestroyEngineWithHost() {
        return getCachedEngineId() == null;
    }
}
