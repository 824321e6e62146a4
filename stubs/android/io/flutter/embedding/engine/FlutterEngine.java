// Stand-in for Flutter's FlutterEngine (Flutter host, not had here): no Dart VM, only the messenger
// that carries channel calls and the registry of plugins, which attaches each plugin to the engine
// and, once there is one, to the activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final Context context;
    private Activity activity;

    private final BinaryMessenger messenger = new BinaryMessenger() {
        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            // Unlike Flutter, where a send from the platform goes to Dart, this stub hands the
            // call straight to the handler registered here for the channel.
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
            } else {
                handler.onMethodCall(call, reply);
            }
        }
    };

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public PluginRegistry getPlugins() {
        return registry;
    }

    private final PluginRegistry registry = new PluginRegistry();

    public class PluginRegistry {
        /**
         * Unlike Flutter, which skips a plugin whose class is already registered, this stub adds
         * and attaches duplicates.
         */
        public void add(FlutterPlugin plugin) {
            plugins.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(binding());
            }
        }

        public void attachToActivity(Activity attached) {
            activity = attached;
            for (FlutterPlugin plugin : plugins) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(binding());
                }
            }
        }

        private ActivityPluginBinding binding() {
            final Activity current = activity;
            return new ActivityPluginBinding() {
                @Override
                public Activity getActivity() {
                    return current;
                }
            };
        }
    }
}
