/*
 * Implements a task that asks the account service whether an account has a given set of features
 * and turns the reply bundle into a Boolean. It is a Future2Task bound to an outer AccountManager.
 * doWork sends the request through the manager's mService with the inherited mResponse, and
 * bundleToResult reads the "booleanResult" entry of a reply. The constructor, doWork,
 * bundleToResult and per-instance setup each run through a call site from Robolectric's
 * InvokeDynamicSupport, which is given a handle to the private $$robo$$ body. Sites, handles and
 * link failures are linked on first use and kept in Linkage cells shared by all instances.
 */
package android.accounts;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$2 extends AccountManager.Future2Task<Boolean> implements ShadowedObject {
     /**
      * Per-instance data from the init call site, stored once by $$robo$init and returned by
      * $$robo$getData; transient, so Java serialization skips it.
      */
     public transient java.lang.Object __robo_data__;
     /**
      * Request arguments stored by the five-argument constructor and read by the doWork body; the
      * no-argument constructor leaves them and accountManager null.
      */
     Account account;
     String[] features;
     /**
      * Manager whose mService and mContext doWork uses; kept in its own field, apart from the
      * outer instance given to super.
      */
     AccountManager accountManager;
/**
 * Target of the __constructor__ site; empty because the real constructor has stored every field
 * before that site is invoked.
 */
private void $$robo$$android_accounts_AccountManager_2$__constructor__(AccountManager accountManager, Handler handler, AccountManagerCallback<Boolean> callback, Account account, String[] features) {
}

/**
 * accountManager.super(...) supplies the outer instance the inner Future2Task requires. Fields and
 * per-instance data are set before invokeConstructor, so the linked constructor target already
 * sees them.
 */
AccountManager$2(AccountManager accountManager, Handler handler, AccountManagerCallback<Boolean> callback, Account account, String[] features) { accountManager.super(handler,callback); this.accountManager = accountManager; this.account = account; this.features = features; $$robo$init(); invokeConstructor(this, accountManager, handler, callback, account, features); }

/**
 * Passes the inherited mResponse, the stored account and features, and the package name from the
 * manager's context to mService.hasFeatures; a RemoteException from that call leaves through the
 * doWork site unwrapped.
 */
private final void $$robo$$android_accounts_AccountManager_2$doWork() throws RemoteException {
    accountManager.mService.hasFeatures(mResponse,account,features,accountManager.mContext.getOpPackageName());
}

/**
 * A reply without the key is an AuthenticatorException rather than false; with the key present its
 * value is boxed, so booleanResult=true yields Boolean.TRUE and booleanResult=false yields
 * Boolean.FALSE.
 */
private final Boolean $$robo$$android_accounts_AccountManager_2$bundleToResult(Bundle bundle) throws AuthenticatorException {
    if (!bundle.containsKey("booleanResult")) throw new AuthenticatorException("no result in response");
    return bundle.getBoolean("booleanResult");
}

/**
 * Calls the constructor body directly, bypassing the call site.
 */
private void __constructor__(AccountManager accountManager, Handler handler, AccountManagerCallback<Boolean> callback, Account account, String[] features) { $$robo$$android_accounts_AccountManager_2$__constructor__(accountManager, handler, callback, account, features);}
/**
 * Goes through the cached doWork site; the checked RemoteException still reaches callers, via
 * pass, although invokeDoWork declares none.
 */
@Override
public void doWork() throws RemoteException {invokeDoWork( this);}
    
/**
 * Same route for bundleToResult: an AuthenticatorException thrown by the body reaches callers
 * unchanged.
 */
@Override
public Boolean bundleToResult(Bundle bundle) throws AuthenticatorException {return invokeBundleToResult( this,bundle);}

     // The inner superclass needs an outer instance: a bare one, with no context or service.
     public  AccountManager$2() { new AccountManager().super(null, null); $$robo$init();}
     @Override
     protected void $$robo$init() {
               // The null check keeps setup idempotent: a repeat call leaves the first value in
               // place and does not consult the init site again.
               if (__robo_data__ == null) {
                     __robo_data__ = invokeInit( this);
                   }
             }

@Override
public java.lang.Object $$robo$getData() {
              return __robo_data__;
            }

private static void invokeConstructor(AccountManager$2 instance,AccountManager accountManager, Handler handler, AccountManagerCallback<Boolean> callback, Account account, String[] features)
{

              // Cell 0 caches the constructor site. Its bootstrap receives lookup,
              // "__constructor__", (AccountManager$2, AccountManager, Handler,
              // AccountManagerCallback, Account, String[])void, the body handle from cell 2 and
              // int 0.
              Linkage linked = (Linkage)Linkage.cells.get(0);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                    } catch (LinkageError error) {
                      // A LinkageError, including one already stored in cell 1 or 2 and rethrown,
                      // is cached here too, so every later construction fails the same way.
                      linked = Linkage.keep(0, null, error);
                    }
                }
              // invokeExact compares the static argument types with the site type; the generic
              // callback parameter erases to AccountManagerCallback, which is what constructorType
              // lists.
              try {
          (( java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( instance, accountManager, handler, callback, account, features);
            } catch (final Throwable thrown) {
              throw Linkage.pass( thrown);
            }
            };

// One cell per call site or method handle, filled once and shared; a failed link is kept and rethrown on every use.
private static final class Linkage {
              /**
               * Nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 doWork
               * site, 4 doWork body, 5 bundleToResult site, 6 bundleToResult body, 7 init site, 8
               * init bootstrap handle.
               */
              private static final java.util.concurrent.atomic.AtomicReferenceArray cells;
              final java.lang.Object value;
              final LinkageError err;
              static  {
                  cells=new java.util.concurrent.atomic.AtomicReferenceArray(9);
                }

             Linkage(final java.lang.Object value, final LinkageError error) {
                  this.value=value;
                  this.err=error;
                }

            private static Linkage keep(final int i, final java.lang.Object value, final LinkageError error) {
                  // Only the first Linkage stored in a slot survives; a thread that loses the race
                  // discards its own and returns the stored one, so every caller sees the same
                  // link.
                  Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
                  return ((Linkage)Linkage.cells.get(i));
                }

             java.lang.Object get() {
                  // Rethrowing the saved error here means a failed link fails again on each use
                  // instead of being relinked.
                  if (this.err != null) {
                      throw this.err;
                    }
                  return this.value;
                }

             static java.lang.Object site(final java.lang.invoke.MethodHandle methodHandle, final java.lang.Object... array) {
                  try {
                      final java.lang.Object result=methodHandle.invokeWithArguments(array);
                      if (!(result instanceof java.lang.invoke.CallSite)) {
                          throw new ClassCastException();
                        }
                      // array[2] is the site's MethodType for both the five-argument and
                      // three-argument shapes, so the target must match the type later used with
                      // invokeExact.
                      if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(array[2])) {
                          throw new java.lang.invoke.WrongMethodTypeException();
                        }
                      return result;
                    }
                  catch (Error error) {
                      // Errors leave unchanged; checked exceptions and runtime exceptions,
                      // including the two thrown above, are wrapped in BootstrapMethodError, so
                      // only Errors come out.
                      throw error;
                    }
                  catch (Throwable t) {
                      throw new BootstrapMethodError(t);
                    }
                }

             static java.lang.Object constant(final java.lang.invoke.MethodHandle methodHandle, final java.lang.Object... array) {
                  try {
                      // A bootstrap without a leading Lookup or with fewer than two parameters is
                      // refused; the produced value is converted through identity on the class in
                      // array[2], and a mismatch ends as BootstrapMethodError.
                      if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                          throw new BootstrapMethodError();
                        }
                      return java.lang.invoke.MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
                    }
                  catch (Error error) {
                      throw error;
                    }
                  catch (Throwable t) {
                      throw new BootstrapMethodError(t);
                    }
                }

             static LinkageError failure(final ReflectiveOperationException ex) {
                  // Turns a reflective failure into a LinkageError: an existing LinkageError cause
                  // is reused; otherwise IllegalAccessException, NoSuchMethodException and
                  // NoSuchFieldException map to their Error counterparts, any other kind to
                  // IncompatibleClassChangeError, each with the original cause or the exception
                  // itself attached.
                  if (ex.getCause() instanceof LinkageError) {
                      return (LinkageError)ex.getCause();
                    }
                  LinkageError linkageError=new IncompatibleClassChangeError(ex.getMessage());
                  if (ex instanceof IllegalAccessException) {
                      linkageError=new IllegalAccessError(ex.getMessage());
                    }
                  if (ex instanceof NoSuchMethodException) {
                      linkageError=new NoSuchMethodError(ex.getMessage());
                    }
                  if (ex instanceof NoSuchFieldException) {
                      linkageError=new NoSuchFieldError(ex.getMessage());
                    }
                  linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
                  return linkageError;
                }

            // Rethrows any throwable without declaring it.
            private static <T extends Throwable>RuntimeException pass(final Throwable t) throws T{
                  // Erasure makes the cast to T a no-op, so t is rethrown as is; callers write
                  // throw pass(t) so the compiler sees the path end.
                  throw (T)t;
                }
            }

