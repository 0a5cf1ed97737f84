/*
 * Builds an AccountManager on top of a dynamic proxy standing in for IAccountManager. Each call is
 * logged in calls as its method name plus its arguments other than the response, and it is
 * answered through that response from the answers map. Each test fills answers, calls the manager,
 * and checks what the returned futures give. The first two tests then compare the logged calls,
 * and the third checks errors and the call count. Because the handler reads answers and calls at
 * call time, answers can be set after manager() has run.
 */
package android.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.UserHandle;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * AccountManager's requests reach the account service through the project's tasks, and the
 * service's answers come back through the futures they return.
 */
@RunWith(HostRunner.class)
public class AccountRequestsTest {
    /**
     * Expected call strings embed their toString forms, so those strings follow whatever
     * Account.toString prints.
     */
    private static final Account ANN = new Account("ann", "com.example");
    private static final Account BOB = new Account("bob", "com.example");

    /** What the test double of the service was called with, one line a call. */
    private final List<String> calls = new ArrayList<>();
    /** The answer for each service method; an Integer is an error code, a Bundle a result. */
    private final Map<String, Object> answers = new HashMap<>();

    private AccountManager manager() {
        IAccountManager service = (IAccountManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAccountManager.class},
                (proxy, method, args) -> {
                    // The response callback is kept apart so the handler can answer through it,
                    // and it is left out of the logged line.
                    IAccountManagerResponse response = null;
                    List<Object> rest = new ArrayList<>();
                    // args is null for methods that take no parameters, so an empty array stands
                    // in.
                    for (Object arg : args == null ? new Object[0] : args) {
                        if (arg instanceof IAccountManagerResponse) {
                            response = (IAccountManagerResponse) arg;
                        } else {
                            // Arrays are logged by their contents and bundles by their sorted key
                            // set, so the lines are stable. For example, options holding "option"
                            // plus the package key added by the manager log as
                            // "[androidPackageName, option]".
                            rest.add(arg instanceof Object[] ? Arrays.toString((Object[]) arg)
                                    : arg instanceof Bundle ? new TreeSet<>(((Bundle) arg).keySet()) : arg);
                        }
                    }
                    calls.add(method.getName() + " " + rest);
                    // With no answer for a method, neither callback runs. The handler returns null
                    // for every method.
                    Object answer = answers.get(method.getName());
                    if (answer instanceof Integer) {
                        // An Integer answer becomes onError with the message "failed", which the
                        // third test expects to see as an IOException message.
                        response.onError((Integer) answer, "failed");
                    } else if (answer instanceof Bundle) {
                        response.onResult((Bundle) answer);
                    }
                    return null;
                });
        // A ContextWrapper with no base context; only these two names are answered. The distinct
        // values show which one each request sends, for example "com.example.op" in the
        // hasFeatures line.
        ContextWrapper context = new ContextWrapper(null) {
            @Override
            public String getPackageName() {
                return "com.example.app";
            }

            @Override
            public String getOpPackageName() {
                return "com.example.op";
            }
        };
        return new AccountManager(context, service, null);
    }

    /** An activity, made on a thread of its own, since its constructor needs a looper. */
    private static Activity activity() throws InterruptedException {
        // The one-slot array carries the activity out of the lambda. join() makes the thread's
        // write visible to the caller.
        Activity[] made = new Activity[1];
        Thread thread = new Thread(() -> {
            Looper.prepare();
            made[0] = new Activity();
        });
        thread.start();
        thread.join();
        return made[0];
    }

    /**
     * Chooses the putter by the value's type. Any other value is cast to String.
     */
    private static Bundle bundle(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Parcelable[]) {
            bundle.putParcelableArray(key, (Parcelable[]) value);
        } else {
            bundle.putString(key, (String) value);
        }
        return bundle;
    }

    @Test
    public void bundleRequestsReachTheServiceAndAnswerThroughTheFuture() throws Exception {
        AccountManager manager = manager();
        Bundle added = bundle(AccountManager.KEY_ACCOUNT_NAME, "ann");
        // Both add requests share one answer bundle.
        answers.put("addAccount", added);
        answers.put("addAccountAsUser", added);
        answers.put("getAuthToken", bundle(AccountManager.KEY_AUTHTOKEN, "token-1"));
        answers.put("confirmCredentialsAsUser", bundle(AccountManager.KEY_BOOLEAN_RESULT, true));
        answers.put("updateCredentials", bundle(AccountManager.KEY_ACCOUNT_NAME, "ann"));
        answers.put("editProperties", new Bundle());
        answers.put("removeAccount", bundle(AccountManager.KEY_BOOLEAN_RESULT, true));

        Bundle options = bundle("option", "1");
        // The logged "false" after [f1] follows from passing no activity. The options were sent
        // with an extra androidPackageName key added.
        assertEquals("ann", manager.addAccount("com.example", "full", new String[] {"f1"}, options,
                null, null, null).getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
        // Passing an activity logs "true". Null options still reach the service as a bundle
        // holding androidPackageName, and user 10 is logged as 10.
        assertEquals("ann", manager.addAccountAsUser("com.example", "full", null, null, activity(),
                null, null, new UserHandle(10)).getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
        // The logged "false, true" before the options do not come from the activity argument,
        // which is null here.
        assertEquals("token-1", manager.getAuthToken(ANN, "full", options, (Activity) null, null, null)
                .getResult().getString(AccountManager.KEY_AUTHTOKEN));
        // confirmCredentials reaches confirmCredentialsAsUser. Its options carry no package key,
        // and user 0 is appended.
        assertTrue(manager.confirmCredentials(ANN, options, null, null, null).getResult()
                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // Null options reach updateCredentials as null, unlike in the add requests.
        assertEquals("ann", manager.updateCredentials(BOB, "full", null, null, null, null).getResult()
                .getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(manager.editProperties("com.example", null, null, null).getResult().isEmpty());
        // Passing an activity logs removeAccount with true.
        assertTrue(manager.removeAccount(BOB, activity(), null, null).getResult()
                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

        String ann = ANN.toString();
        String bob = BOB.toString();
        // The calls must match in number, order and rendering.
        assertEquals(Arrays.asList(
                "addAccount [com.example, full, [f1], false, [androidPackageName, option]]",
                "addAccountAsUser [com.example, full, null, true, [androidPackageName], 10]",
                "getAuthToken [" + ann + ", full, false, true, [androidPackageName, option]]",
                "confirmCredentialsAsUser [" + ann + ", [option], false, 0]",
                "updateCredentials [" + bob + ", full, false, null]",
                "editProperties [com.example, false]",
                "removeAccount [" + bob + ", true]"), calls);
    }

    @Test
    public void valueRequestsTurnTheAnswerIntoTheirResult() throws Exception {
        AccountManager manager = manager();
        answers.put("hasFeatures", bundle(AccountManager.KEY_BOOLEAN_RESULT, true));
        answers.put("getAccountsByFeatures",
                bundle(AccountManager.KEY_ACCOUNTS, new Parcelable[] {ANN, BOB}));
        Bundle renamed = bundle(AccountManager.KEY_ACCOUNT_NAME, "ann2");
        renamed.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.example");
        answers.put("renameAccount", renamed);
        // This answer is false, so the next removeAccount result can be checked as false.
        answers.put("removeAccount", bundle(AccountManager.KEY_BOOLEAN_RESULT, false));
        answers.put("copyAccountToUser", bundle(AccountManager.KEY_BOOLEAN_RESULT, true));

        assertTrue(manager.hasFeatures(ANN, new String[] {"f1", "f2"}, null, null).getResult());
        // getAccountsByTypeAndFeatures goes to getAccountsByFeatures. Its result is built from the
        // KEY_ACCOUNTS parcelable array, in order.
        assertArrayEquals(new Account[] {ANN, BOB},
                manager.getAccountsByTypeAndFeatures("com.example", null, null, null).getResult());
        // The renamed account comes from the answer's name and type keys.
        assertEquals(new Account("ann2", "com.example"),
                manager.renameAccount(ANN, "ann2", null, null).getResult());
        // The three-argument removeAccount takes no activity, so it logs false, and its Boolean
        // result comes from KEY_BOOLEAN_RESULT.
        assertFalse(manager.removeAccount(BOB, null, null).getResult());
        // Logs 0 and then the target user 11.
        assertTrue(manager.copyAccountToUser(ANN, new UserHandle(11), null, null).getResult());

        String ann = ANN.toString();
        assertEquals(Arrays.asList(
                "hasFeatures [" + ann + ", [f1, f2], com.example.op]",
                "getAccountsByFeatures [com.example, null, com.example.op]",
                "renameAccount [" + ann + ", ann2]",
                "removeAccount [" + BOB + ", false]",
                "copyAccountToUser [" + ann + ", 0, 11]"), calls);
    }

    @Test
    public void missingAnswersAndErrorsReachTheCaller() throws Exception {
        AccountManager manager = manager();
        // For these three value requests an empty bundle has no result key, so getResult throws
        // AuthenticatorException.
        answers.put("hasFeatures", new Bundle());
        answers.put("getAccountsByFeatures", new Bundle());
        answers.put("removeAccount", new Bundle());
        answers.put("getAuthToken", AccountManager.ERROR_CODE_NETWORK_ERROR);
        answers.put("addAccount", AccountManager.ERROR_CODE_CANCELED);
        try {
            manager.hasFeatures(ANN, new String[0], null, null).getResult();
            fail();
        } catch (AuthenticatorException e) {
            assertEquals("no result in response", e.getMessage());
        }
        try {
            manager.getAccountsByTypeAndFeatures("com.example", null, null, null).getResult();
            fail();
        } catch (AuthenticatorException e) {
            assertEquals("no result in response", e.getMessage());
        }
        try {
            manager.removeAccount(ANN, null, null).getResult();
            fail();
        } catch (AuthenticatorException e) {
            assertEquals("no result in response", e.getMessage());
        }
        // ERROR_CODE_NETWORK_ERROR reaches the caller as an IOException carrying the service's
        // message.
        try {
            manager.getAuthToken(ANN, "full", null, (Activity) null, null, null).getResult();
            fail();
        } catch (IOException e) {
            assertEquals("failed", e.getMessage());
        }
        // ERROR_CODE_CANCELED leaves the future cancelled, and getResult then throws
        // OperationCanceledException.
        AccountManagerFuture<Bundle> canceled =
                manager.addAccount("com.example", null, null, null, null, null, null);
        assertTrue(canceled.isCancelled());
        try {
            canceled.getResult();
            fail();
        } catch (OperationCanceledException expected) {
        }
        try {
            // A null account is rejected before the service is called, so nothing is logged for
            // it.
            manager.hasFeatures(null, new String[0], null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Five: hasFeatures, getAccountsByFeatures, removeAccount, getAuthToken and addAccount.
        // The rejected hasFeatures call does not count.
        assertEquals(5, calls.size());
    }
}
