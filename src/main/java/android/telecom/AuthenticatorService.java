/*
 * Provides an Android account authenticator service in which each Service callback and each
 * authenticator callback runs through a java.lang.invoke call site that is linked lazily. Each
 * public entry point calls a private ...Site method. That method fetches or builds a CallSite in a
 * fixed slot of the shared CallSiteLinkage.cells array, then invokes the site's target with the
 * receiver and the arguments. The bootstrap receives a direct handle to the matching private
 * $$robo$$ method that holds the body. onCreate stores a new Authenticator in a static field that
 * onBind later reads, so onCreate must run before onBind. Link results and link errors stay cached
 * per slot, and exceptions from the invoked targets are rethrown unwrapped.
 */
package android.telecom;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by exposing its per-instance data through $$robo$getData. The public
 * constructor fills that data through $$robo$init before it runs the constructor site.
 */
public class AuthenticatorService extends Service implements ShadowedObject {
  /**
   * Static, so every AuthenticatorService instance in the process shares it. Each run of the
   * onCreate body replaces it, and onBind on any instance returns the binder of whichever
   * Authenticator was created last. It stays null until an onCreate body first runs.
   */
  private static Authenticator mAuthenticator;

  /**
   * Empty body for the no-argument constructor, reached through constructorSite by the handle that
   * constructorHandle resolves.
   */
  private void $$robo$$android_telecom_AuthenticatorService$__constructor__() {
  }

  /**
   * Body of onCreate, reached through onCreateSite. The service itself is passed as the Context,
   * so the authenticator is built against this service.
   */
  private final void $$robo$$android_telecom_AuthenticatorService$onCreate() {
    mAuthenticator = new Authenticator(this);
  }

  /**
   * Body of onBind. The intent is ignored, and the result is the binder of the static
   * Authenticator, so this throws NullPointerException if no onCreate body has run yet in this
   * process.
   */
  private final IBinder $$robo$$android_telecom_AuthenticatorService$onBind(Intent intent) {
    return mAuthenticator.getIBinder();
  }

  /**
   * Inner, non-static class, so each instance keeps a reference to its enclosing
   * AuthenticatorService, which the context constructor passes on to its constructor site. Its
   * callbacks follow the same site pattern as the service and use slots 9 through 27 of
   * CallSiteLinkage.cells.
   */
  public class Authenticator extends AbstractAccountAuthenticator implements ShadowedObject {

    /**
     * Body of the context constructor. Both parameters are declared so that the handle type
     * matches authenticatorConstructorType; the body uses neither.
     */
    private void $$robo$$android_telecom_AuthenticatorService_Authenticator$__constructor__(
        AuthenticatorService service, Context context) {
    }

    /**
     * The private final $$robo$$ methods hold the callback bodies that the handles point at. When
     * the linked site runs this one, the caller of editProperties receives the
     * UnsupportedOperationException unchanged, because CallSiteLinkage.pass rethrows without
     * wrapping.
     */
    private final Bundle $$robo$$android_telecom_AuthenticatorService_Authenticator$editProperties(
        AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
      throw new UnsupportedOperationException();
    }

    /**
     * Returns null rather than a result Bundle. It declares NetworkErrorException so that its
     * throws clause matches the public addAccount.
     */
    private final Bundle $$robo$$android_telecom_AuthenticatorService_Authenticator$addAccount(
        AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] requiredFeatures, Bundle options
    ) throws NetworkErrorException {
      return null;
    }

    /**
     * Also returns null, so confirmCredentials gives null to its caller whenever the linked site
     * runs this body.
     */
    private final Bundle $$robo$$android_telecom_AuthenticatorService_Authenticator$confirmCredentials(
        AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle options
    ) throws NetworkErrorException {
      return null;
    }

    /**
     * Throws UnsupportedOperationException. The last parameter is named bundle here, but it
     * receives the options argument of the public getAuthToken.
     */
    private final Bundle $$robo$$android_telecom_AuthenticatorService_Authenticator$getAuthToken(
        AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle bundle
    ) throws NetworkErrorException {
      throw new UnsupportedOperationException();
    }

    /**
     * Throws for every token type; the argument is never examined.
     */
    private final String $$robo$$android_telecom_AuthenticatorService_Authenticator$getAuthTokenLabel(
        String authTokenType) {
      throw new UnsupportedOperationException();
    }

    /**
     * Throws UnsupportedOperationException without reading its arguments. A caller gets it through
     * updateCredentialsSite unwrapped.
     */
    private final Bundle $$robo$$android_telecom_AuthenticatorService_Authenticator$updateCredentials(
        AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle bundle
    ) throws NetworkErrorException {
      throw new UnsupportedOperationException();
    }

