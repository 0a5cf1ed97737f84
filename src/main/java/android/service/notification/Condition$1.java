/*
 * Creates Condition objects for parceling. createFromParcel builds a Condition from the parcel
 * through a two-argument constructor whose second argument is null, and newArray allocates a
 * Condition array of the requested length. The constructor, both creator methods and the
 * per-instance init hook each go through a CallSite. An InvokeDynamicSupport bootstrap method
 * builds that site lazily, given a handle to the matching private $$robo$$ method. Nine shared
 * Linkage cells cache these sites, the handles, or the LinkageError from resolving them. Each is
 * resolved once per class, and a failure repeats on every later call.
 */
package android.service.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Condition$1 implements Parcelable.Creator<Condition>, ShadowedObject {
    /**
     * The body is empty; the constructor call site in cell 0 reaches it through the handle in cell
     * 2.
     */
    private void $$robo$$android_service_notification_Condition_1$__constructor__() {
    }

    /**
     * All state comes from source. The null second argument is passed through unchanged.
     */
    private final Condition $$robo$$android_service_notification_Condition_1$createFromParcel(Parcel source) {
        return new Condition(source, null);
    }

    /**
     * A size of 0 gives a zero-length array, and a negative size throws
     * NegativeArraySizeException. Every element starts null for the caller to fill.
     */
    private final Condition[] $$robo$$android_service_notification_Condition_1$newArray(int size) {
        return new Condition[size];
    }

    /**
     * Forwards to the empty $$robo$$ constructor body.
     */
    private void __constructor__() {
        $$robo$$android_service_notification_Condition_1$__constructor__();
    }

    /**
     * $$robo$init runs before linkConstructor, so __robo_data__ is set before any constructor
     * target runs. This is the only constructor, so every instance gets its data here.
     */
    Condition$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override
    public Condition createFromParcel(Parcel source) {
        // The call is routed through the call site in cell 3, so the target the bootstrap chose
        // builds the Condition.
        return linkCreateFromParcel(this, source);
    }

    @Override
    public Condition[] newArray(int size) {
        // The call is routed through the call site in cell 5. The size stays a primitive int
        // because newArrayType declares Integer.TYPE.
        return linkNewArray(this, size);
    }

    /* Code injected by Robolectric */
    public transient Object __robo_data__;

    protected void $$robo$init() {
        // The null check keeps the first value if the hook is called again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        // Returns null until $$robo$init has stored the initializing result.
        return this.__robo_data__;
    }

    private static void linkConstructor(Condition$1 conditionCreator) {
        // Cell 0 caches the constructor call site. Only LinkageError is caught, so any other Error
        // propagates uncached and a later construction retries.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // The statement form gives a void return, so the call type (Condition$1)void equals
        // constructorType as invokeExact requires.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(conditionCreator);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Resolves InvokeDynamicSupport.bootstrap into cell 1. This handle is shared by
                // the constructor, createFromParcel and newArray sites.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The parameters match the five arguments passed to site: lookup, name, requested type,
        // implementation handle and the int 0.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Condition$1.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial prepends the receiver, so constructorTargetType ()void becomes
                // (Condition$1)void, which is exactly constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Condition$1.class, "$$robo$$android_service_notification_Condition_1$__constructor__", constructorTargetType(), Condition$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static Condition linkCreateFromParcel(Condition$1 conditionCreator, Parcel parcel) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Cell 3 holds the createFromParcel site. It is built from the shared bootstrap
                // and the handle in cell 4, and its requested type is (Condition$1,
                // Parcel)Condition.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            // The (Condition) cast fixes the invokeExact return type. Without it, the call type
            // would differ from createFromParcelType and the call would throw
            // WrongMethodTypeException.
            return (Condition) ((CallSite) linkage.get()).getTarget().invokeExact(conditionCreator, parcel);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(Condition.class, new Class[]{Condition$1.class, Parcel.class});
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // createFromParcelTargetType, (Parcel)Condition, becomes (Condition$1,
                // Parcel)Condition once findSpecial adds the receiver.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Condition$1.class, "$$robo$$android_service_notification_Condition_1$createFromParcel", createFromParcelTargetType(), Condition$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelTargetType() {
        return MethodType.methodType(Condition.class, new Class[]{Parcel.class});
    }

    private static Condition[] linkNewArray(Condition$1 conditionCreator, int i) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Cell 5 holds the newArray site and cell 6 its implementation handle. Both are
                // resolved on the first newArray call.
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The cast and the primitive int make the call type (Condition$1, int)Condition[],
            // matching newArrayType exactly.
            return (Condition[]) ((CallSite) linkage.get()).getTarget().invokeExact(conditionCreator, i);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(Condition[].class, new Class[]{Condition$1.class, Integer.TYPE});
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // findSpecial turns newArrayTargetType, (int)Condition[], into (Condition$1,
                // int)Condition[].
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(Condition$1.class, "$$robo$$android_service_notification_Condition_1$newArray", newArrayTargetType(), Condition$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayTargetType() {
        return MethodType.methodType(Condition[].class, new Class[]{Integer.TYPE});
    }

    private static Object linkInitializing(Condition$1 conditionCreator) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // The initializing site in cell 7 uses the three-argument bootstrapInit from cell
                // 8 and passes no implementation handle.
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            // The (Object) cast gives the call type (Condition$1)Object, matching
            // initializingType.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(conditionCreator);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{Condition$1.class});
    }

    private static final class Linkage {
        /**
         * The nine slots hold: 0 the constructor site, 1 the bootstrap handle, 2 the constructor
         * handle, 3 the createFromParcel site, 4 its handle, 5 the newArray site, 6 its handle, 7
         * the initializing site and 8 the bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first Linkage stored in a null slot is kept. Racing threads all get that
            // stored instance back, including a cached error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            Linkage linkage = cells.get(index);
            return linkage;
        }

        Object get() {
            // A stored error is thrown on every access, so failed linkage never recovers for this
            // class.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested type. For the createFromParcel site that is
                // (Condition$1, Parcel)Condition, and a target with any other type is rejected.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Rejects a bootstrap method with fewer than two parameters or a first parameter
                // other than Lookup. The result is then cast through identity on args[2], used as
                // a Class.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is reused. Otherwise the exception type picks
            // the error. For example, an IllegalAccessException with no cause becomes an
            // IllegalAccessError caused by that exception, while any other type falls back to
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        // Rethrows any throwable without the compiler requiring it to be declared
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The erased cast rethrows t unchanged. Callers write throw pass(t), so the compiler
            // treats the branch as ending.
            throw (T) t;
        }
    }
}
