/*
 * Stand-in for Flutter's reply handler of a channel message (the key-event channel's reply).
 */
package channels;

public interface ChannelMessageHandler {
    void handleReply(Object reply);
}
