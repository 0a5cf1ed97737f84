/*
 * Binds the telecom AuthenticatorService the way the account manager does and drives it through
 * the IAccountAuthenticator interface from its binder. A stub context grants every permission
 * check, and a recording response collects what the authenticator reports. Adding and confirming
 * finish without reporting anything to the response. Each of the other operations reports an
 * unsupported-operation error that names the operation.
 */
package android.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The telecom account authenticator, reached as the account manager reaches it: by its binder. */
@RunWith(HostRunner.class)
public class AuthenticatorServiceTest {
    /** The service's base context: grants the caller's permission check. */
    private static final class Granting extends ContextWrapper {
        /**
         * Has no base context, so only the two overridden methods may be used by the service.
         */
        Granting() {
            super(null);
        }

        @Override
        public ApplicationInfo getApplicationInfo() {
            return new ApplicationInfo();
        }

        @Override
        public int checkCallingOrSelfPermission(String permission) {
            // Answers every permission check with PERMISSION_GRANTED, so the authenticator's
            // caller check passes.
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    private static final class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Each reported outcome in arrival order: "result", "continued", or the error code and
         * message.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onResult(Bundle value) {
            events.add("result");
        }

        @Override
        public void onRequestContinued() {
            events.add("continued");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            events.add(errorCode + " " + errorMessage);
        }
    }

    @Test
    public void theBoundAuthenticatorAddsAndConfirmsAndRefusesTheRest() throws Exception {
        AuthenticatorService service = new AuthenticatorService();
        // attach supplies the base context and must come before onCreate, which runs with that
        // context in place.
        service.attach(new Granting(), null, AuthenticatorService.class.getName(), null, null, null);
        service.onCreate();
        IBinder binder = service.onBind(new Intent("android.accounts.AccountAuthenticator"));
        // In the same process, asInterface gives back the local authenticator, so each call
        // returns only after its response events are recorded.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
        Account account = new Account("someone", "com.android.telecom");
        Response response = new Response();

        authenticator.addAccount(response, account.type, null, null, new Bundle());
        authenticator.confirmCredentials(response, account, new Bundle());
        // Empty means add and confirm sent neither a result nor an error to the response.
        assertTrue(response.events.isEmpty());

        authenticator.editProperties(response, account.type);
        authenticator.getAuthToken(response, account, "token", new Bundle());
        authenticator.getAuthTokenLabel(response, "token");
        authenticator.updateCredentials(response, account, "token", new Bundle());
        authenticator.hasFeatures(response, account, new String[] {"feature"});
        int unsupported = AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION;
        // One error per rejected call, in call order, each naming its operation.
        assertEquals(List.of(unsupported + " editProperties not supported",
                unsupported + " getAuthToken not supported",
                unsupported + " getAuthTokenLabel not supported",
                unsupported + " updateCredentials not supported",
                unsupported + " hasFeatures not supported"), response.events);
    }
}
