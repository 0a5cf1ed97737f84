/*
 * Wraps a post-dial-wait notification so it can run later: the constructor captures a callback, a
 * connection and the remaining digits, and run() ends in callback.onPostDialWait(connection,
 * remainingDigits). Neither the constructor body nor run() is reached directly; each goes through
 * a CallSite linked lazily via InvokeDynamicSupport, whose target is a private method of this
 * class. Call sites, method handles and any linkage errors are cached in Linkage.cells, so each is
 * resolved once per class. Per-instance data is fetched through its own call site before the
 * constructor site fires.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnection$6 implements Runnable,ShadowedObject
{
    RemoteConnection owner;
    RemoteConnection.Callback callback;
    RemoteConnection connection;
    String remainingDigits;
    

    RemoteConnection$6(RemoteConnection owner, RemoteConnection.Callback callback, RemoteConnection connection, String remainingDigits)
		{
			this.owner = owner;
			this.callback = callback;
			this.connection = connection;
			this.remainingDigits = remainingDigits;
			// Runs before the constructor call site, so __robo_data__ is already set when that
			// site's target executes; the fields are assigned earlier still.
			$$robo$init();

		    
			
			{
				// Links through cell 0 on first use and invokes a target bound to the empty
				// private __constructor__ method, passing the same four arguments.
				constructorSite(this, owner, callback, connection, remainingDigits);
			}
		}

    public void run()
		{
			runSite(this);
		}

    /**
     * Target of the run handle in cell 4; with a null callback this line throws
     * NullPointerException, and remainingDigits is passed on without any check.
     */
    private final void $$robo$$android_telecom_RemoteConnection_6$run()
		{
					callback.onPostDialWait(connection, remainingDigits);
		}

    private void $$robo$$android_telecom_RemoteConnection_6$__constructor__(RemoteConnection owner, RemoteConnection.Callback callback, RemoteConnection connection, String remainingDigits) {}

    private void __constructor__(RemoteConnection owner, RemoteConnection.Callback callback, RemoteConnection connection, String remainingDigits) {
        $$robo$$android_telecom_RemoteConnection_6$__constructor__(owner, callback, connection, remainingDigits);
    }

    
/**
 * Filled once by $$robo$init; transient, so Java serialization skips it, and it stays null until
 * initSite returns.
 */
