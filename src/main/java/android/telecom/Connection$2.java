/*
 * Listens for a Conference being destroyed and removes it from the owning Connection's
 * conferenceable list, notifying the Connection only when the list changed. The constructor and
 * onDestroyed both dispatch through call sites built by Robolectric's InvokeDynamicSupport
 * bootstrap. Each site is bound to a private $$robo$$ body through a findSpecial handle. Sites and
 * handles are linked lazily and cached by slot in the static Linkage.cells array, which all
 * instances share. Per-instance __robo_data__ comes from a separate initializing site that runs
 * before the constructor site.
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

public class Connection$2 extends Conference.Listener implements ShadowedObject{
    /**
     * Filled by the initializing call site; $$robo$init assigns it only while it is null.
     */
    public transient Object __robo_data__;
    /**
     * The owning Connection edited by the destroy handler; only the one-argument constructor sets
     * it.
     */
    Connection this$0;

    /**
     * Empty body that call site 0 targets through the handle in cell 2.
     */
    private void $$robo$$android_telecom_Connection_2$__constructor__(Connection connection){}

    /**
     * The handler body, reached through call site 3. It notifies only when remove reports a
     * change, so a Conference absent from the list, or destroyed twice, fires nothing.
     */
    private final void $$robo$$android_telecom_Connection_2$onDestroyed(Conference conference){
        if (this$0.mConferenceables.remove(conference)) {
            this$0.fireOnConferenceableConnectionsChanged();
        }
    }

    private void __constructor__(Connection connection){
        $$robo$$android_telecom_Connection_2$__constructor__(connection);
    }

    Connection$2(Connection connection){
        super();
        // Stored before the init hook and the constructor dispatch, so the handler body they lead
        // to can already reach the owning Connection.
        this$0 = connection;
        $$robo$init();
        invokeConstructor(this, connection);
    }

    public void onDestroyed(Conference conference){
        // Each destroy event goes through call site 3 rather than straight to the body.
        invokeOnDestroyed(this, conference);
    }

    /**
     * Only per-instance data is initialized here; this$0 stays unset and the constructor call site
     * is not used.
     */
    public Connection$2(){
        $$robo$init();
    }

    protected void $$robo$init(){
        // A repeated call keeps the data already produced.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData(){
        return this.__robo_data__;
    }

    // Each call site is linked once through Robolectric's bootstrap and cached in Linkage.cells.
    private static void invokeConstructor(Connection$2 instance, Connection connection) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(0)) == null) {
            try {
                // The bootstrap receives lookup, name, type, target handle and 0. Linkage.site
                // rejects a target whose type differs from index 2, which is (Connection$2,
                // Connection)void here. A LinkageError from linking is stored in cell 0 in place
                // of the site.
                linkage = Linkage.keep(0, Linkage.site(Connection$2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", Connection$2.constructorType(), Connection$2.constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact demands exact static types, so the arguments keep their declared types and
        // the void call takes no result.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, connection);
        } catch (Throwable c) {
            // pass always throws before the outer throw is reached, so the body's exceptions come
            // out unwrapped.
            throw Linkage.pass(c);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(1)) == null) {
            try {
                // Finds the shared bootstrap typed (Lookup, String, MethodType, MethodHandle,
                // int)CallSite. A failed lookup is converted by failure and cached, so later calls
                // rethrow it instead of retrying.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", Connection$2.bootstrapType()), null);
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
        return MethodType.methodType(Void.TYPE, new Class<?>[]{Connection$2.class, Connection.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(2)) == null) {
            try {
                // findSpecial with Connection$2 as caller binds the private body without virtual
                // dispatch and adds the receiver. So (Connection)void becomes (Connection$2,
                // Connection)void, matching constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Connection$2.class, "$$robo$$android_telecom_Connection_2$__constructor__", Connection$2.connectionToVoidType(), Connection$2.class), null);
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

    private static void invokeOnDestroyed(Connection$2 instance, Conference conference) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(3)) == null) {
            try {
                // Unlike the constructor site, this one expects (Connection$2, Conference)void,
                // because the handler takes a Conference.
                linkage = Linkage.keep(3, Linkage.site(Connection$2.bootstrapHandle(), MethodHandles.lookup(), "onDestroyed", Connection$2.conferenceDestroyedType(), Connection$2.onDestroyedHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, conference);
        } catch (Throwable c) {
            throw Linkage.pass(c);
        }
    }

    private static MethodType conferenceDestroyedType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{Connection$2.class, Conference.class});
    }

    private static MethodHandle onDestroyedHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(4)) == null) {
            try {
                // Binds the handler body from (Conference)void to (Connection$2, Conference)void,
                // the type call site 3 checks against.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Connection$2.class, "$$robo$$android_telecom_Connection_2$onDestroyed", Connection$2.conferenceArgType(), Connection$2.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType conferenceArgType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{Conference.class});
    }

    private static Object invokeInitializing(Connection$2 instance) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(5)) == null) {
            try {
                // bootstrapInit takes only lookup, name and type, so no target handle or flag
                // follows; the resulting target must be (Connection$2)Object.
                linkage = Linkage.keep(5, Linkage.site(Connection$2.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", Connection$2.initializingType()), null);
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
                // Cell 6 caches the bootstrapInit handle, or its lookup failure, like cell 1.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", Connection$2.bootstrapInitType()), null);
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
        return MethodType.methodType(Object.class, new Class<?>[]{Connection$2.class});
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
                // A cached failure is thrown as the same error object on each use.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Errors from the bootstrap propagate unchanged. Other throwables, including the
         * ClassCastException and WrongMethodTypeException raised here, are wrapped in a
         * BootstrapMethodError. A site targeting (Connection$2)void when (Connection$2,
         * Conference)void was asked for would fail the equals check and end up that way.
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
         * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
         * directly. Otherwise IncompatibleClassChangeError is the default, replaced by the error
         * matching the exception type. An IllegalAccessException without a cause, for example,
         * becomes an IllegalAccessError caused by that exception.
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
            // Seven slots, one per cell index 0 through 6 used above.
            cells = new AtomicReferenceArray<>(7);
        }
    }
}
