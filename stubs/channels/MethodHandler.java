/*
 * Stand-in for Flutter's method call handler of a channel.
 */
package channels;

import messages.ChannelCall;

import results.CallResult;

public interface MethodHandler {
    void onMethodCall(ChannelCall call, CallResult result);
}
