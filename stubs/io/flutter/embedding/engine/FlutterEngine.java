/*
 * Stand-in for the Flutter engine (not served by any registry): an engine is its Dart executor and
 * that executor's messenger; no Dart VM runs.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Drops every channel handler, as a destroyed engine answers nothing. */
    public void destroy() {
        dartExecutor.getBinaryMessenger().clear();
    }
}
