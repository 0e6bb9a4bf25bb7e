/*
 * Stand-in for the Flutter engine (not served by any registry): the process-wide cache of engines
 * by id that FlutterActivity takes its cached engine from.
 */
package cache;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

public class EngineCache {
    private static final EngineCache INSTANCE = new EngineCache();

    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static EngineCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String engineId, FlutterEngine engine) {
        if (engine == null) engines.remove(engineId); else engines.put(engineId, engine);
    }

    public synchronized FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }

    public synchronized void remove(String engineId) {
        engines.remove(engineId);
    }
}
