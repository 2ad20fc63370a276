/*
 * Stand-in for Flutter's Android embedding activity (not served by any registry here): an Activity
 * that keeps one method handler per channel name and lets the Dart side's stand-in call a channel.
 */
package embedding;

import android.app.Activity;

import channels.MethodHandler;

import java.util.HashMap;
import java.util.Map;

import messages.ChannelCall;

import results.CallResult;

public class BaseActivity extends Activity {
    private final Map<String, MethodHandler> handlers = new HashMap<>();

    public final void setMethodHandler(String channel, MethodHandler handler) {
        handlers.put(channel, handler);
    }

    // Delivers a call from the Dart side; a channel with no handler answers notImplemented.
    public final void invokeMethod(String channel, ChannelCall call, CallResult result) {
        MethodHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
