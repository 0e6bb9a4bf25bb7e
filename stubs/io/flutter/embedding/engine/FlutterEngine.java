/*
 * Stand-in for the Flutter engine (not served by any registry): an engine is its Dart runner and
 * that runner's messenger; no Dart VM runs.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import dart.DartRunner;

public class FlutterEngine {
    private final DartRunner dartExecutor = new DartRunner();

    public FlutterEngine(Context context) {}

    public DartRunner getDartExecutor() {
        return dartExecutor;
    }

    public DartRunner o() {
        return dartExecutor;
    }

    /** Drops every channel handler, as a destroyed engine answers nothing. */
    public void destroy() {
        dartExecutor.getBinaryMessenger().clear();
    }
}
