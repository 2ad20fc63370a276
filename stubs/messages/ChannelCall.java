/*
 * Stand-in for Flutter's method call (a method name and its arguments map). The notification
 * code also uses it, built with (int, boolean), as androidx.core's big-text style carrying bigText.
 */
package messages;

import java.util.Map;

public final class ChannelCall {
    public final Object method;
    public final Map<String, Object> arguments;
    public CharSequence bigText;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // The big-text style; the arguments are the style's kind and flags, which nothing reads.
    public ChannelCall(int kind, boolean flag) {
        this(null, null);
    }

    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
