// Stand-in for the Flutter embedding (the host engine, not served here): delivers calls in-process; runs no Dart.
package io.flutter.view;

public final class FlutterMain {

    /**
     * The folder of the app's Dart assets inside the APK.
     */
    public static String findAppBundlePath() {
        // The path is fixed here. Flutter reads it from manifest metadata, with this as the
        // default.
        return "flutter_assets";
    }
}
