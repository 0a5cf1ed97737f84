/*
 * Supplies a listener operation that reports a stored GPS measurement status to a
 * GpsMeasurementsEvent.Listener. Its constructor body and its execute body are each reached
 * through a method-handle call site that Robolectric's InvokeDynamicSupport bootstraps.
 * Construction stores the outer transport and status, fills __robo_data__ through the
 * bootstrapInit site, then runs the constructor body through its own site. The nested Linkage
 * class caches each call site, method handle or linking error in one of seven shared static slots,
 * so after the first store every instance reuses that slot's content.
 */
package android.location;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class GpsMeasurementListenerTransport$ListenerTransport$2
implements LocalListenerHelper.ListenerOperation<GpsMeasurementsEvent.Listener>, ShadowedObject
{

    /**
     * Status handed to onStatusChanged by execute; set by the two-argument constructor and left at
     * 0 by the no-argument one.
     */
    int val$status;

    /**
     * Outer transport stored by the two-argument constructor; nothing in this class reads it
     * afterwards.
     */
    GpsMeasurementListenerTransport.ListenerTransport this$1;

    // Fields are assigned by the real constructor before this runs.
    private void $$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_2$__constructor__(GpsMeasurementListenerTransport.ListenerTransport outer$, int status)
    {
    }

    /**
     * @throws RemoteException
     */
    private final void $$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_2$execute(GpsMeasurementsEvent.Listener listener)
        throws RemoteException
    {
        // The only place the stored status reaches the listener; a RemoteException thrown here
        // travels back through invokeExact and Linkage.pass unchanged.
        listener.onStatusChanged(val$status);
    }

    private void __constructor__(GpsMeasurementListenerTransport.ListenerTransport outer$, int status)
    {
        $$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_2$__constructor__(outer$, status);
    }

    GpsMeasurementListenerTransport$ListenerTransport$2(GpsMeasurementListenerTransport.ListenerTransport outer$, int status)
    {
        // Both fields are assigned before $$robo$init and the constructor site run, so any code
        // reached from those calls already sees the transport and status.
        this.this$1 = outer$;
        this.val$status = status;
        $$robo$init();
        // Runs the constructor body through call site slot 0 instead of calling it directly,
        // letting the bootstrap-chosen target decide what executes.
        invokeConstructor(this, outer$, status);
    }

    @Override
    public  void execute(GpsMeasurementsEvent.Listener listener)
        throws RemoteException
    {
        // Dispatches through call site slot 3, so the target chosen at bootstrap decides whether
        // the private body that calls onStatusChanged runs.
        invokeExecute(this, listener);
    }

    public GpsMeasurementListenerTransport$ListenerTransport$2()
    {
        // Leaves val$status at 0 and this$1 null; only the data field is initialised.
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes init idempotent: repeated calls keep the first object returned by
        // the init site.
        if (__robo_data__==null) {
            __robo_data__ = invokeInit(this);
        }
    }
    
    /**
     * Marked transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(GpsMeasurementListenerTransport$ListenerTransport$2 receiver, GpsMeasurementListenerTransport.ListenerTransport transport, int status) {
        Linkage link = Linkage.cells.get(0);
        if (link==null) {
            try {
               // Arguments line up with bootstrapType: lookup, site name, site type, target
               // handle, then an int flag of 0.
               link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError t) {
               // Caching the error means later constructions rethrow the same LinkageError from
               // get without retrying the bootstrap.
               link = Linkage.keep(0, null, t);
            }
        }
        try {
            CallSite cs = (CallSite)link.get();
            // invokeExact needs the exact static types (receiver, ListenerTransport, int);
            // Linkage.site has already checked that the target's type equals constructorType.
            cs.getTarget().invokeExact(receiver, transport, status);
        } catch (Throwable _t) {
            // pass rethrows the throwable unchanged, including checked ones, so callers see the
            // original exception rather than a wrapper.
            throw Linkage.pass(_t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link==null) {
            try {
               // Slot 1 holds the bootstrap handle shared by the constructor and execute sites.
               link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
               // The reflective exception is turned into a LinkageError so that it can be cached
               // and rethrown by get.
               link = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError t) {
               link = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        Class[] paramArray = new Class[5];
        paramArray[0] = MethodHandles.Lookup.class;
        paramArray[1] = String.class;
        paramArray[2] = MethodType.class;
        paramArray[3] = MethodHandle.class;
        paramArray[4] = int.class;
        return MethodType.methodType(CallSite.class, paramArray);
    }

    /**
     * Leads with the receiver class, because a findSpecial handle takes the receiver as an extra
     * first parameter; constructorHandleType lists only the two declared parameters.
     */
    private static MethodType constructorType() {
        Class[] paramArray = new Class[3];
        paramArray[0] = GpsMeasurementListenerTransport$ListenerTransport$2.class;
        paramArray[1] = GpsMeasurementListenerTransport.ListenerTransport.class;
        paramArray[2] = int.class;
        return MethodType.methodType(void.class, paramArray);
    }

    private static MethodHandle constructorHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link==null) {
            try {
               // Using this class as specialCaller binds the private method without virtual
               // dispatch, giving a handle of type (receiver, ListenerTransport, int)void that
               // matches constructorType.
               link = Linkage.keep(2, MethodHandles.lookup().findSpecial(GpsMeasurementListenerTransport$ListenerTransport$2.class, "$$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_2$__constructor__", constructorHandleType(), GpsMeasurementListenerTransport$ListenerTransport$2.class), null);
            } catch (ReflectiveOperationException e) {
               link = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError t) {
               link = Linkage.keep(2, null, t);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType constructorHandleType() {
        Class[] paramArray = new Class[2];
        paramArray[0] = GpsMeasurementListenerTransport.ListenerTransport.class;
        paramArray[1] = int.class;
        return MethodType.methodType(void.class, paramArray);
    }

    private static void invokeExecute(GpsMeasurementListenerTransport$ListenerTransport$2 receiver, GpsMeasurementsEvent.Listener listener) {
        // Slot 3 caches the execute site and follows the same resolve-once pattern as slot 0.
        Linkage link = Linkage.cells.get(3);
        if (link==null) {
            try {
               link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "execute", executeType(), executeHandle(), 0), null);
            } catch (LinkageError t) {
               link = Linkage.keep(3, null, t);
            }
        }
        try {
            CallSite cs = (CallSite)link.get();
            cs.getTarget().invokeExact(receiver, listener);
        } catch (Throwable _t) {
            throw Linkage.pass(_t);
        }
    }

    private static MethodType executeType() {
        Class[] paramArray = new Class[2];
        paramArray[0] = GpsMeasurementListenerTransport$ListenerTransport$2.class;
        paramArray[1] = GpsMeasurementsEvent.Listener.class;
        return MethodType.methodType(void.class, paramArray);
    }

    private static MethodHandle executeHandle() {
        Linkage link = Linkage.cells.get(4);
        if (link==null) {
            try {
               // Same binding as the constructor handle: (receiver, Listener)void, matching
               // executeType.
               link = Linkage.keep(4, MethodHandles.lookup().findSpecial(GpsMeasurementListenerTransport$ListenerTransport$2.class, "$$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_2$execute", executeHandleType(), GpsMeasurementListenerTransport$ListenerTransport$2.class), null);
            } catch (ReflectiveOperationException e) {
               link = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError t) {
               link = Linkage.keep(4, null, t);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType executeHandleType() {
        Class[] paramArray = new Class[1];
        paramArray[0] = GpsMeasurementsEvent.Listener.class;
        return MethodType.methodType(void.class, paramArray);
    }

    private static Object invokeInit(GpsMeasurementListenerTransport$ListenerTransport$2 receiver) {
        Linkage link = Linkage.cells.get(5);
        if (link==null) {
            try {
               // The init site passes only lookup, name and type, so its target is not a handle to
               // any method of this class.
               link = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError t) {
               link = Linkage.keep(5, null, t);
            }
        }
        try {
            CallSite cs = (CallSite)link.get();
            // Whatever the init target returns becomes __robo_data__.
            Object _result = (Object)cs.getTarget().invokeExact(receiver);
            return _result;
        } catch (Throwable _t) {
            throw Linkage.pass(_t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage link = Linkage.cells.get(6);
        if (link==null) {
            try {
               link = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
               link = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError t) {
               link = Linkage.keep(6, null, t);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType initBootstrapType() {
        Class[] paramArray = new Class[3];
        paramArray[0] = MethodHandles.Lookup.class;
        paramArray[1] = String.class;
        paramArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, paramArray);
    }

    /**
     * The init site takes the receiver and returns the per-instance data object.
     */
    private static MethodType initSiteType() {
        Class[] paramArray = new Class[1];
        paramArray[0] = GpsMeasurementListenerTransport$ListenerTransport$2.class;
        return MethodType.methodType(Object.class, paramArray);
    }

    private final static class Linkage {


        /**
         * Seven slots, indexed 0 to 6 by the resolver methods above; a null slot means not yet
         * resolved.
         */
        final static AtomicReferenceArray<Linkage>  cells =
              new AtomicReferenceArray<Linkage> (7);

        /**
         * Either value holds the resolved object or error holds the failure; when a failure is
         * cached, value is null.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so racing first callers may each
            // build a Linkage but all read back the single winner; a loser's value or error is
            // dropped.
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }
    
        Object get() {
            // The cached error is thrown again on every call, not only the first.
            if (error!=null)
                throw error;
            return value;
        }
    
        static Object site(MethodHandle bootstrap, Object... args) {
            CallSite site;
            try {
                // args[0] is the lookup, args[1] the name and args[2] the expected MethodType; any
                // extra arguments go to the bootstrap after these.
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite)
                    site = (CallSite)result;
                else
                    throw new ClassCastException();
                // A site whose target type differs from the requested type is rejected, because
                // the callers' invokeExact would otherwise fail later.
                if (!site.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return site;
        }
    
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    
        static LinkageError failure(ReflectiveOperationException exception) {
           // A LinkageError cause is returned as is, because it already describes the failure.
           if (exception.getCause() instanceof LinkageError)
              return (LinkageError)exception.getCause();
           // Default mapping; the checks below narrow it, for example a NoSuchMethodException
           // becomes a NoSuchMethodError carrying the same message.
           LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
           if (exception instanceof IllegalAccessException)
              error = new IllegalAccessError(exception.getMessage());
           if (exception instanceof NoSuchMethodException)
              error = new NoSuchMethodError(exception.getMessage());
           if (exception instanceof NoSuchFieldException)
              error = new NoSuchFieldError(exception.getMessage());
           // The cause is the exception's own cause when it has one, otherwise the exception
           // itself.
           error.initCause(exception.getCause()!=null ? exception.getCause() : exception);
              return error;
        }
    
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            // The cast to T is erased, so a checked exception escapes without being declared; the
            // RuntimeException return type lets callers write throw, though this method never
            // returns normally.
            throw (T)ex;
        }
    }
}
