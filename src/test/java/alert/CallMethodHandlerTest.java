/*
 * Checks that a reply passed to a CallMethodHandler built around another one reaches the callback
 * as a boolean: true for a reply whose handled field is true, and false for a null reply or for an
 * object without that field.
 */
package alert;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallMethodHandlerTest {
    @Test
    public void keyEventReplyCompletesTheCallback() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        CallMethodHandler handler = new CallMethodHandler(new CallMethodHandler((ui.Callback) handled::add));
        handler.handleReply(new JSONObject("{\"handled\":true}"));
        handler.handleReply(null);
        handler.handleReply(new JSONObject("{}"));
        assertEquals(List.of(true, false, false), handled);
    }
}