private static java.lang.invoke.MethodHandle bootstrapHandle()
{

              // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, looked up with the
              // exact type from bootstrapType.
              Linkage handle = (Linkage)Linkage.cells.get(1);
              if (handle == null) {
              try {
                  handle = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
              } catch (final ReflectiveOperationException cause) {
                  handle = Linkage.keep(1, (java.lang.Object)null, Linkage.failure(cause));
                } catch (LinkageError error) {
                  handle = Linkage.keep(1, null, error);
                }
                }
              return (java.lang.invoke.MethodHandle)handle.get();
            };

private static java.lang.invoke.MethodType bootstrapType()
{

              // Lookup, name, site type, body handle and int: the same five values each linking
              // call passes, ending with 0.
              Class[] parameterTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
                      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
            };

private static java.lang.invoke.MethodType constructorType()
{

              // Receiver first, since findSpecial prepends it to roboConstructorType; site
              // compares the linked target's type against this.
              Class[] parameterTypes = {AccountManager$2.class, AccountManager.class, Handler.class, AccountManagerCallback.class, Account.class, java.lang.String[].class};
                      return MethodType.methodType(void.class, parameterTypes);
            };

private static java.lang.invoke.MethodHandle constructorHandle()
{

              Linkage handle = (Linkage)Linkage.cells.get(2);
              if (handle == null) {
              try {
                  // Binding with this class as special caller reaches the private body without
                  // virtual dispatch.
                  handle = Linkage.keep(2,
                      java.lang.invoke.MethodHandles.lookup().findSpecial( AccountManager$2.class, "$$robo$$android_accounts_AccountManager_2$__constructor__",roboConstructorType(), AccountManager$2.class), null);
              } catch (final ReflectiveOperationException cause) {
                  handle = Linkage.keep(2, (java.lang.Object)null, Linkage.failure(cause));
                } catch (LinkageError error) {
                  handle = Linkage.keep(2, null, error);
                }
                }
              return (java.lang.invoke.MethodHandle)handle.get();
            };

