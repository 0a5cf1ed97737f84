/*
 * Listens for a Connection being destroyed, drops it from the owning Connection's conferenceable
 * list, and fires a change notification only when the list actually shrank. Construction and
 * onDestroyed do not run their bodies directly. Each goes through a call site built by
 * Robolectric's InvokeDynamicSupport bootstrap, which is handed a handle to a private $$robo$$
 * body. Call sites, bootstrap handles and target handles are linked lazily on first use and cached
 * by slot in the static Linkage.cells array, so all instances share them. The per-instance
 * __robo_data__ is filled by the initializing call site before the constructor call site runs.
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

public class Connection$1 extends Connection.Listener implements ShadowedObject{
    /**
     * Holds the result of the initializing call site; $$robo$init assigns it only while it is
     * null.
     */
    public transient Object __robo_data__;
    /**
     * The owning Connection whose mConferenceables list the destroy handler edits; only the
     * one-argument constructor sets it.
     */
    Connection this$0;

    /**
     * Empty body that call site 0 reaches through the handle cached in cell 2.
     */
    private void $$robo$$android_telecom_Connection_1$__constructor__(Connection connection){}

    /**
     * The real handler body, reached through call site 3 via the handle in cell 4. It notifies
     * only when remove reports a change, so a Connection absent from the list, or one destroyed a
     * second time, fires nothing.
     */
    private final void $$robo$$android_telecom_Connection_1$onDestroyed(Connection connection){
        if (this$0.mConferenceables.remove(connection)) {
            this$0.fireOnConferenceableConnectionsChanged();
        }
    }

    private void __constructor__(Connection connection){
        $$robo$$android_telecom_Connection_1$__constructor__(connection);
    }

    Connection$1(Connection connection){
        super();
        // The outer reference is stored before the init hook and the constructor call site run, so
        // the handler body behind them already sees the owning Connection.
        this$0 = connection;
        $$robo$init();
        // Passes the same Connection through call site 0 instead of calling the body directly.
        invokeConstructor(this, connection);
    }

    public void onDestroyed(Connection connection){
        // Every destroy event is routed through call site 3, which the bootstrap links to the
        // private handler body.
        invokeOnDestroyed(this, connection);
    }

    /**
     * Leaves this$0 unset and skips the constructor call site; only the per-instance data is
     * initialized.
     */
    public Connection$1(){
        $$robo$init();
    }

    protected void $$robo$init(){
        // Because of the null check, a repeated call keeps the data already produced.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData(){
        return this.__robo_data__;
    }

    // Each call site is linked once through Robolectric's bootstrap and cached in Linkage.cells.
    private static void invokeConstructor(Connection$1 instance, Connection connection) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(0)) == null) {
            try {
                // The site arguments are lookup, name, expected type, target handle and 0.
                // Linkage.site checks the returned target against index 2, here (Connection$1,
                // Connection)void. Any LinkageError from linking, including a
                // BootstrapMethodError, is cached in cell 0 in place of the site.
                linkage = Linkage.keep(0, Linkage.site(Connection$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", Connection$1.constructorType(), Connection$1.constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the call's static types to match the target exactly, so both arguments
        // keep their declared types and the void call takes no result.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, connection);
        } catch (Throwable c) {
            // pass throws before the outer throw is reached, so exceptions from the body reach the
            // caller unwrapped.
            throw Linkage.pass(c);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(1)) == null) {
            try {
                // Looks up the shared bootstrap typed (Lookup, String, MethodType, MethodHandle,
                // int)CallSite. If the lookup fails, failure converts it and the error is cached,
                // so each later call rethrows it without retrying.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", Connection$1.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{Connection$1.class, Connection.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(2)) == null) {
            try {
                // findSpecial with Connection$1 as caller binds the private body without virtual
                // dispatch and prepends the receiver. This turns (Connection)void into
                // (Connection$1, Connection)void, which matches constructorType as Linkage.site
                // requires.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Connection$1.class, "$$robo$$android_telecom_Connection_1$__constructor__", Connection$1.connectionToVoidType(), Connection$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType connectionToVoidType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{Connection.class});
    }

    private static void invokeOnDestroyed(Connection$1 instance, Connection connection) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(3)) == null) {
            try {
                // Reuses constructorType because onDestroyed has the same shape, (Connection$1,
                // Connection)void, and the site's target must equal it exactly.
                linkage = Linkage.keep(3, Linkage.site(Connection$1.bootstrapHandle(), MethodHandles.lookup(), "onDestroyed", Connection$1.constructorType(), Connection$1.onDestroyedHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, connection);
        } catch (Throwable c) {
            throw Linkage.pass(c);
        }
    }

    private static MethodHandle onDestroyedHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(4)) == null) {
            try {
                // Binds the handler body the same way as cell 2, giving (Connection$1,
                // Connection)void.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Connection$1.class, "$$robo$$android_telecom_Connection_1$onDestroyed", Connection$1.connectionToVoidType(), Connection$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static Object invokeInitializing(Connection$1 instance) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(5)) == null) {
            try {
                // bootstrapInit takes only lookup, name and type, so no target handle or flag is
                // passed; the target must be (Connection$1)Object.
                linkage = Linkage.keep(5, Linkage.site(Connection$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", Connection$1.initializingType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The cast fixes the invokeExact return type as Object, matching initializingType.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable c) {
            throw Linkage.pass(c);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(6)) == null) {
            try {
                // Cell 6 caches the bootstrapInit handle, or its lookup failure, the same way cell
                // 1 does.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", Connection$1.bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class<?>[]{Connection$1.class});
    }


    /**
     * Pairs a linked value with the LinkageError from linking it. cells has one slot per link
     * point, 0 to 6, and keep writes each slot at most once.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final LinkageError error;
        final Object value;

        Linkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        // The first result stored for a cell wins; later callers get that one.
        static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown as the same error object on every use.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Errors from the bootstrap pass through unchanged. Any other throwable, including the
         * ClassCastException and WrongMethodTypeException thrown here, ends up wrapped in a
         * BootstrapMethodError. For example, a site targeting (Connection$1)void when
         * (Connection$1, Connection)void was asked for fails the equals check and surfaces as a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) site).getTarget().type().equals(args[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (!(bootstrap.type().parameterCount() >= 2)  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
                }    
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IncompatibleClassChangeError is the default, replaced by the error
         * matching the exception type. A NoSuchMethodException with no cause, say, becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            LinkageError kind;
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            kind = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                kind = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                kind = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                kind = new NoSuchFieldError(roe.getMessage());
            }
            kind.initCause(roe.getCause() != null ? roe.getCause() : roe);
            return kind;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable signal) throws T {
            throw (T) signal;
        }

        static {
            // Seven slots, one for each cell index 0 through 6 used above.
            cells = new AtomicReferenceArray<>(7);
        }
    }
}
