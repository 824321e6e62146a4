// Stand-in for Flutter's FlutterActivity (Flutter host, not had here): on create it makes an
// engine, registers the app's plugins through the app's generated registrant, found by name as
// Flutter finds it, and attaches this activity to the plugins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.e("FlutterActivity", "Tried to automatically register plugins with FlutterEngine but could not", e);
        }
        flutterEngine.getPlugins().attachToActivity(this);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
