/*
 * Runs the dream-start step for a DreamService as a Runnable. The constructor stores the service,
 * fills the per-instance data slot through $$robo$init, and then goes through a "__constructor__"
 * call site. run() goes through a "run" call site. Each call site is built on first use by
 * InvokeDynamicSupport and stored in a slot of Linkage$.cells. The private hook methods are handed
 * to these call sites as method handles, so the real behaviour lives in those hooks.
 */
package android.service.dreams;

import android.util.Slog;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DreamService$1 implements Runnable, ShadowedObject {
    /**
     * Per-instance data slot. $$robo$init fills it once from the "initializing" call site, and
     * $$robo$getData returns it. It is transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * The enclosing service. run reads its window flags and sets its started flag through this
     * reference.
     */
    DreamService dreamService;
    /**
     * Hook for the "__constructor__" call site, passed through handle$1. The body is empty because
     * the constructor assigns dreamService itself before the call site runs.
     */
    private void $$robo$$android_service_dreams_DreamService_1$__constructor__(DreamService dreamService) {
    }

    /**
     * The dream starts only when the service has a window or is windowless. In any other case
     * mStarted stays unchanged and onDreamingStarted is not called.
     */
    private final void $$robo$$android_service_dreams_DreamService_1$run() {
        if (dreamService.mWindow != null || dreamService.mWindowless) {
            if (dreamService.mDebug) {
                Slog.v(dreamService.TAG, "Calling onDreamingStarted()");
            }
            // mStarted is set before onDreamingStarted runs, so code inside the callback already
            // sees the service as started.
            dreamService.mStarted = true;
            dreamService.onDreamingStarted();
        }
    }

    private void __constructor__(DreamService dreamService) {
        $$robo$$android_service_dreams_DreamService_1$__constructor__(dreamService);
    }

    /**
     * The order matters: the field is assigned first, the data slot second, and the constructor
     * call site last. This way the call site receives an object whose field and data are already
     * in place.
     */
    DreamService$1(DreamService dreamService) {
        this.dreamService = dreamService;
        this.$$robo$init();
        site$0(this, dreamService);
    }

    /**
     * Runs the private hook body through the call site in cell 3 instead of calling it directly.
     */
    @Override
    public void run() {
        site$1(this);
    }

    /**
     * Leaves dreamService null and skips the "__constructor__" call site. Only the data slot is
     * filled.
     */
    public DreamService$1() {
        this.$$robo$init();
    }

    /**
     * The null check means a second call keeps the existing data instead of asking the call site
     * again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Reads cell 0 and links the call site if the cell is empty. Any later call reuses the stored
     * site, or rethrows the stored LinkageError.
     */
    private static void site$0(DreamService$1 dreamService$1, DreamService dreamService) {
        Linkage$ linkage$ = Linkage$.cells.get(0);
        if (linkage$ == null) {
            try {
                // The bootstrap receives the lookup, the name "__constructor__", the type
                // (DreamService$1, DreamService)void, the hook handle, and 0. Linkage$.site
                // rejects a target whose type differs from type$1.
                linkage$ = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", DreamService$1.type$1(), handle$1(), 0), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(0, null, linkageError);
            }
        }
        // invokeExact requires the argument types to match the call site type exactly. Here they
        // are (DreamService$1, DreamService) returning void.
        try {
            ((CallSite)linkage$.get()).getTarget().invokeExact(dreamService$1, dreamService);
        } catch (Throwable throwable) {
            // Rethrows the target's exception unchanged, including checked exceptions, without
            // wrapping it.
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Every branch breaks, so the loop body runs at most once. When the cell is already filled,
     * the body is skipped and the stored value is used.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage$;
        while ((linkage$ = Linkage$.cells.get(1)) == null) {
            try {
                linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", DreamService$1.type$0()), null);
                break;
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A failed lookup is stored as a LinkageError, so each later call rethrows the
                // same error instead of looking up again.
                linkage$ = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
                break;
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(1, null, linkageError);
                break;
            }
        }
        return (MethodHandle)linkage$.get();
    }

    /**
     * The signature that InvokeDynamicSupport.bootstrap must have: (Lookup, String, MethodType,
     * MethodHandle, int) returning CallSite.
     */
    private static MethodType type$0() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType type$1() {
        Class<?>[] classArray = new Class[]{DreamService$1.class, DreamService.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle handle$1() {
        Linkage$ linkage$;
        while ((linkage$ = Linkage$.cells.get(2)) == null) {
            try {
                // findSpecial adds the receiver to the front of the type. type$2
                // (DreamService)void becomes (DreamService$1, DreamService)void, which equals
                // type$1, so the hook fits the constructor call site.
                linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(DreamService$1.class, "$$robo$$android_service_dreams_DreamService_1$__constructor__", DreamService$1.type$2(), DreamService$1.class), null);
                break;
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage$ = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
                break;
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(2, null, linkageError);
                break;
            }
        }
        return (MethodHandle)linkage$.get();
    }

    private static MethodType type$2() {
        Class<?>[] classArray = new Class[]{DreamService.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Same scheme as site$0, using cell 3. The hook from handle$2 has type ()void plus the
     * receiver, which gives (DreamService$1)void and equals type$3.
     */
    private static void site$1(DreamService$1 dreamService$1) {
        Linkage$ linkage$ = Linkage$.cells.get(3);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "run", DreamService$1.type$3(), handle$2(), 0), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage$.get()).getTarget().invokeExact(dreamService$1);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$3() {
        Class<?>[] classArray = new Class[]{DreamService$1.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle handle$2() {
        Linkage$ linkage$;
        while ((linkage$ = Linkage$.cells.get(4)) == null) {
            try {
                linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(DreamService$1.class, "$$robo$$android_service_dreams_DreamService_1$run", DreamService$1.type$4(), DreamService$1.class), null);
                break;
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage$ = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
                break;
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(4, null, linkageError);
                break;
            }
        }
        return (MethodHandle)linkage$.get();
    }

    private static MethodType type$4() {
        Class<?>[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Links the "initializing" call site in cell 5 through bootstrapInit, and returns whatever
     * object its target produces for this instance.
     */
    private static Object site$2(DreamService$1 dreamService$1) {
        Linkage$ linkage$ = Linkage$.cells.get(5);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", DreamService$1.type$6()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the return type in the invokeExact call match type$6
            // exactly. Without it, the exact-type check would fail.
            Object data = (Object)((CallSite)linkage$.get()).getTarget().invokeExact(dreamService$1);
            return data;
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Looks up bootstrapInit with the shorter signature from type$5, which has no hook handle and
     * no int argument, and stores it in cell 6.
     */
    private static MethodHandle handle$3() {
        Linkage$ linkage$;
        while ((linkage$ = Linkage$.cells.get(6)) == null) {
            try {
                linkage$ = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", DreamService$1.type$5()), null);
                break;
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage$ = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
                break;
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(6, null, linkageError);
                break;
            }
        }
        return (MethodHandle)linkage$.get();
    }

    private static MethodType type$5() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType type$6() {
        Class<?>[] classArray = new Class[]{DreamService$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Lazily linked call sites and handles, cached once per cell index.
    private static final class Linkage$ {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor hook, 3 run site, 4
         * run hook, 5 init site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty cell. The method returns whatever the cell
         * holds, so when threads race, the first stored result wins for every caller.
         */
        static Linkage$ keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new Linkage$(object, linkageError));
            return cells.get(cell);
        }

        /**
         * Each Linkage$ holds either a value or an error. A stored error is thrown again on every
         * call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray follows the bootstrap order (lookup, name, type, ...). A non-CallSite
         * result, or a target whose type is not the requested one, is rejected. An Error passes
         * through unchanged, and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object target = methodHandle.invokeWithArguments(objectArray);
                if (!(target instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)target).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return target;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                MethodType methodType = methodHandle.type();
                if (methodType.parameterCount() < 2 || methodType.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>)objectArray[2]);
                return identity.invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a lookup exception into the matching linkage error. A cause that is already a
         * LinkageError is returned as is. Otherwise the default is IncompatibleClassChangeError,
         * narrowed for access, method and field failures.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? (Throwable)reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The method never returns. T is inferred as RuntimeException at each call site, so a
         * checked throwable passes through the compiler's checks. The RuntimeException return type
         * lets callers write "throw pass(...)".
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
