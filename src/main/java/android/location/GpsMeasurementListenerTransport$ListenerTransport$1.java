/*
 * Delivers one stored GpsMeasurementsEvent to a GpsMeasurementsEvent.Listener as a listener
 * operation. Both its constructor and execute are routed through call sites that Robolectric's
 * InvokeDynamicSupport.bootstrap links lazily. Each is given a handle to a private body method and
 * the int 0. A separate bootstrapInit site fills the per-instance data slot. All call sites and
 * handles live in one seven-slot array shared by every instance. A failed link is stored there as
 * its error and rethrown on each later use.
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

/**
 * The real work is in the private $$robo$$ body methods, which the call sites reach through
 * findSpecial handles.
 */
public class GpsMeasurementListenerTransport$ListenerTransport$1 implements LocalListenerHelper.ListenerOperation<GpsMeasurementsEvent.Listener>, ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Event handed to the listener by execute; set by the two-argument constructor and null after
     * the no-argument one.
     */
    GpsMeasurementsEvent event;
    GpsMeasurementListenerTransport.ListenerTransport transport;

    /**
     * Body behind constructorHandle; it is empty because the constructor has already stored both
     * fields before the call site runs.
     */
    private void $$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_1$__constructor__(GpsMeasurementListenerTransport.ListenerTransport transport, GpsMeasurementsEvent event){ }

    /**
     * Any exception from the listener, RemoteException included, propagates out through
     * linkExecute and execute.
     */
    private final void $$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_1$execute(GpsMeasurementsEvent.Listener listener) throws RemoteException {
        listener.onGpsMeasurementsReceived(event);
    }

    private void __constructor__(GpsMeasurementListenerTransport.ListenerTransport transport, GpsMeasurementsEvent event){ $$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_1$__constructor__(transport,event);}

    /**
     * The order matters: fields are set first, then the data slot, and only then the constructor
     * call site. So whatever target the bootstrap links sees a fully populated object.
     */
    GpsMeasurementListenerTransport$ListenerTransport$1(GpsMeasurementListenerTransport.ListenerTransport transport, GpsMeasurementsEvent event){
        this.transport = transport;
        this.event = event;
        $$robo$init();
        linkConstructor(this, transport, event);
    }

    /**
     * Goes through the call site in slot 3 rather than calling the body directly.
     */
    @Override
    public void execute(GpsMeasurementsEvent.Listener listener) throws RemoteException{
        linkExecute(this, listener);
    }

    /**
     * Leaves event and transport null, so a later execute would hand the listener a null event.
     */
    public GpsMeasurementListenerTransport$ListenerTransport$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializer(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The call site is linked with name "__constructor__", site type constructorType, the handle
     * to the empty body and 0. The invokeExact arguments (self, transport, event) with a void
     * result match constructorType exactly, so no cast is needed.
     */
    private static void linkConstructor( GpsMeasurementListenerTransport$ListenerTransport$1 self, GpsMeasurementListenerTransport.ListenerTransport transport,  GpsMeasurementsEvent event) {
                Linkage linked = Linkage.cells.get(0);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0), null);
                        } catch (LinkageError e) {
                                linked = Linkage.keep(0, null, e);
                        }
                }
                try {
                        ((CallSite) linked.get()).getTarget().invokeExact(self,transport,event);
                } catch (Throwable thrown) {
                        throw Linkage.pass(thrown);
                }
        }

    /**
     * Slot 1 holds one bootstrap handle that the constructor and execute sites both use.
     */
    private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linked = Linkage.keep(1, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

    /**
     * Five-argument bootstrap: the usual lookup, name and type followed by a method handle and an
     * int, matching the extra arguments passed to site.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    /**
     * The receiver comes first here but not in constructorImplType, because findSpecial adds the
     * receiver. That turns (ListenerTransport, GpsMeasurementsEvent)void into exactly this type.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class,new Class<?>[] { GpsMeasurementListenerTransport$ListenerTransport$1.class, GpsMeasurementListenerTransport.ListenerTransport.class, GpsMeasurementsEvent.class });
    }

    /**
     * FindSpecial with this class as the special caller gives a non-virtual handle to the private
     * body. The lookup from inside the class grants the private access it needs.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(GpsMeasurementListenerTransport$ListenerTransport$1.class,"$$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_1$__constructor__",constructorImplType(),GpsMeasurementListenerTransport$ListenerTransport$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
}

    private static MethodType constructorImplType() {
    return MethodType.methodType(void.class,new Class<?>[] { GpsMeasurementListenerTransport.ListenerTransport.class, GpsMeasurementsEvent.class });
}

    /**
     * Slots 3 and 4 mirror slots 0 and 2. The site type is (self, listener)void, and the target is
     * linked with name "execute", the body handle and 0.
     */
    private static void linkExecute( GpsMeasurementListenerTransport$ListenerTransport$1 self, GpsMeasurementsEvent.Listener listener) {
                Linkage linked = Linkage.cells.get(3);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"execute",executeSiteType(),executeHandle(),0), null);
                        } catch (LinkageError e) {
                                linked = Linkage.keep(3, null, e);
                        }
                }
                try {
                        ((CallSite) linked.get()).getTarget().invokeExact(self,listener);
                } catch (Throwable thrown) {
                        throw Linkage.pass(thrown);
                }
        }

    /**
     * The receiver is added ahead of executeImplType's single listener parameter, as findSpecial
     * produces.
     */
    private static MethodType executeSiteType() {
    return MethodType.methodType(void.class,new Class<?>[] { GpsMeasurementListenerTransport$ListenerTransport$1.class, GpsMeasurementsEvent.Listener.class });
}

    /**
     * A failed lookup is cached in slot 4 as a LinkageError, so each later execute throws it again
     * without searching.
     */
    private static MethodHandle executeHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(GpsMeasurementListenerTransport$ListenerTransport$1.class,"$$robo$$android_location_GpsMeasurementListenerTransport_ListenerTransport_1$execute",executeImplType(),GpsMeasurementListenerTransport$ListenerTransport$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
}

    private static MethodType executeImplType() {
        return MethodType.methodType(void.class,new Class<?>[] { GpsMeasurementsEvent.Listener.class });
    }

    /**
     * Slots 5 and 6 hold the initializer call site and its bootstrapInit handle. The call returns
     * the object stored in __robo_data__.
     */
    private static Object linkInitializer(GpsMeasurementListenerTransport$ListenerTransport$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The site type is (self)Object, and bootstrapInit receives only the lookup, the
                // name "initializing" and that type.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),"initializing",initializerType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
        try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linked = Linkage.keep(6, null, e);
        }
    }
    return (MethodHandle) linked.get();
}

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class,new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initializerType() {
    return MethodType.methodType(Object.class,new Class<?>[] { GpsMeasurementListenerTransport$ListenerTransport$1.class });
}

    /** Lazily linked call sites and method handles, cached per index; a failed link is cached as its error. */
    private static final class Linkage {
        /**
         * Index 0 is the constructor site, 1 the shared bootstrap, 2 the constructor body handle,
         * 3 the execute site, 4 the execute body handle, 5 the initializer site and 6 its
         * bootstrap.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
}

        /**
         * The first stored entry for an index wins; a thread that loses the race returns the
         * winner's entry.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
}

        Object get() {
    if (error != null) {
    throw error;
}
    return value;
}

        /**
         * parameters[2] is the requested site type. A wrong result class or target type is wrapped
         * in BootstrapMethodError, and Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
    try {
    Object result = bootstrap.invokeWithArguments(parameters);
    if (!(result instanceof CallSite)) {
    throw new ClassCastException();
}
    if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
    throw new WrongMethodTypeException();
}
    return result;
} catch (Error e) {
    throw e;
} catch (Throwable t) {
    throw new BootstrapMethodError(t);
}
}

        static Object constant(MethodHandle bootstrap, Object... parameters) {
    try {
    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
    throw new BootstrapMethodError();
}
    return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
} catch (Error e) {
    throw e;
} catch (Throwable t) {
    throw new BootstrapMethodError(t);
}
}

        /**
         * A LinkageError cause is returned directly; other reflective failures become the matching
         * LinkageError subclass, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) {
    return (LinkageError) e.getCause();
}
    LinkageError out = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) {
    out = new IllegalAccessError(e.getMessage());
}
    if (e instanceof NoSuchMethodException) {
    out = new NoSuchMethodError(e.getMessage());
}
    if (e instanceof NoSuchFieldException) {
    out = new NoSuchFieldError(e.getMessage());
}
    out.initCause(e.getCause() == null ? e : e.getCause());
    return out;
}

        /**
         * Rethrows any throwable unwrapped and undeclared through type erasure; callers write
         * throw pass(...) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
    throw (T) e;
}
    }
}
