/*
 * Wraps a HdmiPlaybackClient.DisplayStatusCallback in an IHdmiControlCallback binder stub and
 * relays each onComplete status to it. Construction, onComplete and the per-instance data setup
 * are all dispatched through call sites built by Robolectric's InvokeDynamicSupport bootstrap
 * methods. The current target of each site decides what actually runs. Sites and method handles
 * are resolved lazily on first use. Each is cached in a slot of the static Linkage.cells array,
 * which every instance of the class shares. A failed resolution is also cached, so later calls
 * through that slot rethrow the same error without retrying.
 */
package android.hardware.hdmi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class HdmiPlaybackClient$2 extends android.hardware.hdmi.IHdmiControlCallback.Stub implements org.robolectric.internal.bytecode.ShadowedObject
{


/**
 * Empty body: the constructor call site's default target does no work, because the public
 * constructor has already stored the fields.
 */
private void $$robo$$android_hardware_hdmi_HdmiPlaybackClient_2$__constructor__(HdmiPlaybackClient client, HdmiPlaybackClient.DisplayStatusCallback vcallback) {}
/**
 * Default onComplete target: forwards the status unchanged to the wrapped callback, which
 * therefore needs to be non-null when a status arrives.
 */
private final void $$robo$$android_hardware_hdmi_HdmiPlaybackClient_2$onComplete(int status) {
callback.onComplete(status);
}
private void __constructor__(HdmiPlaybackClient client, HdmiPlaybackClient.DisplayStatusCallback vcallback) {
$$robo$$android_hardware_hdmi_HdmiPlaybackClient_2$__constructor__(client, vcallback);
}
/**
 * outer and callback are stored before $$robo$init and the constructor call site run, so both
 * targets see them set. The data setup also happens before the constructor site is invoked.
 */
HdmiPlaybackClient$2(HdmiPlaybackClient outer, HdmiPlaybackClient.DisplayStatusCallback vcallback)
{
this.outer = outer;
callback = vcallback;
$$robo$init();
constructorSite(this, outer, vcallback);
}
// Dispatches through the Robolectric call site to the original body.
public void onComplete(int status) {
onCompleteSite(this, status);
}
/**
 * Only creates the per-instance data. outer and callback remain null.
 */
public HdmiPlaybackClient$2()
{
$$robo$init();
}

    /**
     * Creates the per-instance data once. If __robo_data__ is already non-null it is kept, so a
     * second call replaces nothing.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
          __robo_data__ = initSite(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    
    /**
     * Transient, so Java serialization skips it. It is read through $$robo$getData.
     */
    public transient Object __robo_data__;
    HdmiPlaybackClient outer;
    HdmiPlaybackClient.DisplayStatusCallback callback;

  /**
   * The first call builds cell 0 from the shared bootstrap handle. It passes the name
   * __constructor__, the type (HdmiPlaybackClient$2, HdmiPlaybackClient,
   * DisplayStatusCallback)void and the findSpecial target. Later calls reuse the cached site and
   * invoke its current target.
   */
  private static void constructorSite(HdmiPlaybackClient$2 self, HdmiPlaybackClient client, HdmiPlaybackClient.DisplayStatusCallback callback) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(0,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError linkageFailure) {
            // A failed build is cached too, so each later construction rethrows this same error
            // instead of retrying.
            linkage = Linkage.keep(0, null, linkageFailure);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(self, client, callback);
    } catch (Throwable thrown) {
        // pass rethrows whatever invokeExact raised, checked or not, without wrapping it. The
        // throw keyword here only marks that control ends, because pass never returns.
        throw Linkage.<RuntimeException>pass(thrown);
    }
}private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException linkageFailure) {
            // failure maps the reflective exception to a matching LinkageError, so a cached
            // failure is always one that get can throw.
            linkage = Linkage.keep(1, null, Linkage.failure(linkageFailure));
        } catch (LinkageError linkageFailure) {
            linkage = Linkage.keep(1, null, linkageFailure);
        }
    }
    return (MethodHandle) linkage.get();
}private static MethodType bootstrapType() {
    // These five types match, in order, the lookup, name, type, target handle and int that site
    // passes to the bootstrap.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
}private static MethodType constructorType() {
    Class<?>[] parameters = {HdmiPlaybackClient$2.class, HdmiPlaybackClient.class, HdmiPlaybackClient.DisplayStatusCallback.class};
    return MethodType.methodType(void.class, parameters);
}private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(2,
                MethodHandles.lookup()
                    .findSpecial(HdmiPlaybackClient$2.class, "$$robo$$android_hardware_hdmi_HdmiPlaybackClient_2$__constructor__", constructorImplType(), HdmiPlaybackClient$2.class), null);
        } catch (ReflectiveOperationException linkageFailure) {
            linkage = Linkage.keep(2, null, Linkage.failure(linkageFailure));
        } catch (LinkageError linkageFailure) {
            linkage = Linkage.keep(2, null, linkageFailure);
        }
    }
    return (MethodHandle) linkage.get();
}private static MethodType constructorImplType() {
    Class<?>[] parameters = {HdmiPlaybackClient.class, HdmiPlaybackClient.DisplayStatusCallback.class};
    return MethodType.methodType(void.class, parameters);
}

  /**
   * Works like constructorSite, using cell 3 for the site and cell 4 for the target. The name is
   * onComplete and the type is (HdmiPlaybackClient$2, int)void; findSpecial turns the (int)void
   * impl type into that type.
   */
  private static void onCompleteSite(HdmiPlaybackClient$2 self, int status) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(3,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onComplete", onCompleteType(), onCompleteHandle(), 0), null);
        } catch (LinkageError linkageFailure) {
            linkage = Linkage.keep(3, null, linkageFailure);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(self, status);
    } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
    }
}private static MethodType onCompleteType() {
    Class<?>[] parameters = {HdmiPlaybackClient$2.class, int.class};
    return MethodType.methodType(void.class, parameters);
}private static MethodHandle onCompleteHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(4,
                MethodHandles.lookup()
                    .findSpecial(HdmiPlaybackClient$2.class, "$$robo$$android_hardware_hdmi_HdmiPlaybackClient_2$onComplete", onCompleteImplType(), HdmiPlaybackClient$2.class), null);
        } catch (ReflectiveOperationException linkageFailure) {
            linkage = Linkage.keep(4, null, Linkage.failure(linkageFailure));
        } catch (LinkageError linkageFailure) {
            linkage = Linkage.keep(4, null, linkageFailure);
        }
    }
    return (MethodHandle) linkage.get();
}private static MethodType onCompleteImplType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(void.class, parameters);
}

  /**
   * Uses the three-argument bootstrapInit, cached in cell 6, with the name initializing and the
   * type (HdmiPlaybackClient$2)Object. No target handle is supplied, and the site sits in cell 5.
   */
  private static Object initSite(HdmiPlaybackClient$2 self) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(5,
                Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError linkageFailure) {
            linkage = Linkage.keep(5, null, linkageFailure);
        }
    }
    try {
        // The (Object) cast fixes the static return type as Object, so invokeExact matches the
        // site type exactly.
        return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
    }
}private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(6,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException linkageFailure) {
            linkage = Linkage.keep(6, null, Linkage.failure(linkageFailure));
        } catch (LinkageError linkageFailure) {
            linkage = Linkage.keep(6, null, linkageFailure);
        }
    }
    return (MethodHandle) linkage.get();
}private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
}private static MethodType initType() {
    Class<?>[] parameters = {HdmiPlaybackClient$2.class};
    return MethodType.methodType(Object.class, parameters);
}

    /**
     * Each cell holds either a resolved object or a LinkageError. The seven cells are 0
     * constructor site, 1 bootstrap handle, 2 constructor target, 3 onComplete site, 4 onComplete
     * target, 5 init site and 6 init bootstrap handle.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells
            = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // Because compareAndSet succeeds only from null, the first stored Linkage wins. A
            // losing thread discards its own and reads back the stored one, so all callers share
            // one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args[2] holds the requested MethodType. A result that is not a CallSite, or whose target
         * type differs, is rejected. Errors pass through unchanged, while any other throwable,
         * including those rejections, becomes a BootstrapMethodError that callers catch as a
         * LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable linkageFailure) {
                throw new BootstrapMethodError(linkageFailure);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable linkageFailure) {
                throw new BootstrapMethodError(linkageFailure);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the error type is
         * chosen by exception type, falling back to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException from findSpecial becomes NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError linkageFailure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkageFailure = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkageFailure = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkageFailure = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is set to the exception's own cause if it has one; otherwise it is the
            // exception itself.
            linkageFailure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageFailure;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
