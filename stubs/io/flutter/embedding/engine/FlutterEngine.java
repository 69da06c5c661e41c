// Stand-in for the Flutter embedding (the host engine, not served here): delivers calls in-process; runs no Dart.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
        this(context, new String[0]);
    }

    /**
     * The context and the engine flags are taken as given; no engine runs here.
     */
    public FlutterEngine(Context context, String[] args) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
