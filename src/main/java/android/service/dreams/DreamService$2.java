/*
 * Serves as the DumpUtils.Dump callback that sends a dump request to DreamService.dumpOnHandler.
 * The constructor stores the service, file descriptor and arguments, fills the per-instance data
 * slot, and then goes through a "__constructor__" call site. dump() goes through a "dump" call
 * site. Each call site and bootstrap handle is linked on first use through InvokeDynamicSupport
 * and stored in Linkage$.cells. Private hook methods supply the actual behaviour as method
 * handles.
 */
package android.service.dreams;

import com.android.internal.util.DumpUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DreamService$2 implements DumpUtils.Dump, ShadowedObject {
    /**
     * Data slot for this object. $$robo$init fills it from the "initializing" call site, and
     * $$robo$getData returns it. Being transient, it is left out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * fd and args are captured when the object is built and passed unchanged to dumpOnHandler on
     * every dump.
     */
    FileDescriptor fd;
    String[] args;
    DreamService dreamService;
    /**
     * Hook for the "__constructor__" call site. Its body is empty because the constructor already
     * assigns all three fields.
     */
    private void $$robo$$android_service_dreams_DreamService_2$__constructor__(DreamService dreamService, FileDescriptor fileDescriptor, String[] stringArray) {
    }

    /**
     * The prefix string passed to dump is not used. Only the stored fd and args go to the service,
     * together with the given writer.
     */
    private final void $$robo$$android_service_dreams_DreamService_2$dump(PrintWriter printWriter, String string) {
        dreamService.dumpOnHandler(this.fd, printWriter, this.args);
    }

    private void __constructor__(DreamService dreamService, FileDescriptor fileDescriptor, String[] stringArray) {
        $$robo$$android_service_dreams_DreamService_2$__constructor__(dreamService, fileDescriptor, stringArray);
    }

    /**
     * All three fields are assigned before $$robo$init and the constructor call site run, so both
     * see a fully filled object.
     */
    DreamService$2(DreamService dreamService, FileDescriptor fileDescriptor, String[] stringArray) {
        this.dreamService = dreamService;
        this.fd = fileDescriptor;
        this.args = stringArray;
        this.$$robo$init();
        site$0(this, dreamService, fileDescriptor, stringArray);
    }

    /**
     * Goes through the "dump" call site in cell 3, whose fallback is the private hook.
     */
    @Override
    public void dump(PrintWriter printWriter, String string) {
        site$1(this, printWriter, string);
    }

    /**
     * Fills only the data slot. The service, fd and args stay null, and the constructor call site
     * is not used.
     */
    public DreamService$2() {
        this.$$robo$init();
    }

    /**
     * Repeated calls leave an existing data object in place.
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
     * Cell 0 holds the constructor call site. It is linked on the first call, and afterwards
     * reused or its stored error rethrown.
     */
    private static void site$0(DreamService$2 dreamService$2, DreamService dreamService, FileDescriptor fileDescriptor, String[] stringArray) {
        Linkage$ linkage$ = Linkage$.cells.get(0);
        if (linkage$ == null) {
            try {
                // The bootstrap is called with the name "__constructor__", the type
                // (DreamService$2, DreamService, FileDescriptor, String[])void, the hook handle
                // and 0.
                linkage$ = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", DreamService$2.type$1(), handle$1(), 0), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(0, null, linkageError);
            }
        }
        // invokeExact accepts only arguments that match the four-argument call site type exactly.
        try {
            ((CallSite)linkage$.get()).getTarget().invokeExact(dreamService$2, dreamService, fileDescriptor, stringArray);
        } catch (Throwable throwable) {
            // Lets checked and unchecked exceptions from the target escape as they are.
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Every branch ends in break, so the lookup runs at most once per call. When another thread
     * filled cell 1 first, keep returns that thread's entry.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage$;
        while ((linkage$ = Linkage$.cells.get(1)) == null) {
            try {
                linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", DreamService$2.type$0()), null);
                break;
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A failed lookup is turned into a LinkageError and stored, so later calls fail
                // the same way without looking up again.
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
     * The exact signature looked up for InvokeDynamicSupport.bootstrap: lookup, name, type, hook
     * handle and an int, returning CallSite.
     */
    private static MethodType type$0() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType type$1() {
        Class<?>[] classArray = new Class[]{DreamService$2.class, DreamService.class, FileDescriptor.class, String[].class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle handle$1() {
        Linkage$ linkage$;
        while ((linkage$ = Linkage$.cells.get(2)) == null) {
            try {
                // Through findSpecial the hook gains a leading receiver. (DreamService,
                // FileDescriptor, String[])void from type$2 becomes type$1, so it matches the
                // constructor call site.
                linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(DreamService$2.class, "$$robo$$android_service_dreams_DreamService_2$__constructor__", DreamService$2.type$2(), DreamService$2.class), null);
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
        Class<?>[] classArray = new Class[]{DreamService.class, FileDescriptor.class, String[].class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Links and calls the "dump" call site in cell 3. The hook from handle$2, (PrintWriter,
     * String)void plus the receiver, equals type$3.
     */
    private static void site$1(DreamService$2 dreamService$2, PrintWriter printWriter, String string) {
        Linkage$ linkage$ = Linkage$.cells.get(3);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "dump", DreamService$2.type$3(), handle$2(), 0), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage$.get()).getTarget().invokeExact(dreamService$2, printWriter, string);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    private static MethodType type$3() {
        Class<?>[] classArray = new Class[]{DreamService$2.class, PrintWriter.class, String.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle handle$2() {
        Linkage$ linkage$;
        while ((linkage$ = Linkage$.cells.get(4)) == null) {
            try {
                linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(DreamService$2.class, "$$robo$$android_service_dreams_DreamService_2$dump", DreamService$2.type$4(), DreamService$2.class), null);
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
        Class<?>[] classArray = new Class[]{PrintWriter.class, String.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Cell 5 holds the "initializing" call site built by bootstrapInit. Its target maps this
     * instance to the object stored in __robo_data__.
     */
    private static Object site$2(DreamService$2 dreamService$2) {
        Linkage$ linkage$ = Linkage$.cells.get(5);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", DreamService$2.type$6()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast keeps the invokeExact return type equal to type$6's Object.
            // Otherwise the exact type check would fail.
            Object data = (Object)((CallSite)linkage$.get()).getTarget().invokeExact(dreamService$2);
            return data;
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * bootstrapInit is looked up with the three-argument type$5 and cached in cell 6.
     */
    private static MethodHandle handle$3() {
        Linkage$ linkage$;
        while ((linkage$ = Linkage$.cells.get(6)) == null) {
            try {
                linkage$ = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", DreamService$2.type$5()), null);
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
        Class<?>[] classArray = new Class[]{DreamService$2.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Lazily linked call sites and handles, cached once per cell index.
    private static final class Linkage$ {
        /**
         * Cell indices: 0 and 2 serve the constructor site and its hook, 3 and 4 the dump site and
         * its hook, 1 the bootstrap, 5 the init site and 6 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Only the first entry placed into an empty cell is kept. Losing callers get that stored
         * entry back instead of their own.
         */
        static Linkage$ keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new Linkage$(object, linkageError));
            return cells.get(cell);
        }

        /**
         * An entry is either a value or an error. The error is thrown again on every read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray[2] is the requested MethodType. A call site whose target type differs is
         * refused with WrongMethodTypeException, and any non-Error failure is wrapped in
         * BootstrapMethodError.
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
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and any other case becomes
         * IncompatibleClassChangeError.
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
            // The chained cause is the exception's own cause if it has one, otherwise the
            // exception itself, so the lookup failure stays visible in the trace.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? (Throwable)reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Always throws. Because T is inferred as RuntimeException, checked exceptions pass
         * without declaration, and the return type lets callers write "throw pass(...)" as a
         * statement.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
