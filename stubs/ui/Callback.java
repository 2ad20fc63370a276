/*
 * Stand-in for Flutter's key-event response callback: told whether the event was handled.
 */
package ui;

public interface Callback {
    void complete(boolean handled);
}
