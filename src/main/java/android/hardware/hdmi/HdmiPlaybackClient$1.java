/*
 * Wraps a HdmiPlaybackClient.OneTouchPlayCallback in an IHdmiControlCallback binder stub and
 * passes each onComplete result on to it. The constructor body, onComplete and the per-instance
 * data setup each go through a call site made by Robolectric's InvokeDynamicSupport bootstrap
 * methods. Whichever target that call site holds is what runs. Each call site, bootstrap handle
 * and target handle is resolved lazily on first use. It is then cached in one slot of the static
 * Linkage.cells array, which all instances of this class share. A linkage failure is cached the
 * same way, so each later call through that slot rethrows the same error.
 */
package android.hardware.hdmi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class HdmiPlaybackClient$1 extends android.hardware.hdmi.IHdmiControlCallback.Stub implements org.robolectric.internal.bytecode.ShadowedObject
{


/**
 * Empty body: the constructor call site's default target adds nothing, because the public
 * constructor has already assigned both fields.
 */
private void $$robo$$android_hardware_hdmi_HdmiPlaybackClient_1$__constructor__(HdmiPlaybackClient client, HdmiPlaybackClient.OneTouchPlayCallback vcallback) {}
/**
 * Default onComplete target: hands the result unchanged to the wrapped callback, so callback must
 * be non-null by the time a result arrives.
 */
private final void $$robo$$android_hardware_hdmi_HdmiPlaybackClient_1$onComplete(int result) {
callback.onComplete(result);
}
private void __constructor__(HdmiPlaybackClient client, HdmiPlaybackClient.OneTouchPlayCallback vcallback) {
$$robo$$android_hardware_hdmi_HdmiPlaybackClient_1$__constructor__(client, vcallback);
}
/**
 * The fields are assigned before $$robo$init and the constructor call site run, so both of those
 * targets already see outer and callback set. The per-instance data exists before the constructor
 * site fires.
 */
HdmiPlaybackClient$1(HdmiPlaybackClient outer, HdmiPlaybackClient.OneTouchPlayCallback vcallback)
{
this.outer = outer;
callback = vcallback;
$$robo$init();
constructorSite(this, outer, vcallback);
}
// Dispatches through the Robolectric call site to the original body.
public void onComplete(int result) {
onCompleteSite(this, result);
}
/**
 * Only creates the per-instance data. Here outer and callback stay null.
 */
public HdmiPlaybackClient$1()
{
$$robo$init();
}

    /**
     * Creates the per-instance data at most once. A non-null __robo_data__ is kept, so a repeated
     * call does not replace it.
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
     * Transient, so Java serialization skips it. Readers get it through $$robo$getData.
     */
    public transient Object __robo_data__;
    HdmiPlaybackClient outer;
    HdmiPlaybackClient.OneTouchPlayCallback callback;

  /**
   * On the first call, builds cell 0 from the shared bootstrap handle. It passes the name
   * __constructor__, the type (HdmiPlaybackClient$1, HdmiPlaybackClient, OneTouchPlayCallback)void
   * and the findSpecial target handle. Every call then invokes whatever target the site currently
   * holds.
   */
  private static void constructorSite(HdmiPlaybackClient$1 self, HdmiPlaybackClient client, HdmiPlaybackClient.OneTouchPlayCallback callback) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(0,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError linkageFailure) {
            // A failed build is stored as well, so later constructions rethrow this same error
            // instead of retrying.
            linkage = Linkage.keep(0, null, linkageFailure);
        }
    }
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(self, client, callback);
    } catch (Throwable thrown) {
        // invokeExact may throw any Throwable, and pass rethrows it as is, checked or not. Writing
        // throw here only tells Java the method ends, since pass never returns.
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
            // failure turns a reflective lookup exception into the matching LinkageError, so the
            // error field, and what get throws, is always a LinkageError.
            linkage = Linkage.keep(1, null, Linkage.failure(linkageFailure));
        } catch (LinkageError linkageFailure) {
            linkage = Linkage.keep(1, null, linkageFailure);
        }
    }
    return (MethodHandle) linkage.get();
}private static MethodType bootstrapType() {
    // Lookup, name, type, target handle and an int: the five arguments that site passes to the
    // bootstrap, in this order.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
}private static MethodType constructorType() {
    Class<?>[] parameters = {HdmiPlaybackClient$1.class, HdmiPlaybackClient.class, HdmiPlaybackClient.OneTouchPlayCallback.class};
    return MethodType.methodType(void.class, parameters);
}private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(2,
                MethodHandles.lookup()
                    .findSpecial(HdmiPlaybackClient$1.class, "$$robo$$android_hardware_hdmi_HdmiPlaybackClient_1$__constructor__", constructorImplType(), HdmiPlaybackClient$1.class), null);
        } catch (ReflectiveOperationException linkageFailure) {
            linkage = Linkage.keep(2, null, Linkage.failure(linkageFailure));
        } catch (LinkageError linkageFailure) {
            linkage = Linkage.keep(2, null, linkageFailure);
        }
    }
    return (MethodHandle) linkage.get();
}private static MethodType constructorImplType() {
    Class<?>[] parameters = {HdmiPlaybackClient.class, HdmiPlaybackClient.OneTouchPlayCallback.class};
    return MethodType.methodType(void.class, parameters);
}

  /**
   * Follows the same lazy scheme as constructorSite, using cell 3 for the site and cell 4 for the
   * target. The name is onComplete and the type is (HdmiPlaybackClient$1, int)void; findSpecial
   * turns the (int)void impl type into that type.
   */
  private static void onCompleteSite(HdmiPlaybackClient$1 self, int result) {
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
        ((CallSite) linkage.get()).getTarget().invokeExact(self, result);
    } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
    }
}private static MethodType onCompleteType() {
    Class<?>[] parameters = {HdmiPlaybackClient$1.class, int.class};
    return MethodType.methodType(void.class, parameters);
}private static MethodHandle onCompleteHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(4,
                MethodHandles.lookup()
                    .findSpecial(HdmiPlaybackClient$1.class, "$$robo$$android_hardware_hdmi_HdmiPlaybackClient_1$onComplete", onCompleteImplType(), HdmiPlaybackClient$1.class), null);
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
   * type (HdmiPlaybackClient$1)Object. No target handle is passed, and the site is cached in cell
   * 5.
   */
  private static Object initSite(HdmiPlaybackClient$1 self) {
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
        // The (Object) cast makes the call's static return type Object, which invokeExact needs so
        // that it matches the site type exactly.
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
    Class<?>[] parameters = {HdmiPlaybackClient$1.class};
    return MethodType.methodType(Object.class, parameters);
}

    /**
     * Holds either a resolved value or a LinkageError for each cell. The seven cells are 0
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
            // compareAndSet from null lets the first store win. A racing thread's new Linkage is
            // dropped and that thread reads back the stored one, so every caller ends up with the
            // same site or error.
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
         * args[2] is the requested MethodType. A result that is not a CallSite, or whose target
         * type differs, is rejected. Any non-Error throwable, including those two rejections, is
         * wrapped in BootstrapMethodError, which callers catch as a LinkageError.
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
         * A LinkageError cause is returned unchanged. Otherwise the error type follows the
         * exception type, with IncompatibleClassChangeError as the fallback. For example, a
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
            // The new error's cause is the exception's own cause when there is one; otherwise it
            // is the exception itself.
            linkageFailure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageFailure;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
