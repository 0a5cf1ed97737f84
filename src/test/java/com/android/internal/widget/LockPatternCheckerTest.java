/*
 * Runs LockPatternChecker's pattern check, pattern verify and password check as background tasks
 * against a stubbed LockPatternUtils and records what each callback receives. A main looper is
 * prepared on a short-lived thread and never loops. After each task finishes, run empties the main
 * queue by hand through reflection, which delivers the task's result to the callback on the test
 * thread.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The project's tasks run the caller's check in the background and report to its callback. */
@RunWith(HostRunner.class)
public class LockPatternCheckerTest {
    @Test
    public void tasksCheckAndReport() throws Exception {
        List<LockPatternView.Cell> pattern = Arrays.asList(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(1, 2));
        // The stub answers true only for the expected cells or password with user 7. verifyPattern
        // throws a 30000 ms throttle for the expected input.
        LockPatternUtils utils = new LockPatternUtils() {
            @Override
            public boolean checkPattern(List<LockPatternView.Cell> cells, int userId) {
                return cells.equals(pattern) && userId == 7;
            }

            @Override
            public byte[] verifyPattern(List<LockPatternView.Cell> cells, long challenge, int userId) throws RequestThrottledException {
                if (cells.equals(pattern) && challenge == 5 && userId == 7) {
                    throw new RequestThrottledException(30000);
                }
                return new byte[0];
            }

            @Override
            public boolean checkPassword(String password, int userId) {
                return password.equals("1234") && userId == 7;
            }
        };
        // The preparing thread exits at once, so the main queue only fills and is never serviced.
        if (Looper.getMainLooper() == null) { // AsyncTask posts results to the main looper
            Thread thread = new Thread(Looper::prepareMainLooper);
            thread.start();
            thread.join();
        }
        List<String> seen = new ArrayList<>();
        LockPatternChecker.OnCheckCallback checked = (matched, timeoutMs) -> seen.add(matched + " " + timeoutMs);
        // Each factory is checked to return its expected task class.
        run(LockPatternChecker.checkPattern(utils, pattern, 7, checked), LockPatternChecker$2.class);
        run(LockPatternChecker.verifyPattern(utils, pattern, 5, 7, (attestation, timeoutMs) -> seen.add(attestation + " " + timeoutMs)), LockPatternChecker$1.class);
        run(LockPatternChecker.checkPassword(utils, "1234", 7, checked), LockPatternChecker$4.class);
        // The check and the password check match with no timeout; the throttled verify gives a
        // null attestation and the 30000 ms timeout.
        assertEquals(Arrays.asList("true 0", "null 30000", "true 0"), seen);
    }

    /** Waits for the task, then hands on what the main looper, which never loops here, holds. */
    private static void run(AsyncTask<?, ?, ?> task, Class<?> type) throws Exception {
        // Confirms the task's class before waiting on it.
        assertEquals(type, task.getClass());
        // get blocks until the background work ends; the result message is then waiting on the
        // main queue.
        task.get();
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // Reads the queue's head message, unlinks it by pointing the head at its next message,
        // then dispatches it to its handler. The loop ends when the head is null.
        for (Message msg; (msg = (Message) head.get(queue)) != null; msg.getTarget().dispatchMessage(msg)) {
            head.set(queue, next.get(msg));
        }
    }
}
