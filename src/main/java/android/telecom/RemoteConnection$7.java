/*
 * Defers a single post-dial character notification: the constructor stores a callback, a
 * connection and one char, and run() eventually calls callback.onPostDialChar(connection,
 * nextChar). Construction and run() are each routed through a lazily linked CallSite whose target
 * is a private method here, with bootstrap methods taken from InvokeDynamicSupport. A private
 * Linkage holder caches each site, handle or linking error in one of seven atomic slots, so the
 * first outcome is reused by later calls. An instance data object is obtained through an init call
 * site and stored in __robo_data__.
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

public class RemoteConnection$7 implements Runnable,ShadowedObject
{
    RemoteConnection owner;
    
    RemoteConnection.Callback callback;
    RemoteConnection connection;
    
    /**
     * Primitive char, so it is boxed by neither the handle types nor the call below;
     * Character.TYPE in the type builders stands for this char.
     */
    char nextChar;

    RemoteConnection$7(RemoteConnection owner, RemoteConnection.Callback callback, RemoteConnection connection, char nextChar)
		{
			this.owner = owner;
			this.callback = callback;
			this.connection = connection;
			this.nextChar = nextChar;
			// Sets __robo_data__ before the constructor site runs, after all four fields are
			// assigned.
			$$robo$init();

		    
			
			{
				// First construction links cell 0; later ones reuse the cached site or rethrow its
				// cached LinkageError.
				constructorSite(this, owner, callback, connection, nextChar);
			}
		}

    public void run(){
    			runSite(this);
    }

    

    /**
     * Reached only through the run handle in cell 4; a null callback throws NullPointerException
     * here.
     */
    private final void $$robo$$android_telecom_RemoteConnection_7$run()
		{
			callback.onPostDialChar(connection, nextChar);
		}

    private void $$robo$$android_telecom_RemoteConnection_7$__constructor__(RemoteConnection owner, RemoteConnection.Callback callback, RemoteConnection connection, char nextChar) {}

    private void __constructor__(RemoteConnection owner, RemoteConnection.Callback callback, RemoteConnection connection, char nextChar) {
        $$robo$$android_telecom_RemoteConnection_7$__constructor__(owner, callback, connection, nextChar);
    }

    
public transient Object __robo_data__;
    /**
     * Leaves the fields null and skips the constructor site; only the data object is set up.
     */
    public RemoteConnection$7(){
        $$robo$init();
    }

    protected void $$robo$init(){
        // Guard keeps the first stored object, so a repeat call does not invoke initSite again.
        if(__robo_data__ == null){
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData(){
        return __robo_data__;
    }

private static void constructorSite(RemoteConnection$7 inst, RemoteConnection owner, RemoteConnection.Callback callback, RemoteConnection connection, char nextChar) {
        Linkage site = Linkage.cells.get(0);
        if(site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch(LinkageError lerror) {
                site = Linkage.keep(0, null, lerror);
            }
        }
        // The char argument must stay a primitive char for invokeExact to match constructorType();
        // a Character would raise WrongMethodTypeException.
        try {
            ((CallSite)site.get()).getTarget().invokeExact(inst, owner, callback, connection, nextChar);
        } catch(Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    /**
     * Cached in cell 1; if findStatic fails, the converted error is stored and every later get()
     * rethrows it.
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
        Class<?>[] arguments = { RemoteConnection$7.class, RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, Character.TYPE };
        return MethodType.methodType(void.class, arguments);
    }
    /**
     * findSpecial prepends the RemoteConnection$7 receiver to constructorImplType(), giving
     * (RemoteConnection$7, RemoteConnection, Callback, RemoteConnection, char)void, the same as
     * constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if(handle == null) {
            try {
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$7.class, "$$robo$$android_telecom_RemoteConnection_7$__constructor__", constructorImplType(), RemoteConnection$7.class), null);
            } catch(ReflectiveOperationException fail) {
                handle = Linkage.keep(2, null, Linkage.failure(fail));
            } catch(LinkageError lerror) {
                handle = Linkage.keep(2, null, lerror);
            }
        }
        return (MethodHandle)handle.get();
    }
    private static MethodType constructorImplType() {
        Class<?>[] arguments = { RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class, Character.TYPE };
        return MethodType.methodType(void.class, arguments);
    }
/**
 * Site in cell 3 dispatches run(); a LinkageError while linking is cached there rather than
 * retried.
 */
private static void runSite(RemoteConnection$7 inst) {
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
        Class<?>[] arguments = { RemoteConnection$7.class };
        return MethodType.methodType(void.class, arguments);
    }
    /**
     * Empty runImplType() plus the receiver yields (RemoteConnection$7)void, which Linkage.site
     * checks against runSiteType().
     */
    private static MethodHandle runHandle() {
        Linkage handle = Linkage.cells.get(4);
        if(handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$7.class, "$$robo$$android_telecom_RemoteConnection_7$run", runImplType(), RemoteConnection$7.class), null);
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
     * Cell 5 holds the "initializing" site; its result becomes the instance data, and Throwables
     * from it pass through unwrapped.
     */
    private static Object initSite(RemoteConnection$7 inst) {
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
    /**
     * Resolves the three-argument bootstrapInit into cell 6, following the same caching as
     * bootstrapHandle().
     */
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
        Class<?>[] arguments = { RemoteConnection$7.class };
        return MethodType.methodType(Object.class, arguments);
    }


            /**
             * Seven slots, one per linked item; each entry is immutable and holds either a value
             * or an error.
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
                 * Only the first compareAndSet into an empty slot succeeds; every caller then
                 * reads back that winning entry.
                 */
                static Linkage keep(int idx, Object value, LinkageError error) {
                    cells.compareAndSet(idx, null, new Linkage(value, error));
                    return cells.get(idx);
                }
                /**
                 * A stored error is thrown on each access, so a failed link fails the same way
                 * every time.
                 */
                Object get() {
                    if(error != null) throw error;
                    return this.value;
                }
                /**
                 * Arguments arrive as lookup, name, type and any extras; the target type must
                 * equal arguments[2] or WrongMethodTypeException is raised and wrapped.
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
                /**
                 * Rejects bootstraps with fewer than two parameters or no leading Lookup; the
                 * identity handle over arguments[2] casts the bootstrap's result to that class.
                 */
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
                 * Turns a reflective failure into a LinkageError: IllegalAccessException to
                 * IllegalAccessError, NoSuchFieldException to NoSuchFieldError, and others to
                 * IncompatibleClassChangeError, with the cause kept.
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
                 * Unchecked cast lets a checked Throwable escape as though unchecked, so callers
                 * need not declare it.
                 */
                @SuppressWarnings("unchecked")
                static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
            }
}
