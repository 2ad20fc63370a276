/*
 * Stand-in for Flutter's method channel result: the answer to one call.
 */
package results;

public interface CallResult {
    void success(Object result);

    void notImplemented();
}