private static java.lang.invoke.MethodType roboConstructorType()
{

              // Lists only the declared parameters; the receiver is added by findSpecial.
              Class[] parameterTypes = {AccountManager.class, Handler.class, AccountManagerCallback.class, Account.class, java.lang.String[].class};
                      return MethodType.methodType(void.class, parameterTypes);
            };

private static void invokeDoWork(AccountManager$2 instance)
{

              // Cell 3 caches the doWork site; its first link may also fill cells 1 and 4.
              Linkage linked = (Linkage)Linkage.cells.get(3);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "doWork", doWorkSiteType(), doWorkHandle(), 0), null);
                    } catch (LinkageError error) {
                      linked = Linkage.keep(3, null, error);
                    }
                }
              // The call's type is (AccountManager$2)void, matching doWorkSiteType as invokeExact
              // requires.
              try {
          (( java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( instance);
            } catch (final Throwable thrown) {
              throw Linkage.pass( thrown);
            }
            };

private static java.lang.invoke.MethodType doWorkSiteType()
{

              // Only the receiver, since doWork takes no arguments.
              Class[] parameterTypes = {AccountManager$2.class};
                      return MethodType.methodType(void.class, parameterTypes);
            };

private static java.lang.invoke.MethodHandle doWorkHandle()
{

              Linkage handle = (Linkage)Linkage.cells.get(4);
              if (handle == null) {
              try {
                  handle = Linkage.keep(4,
                      java.lang.invoke.MethodHandles.lookup().findSpecial( AccountManager$2.class, "$$robo$$android_accounts_AccountManager_2$doWork",roboDoWorkType(), AccountManager$2.class), null);
              } catch (final ReflectiveOperationException cause) {
                  handle = Linkage.keep(4, (java.lang.Object)null, Linkage.failure(cause));
                } catch (LinkageError error) {
                  handle = Linkage.keep(4, null, error);
                }
                }
              return (java.lang.invoke.MethodHandle)handle.get();
            };

private static java.lang.invoke.MethodType roboDoWorkType()
{

              // Empty parameter list; findSpecial prepends AccountManager$2, which gives
              // doWorkSiteType.
              Class[] parameterTypes = {};
                      return MethodType.methodType(void.class, parameterTypes);
            };

private static Boolean invokeBundleToResult(AccountManager$2 instance,Bundle bundle)
{

              // Cell 5 caches the bundleToResult site, linked with the body handle from cell 6.
              Linkage linked = (Linkage)Linkage.cells.get(5);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "bundleToResult", bundleToResultSiteType(), bundleToResultHandle(), 0), null);
                    } catch (LinkageError error) {
                      linked = Linkage.keep(5, null, error);
                    }
                }
              try {
                      // The Boolean cast fixes the call's return type so invokeExact matches
                      // (AccountManager$2, Bundle)Boolean.
                      return (Boolean) (( java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( instance, bundle);
            } catch (final Throwable thrown) {
              throw Linkage.pass( thrown);
            }
            };

private static java.lang.invoke.MethodType bundleToResultSiteType()
{

              Class[] parameterTypes = {AccountManager$2.class, Bundle.class};
                      return MethodType.methodType(Boolean.class, parameterTypes);
            };

private static java.lang.invoke.MethodHandle bundleToResultHandle()
{

              Linkage handle = (Linkage)Linkage.cells.get(6);
              if (handle == null) {
              try {
                  handle = Linkage.keep(6,
                      java.lang.invoke.MethodHandles.lookup().findSpecial( AccountManager$2.class, "$$robo$$android_accounts_AccountManager_2$bundleToResult",roboBundleToResultType(), AccountManager$2.class), null);
              } catch (final ReflectiveOperationException cause) {
                  handle = Linkage.keep(6, (java.lang.Object)null, Linkage.failure(cause));
                } catch (LinkageError error) {
                  handle = Linkage.keep(6, null, error);
                }
                }
              return (java.lang.invoke.MethodHandle)handle.get();
            };

private static java.lang.invoke.MethodType roboBundleToResultType()
{

              // (Bundle)Boolean; with the receiver prepended it equals bundleToResultSiteType.
              Class[] parameterTypes = {Bundle.class};
                      return MethodType.methodType(Boolean.class, parameterTypes);
            };

private static java.lang.Object invokeInit(AccountManager$2 instance)
{

              // Cell 7 caches the init site, bootstrapped through bootstrapInit with lookup, name
              // and type only.
              Linkage linked = (Linkage)Linkage.cells.get(7);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
                    } catch (LinkageError error) {
                      linked = Linkage.keep(7, null, error);
                    }
                }
              try {
                      // The Object cast makes the call type (AccountManager$2)Object, as
                      // initSiteType declares.
                      return (java.lang.Object) (( java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( instance);
            } catch (final Throwable thrown) {
              throw Linkage.pass( thrown);
            }
            };

private static java.lang.invoke.MethodHandle initBootstrapHandle()
{

              Linkage handle = (Linkage)Linkage.cells.get(8);
              if (handle == null) {
              try {
                  // Cell 8 caches InvokeDynamicSupport.bootstrapInit, looked up with the
                  // three-parameter type from initBootstrapType.
                  handle = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
              } catch (final ReflectiveOperationException cause) {
                  handle = Linkage.keep(8, (java.lang.Object)null, Linkage.failure(cause));
                } catch (LinkageError error) {
                  handle = Linkage.keep(8, null, error);
                }
                }
              return (java.lang.invoke.MethodHandle)handle.get();
            };

private static java.lang.invoke.MethodType initBootstrapType()
{

              Class[] parameterTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
                      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
            };

private static java.lang.invoke.MethodType initSiteType()
{

              Class[] parameterTypes = {AccountManager$2.class};
                      return MethodType.methodType(java.lang.Object.class, parameterTypes);
            };
}
