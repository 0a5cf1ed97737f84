/*
 * Implements a broadcast receiver that reads the account list from its AccountManager on each
 * broadcast. While holding the lock on the manager's listener map, it passes that list, with each
 * registered listener and its handler, to AccountManager.access$1500. The constructor, onReceive
 * and per-instance setup are each routed through a java.lang.invoke call site built by
 * Robolectric's InvokeDynamicSupport, which is handed a handle to the matching private $$robo$$
 * body; what the site finally runs is up to that bootstrap. Call sites and handles are linked on
 * first use and cached in Linkage cells shared by all instances, and a failed link is cached too.
 */
package android.accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.lang.invoke.MethodType;
import java.util.Map;

import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManager$19 extends BroadcastReceiver implements ShadowedObject {
     /**
      * Per-instance data produced by the init call site, stored at most once by $$robo$init and
      * returned by $$robo$getData; being transient, Java serialization skips it.
      */
     public transient java.lang.Object __robo_data__;
     /**
      * Outer manager whose accounts and listener map the onReceive body reads; the one-argument
      * constructor sets it, the no-argument constructor leaves it null.
      */
     AccountManager accountManager;

/**
 * Body handed to the bootstrap as the target of the __constructor__ site; it is empty because the
 * real constructor has already stored the field before the site runs.
 */
private void $$robo$$android_accounts_AccountManager_19$__constructor__(AccountManager accountManager) {
}

/**
 * Target body of the onReceive site. getAccounts runs once, before the lock is taken, so every
 * listener notified by one broadcast gets the same array instance.
 */
private final void $$robo$$android_accounts_AccountManager_19$onReceive(Context context, Intent intent) {
    final Account[] accounts=accountManager.getAccounts();
    // The map's monitor is held for the whole walk, so code that changes the map under this same
    // lock cannot alter it mid-iteration; each access$1500 call runs with the lock held.
    synchronized (accountManager.mAccountsUpdatedListeners) {
        for (Map.Entry<OnAccountsUpdateListener,Handler> entry : accountManager.mAccountsUpdatedListeners.entrySet()) {
            final OnAccountsUpdateListener listener=entry.getKey();
            final Handler handler=entry.getValue();
            AccountManager.access$1500(accountManager,handler,listener,accounts);
        }
    }
}

/**
 * Calls the constructor body directly, bypassing the call site.
 */
private void __constructor__(AccountManager accountManager) {
     $$robo$$android_accounts_AccountManager_19$__constructor__(accountManager);
}
/**
 * Order matters: the field is set and per-instance data created before the __constructor__ site is
 * invoked, so whatever the bootstrap linked there already sees both.
 */
AccountManager$19(AccountManager accountManager){ super(); this.accountManager = accountManager; $$robo$init(); invokeConstructor( this,accountManager);}
/**
 * Every broadcast goes through the cached onReceive call site rather than straight to the body.
 */
@Override
public void onReceive(final Context context, final Intent intent) {invokeOnReceive( this,context, intent);}

     /**
      * Runs only per-instance setup; accountManager stays null until something assigns it.
      */
     public  AccountManager$19() { $$robo$init();}
     @Override
     protected void $$robo$init() {
               // The null check makes setup idempotent: a second call keeps the first value
               // instead of asking the init site again.
               if (__robo_data__ == null) {
                     __robo_data__ = invokeInit( this);
                   }
             }

@Override
public java.lang.Object $$robo$getData() {
              return __robo_data__;
            }

private static void invokeConstructor(AccountManager$19 instance,AccountManager accountManager)
{

              // Cell 0 caches the constructor site. On first use the bootstrap receives lookup,
              // "__constructor__", (AccountManager$19, AccountManager)void, the body handle from
              // cell 2 and int 0. Racing threads may each link, but keep stores only the first
              // result.
              Linkage linked = (Linkage)Linkage.cells.get(0);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                    } catch (LinkageError error) {
                      // A LinkageError, including a stored one rethrown by bootstrapHandle or
                      // constructorHandle, is cached in this cell as well, so later calls fail the
                      // same way without retrying.
                      linked = Linkage.keep(0, null, error);
                    }
                }
              // invokeExact requires the static argument types to equal the site type exactly;
              // pass rethrows whatever the target throws without wrapping it.
              try {
          (( java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( instance, accountManager);
            } catch (final Throwable thrown) {
              throw Linkage.pass( thrown);
            }
            };

// One cell per call site or method handle, filled once and shared; a failed link is kept and rethrown on every use.
private static final class Linkage {
              /**
               * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
               * onReceive site, 4 onReceive body handle, 5 init site, 6 init bootstrap handle.
               */
              private static final java.util.concurrent.atomic.AtomicReferenceArray cells;
              final java.lang.Object value;
              final LinkageError err;
              static  {
                  cells=new java.util.concurrent.atomic.AtomicReferenceArray(7);
                }

             Linkage(final java.lang.Object value, final LinkageError error) {
                  this.value=value;
                  this.err=error;
                }

            private static Linkage keep(final int i, final java.lang.Object value, final LinkageError error) {
                  // compareAndSet keeps whichever Linkage was stored first; a losing thread's
                  // object is dropped and it returns the winner's, so all callers share one result
                  // per cell.
                  Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
                  return ((Linkage)Linkage.cells.get(i));
                }

             java.lang.Object get() {
                  // A stored error is thrown on every get, so a failed link is never attempted
                  // again.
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
                      // array[2] is the MethodType in both call shapes (lookup, name, type, ...),
                      // so the linked target must have exactly the type the invoker later uses
                      // with invokeExact.
                      if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(array[2])) {
                          throw new java.lang.invoke.WrongMethodTypeException();
                        }
                      return result;
                    }
                  catch (Error error) {
                      // Errors, LinkageErrors among them, pass through unchanged; any other
                      // throwable, such as the ClassCastException or WrongMethodTypeException
                      // above, becomes a BootstrapMethodError, so only Errors leave this method.
                      throw error;
                    }
                  catch (Throwable t) {
                      throw new BootstrapMethodError(t);
                    }
                }

             static java.lang.Object constant(final java.lang.invoke.MethodHandle methodHandle, final java.lang.Object... array) {
                  try {
                      // Requires a bootstrap with at least two parameters and a Lookup first; its
                      // result goes through identity of the class in array[2], so a value of
                      // another type ends as a BootstrapMethodError.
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
                  // Maps a reflective lookup failure to a LinkageError. A cause that already is
                  // one is returned as is; otherwise, for example, a NoSuchMethodException without
                  // a cause becomes a NoSuchMethodError whose cause is that exception, and kinds
                  // not listed become IncompatibleClassChangeError.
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
                  // The cast to T is erased, so nothing is checked and t leaves as it came; the
                  // RuntimeException return type lets callers write throw pass(t).
                  throw (T)t;
                }
            }

