/*
 * Implements a Parcelable.Creator for SyncResult. Its constructor, createFromParcel and newArray
 * do not run their bodies directly. Each dispatches through a call site built by Robolectric's
 * InvokeDynamicSupport bootstrap methods, which is given a direct handle to the matching private
 * $$robo$$ method. Every call site and handle is linked lazily on first use and cached in a static
 * Linkage cell array with slots 0 to 8, so all instances reuse the same links. Construction calls
 * $$robo$init before linkConstructor, so __robo_data__ is set by the initializing call site before
 * the constructor call site runs.
 */
package android.content;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@DoNotMock(value =
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SyncResult$1 implements Parcelable.Creator<SyncResult>, org.robolectric.internal.bytecode.ShadowedObject {

    /**
     * Data returned by the initializing call site. It is transient, so Java serialization leaves
     * it out, and $$robo$init assigns it only while it is still null.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Empty constructor body, reached through the slot 2 handle that the slot 0 call site is
     * given.
     */
    private void $$robo$$android_content_SyncResult_1$__constructor__() {
    }

    private final android.content.SyncResult $$robo$$android_content_SyncResult_1$createFromParcel(android.os.Parcel in) {
        // Body behind the createFromParcel call site; it builds the result with the two-argument
        // SyncResult constructor, passing null as the second argument.
        return new SyncResult(in, null);
    }

    private final SyncResult[] $$robo$$android_content_SyncResult_1$newArray(int size) {
        // Body behind the newArray call site; a size of 0 gives an empty array, and a negative
        // size throws NegativeArraySizeException.
        return new SyncResult[size];
    }

    private void __constructor__() {
        $$robo$$android_content_SyncResult_1$__constructor__();
    }

    SyncResult$1() {
        // Order matters: __robo_data__ is filled from the initializing call site before the
        // constructor call site is invoked.
        $$robo$init();
        linkConstructor(this);
    }

    @Override
    public SyncResult createFromParcel(android.os.Parcel in) {
        // The result comes from whatever target the slot 3 call site holds, which had to have type
        // (SyncResult$1, Parcel)SyncResult when it was linked.
        return linkCreateFromParcel(this, in);
    }

    @Override
    public SyncResult[] newArray(int size) {
        return linkNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check keeps existing data on a second call; it is not synchronized, so two
        // threads running it together may both call linkInit.
        if(__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static void linkConstructor(final SyncResult$1 instance) {
        // Slot 0 caches the constructor call site. If two threads race, both may run the
        // bootstrap, but keep stores only the first result and both then use that stored one.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap gets the lookup, the name, the expected type (SyncResult$1)void,
                // the direct handle and a trailing 0; site compares the target's type with that
                // third argument.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // A LinkageError is cached as well, so every later call rethrows the same error
                // from get instead of retrying the bootstrap.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked exceptions included; the throw
            // keyword only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The handle is found with bootstrapType; any mismatch with the real signature
                // makes findStatic fail, and that failure is cached in slot 1.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError, so they are cached and
                // rethrown the same way as errors raised by the JVM.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[]{SyncResult$1.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with SyncResult$1 as the special caller binds to this class's own
                // private method without virtual dispatch. The receiver is prepended, so ()void
                // becomes (SyncResult$1)void, which matches constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncResult$1.class, "$$robo$$android_content_SyncResult_1$__constructor__", noArgVoidType(), SyncResult$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class, new Class[]{});
    }

    private static android.content.SyncResult linkCreateFromParcel(final SyncResult$1 instance, final android.os.Parcel in) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (android.content.SyncResult)((CallSite)linkage.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(android.content.SyncResult.class, new Class[]{SyncResult$1.class, android.os.Parcel.class});
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // With the receiver prepended, (Parcel)SyncResult becomes (SyncResult$1,
                // Parcel)SyncResult, which matches createFromParcelType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncResult$1.class, "$$robo$$android_content_SyncResult_1$createFromParcel", createFromParcelImplType(), SyncResult$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType createFromParcelImplType() {
        return MethodType.methodType(android.content.SyncResult.class, new Class[]{android.os.Parcel.class});
    }

    private static android.content.SyncResult[] linkNewArray(final SyncResult$1 instance, final int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // invokeExact needs the cast and the arguments to match (SyncResult$1,
            // int)SyncResult[] exactly; otherwise it throws WrongMethodTypeException, which pass
            // rethrows.
            return (android.content.SyncResult[])((CallSite)linkage.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(android.content.SyncResult[].class, new Class[]{SyncResult$1.class, int.class});
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(SyncResult$1.class, "$$robo$$android_content_SyncResult_1$newArray", newArrayImplType(), SyncResult$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType newArrayImplType() {
        return MethodType.methodType(android.content.SyncResult[].class, new Class[]{int.class});
    }

    private static java.lang.Object linkInit(final SyncResult$1 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // The init site uses the three-argument bootstrapInit and no target handle, so the
                // object it returns comes entirely from the bootstrapped target.
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (java.lang.Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(java.lang.Object.class, new Class[]{SyncResult$1.class});
    }

    // Lazily linked call sites and method handles, one cell per slot; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 createFromParcel
         * site, 4 its body, 5 newArray site, 6 its body, 7 init site, 8 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, java.lang.Object value, LinkageError error) {
            // compareAndSet from null makes the first stored Linkage permanent; re-reading the
            // slot returns that stored Linkage even when this caller's own Linkage was not stored.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        java.lang.Object get() {
            if (error != null) {
                // Every call on a failed slot throws the same cached error instance.
                throw error;
            } else {
                return value;
            }
        }

        static java.lang.Object site(MethodHandle bootstrapper, java.lang.Object... args) {
            try {
                // invokeWithArguments spreads the array to the bootstrap's arity: five arguments
                // for bootstrap, three for bootstrapInit.
                java.lang.Object result = bootstrapper.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a target of any other type is rejected
                // here, before it is cached.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                // Errors, the LinkageErrors raised above included, pass through as they are. Any
                // other throwable is wrapped in BootstrapMethodError, which is itself a
                // LinkageError, so the callers' handlers cache it.
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrapper, java.lang.Object... args) {
            try {
                if (bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrapper.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the error is chosen by
            // exception type, for example NoSuchMethodException becomes NoSuchMethodError; any
            // other type gives IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }

                // The cause is set to the exception's own cause when it has one, otherwise to the
                // exception itself, so the reflective failure stays visible in the trace.
                err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call, so callers need no throws clause.
            // The RuntimeException return type lets them write throw pass(thrown).
            throw (T) thrown;
        }
    }
}
