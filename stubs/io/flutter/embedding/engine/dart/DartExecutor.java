/*
 * Stand-in for the Flutter engine (not served by any registry): the engine's Dart executor. It
 * records the entrypoint it was asked to run; the Dart side is whoever answers on its messenger.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    public static final class DartEntrypoint {
        public final String name;

        private DartEntrypoint(String name) {
            this.name = name;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private volatile DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /** Runs the entrypoint; an executor that already runs one ignores the call. */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        if (this.entrypoint == null) this.entrypoint = entrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }
}
