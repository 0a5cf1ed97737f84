/*
 * Checks that JsResult and JsPromptResult report each confirm or cancel to their receiver, with
 * the prompt's string on confirm and null on cancel.
 */
package android.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A web page's dialog results reaching their receiver with the user's answer. */
@RunWith(HostRunner.class)
public class JsResultTest {
    @Test
    public void confirmAndCancelReachTheReceiverWithTheAnswer() {
        List<String> answers = new ArrayList<>();
        // Records each result's boolean answer, then the prompt string, or "-" when the result is
        // not a prompt.
        JsResult.ResultReceiver receiver = result -> answers.add(result.getResult() + ":"
                + (result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : "-"));

        JsResult alert = new JsResult(receiver);
        alert.confirm();
        // A cancel after a confirm on the same result still reaches the receiver, as the "false:-"
        // entry shows.
        alert.cancel();
        JsPromptResult prompt = new JsPromptResult(receiver);
        prompt.confirm("blue");
        JsPromptResult dismissed = new JsPromptResult(receiver);
        dismissed.cancel(); // a prompt cancelled carries no string
        // Each call notifies once and in order.
        assertEquals(List.of("true:-", "false:-", "true:blue", "false:null"), answers);
        assertEquals("blue", prompt.getStringResult());
        assertNull(dismissed.getStringResult());
    }
}
