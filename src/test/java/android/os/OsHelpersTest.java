/*
 * Exercises ConditionVariable's timed and untimed waits, its open and close state, and a wait
 * released by another thread. It checks how AsyncResult.forMessage wraps a message's obj, and the
 * names given by AsyncTask's thread factory and pool.
 */
package android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** ConditionVariable, AsyncResult and the AsyncTask thread factory. */
@RunWith(HostRunner.class)
public class OsHelpersTest {
    @Test
    public void conditionVariableOpensAndCloses() throws Exception {
        ConditionVariable condition = new ConditionVariable();
        long start = System.nanoTime();
        // A new condition starts closed, so a 50 ms wait returns false. The elapsed check allows
        // 10 ms of slack: 40,000,000 ns.
        assertFalse(condition.block(50));
        assertTrue(System.nanoTime() - start >= 40_000_000L);
        condition.open();
        assertTrue(condition.block(50));
        // Once open, the untimed block returns at once. close makes later waits time out again.
        condition.block();
        condition.close();
        assertFalse(condition.block(1));
        // The boolean constructor starts the condition already open.
        assertTrue(new ConditionVariable(true).block(1));

        // The opener sleeps 50 ms before opening, so block(10_000) must wake on open, not by
        // timeout. join keeps the thread from outliving the test.
        Thread opener = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            condition.open();
        });
        opener.start();
        assertTrue(condition.block(10_000));
        opener.join();
    }

    @Test
    public void asyncResultWrapsTheMessageObject() {
        Message message = Message.obtain();
        message.obj = "user";
        Exception failure = new Exception("no");
        // forMessage replaces message.obj with the new AsyncResult and keeps the old obj, "user",
        // as userObj.
        AsyncResult result = AsyncResult.forMessage(message, 42, failure);
        assertSame(result, message.obj);
        assertEquals("user", result.userObj);
        assertEquals(42, result.result);
        assertSame(failure, result.exception);

        // Wrapping again nests the results: the first AsyncResult becomes the userObj of the
        // second, whose result and exception are null.
        AsyncResult again = AsyncResult.forMessage(message);
        assertSame(again, message.obj);
        assertSame(result, again.userObj);
        assertNull(again.result);
        assertNull(again.exception);
    }

    @Test
    public void asyncTaskThreadsAreNumbered() throws Exception {
        // A fresh factory numbers its threads from 1, counting up per new thread.
        ThreadFactory factory = new AsyncTask$1();
        Runnable nothing = () -> { };
        assertEquals("AsyncTask #1", factory.newThread(nothing).getName());
        assertEquals("AsyncTask #2", factory.newThread(nothing).getName());

        AtomicReference<String> name = new AtomicReference<>();
        ConditionVariable done = new ConditionVariable();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            name.set(Thread.currentThread().getName());
            done.open();
        });
        assertTrue(done.block(10_000));
        // The pool's thread number isn't fixed, so only the name's form is checked. The name
        // itself is the failure message.
        assertTrue(name.get(), name.get().matches("AsyncTask #[1-9][0-9]*"));
    }
}