    /**
     * Throws UnsupportedOperationException for every input, including a null or empty features
     * array.
     */
    private final Bundle $$robo$$android_telecom_AuthenticatorService_Authenticator$hasFeatures(
        AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] features
    ) throws NetworkErrorException {
      throw new UnsupportedOperationException();
    }

    /**
     * Runs the superclass constructor with the context, then fills __robo_data__, then runs the
     * constructor body through its call site. Because $$robo$init comes first, __robo_data__ is
     * already set when the constructor site runs.
     */
    public Authenticator(final Context context) {
      super(context);
      $$robo$init();
      // AuthenticatorService.this supplies the enclosing service as the second argument, which
      // matches the (Authenticator, AuthenticatorService, Context)void site type.
      authenticatorConstructorSite(this, AuthenticatorService.this, context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
      // Forwards through editPropertiesSite, which links slot 12 on first use and later only
      // invokes the cached site.
      return editPropertiesSite(this, accountAuthenticatorResponse, accountType);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
      // A NetworkErrorException from the target still leaves this method unchanged, even though
      // addAccountSite declares no checked exceptions, because CallSiteLinkage.pass rethrows it
      // without wrapping.
      return addAccountSite(this, accountAuthenticatorResponse, accountType, authTokenType, requiredFeatures, options);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle options) throws NetworkErrorException {
      // Delegates to confirmCredentialsSite, which links slot 16 and passes the receiver
      // explicitly as the first argument.
      return confirmCredentialsSite(this, accountAuthenticatorResponse, account, options);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
      // Delegates to getAuthTokenSite. Its options argument reaches the private body's parameter
      // named bundle.
      return getAuthTokenSite(this, accountAuthenticatorResponse, account, authTokenType, options);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
      // Delegates to getAuthTokenLabelSite, the only site in this class that returns a String
      // instead of a Bundle.
      return getAuthTokenLabelSite(this, authTokenType);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
      // Delegates to updateCredentialsSite, whose site type is the same tokenSiteType that
      // getAuthToken uses.
      return updateCredentialsSite(this, accountAuthenticatorResponse, account, authTokenType, options);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] features) throws NetworkErrorException {
      // Delegates to hasFeaturesSite, passing the features array through as given.
      return hasFeaturesSite(this, accountAuthenticatorResponse, account, features);
    }

    /**
     * Sets only __robo_data__. Unlike the context constructor, it runs no constructor site.
     */
    public Authenticator() {
      $$robo$init();
    }


    @Override
    protected void $$robo$init() {
      if (this.__robo_data__ == null) {
        // Slot 26 holds a single linked site shared by all Authenticator instances, and each call
        // passes the current instance as its only argument.
        this.__robo_data__ = authenticatorInitializingSite(this);
      }
    }

    /**
     * transient excludes it from Java serialization. It cannot be final because $$robo$init
     * assigns it from a method rather than an initializer.
     */
    public transient Object __robo_data__;

    @Override
    public Object $$robo$getData() {
      return this.__robo_data__;
    }

    private
    void
    __constructor__(android.telecom.AuthenticatorService method1, android.content.Context method2)
    {
      $$robo$$android_telecom_AuthenticatorService_Authenticator$__constructor__(method1, method2);
    }

    /**
     * Links slot 9 the first time any Authenticator runs this site. On first use it asks the
     * bootstrap for a CallSite named __constructor__ whose type must equal
     * authenticatorConstructorSiteType, passing the direct handle to the private constructor body.
     * The resulting site, or the LinkageError raised while linking, is recorded in the slot for
     * good.
     */
    private void authenticatorConstructorSite(
        android.telecom.AuthenticatorService.Authenticator instance, android.telecom.AuthenticatorService outer,
        android.content.Context context) {
      // Reading the slot first lets every later call skip linking. The slot is static, so one
      // linkage serves all instances, which works because the receiver travels as an explicit
      // argument.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(9);

      // Two threads can both find the slot empty and both bootstrap. keep uses compareAndSet, so
      // only the first stored record survives, and both threads go on with that same record.
      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "__constructor__",
              authenticatorConstructorSiteType(),
              authenticatorConstructorHandle(),
              0
          );

          $linkage = CallSiteLinkage.keep(9, ret, null);
        } catch (LinkageError error) {
          // Only LinkageError is caught here. bootstrapSite turns every other non-Error failure
          // into BootstrapMethodError, itself a LinkageError, so a failed link is cached and
          // rethrown on each later construction instead of being retried.
          $linkage = CallSiteLinkage.keep(9, null, error);
        }
      }

      try {
        // If linking failed, get throws the cached LinkageError. The catch below rethrows it as it
        // is.
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        // invokeExact needs the static types here, (Authenticator, AuthenticatorService,
        // Context)void, to equal the target type exactly, with no conversion. Changing an argument
        // here without changing authenticatorConstructorSiteType throws WrongMethodTypeException
        // at call time.
        mHandle.invokeExact(instance, outer, context);
        return;
      } catch (Throwable thrown) {
        // pass never returns. The throw gives this method a definite end for the compiler, while
        // the original throwable, checked or not, propagates unwrapped.
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    /**
     * Resolves the static InvokeDynamicSupport.bootstrap method and caches it in slot 10. This is
     * separate from slot 1, which the service fills using a lookup made in AuthenticatorService
     * rather than in Authenticator.
     */
    private java.lang.invoke.MethodHandle authenticatorBootstrapHandle() {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(10);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = authenticatorBootstrapType();
          // findStatic needs the exact type from authenticatorBootstrapType. A missing method or a
          // mismatched type raises NoSuchMethodException, which failure converts to
          // NoSuchMethodError before it is cached.
          java.lang.invoke.MethodHandle def = lookup.findStatic(
              InvokeDynamicSupport.class,
              "bootstrap",
              type
          );

          $linkage = CallSiteLinkage.keep(10, def, null);
        } catch (ReflectiveOperationException error) {
          // Reflective failures are converted first, because the error field holds only
          // LinkageError.
          $linkage = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(10, null, error);
        }
      }

      // The cast is needed because slots hold Object. If resolution failed, get throws the cached
      // error instead.
      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    private java.lang.invoke.MethodType authenticatorBootstrapType() {
      // Bootstrap signature: a lookup, a site name, the site MethodType, a target MethodHandle and
      // an int, returning a CallSite. bootstrapSite forwards its five arguments in this order.
      Class<?>[] args = new Class<?>[]{
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,
          java.lang.invoke.MethodHandle.class,
          int.class
      };

      return (java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args));
    }

    private java.lang.invoke.MethodType authenticatorConstructorSiteType() {
      // The site type has the receiver as its first parameter, while authenticatorConstructorType
      // leaves it out. findSpecial prepends the receiver type, so the handle's type ends up equal
      // to this one.
      Class<?>[] args = new Class<?>[]{
          android.telecom.AuthenticatorService.Authenticator.class,
          android.telecom.AuthenticatorService.class,
          android.content.Context.class
      };

      return (java.lang.invoke.MethodType.methodType(void.class, args));
    }

    private java.lang.invoke.MethodHandle authenticatorConstructorHandle() {
      // With Authenticator as the special caller, findSpecial gives a handle that calls the
      // private body directly on a given receiver, without virtual dispatch. Access succeeds
      // because lookup() is taken inside Authenticator and so has private access there.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(11);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = authenticatorConstructorType();
          java.lang.invoke.MethodHandle def = lookup.findSpecial(
              Authenticator.class,
              "$$robo$$android_telecom_AuthenticatorService_Authenticator$__constructor__",
              type,
              Authenticator.class
          );

          $linkage = CallSiteLinkage.keep(11, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(11, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(11, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    private java.lang.invoke.MethodType authenticatorConstructorType() {
      // Parameters as declared on the private constructor body, with the receiver left out.
      Class<?>[] args = new Class<?>[]{
          android.telecom.AuthenticatorService.class,
          android.content.Context.class
      };

      return (java.lang.invoke.MethodType.methodType(void.class, args));
    }

    /**
     * Follows the same linking scheme as authenticatorConstructorSite, with slot 12 for the site
     * and slot 13 for the handle. The Bundle cast makes invokeExact see a call typed
     * (Authenticator, AccountAuthenticatorResponse, String)Bundle.
     */
    private android.os.Bundle editPropertiesSite(
        android.telecom.AuthenticatorService.Authenticator instance,
        android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, java.lang.String accountType) {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(12);

      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "editProperties",
              editPropertiesSiteType(),
              editPropertiesHandle(),
              0
          );

          $linkage = CallSiteLinkage.keep(12, ret, null);
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(12, null, error);
        }
      }

      try {
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        // invokeExact takes its expected return type from this cast. Without it the call would be
        // typed as returning Object and would fail with WrongMethodTypeException.
        android.os.Bundle intret = (android.os.Bundle) mHandle.invokeExact(instance, accountAuthenticatorResponse, accountType);
        return (intret);
      } catch (Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    private java.lang.invoke.MethodType editPropertiesSiteType() {
      // Must stay in step with editPropertiesType: this type is that one with Authenticator
      // prepended, which is the type findSpecial gives the handle.
      Class<?>[] args = new Class<?>[]{
          android.telecom.AuthenticatorService.Authenticator.class,
          android.accounts.AccountAuthenticatorResponse.class,
          java.lang.String.class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    private java.lang.invoke.MethodHandle editPropertiesHandle() {
      // Caches the direct handle to the private editProperties body in slot 13. A lookup failure
      // is stored in that slot and rethrown on every later call.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(13);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = editPropertiesType();
          java.lang.invoke.MethodHandle def = lookup.findSpecial(
              Authenticator.class,
              "$$robo$$android_telecom_AuthenticatorService_Authenticator$editProperties",
              type,
              Authenticator.class
          );

          $linkage = CallSiteLinkage.keep(13, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(13, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(13, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    private java.lang.invoke.MethodType editPropertiesType() {
      // Receiver omitted, matching the private method's declared parameters for findSpecial.
      Class<?>[] args = new Class<?>[]{
          android.accounts.AccountAuthenticatorResponse.class,
          java.lang.String.class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    /**
     * Links slot 14 using the handle from slot 15. It carries five callback arguments plus the
     * receiver, in the order the site type lists them.
     */
    private android.os.Bundle addAccountSite(
        android.telecom.AuthenticatorService.Authenticator instance,
        android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, java.lang.String accountType, java.lang.String authTokenType,
        java.lang.String[] requiredFeatures, android.os.Bundle options) {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(14);

      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "addAccount",
              addAccountSiteType(),
              addAccountHandle(),
              0
          );

          $linkage = CallSiteLinkage.keep(14, ret, null);
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(14, null, error);
        }
      }

      try {
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        // A null Bundle from the target passes through the cast and is returned as null, which is
        // what the addAccount body returns.
        android.os.Bundle intret = (android.os.Bundle) mHandle.invokeExact(instance, accountAuthenticatorResponse, accountType, authTokenType, requiredFeatures, options);
        return (intret);
      } catch (Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    private java.lang.invoke.MethodType addAccountSiteType() {
      // The String[] entry must stay an array class. Declaring it as Object or String would make
      // the equality check in bootstrapSite fail and throw WrongMethodTypeException.
      Class<?>[] args = new Class<?>[]{
          android.telecom.AuthenticatorService.Authenticator.class,
          android.accounts.AccountAuthenticatorResponse.class,
          java.lang.String.class,
          java.lang.String.class,
          java.lang.String[].class,
          android.os.Bundle.class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    private java.lang.invoke.MethodHandle addAccountHandle() {
      // Caches the handle to the private addAccount body in slot 15. It is built once, during the
      // first link of slot 14.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(15);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = addAccountType();
          java.lang.invoke.MethodHandle def = lookup.findSpecial(
              Authenticator.class,
              "$$robo$$android_telecom_AuthenticatorService_Authenticator$addAccount",
              type,
              Authenticator.class
          );

          $linkage = CallSiteLinkage.keep(15, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(15, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(15, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    private java.lang.invoke.MethodType addAccountType() {
      // The same five parameters as addAccountSiteType without the leading receiver.
      Class<?>[] args = new Class<?>[]{
          android.accounts.AccountAuthenticatorResponse.class,
          java.lang.String.class,
          java.lang.String.class,
          java.lang.String[].class,
          android.os.Bundle.class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    /**
     * Links slot 16 through the handle in slot 17. The receiver goes first, followed by the
     * response, the account and the options.
     */
    private android.os.Bundle confirmCredentialsSite(
        android.telecom.AuthenticatorService.Authenticator instance,
        android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, android.accounts.Account account, android.os.Bundle options) {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(16);

      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "confirmCredentials",
              confirmCredentialsSiteType(),
              confirmCredentialsHandle(),
              0
          );

          $linkage = CallSiteLinkage.keep(16, ret, null);
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(16, null, error);
        }
      }

      try {
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        // A null result from the confirmCredentials body is returned to the caller unchanged.
        android.os.Bundle intret = (android.os.Bundle) mHandle.invokeExact(instance, accountAuthenticatorResponse, account, options);
        return (intret);
      } catch (Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    private java.lang.invoke.MethodType confirmCredentialsSiteType() {
      // The receiver followed by the three callback parameters, returning Bundle.
      Class<?>[] args = new Class<?>[]{
          android.telecom.AuthenticatorService.Authenticator.class,
          android.accounts.AccountAuthenticatorResponse.class,
          android.accounts.Account.class,
          android.os.Bundle.class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    private java.lang.invoke.MethodHandle confirmCredentialsHandle() {
      // Resolves the private confirmCredentials body once and caches it in slot 17.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(17);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = confirmCredentialsType();
          java.lang.invoke.MethodHandle def = lookup.findSpecial(
              Authenticator.class,
              "$$robo$$android_telecom_AuthenticatorService_Authenticator$confirmCredentials",
              type,
              Authenticator.class
          );

          $linkage = CallSiteLinkage.keep(17, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(17, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(17, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    private java.lang.invoke.MethodType confirmCredentialsType() {
      // Declared parameters of the private body, used for the findSpecial lookup.
      Class<?>[] args = new Class<?>[]{
          android.accounts.AccountAuthenticatorResponse.class,
          android.accounts.Account.class,
          android.os.Bundle.class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    /**
     * Links slot 18 through the handle in slot 19. It shares tokenSiteType with
     * updateCredentialsSite but keeps its own slots, because each site targets a different private
     * body.
     */
    private android.os.Bundle getAuthTokenSite(
        android.telecom.AuthenticatorService.Authenticator instance,
        android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, android.accounts.Account account, java.lang.String authTokenType,
        android.os.Bundle options) {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(18);

      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "getAuthToken",
              tokenSiteType(),
              getAuthTokenHandle(),
              0
          );

          $linkage = CallSiteLinkage.keep(18, ret, null);
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(18, null, error);
        }
      }

      try {
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        // The options argument fills the private body's last parameter, named bundle, in the same
        // position.
        android.os.Bundle intret = (android.os.Bundle) mHandle.invokeExact(instance, accountAuthenticatorResponse, account, authTokenType, options);
        return (intret);
      } catch (Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    // Call site type shared by getAuthToken and updateCredentials.
    private java.lang.invoke.MethodType tokenSiteType() {
      Class<?>[] args = new Class<?>[]{
          android.telecom.AuthenticatorService.Authenticator.class,
          android.accounts.AccountAuthenticatorResponse.class,
          android.accounts.Account.class,
          java.lang.String.class,
          android.os.Bundle.class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    /**
     * Uses tokenType, the same parameter list that updateCredentialsHandle uses. It still needs
     * its own slot 19 because it resolves a different method name.
     */
    private java.lang.invoke.MethodHandle getAuthTokenHandle() {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(19);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = tokenType();
          java.lang.invoke.MethodHandle def = lookup.findSpecial(
              Authenticator.class,
              "$$robo$$android_telecom_AuthenticatorService_Authenticator$getAuthToken",
              type,
              Authenticator.class
          );

          $linkage = CallSiteLinkage.keep(19, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(19, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(19, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    // Method type shared by getAuthToken and updateCredentials.
    private java.lang.invoke.MethodType tokenType() {
      Class<?>[] args = new Class<?>[]{
          android.accounts.AccountAuthenticatorResponse.class,
          android.accounts.Account.class,
          java.lang.String.class,
          android.os.Bundle.class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    /**
     * Links slot 20 through the handle in slot 21. It is the only callback site here with a String
     * result.
     */
    private java.lang.String getAuthTokenLabelSite(
        android.telecom.AuthenticatorService.Authenticator instance, java.lang.String authTokenType) {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(20);

      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "getAuthTokenLabel",
              getAuthTokenLabelSiteType(),
              getAuthTokenLabelHandle(),
              0
          );

          $linkage = CallSiteLinkage.keep(20, ret, null);
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(20, null, error);
        }
      }

      try {
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        // The String cast sets the return type that invokeExact expects. A Bundle or Object cast
        // here would fail at call time.
        java.lang.String intret = (java.lang.String) mHandle.invokeExact(instance, authTokenType);
        return (intret);
      } catch (Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    private java.lang.invoke.MethodType getAuthTokenLabelSiteType() {
      // The receiver and the token type, returning String, to match the handle that findSpecial
      // produces from getAuthTokenLabelType.
      Class<?>[] args = new Class<?>[]{
          android.telecom.AuthenticatorService.Authenticator.class,
          java.lang.String.class
      };

      return (java.lang.invoke.MethodType.methodType(java.lang.String.class, args));
    }

    private java.lang.invoke.MethodHandle getAuthTokenLabelHandle() {
      // Caches the handle to the private getAuthTokenLabel body in slot 21.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(21);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = getAuthTokenLabelType();
          java.lang.invoke.MethodHandle def = lookup.findSpecial(
              Authenticator.class,
              "$$robo$$android_telecom_AuthenticatorService_Authenticator$getAuthTokenLabel",
              type,
              Authenticator.class
          );

          $linkage = CallSiteLinkage.keep(21, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(21, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(21, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    private java.lang.invoke.MethodType getAuthTokenLabelType() {
      // A single String parameter and a String result. findSpecial prepends Authenticator to give
      // the site type.
      Class<?>[] args = new Class<?>[]{java.lang.String.class};
      return (java.lang.invoke.MethodType.methodType(java.lang.String.class, args));
    }

    /**
     * Links slot 22 through the handle in slot 23. It reuses tokenSiteType, so its argument list
     * matches getAuthTokenSite exactly.
     */
    private android.os.Bundle updateCredentialsSite(
        android.telecom.AuthenticatorService.Authenticator instance,
        android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, android.accounts.Account account, java.lang.String authTokenType,
        android.os.Bundle options) {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(22);

      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "updateCredentials",
              tokenSiteType(),
              updateCredentialsHandle(),
              0
          );

          $linkage = CallSiteLinkage.keep(22, ret, null);
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(22, null, error);
        }
      }

      try {
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        // Arguments are passed in site-type order: receiver, response, account, token type,
        // options.
        android.os.Bundle intret = (android.os.Bundle) mHandle.invokeExact(instance, accountAuthenticatorResponse, account, authTokenType, options);
        return (intret);
      } catch (Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    private java.lang.invoke.MethodHandle updateCredentialsHandle() {
      // Resolves the private updateCredentials body with the shared tokenType and caches the
      // handle in slot 23.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(23);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = tokenType();
          java.lang.invoke.MethodHandle def = lookup.findSpecial(
              Authenticator.class,
              "$$robo$$android_telecom_AuthenticatorService_Authenticator$updateCredentials",
              type,
              Authenticator.class
          );

          $linkage = CallSiteLinkage.keep(23, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(23, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(23, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    /**
     * Links slot 24 through the handle in slot 25. The features array is handed to the target as
     * it is, null included.
     */
    private android.os.Bundle hasFeaturesSite(
        android.telecom.AuthenticatorService.Authenticator instance,
        android.accounts.AccountAuthenticatorResponse accountAuthenticatorResponse, android.accounts.Account account, java.lang.String[] features) {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(24);

      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "hasFeatures",
              hasFeaturesSiteType(),
              hasFeaturesHandle(),
              0
          );

          $linkage = CallSiteLinkage.keep(24, ret, null);
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(24, null, error);
        }
      }

      try {
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        android.os.Bundle intret = (android.os.Bundle) mHandle.invokeExact(instance, accountAuthenticatorResponse, account, features);
        return (intret);
      } catch (Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    private java.lang.invoke.MethodType hasFeaturesSiteType() {
      // The String[] parameter must match hasFeaturesType exactly once findSpecial adds the
      // receiver, or bootstrapSite rejects the site.
      Class<?>[] args = new Class<?>[]{
          android.telecom.AuthenticatorService.Authenticator.class,
          android.accounts.AccountAuthenticatorResponse.class,
          android.accounts.Account.class,
          java.lang.String[].class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    private java.lang.invoke.MethodHandle hasFeaturesHandle() {
      // Caches the handle to the private hasFeatures body in slot 25.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(25);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = hasFeaturesType();
          java.lang.invoke.MethodHandle def = lookup.findSpecial(
              Authenticator.class,
              "$$robo$$android_telecom_AuthenticatorService_Authenticator$hasFeatures",
              type,
              Authenticator.class
          );

          $linkage = CallSiteLinkage.keep(25, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(25, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(25, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    private java.lang.invoke.MethodType hasFeaturesType() {
      // Declared parameters of the private body, without the receiver.
      Class<?>[] args = new Class<?>[]{
          android.accounts.AccountAuthenticatorResponse.class,
          android.accounts.Account.class,
          java.lang.String[].class
      };

      return (java.lang.invoke.MethodType.methodType(android.os.Bundle.class, args));
    }

    /**
     * Links slot 26 through bootstrapInit rather than bootstrap and passes only three arguments:
     * lookup, name and type. The check in bootstrapSite still compares against the site type,
     * because the type is the third argument in both forms.
     */
    private java.lang.Object authenticatorInitializingSite(
        android.telecom.AuthenticatorService.Authenticator instance) {
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(26);

      if ($linkage == null) {
        try {
          Object ret = CallSiteLinkage.bootstrapSite(
              authenticatorBootstrapInitHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "initializing",
              authenticatorInitializingType()
          );

          $linkage = CallSiteLinkage.keep(26, ret, null);
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(26, null, error);
        }
      }

      try {
        Object def = $linkage.get();
        java.lang.invoke.CallSite cSite;
        cSite = (java.lang.invoke.CallSite) def;
        java.lang.invoke.MethodHandle mHandle;
        mHandle = cSite.getTarget();
        // Typed (Authenticator)Object to match authenticatorInitializingType. The returned object
        // becomes this instance's __robo_data__.
        java.lang.Object intret = (java.lang.Object) mHandle.invokeExact(instance);
        return (intret);
      } catch (Throwable thrown) {
        throw CallSiteLinkage.<RuntimeException>pass(thrown);
      }
    }

    private java.lang.invoke.MethodHandle authenticatorBootstrapInitHandle() {
      // Resolves the static InvokeDynamicSupport.bootstrapInit method and caches it in slot 27,
      // apart from the service's slot 8.
      CallSiteLinkage $linkage = CallSiteLinkage.cells.get(27);

      if ($linkage == null) {
        try {
          java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
          java.lang.invoke.MethodType type = authenticatorBootstrapInitType();
          java.lang.invoke.MethodHandle def = lookup.findStatic(
              InvokeDynamicSupport.class,
              "bootstrapInit",
              type
          );

          $linkage = CallSiteLinkage.keep(27, def, null);
        } catch (ReflectiveOperationException error) {
          $linkage = CallSiteLinkage.keep(27, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
          $linkage = CallSiteLinkage.keep(27, null, error);
        }
      }

      return ((java.lang.invoke.MethodHandle) $linkage.get());
    }

    private java.lang.invoke.MethodType authenticatorBootstrapInitType() {
      // bootstrapInit takes only a lookup, a name and a MethodType and returns a CallSite; there
      // is no target handle or int as in the bootstrap type.
      Class<?>[] args = new Class<?>[]{
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class
      };

      return (java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args));
    }

    private java.lang.invoke.MethodType authenticatorInitializingType() {
      // The receiver is the only parameter, and the result is the object stored in __robo_data__.
      Class<?>[] args = new Class<?>[]{android.telecom.AuthenticatorService.Authenticator.class};
      return (java.lang.invoke.MethodType.methodType(java.lang.Object.class, args));
    }

  }

  /**
   * The Service superclass constructor runs implicitly first. Then __robo_data__ is filled, and
   * then the empty constructor body runs through slot 0.
   */
  public AuthenticatorService() {
    $$robo$init();
    constructorSite(this);
  }


  @Override
  protected void $$robo$init() {
    // The null check means only the first call links and invokes the initializing site for this
    // instance.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializingSite(this);
    }
  }

  /**
   * Per-instance data exposed through $$robo$getData. transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  @Override
  public Object $$robo$getData() {
    // Returns null if read before $$robo$init has run.
    return this.__robo_data__;
  }

  private
  void
  __constructor__()
  {
    $$robo$$android_telecom_AuthenticatorService$__constructor__();
  }

  @Override
  public void onCreate() {
    // Delegates to onCreateSite, so the static mAuthenticator is set only when the linked target
    // runs the onCreate body.
    onCreateSite(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Delegates to onBindSite. The result comes from the static mAuthenticator, not from anything
    // held by this instance.
    return onBindSite(this, intent);
  }

  // Caches linked call sites and method handles, one slot each.
  private static final class CallSiteLinkage {
    /**
     * Twenty-eight slots, indices 0 to 27, each used by exactly one site or handle method in this
     * file. A new site needs a fresh index and a larger array, since get on an index past 27
     * throws IndexOutOfBoundsException. The outer and inner classes share it, and as a static
     * field its filled slots last as long as the class.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(28);

    /**
     * Publishes a record only if the slot is still empty, then returns whatever the slot holds, so
     * the caller may get a record another thread stored first. Example: thread A links slot 3 and
     * stores its site; thread B, which also found slot 3 empty, builds a second site, its
     * compareAndSet fails, and it returns A's record.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * In every call in this file exactly one of value and error is non-null, since a successful
     * bootstrapSite never returns null.
     */
    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    final Object value;

    final LinkageError error;

    Object get() {
      // Rethrows the same error object on every call once linking has failed, so a failed slot is
      // never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap handle with args spread as its parameters, then requires a CallSite
     * whose target type equals args[2]. Example for onBind: args are lookup, "onBind",
     * (AuthenticatorService, Intent)IBinder, the onBind handle and 0. A returned site with any
     * other target type throws WrongMethodTypeException here.
     */
    static Object bootstrapSite(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object ret = bootstrap.invokeWithArguments(args);
        // instanceof is also false for null, so a null result fails here as well.
        if (!(ret instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }

        java.lang.invoke.MethodType target = ((java.lang.invoke.CallSite) ret).getTarget().type();

        // MethodType equality compares the return type and every parameter type, in order.
        if (!target.equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }

        return ret;
      } catch (Error e) {
        // Errors, including LinkageErrors raised by the bootstrap itself, pass through unchanged.
        throw e;
      } catch (Throwable t) {
        // Every other Throwable, such as the ClassCastException or WrongMethodTypeException thrown
        // above, becomes a BootstrapMethodError, so callers need to catch only LinkageError to
        // cache the failure.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object ret;
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        ret = bootstrap.invokeWithArguments(args);
        Class<?> type = (Class<?>) args[2];
        return java.lang.invoke.MethodHandles.identity(type).invoke(ret);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Converts a reflective lookup failure into a LinkageError so that it can be cached in the
     * same error field as other linking failures.
     */
    static LinkageError failure(ReflectiveOperationException reflective) {
      // A cause that is already a LinkageError is returned as is, dropping the reflective wrapper.
      if (reflective.getCause() instanceof LinkageError) {
        return (LinkageError) reflective.getCause();
      }

      // IncompatibleClassChangeError is the default, and the checks below replace it by exception
      // type. The three types are sibling classes, so at most one check matches. Example: a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
      // whose cause is that exception.
      LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());

      if (reflective instanceof IllegalAccessException) {
        error = new IllegalAccessError(reflective.getMessage());
      }

      if (reflective instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(reflective.getMessage());
      }

      if (reflective instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(reflective.getMessage());
      }

      // The underlying cause is kept when there is one. Otherwise the reflective exception itself
      // becomes the cause, so the stack trace still shows the failed lookup.
      error.initCause((reflective.getCause() == null) ? reflective : reflective.getCause());

      return error;
    }

    /**
     * Rethrows any throwable with no wrapping and no throws clause: T is inferred as
     * RuntimeException at each call, and the cast to T is erased, so a checked exception such as
     * NetworkErrorException leaves unchanged. The RuntimeException return type lets callers write
     * throw pass(...) to end their method; the method itself never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }

  }

  /**
   * Links slot 0 using the bootstrap handle from slot 1 and the constructor handle from slot 2.
   * The site type is constructorType, with the receiver as its only parameter.
   */
  private static void constructorSite(android.telecom.AuthenticatorService instance) {
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(0);

    if ($linkage == null) {
      try {
        Object ret = CallSiteLinkage.bootstrapSite(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "__constructor__",
            constructorType(),
            constructorHandle(),
            0
        );

        $linkage = CallSiteLinkage.keep(0, ret, null);
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      Object def = $linkage.get();
      java.lang.invoke.CallSite cSite;
      cSite = (java.lang.invoke.CallSite) def;
      java.lang.invoke.MethodHandle mHandle;
      mHandle = cSite.getTarget();
      // The static type here is (AuthenticatorService)void, which must equal constructorType
      // exactly for invokeExact to accept the call.
      mHandle.invokeExact(instance);
      return;
    } catch (Throwable thrown) {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Does the same as authenticatorBootstrapHandle, but with a lookup made in AuthenticatorService,
   * and caches the result in slot 1.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(1);

    if ($linkage == null) {
      try {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        java.lang.invoke.MethodType type = bootstrapType();
        java.lang.invoke.MethodHandle def = lookup.findStatic(
            InvokeDynamicSupport.class,
            "bootstrap",
            type
        );

        $linkage = CallSiteLinkage.keep(1, def, null);
      } catch (ReflectiveOperationException error) {
        $linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(1, null, error);
      }
    }

    return ((java.lang.invoke.MethodHandle) $linkage.get());
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    // Identical in shape to authenticatorBootstrapType, so both classes resolve the same bootstrap
    // signature.
    Class<?>[] args = new Class<?>[]{
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class,
        int.class
    };

    return (java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args));
  }

  /**
   * Serves as the site type for both the constructor and onCreate, since both take only the
   * receiver and return void.
   */
  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] args = new Class<?>[]{android.telecom.AuthenticatorService.class};
    return (java.lang.invoke.MethodType.methodType(void.class, args));
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    // Caches in slot 2 a direct handle to the private no-argument constructor body.
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(2);

    if ($linkage == null) {
      try {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        // noArgsType leaves out the receiver. findSpecial adds AuthenticatorService in front,
        // giving (AuthenticatorService)void, which equals constructorType.
        java.lang.invoke.MethodType type = noArgsType();
        java.lang.invoke.MethodHandle def = lookup.findSpecial(
            AuthenticatorService.class,
            "$$robo$$android_telecom_AuthenticatorService$__constructor__",
            type,
            AuthenticatorService.class
        );

        $linkage = CallSiteLinkage.keep(2, def, null);
      } catch (ReflectiveOperationException error) {
        $linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(2, null, error);
      }
    }

    return ((java.lang.invoke.MethodHandle) $linkage.get());
  }

  private static java.lang.invoke.MethodType noArgsType() {
    // No parameters and a void result. The constructor and onCreate handles both use it.
    Class<?>[] args = new Class<?>[]{};
    return (java.lang.invoke.MethodType.methodType(void.class, args));
  }

  /**
   * Links slot 3 through the handle in slot 4, reusing constructorType as its site type because
   * onCreate has the same receiver-only shape.
   */
  private static void onCreateSite(android.telecom.AuthenticatorService instance) {
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(3);

    if ($linkage == null) {
      try {
        Object ret = CallSiteLinkage.bootstrapSite(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "onCreate",
            constructorType(),
            onCreateHandle(),
            0
        );

        $linkage = CallSiteLinkage.keep(3, ret, null);
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(3, null, error);
      }
    }

    try {
      Object def = $linkage.get();
      java.lang.invoke.CallSite cSite;
      cSite = (java.lang.invoke.CallSite) def;
      java.lang.invoke.MethodHandle mHandle;
      mHandle = cSite.getTarget();
      mHandle.invokeExact(instance);
      return;
    } catch (Throwable thrown) {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle onCreateHandle() {
    // Resolves the private onCreate body and caches the handle in slot 4. It shares noArgsType
    // with constructorHandle.
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(4);

    if ($linkage == null) {
      try {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        java.lang.invoke.MethodType type = noArgsType();
        java.lang.invoke.MethodHandle def = lookup.findSpecial(
            AuthenticatorService.class,
            "$$robo$$android_telecom_AuthenticatorService$onCreate",
            type,
            AuthenticatorService.class
        );

        $linkage = CallSiteLinkage.keep(4, def, null);
      } catch (ReflectiveOperationException error) {
        $linkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(4, null, error);
      }
    }

    return ((java.lang.invoke.MethodHandle) $linkage.get());
  }

  /**
   * Links slot 5 through the handle in slot 6. It returns whatever the linked target produces,
   * which is the static authenticator's binder when the onBind body runs.
   */
  private static android.os.IBinder onBindSite(
      android.telecom.AuthenticatorService instance, android.content.Intent intent) {
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(5);

    if ($linkage == null) {
      try {
        Object ret = CallSiteLinkage.bootstrapSite(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "onBind",
            onBindSiteType(),
            onBindHandle(),
            0
        );

        $linkage = CallSiteLinkage.keep(5, ret, null);
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(5, null, error);
      }
    }

    try {
      Object def = $linkage.get();
      java.lang.invoke.CallSite cSite;
      cSite = (java.lang.invoke.CallSite) def;
      java.lang.invoke.MethodHandle mHandle;
      mHandle = cSite.getTarget();
      // The IBinder cast fixes the return type that invokeExact expects, matching onBindSiteType.
      android.os.IBinder intret = (android.os.IBinder) mHandle.invokeExact(instance, intent);
      return (intret);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType onBindSiteType() {
    // The receiver followed by the Intent, returning IBinder, which is onBindType with the
    // receiver prepended.
    Class<?>[] args = new Class<?>[]{
        android.telecom.AuthenticatorService.class,
        android.content.Intent.class
    };

    return (java.lang.invoke.MethodType.methodType(android.os.IBinder.class, args));
  }

  private static java.lang.invoke.MethodHandle onBindHandle() {
    // Caches the handle to the private onBind body in slot 6.
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(6);

    if ($linkage == null) {
      try {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        java.lang.invoke.MethodType type = onBindType();
        java.lang.invoke.MethodHandle def = lookup.findSpecial(
            AuthenticatorService.class,
            "$$robo$$android_telecom_AuthenticatorService$onBind",
            type,
            AuthenticatorService.class
        );

        $linkage = CallSiteLinkage.keep(6, def, null);
      } catch (ReflectiveOperationException error) {
        $linkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(6, null, error);
      }
    }

    return ((java.lang.invoke.MethodHandle) $linkage.get());
  }

  private static java.lang.invoke.MethodType onBindType() {
    // Takes only the Intent; findSpecial supplies the receiver.
    Class<?>[] args = new Class<?>[]{android.content.Intent.class};
    return (java.lang.invoke.MethodType.methodType(android.os.IBinder.class, args));
  }

  /**
   * Links slot 7 through bootstrapInit from slot 8 and passes only lookup, name and type. Called
   * from $$robo$init, so it runs for each new instance whose data is still null.
   */
  private static java.lang.Object initializingSite(android.telecom.AuthenticatorService instance) {
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(7);

    if ($linkage == null) {
      try {
        Object ret = CallSiteLinkage.bootstrapSite(
            bootstrapInitHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "initializing",
            initializingType()
        );

        $linkage = CallSiteLinkage.keep(7, ret, null);
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(7, null, error);
      }
    }

    try {
      Object def = $linkage.get();
      java.lang.invoke.CallSite cSite;
      cSite = (java.lang.invoke.CallSite) def;
      java.lang.invoke.MethodHandle mHandle;
      mHandle = cSite.getTarget();
      java.lang.Object intret = (java.lang.Object) mHandle.invokeExact(instance);
      return (intret);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.<RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    // Resolves the static bootstrapInit method for the service's lookup and caches it in slot 8.
    CallSiteLinkage $linkage = CallSiteLinkage.cells.get(8);

    if ($linkage == null) {
      try {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        java.lang.invoke.MethodType type = bootstrapInitType();
        java.lang.invoke.MethodHandle def = lookup.findStatic(
            InvokeDynamicSupport.class,
            "bootstrapInit",
            type
        );

        $linkage = CallSiteLinkage.keep(8, def, null);
      } catch (ReflectiveOperationException error) {
        $linkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        $linkage = CallSiteLinkage.keep(8, null, error);
      }
    }

    return ((java.lang.invoke.MethodHandle) $linkage.get());
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    // Three-parameter bootstrap signature, returning CallSite, shared in shape with
    // authenticatorBootstrapInitType.
    Class<?>[] args = new Class<?>[]{
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class
    };

    return (java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args));
  }

  private static java.lang.invoke.MethodType initializingType() {
    // The receiver as the single parameter and Object as the result, to match the call in
    // initializingSite.
    Class<?>[] args = new Class<?>[]{android.telecom.AuthenticatorService.class};
    return (java.lang.invoke.MethodType.methodType(java.lang.Object.class, args));
  }

}