private static java.lang.invoke.MethodHandle bootstrapHandle()
{

              // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap; findStatic needs
              // bootstrapType to match its declared type exactly.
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

              // One entry per bootstrap argument: lookup, name, site type, body handle and the
              // trailing int 0 that the linking calls pass.
              Class[] parameterTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
                      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
            };

private static java.lang.invoke.MethodType constructorType()
{

              // The receiver comes first because findSpecial prepends it: roboConstructorType
              // (AccountManager)void becomes (AccountManager$19, AccountManager)void, which site
              // compares with this type.
              Class[] parameterTypes = {AccountManager$19.class, AccountManager.class};
                      return MethodType.methodType(void.class, parameterTypes);
            };

private static java.lang.invoke.MethodHandle constructorHandle()
{

              Linkage handle = (Linkage)Linkage.cells.get(2);
              if (handle == null) {
              try {
                  // findSpecial with this class as caller binds the private body directly, without
                  // virtual dispatch.
                  handle = Linkage.keep(2,
                      java.lang.invoke.MethodHandles.lookup().findSpecial( AccountManager$19.class, "$$robo$$android_accounts_AccountManager_19$__constructor__",roboConstructorType(), AccountManager$19.class), null);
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

              Class[] parameterTypes = {AccountManager.class};
                      return MethodType.methodType(void.class, parameterTypes);
            };

private static void invokeOnReceive(AccountManager$19 instance,Context context, Intent intent)
{

              // Cell 3 caches the onReceive site; linking it also fills cells 1 and 4 when they
              // are still empty.
              Linkage linked = (Linkage)Linkage.cells.get(3);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "onReceive", onReceiveSiteType(), onReceiveHandle(), 0), null);
                    } catch (LinkageError error) {
                      linked = Linkage.keep(3, null, error);
                    }
                }
              // With no return cast the call's type is (AccountManager$19, Context, Intent)void,
              // equal to onReceiveSiteType as invokeExact requires.
              try {
          (( java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( instance, context, intent);
            } catch (final Throwable thrown) {
              throw Linkage.pass( thrown);
            }
            };

private static java.lang.invoke.MethodType onReceiveSiteType()
{

              Class[] parameterTypes = {AccountManager$19.class, Context.class, Intent.class};
                      return MethodType.methodType(void.class, parameterTypes);
            };

private static java.lang.invoke.MethodHandle onReceiveHandle()
{

              Linkage handle = (Linkage)Linkage.cells.get(4);
              if (handle == null) {
              try {
                  handle = Linkage.keep(4,
                      java.lang.invoke.MethodHandles.lookup().findSpecial( AccountManager$19.class, "$$robo$$android_accounts_AccountManager_19$onReceive",roboOnReceiveType(), AccountManager$19.class), null);
              } catch (final ReflectiveOperationException cause) {
                  handle = Linkage.keep(4, (java.lang.Object)null, Linkage.failure(cause));
                } catch (LinkageError error) {
                  handle = Linkage.keep(4, null, error);
                }
                }
              return (java.lang.invoke.MethodHandle)handle.get();
            };

private static java.lang.invoke.MethodType roboOnReceiveType()
{

              // No receiver listed; findSpecial adds AccountManager$19 in front, which yields
              // onReceiveSiteType.
              Class[] parameterTypes = {Context.class, Intent.class};
                      return MethodType.methodType(void.class, parameterTypes);
            };

private static java.lang.Object invokeInit(AccountManager$19 instance)
{

              Linkage linked = (Linkage)Linkage.cells.get(5);
              if (linked == null) {
                  try {
                      // The init site gets only lookup, name and type, with no body handle;
                      // array[2] is still the type that site checks.
                      linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
                    } catch (LinkageError error) {
                      linked = Linkage.keep(5, null, error);
                    }
                }
              try {
                      // The Object cast sets the call's return type, so it matches initSiteType
                      // under invokeExact.
                      return (java.lang.Object) (( java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact( instance);
            } catch (final Throwable thrown) {
              throw Linkage.pass( thrown);
            }
            };

private static java.lang.invoke.MethodHandle initBootstrapHandle()
{

              Linkage handle = (Linkage)Linkage.cells.get(6);
              if (handle == null) {
              try {
                  // Cell 6 caches InvokeDynamicSupport.bootstrapInit, whose three-parameter shape
                  // initBootstrapType describes.
                  handle = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
              } catch (final ReflectiveOperationException cause) {
                  handle = Linkage.keep(6, (java.lang.Object)null, Linkage.failure(cause));
                } catch (LinkageError error) {
                  handle = Linkage.keep(6, null, error);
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

              Class[] parameterTypes = {AccountManager$19.class};
                      return MethodType.methodType(java.lang.Object.class, parameterTypes);
            };
}