public transient Object __robo_data__;
    /**
     * Only sets __robo_data__; the four fields stay null and the constructor call site is never
     * invoked.
     */
    public RemoteConnection$6(){
        $$robo$init();
    }

    protected void $$robo$init(){
        if(__robo_data__ == null){
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData(){
        return __robo_data__;
    }

/**
 * On a miss in cell 0, bootstraps a site named __constructor__. A LinkageError is cached in the
 * cell, so every later construction rethrows the same error instead of retrying.
 */
private static void constructorSite(RemoteConnection$6 inst, RemoteConnection owner, RemoteConnection.Callback callback, RemoteConnection connection, String remainingDigits) {
        Linkage site = Linkage.cells.get(0);
        if(site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch(LinkageError lerror) {
                site = Linkage.keep(0, null, lerror);
            }
        }
        // invokeExact needs the static types to equal constructorType(), (RemoteConnection$6,
        // RemoteConnection, Callback, RemoteConnection, String)void; any Throwable from the target
        // is rethrown unwrapped through pass.
        try {
            ((CallSite)site.get()).getTarget().invokeExact(inst, owner, callback, connection, remainingDigits);
        } catch(Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    /**
     * Resolves the five-argument bootstrap once into cell 1; a failed lookup becomes a
     * LinkageError via failure() and is cached, so get() rethrows it on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage handle = Linkage.cells.get(1);
        if(handle == null) {
            try {
                handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException fail) {
                handle = Linkage.keep(1, null, Linkage.failure(fail));
            } catch(LinkageError lerror) {
                handle = Linkage.keep(1, null, lerror);
            }
        }
        return (MethodHandle)handle.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] arguments = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, arguments);
    }
    private static MethodType constructorType() {
        Class<?>[] arguments = { RemoteConnection$6.class, RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, java.lang.String.class };
        return MethodType.methodType(void.class, arguments);
    }
    /**
     * With this class as special caller, findSpecial gives a non-virtual handle to the private
     * method; its type is constructorImplType() with the RemoteConnection$6 receiver prepended,
     * which is exactly constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if(handle == null) {
            try {
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$6.class, "$$robo$$android_telecom_RemoteConnection_6$__constructor__", constructorImplType(), RemoteConnection$6.class), null);
            } catch(ReflectiveOperationException fail) {
                handle = Linkage.keep(2, null, Linkage.failure(fail));
            } catch(LinkageError lerror) {
                handle = Linkage.keep(2, null, lerror);
            }
        }
        return (MethodHandle)handle.get();
    }
    private static MethodType constructorImplType() {
        Class<?>[] arguments = { RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, java.lang.String.class };
        return MethodType.methodType(void.class, arguments);
    }
/**
 * Same lazy pattern as constructorSite, using cell 3 for the site and cell 4 for its target; the
 * expected type is (RemoteConnection$6)void.
 */
private static void runSite(RemoteConnection$6 inst) {
        Linkage site = Linkage.cells.get(3);
        if(site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch(LinkageError lerror) {
                site = Linkage.keep(3, null, lerror);
            }
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(inst);
        } catch(Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    private static MethodType runSiteType() {
        Class<?>[] arguments = { RemoteConnection$6.class };
        return MethodType.methodType(void.class, arguments);
    }
    /**
     * runImplType() has no parameters; the receiver added by findSpecial turns it into
     * (RemoteConnection$6)void, matching runSiteType().
     */
    private static MethodHandle runHandle() {
        Linkage handle = Linkage.cells.get(4);
        if(handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$6.class, "$$robo$$android_telecom_RemoteConnection_6$run", runImplType(), RemoteConnection$6.class), null);
            } catch(ReflectiveOperationException fail) {
                handle = Linkage.keep(4, null, Linkage.failure(fail));
            } catch(LinkageError lerror) {
                handle = Linkage.keep(4, null, lerror);
            }
        }
        return (MethodHandle)handle.get();
    }
    private static MethodType runImplType() {
        Class<?>[] arguments = {  };
        return MethodType.methodType(void.class, arguments);
    }
    /**
     * Links an "initializing" site through bootstrapInit with only lookup, name and type, and
     * caches it in cell 5; the (Object) cast makes invokeExact match the Object return in
     * initSiteType().
     */
    private static Object initSite(RemoteConnection$6 inst) {
        Linkage site = Linkage.cells.get(5);
        if(site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch(LinkageError lerror) {
                site = Linkage.keep(5, null, lerror);
            }
        }
        try {
            return (Object)((CallSite)site.get()).getTarget().invokeExact(inst);
        } catch(Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    private static MethodHandle initBootstrapHandle() {
        Linkage handle = Linkage.cells.get(6);
        if(handle == null) {
            try {
                handle = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch(ReflectiveOperationException fail) {
                handle = Linkage.keep(6, null, Linkage.failure(fail));
            } catch(LinkageError lerror) {
                handle = Linkage.keep(6, null, lerror);
            }
        }
        return (MethodHandle)handle.get();
    }
    private static MethodType initBootstrapType() {
        Class<?>[] arguments = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, arguments);
    }
    private static MethodType initSiteType() {
        Class<?>[] arguments = { RemoteConnection$6.class };
        return MethodType.methodType(Object.class, arguments);
    }


            /**
             * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4
             * run handle, 5 init site, 6 init bootstrap handle. Each entry holds either a value or
             * the LinkageError that linking raised.
             */
            private static final class Linkage {
                static final AtomicReferenceArray<Linkage> cells;
                final Object value;
                final LinkageError error;
                
                static {
                    cells = new AtomicReferenceArray<Linkage>(7);
                }
                Linkage(Object value, LinkageError error) {
                    this.value = value;
                    this.error = error;
                }
                /**
                 * compareAndSet lets only the first writer fill a slot; when two threads link at
                 * once, the loser drops its entry and returns the winner's, so all callers share
                 * one result.
                 */
                static Linkage keep(int idx, Object value, LinkageError error) {
                    cells.compareAndSet(idx, null, new Linkage(value, error));
                    return cells.get(idx);
                }
                Object get() {
                    if(error != null) throw error;
                    return this.value;
                }
                /**
                 * arguments[2] is the requested MethodType; a result that is not a CallSite, or
                 * whose target type differs, is rejected. Errors propagate unchanged and other
                 * Throwables are wrapped in BootstrapMethodError.
                 */
                static Object site(MethodHandle bootstrap, Object... arguments) {
                    try {
                        Object result = bootstrap.invokeWithArguments(arguments);
                        if(!(result instanceof CallSite)) throw new ClassCastException();
                        if(!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                        return result;
                    } catch(Error e) {
                        throw e;
                    } catch(Throwable t) {
                        throw new BootstrapMethodError(t);
                    }
                }
                static Object constant(MethodHandle bootstrap, Object... arguments) {
                    try {
                        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    } catch(Error e) {
                        throw e;
                    } catch(Throwable t) {
                        throw new BootstrapMethodError(t);
                    }
                }
                /**
                 * A cause that is already a LinkageError is returned as it is. Otherwise
                 * IncompatibleClassChangeError is the default, replaced by a closer match: a
                 * cause-less NoSuchMethodException becomes a NoSuchMethodError whose cause is that
                 * exception.
                 */
                static LinkageError failure(ReflectiveOperationException e) {
                    if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
                    LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                    if(e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
                    if(e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
                    if(e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
                    error.initCause(e.getCause() == null ? e : e.getCause());
                    return error;
                }
                /**
                 * T is inferred as RuntimeException at the call site, so checked Throwables are
                 * rethrown without wrapping or a throws clause; it never returns, and the caller's
                 * throw only satisfies flow analysis.
                 */
                @SuppressWarnings("unchecked")
                static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
            }
}
