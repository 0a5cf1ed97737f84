/*
 * Checks that a VoiceInteractor's handler callback is a VoiceInteractor$1, and that it delivers a
 * confirmation result to the request registered under the remote's binder exactly once. The test
 * puts a ConfirmationRequest into mActiveRequests, keyed by a Binder. It then feeds the callback
 * three messages whose SomeArgs carry a proxy IVoiceInteractorRequest that answers every method
 * with that same Binder.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import com.android.internal.app.IVoiceInteractorRequest;
import com.android.internal.os.SomeArgs;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The handler callback a VoiceInteractor makes is the project's, and hands results to requests. */
@RunWith(HostRunner.class)
public class VoiceInteractorTest {
    @Test
    public void resultsReachThePendingRequestOnce() {
        // The interactor is built on the current thread's looper, which must exist. prepare is
        // skipped when a looper is already there, because preparing a thread twice throws.
        if (Looper.myLooper() == null) Looper.prepare();
        VoiceInteractor interactor = new VoiceInteractor(null, null, null, Looper.myLooper());
        assertTrue(interactor.mHandlerCallerCallback instanceof VoiceInteractor$1);

        List<String> results = new ArrayList<>();
        VoiceInteractor.ConfirmationRequest request = new VoiceInteractor.ConfirmationRequest((VoiceInteractor.Prompt) null, null) {
            @Override public void onConfirmationResult(boolean confirmed, Bundle result) {
                results.add(confirmed + " " + result.getString("answer"));
            }
        };
        Binder binder = new Binder();
        // Every method of this proxy returns the same Binder, so whichever call is used to
        // identify the remote yields the key stored below.
        IVoiceInteractorRequest remote = (IVoiceInteractorRequest) Proxy.newProxyInstance(
                IVoiceInteractorRequest.class.getClassLoader(), new Class<?>[] {IVoiceInteractorRequest.class},
                (proxy, method, args) -> binder);
        interactor.mActiveRequests.put(binder, request);
        Bundle answer = new Bundle();
        answer.putString("answer", "yes");

        // An unknown message code is ignored; a confirmation goes to the request and removes it.
        for (int what : new int[] {99, VoiceInteractor.MSG_CONFIRMATION_RESULT, VoiceInteractor.MSG_CONFIRMATION_RESULT}) {
            SomeArgs args = SomeArgs.obtain();
            args.arg1 = remote;
            args.arg2 = answer;
            // arg1 is 1 and arg2 is the answer bundle; the recorded result "true yes" shows these
            // became the confirmed flag and the result bundle.
            interactor.mHandlerCallerCallback.executeMessage(Message.obtain(null, what, 1, 0, args));
        }
        // Only one result arrives: 99 is ignored, the first confirmation is delivered, and the
        // second finds no active request left.
        assertEquals(1, results.size());
        assertEquals("true yes", results.get(0));
        assertTrue(interactor.mActiveRequests.isEmpty());
    }
}
