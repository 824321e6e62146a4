// Stand-in for Flutter's ActivityPluginBinding (Flutter host, not had here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
