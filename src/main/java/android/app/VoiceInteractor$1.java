/*
 * Routes each result message, by its what code, to the pending request named in args.arg1, which
 * the enclosing VoiceInteractor looks up with pullRequest. The request is cast to the subtype that
 * code expects and receives its payload from msg.arg1 and args.arg2/arg3. Final results call
 * clear() on the request after its callback; pick-option and command results do so only when
 * msg.arg1 is nonzero. Message codes not listed match no case and are ignored.
 */
package android.app;

import android.os.Bundle;
import android.os.Message;

import com.android.internal.app.IVoiceInteractorRequest;
import com.android.internal.os.HandlerCaller;
import com.android.internal.os.SomeArgs;

/**
 * Hands voice interactor results, delivered as handler messages, to the
 * pending requests they belong to.
 */
public class VoiceInteractor$1 implements HandlerCaller.Callback {
    /**
     * Owner whose pullRequest maps incoming interface handles to request objects; set once, by the
     * constructor.
     */
    VoiceInteractor voiceInteractor;

    VoiceInteractor$1(VoiceInteractor _voiceInteractor) {
        voiceInteractor = _voiceInteractor;
    }

    @Override
    public void executeMessage(Message msg) {
        SomeArgs args;
        VoiceInteractor.Request request;
        // Every case reads args, so msg.obj must be a SomeArgs for each handled code.
        args = (SomeArgs)msg.obj;
        switch (msg.what) {
            // confirmation result
            case VoiceInteractor.MSG_CONFIRMATION_RESULT: {
                // Confirmation results are always final, so true is passed; a null return (no
                // matching request) skips delivery.
                request = voiceInteractor.pullRequest((IVoiceInteractorRequest)args.arg1,
                        true);
                if (request != null) {
                    ((VoiceInteractor.ConfirmationRequest)request).onConfirmationResult(
                            msg.arg1 != 0, (Bundle)args.arg2);
                    request.clear();
                }
            } break;
            // pick option result
            case VoiceInteractor.MSG_PICK_OPTION_RESULT: {
                // msg.arg1 doubles as the finished flag: for example, 0 marks an intermediate
                // option list and 1 the last one.
                boolean finished = (msg.arg1 != 0);
                request = voiceInteractor.pullRequest((IVoiceInteractorRequest)args.arg1,
                        finished);
                if (request != null) {
                    ((VoiceInteractor.PickOptionRequest)request).onPickOptionResult(
                            finished, (VoiceInteractor.PickOptionRequest.Option[])args.arg2,
                            (Bundle)args.arg3);
                    // An intermediate result leaves the request uncleared, so later messages for
                    // the same handle can still reach it.
                    if (finished) {
                        request.clear();
                    }
                }
            } break;
            // complete result
            case VoiceInteractor.MSG_COMPLETE_VOICE_RESULT: {
                request = voiceInteractor.pullRequest((IVoiceInteractorRequest)args.arg1, true);
                if (request != null) {
                    ((VoiceInteractor.CompleteVoiceRequest)request).onCompleteResult(
                            (Bundle)args.arg2);
                    request.clear();
                }
            } break;
            // abort result
            case VoiceInteractor.MSG_ABORT_VOICE_RESULT: {
                request = voiceInteractor.pullRequest((IVoiceInteractorRequest)args.arg1, true);
                if (request != null) {
                    ((VoiceInteractor.AbortVoiceRequest)request).onAbortResult((Bundle)args.arg2);
                    request.clear();
                }
            } break;
            // command result
            case VoiceInteractor.MSG_COMMAND_RESULT: {
                // Same flag convention as pick option; the callback below re-reads msg.arg1 rather
                // than finished, which gives the same value.
                boolean finished = (msg.arg1 != 0);
                request = voiceInteractor.pullRequest((IVoiceInteractorRequest)args.arg1,
                        finished);
                if (request != null) {
                    ((VoiceInteractor.CommandRequest)request).onCommandResult(
                            msg.arg1 != 0, (Bundle)args.arg2);
                    if (finished) {
                        request.clear();
                    }
                }
            } break;
            // cancel result
            case VoiceInteractor.MSG_CANCEL_RESULT: {
                request = voiceInteractor.pullRequest((IVoiceInteractorRequest)args.arg1, true);
                if (request != null) {
                    // Cancellation carries no payload; onCancel runs before clear, matching the
                    // callback-then-clear order of the other cases.
                    request.onCancel();
                    request.clear();
                }
            } break;
        }
    }
}
