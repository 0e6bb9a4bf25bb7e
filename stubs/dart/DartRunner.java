/*
 * Stand-in for the Flutter engine (not served by any registry): the engine's Dart executor. It
 * records the entrypoint it was asked to run; the Dart side is whoever answers on its messenger.
 */
package dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartRunner {
    public static final class Entrypoint {
        public final String name;

        private Entrypoint(String name) {
            this.name = name;
        }

        public static Entrypoint createDefault() {
            return new Entrypoint("main");
        }
    }

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private volatile Entrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /** Runs the entrypoint; a runner that already runs one ignores the call. */
    public void m(Entrypoint entrypoint) {
        if (this.entrypoint == null) this.entrypoint = entrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }
}
