// Stand-in for the Flutter embedding (the host engine, not served here): delivers calls in-process; runs no Dart.
package io.flutter.embedding.engine;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine flags taken from a launch intent: each extra set to true becomes "--<name>".
 */
public final class FlutterShellArgs {
    private final List<String> args;

    private FlutterShellArgs(List<String> args) {
        this.args = args;
    }

    public static FlutterShellArgs fromIntent(Intent intent) {
        List<String> args = new ArrayList<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Every extra set to true turns into a flag here. Flutter reads only a fixed set of
            // known extras.
            for (String key : extras.keySet()) {
                if (Boolean.TRUE.equals(extras.get(key))) {
                    args.add("--" + key);
                }
            }
        }
        return new FlutterShellArgs(args);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
