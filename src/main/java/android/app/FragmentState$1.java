/*
 * Implements Parcelable.Creator for FragmentState: it rebuilds FragmentState objects from a Parcel
 * and allocates typed arrays of them. The constructor, createFromParcel and newArray do not run
 * their bodies directly. Each calls a static helper that links a CallSite once through
 * InvokeDynamicSupport.bootstrap and then invokes the site's target, which receives a handle to
 * the matching private $$robo$$ method holding the real body. The constructor first fills
 * __robo_data__ through a separate site linked by bootstrapInit. All sites, handles and link
 * failures are stored in the shared Linkage.cells array, one slot per index, so later calls reuse
 * the first stored result.
 */
package android.app;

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
public class FragmentState$1 implements Parcelable.Creator<FragmentState>,ShadowedObject {
/**
 * Empty body. Cell 2's handle points here, so constructing through the call site runs no field
 * setup of its own.
 */
private void $$robo$$android_app_FragmentState_1$__constructor__() {
    }

    
    /**
     * The real createFromParcel body; all decoding is left to the FragmentState(Parcel)
     * constructor. It is reached only through the handle in cell 4.
     */
    private final FragmentState $$robo$$android_app_FragmentState_1$createFromParcel(Parcel in) {
        return new FragmentState(in);
    }

    
    /**
     * The real newArray body: a size of 0 gives an empty array, and a negative size throws
     * NegativeArraySizeException.
     */
    private final FragmentState[] $$robo$$android_app_FragmentState_1$newArray(int size) {
        return new FragmentState[size];
    }

    private void __constructor__() {$$robo$$android_app_FragmentState_1$__constructor__();}

    /**
     * $$robo$init must run before callConstructor, so __robo_data__ is already set when the
     * constructor site's target sees this instance.
     */
    FragmentState$1() {
        $$robo$init();
        callConstructor(this);
    }

    @Override
    public FragmentState createFromParcel(Parcel parcel) {
        return callCreateFromParcel(this, parcel);
    }

    @Override
    public FragmentState[] newArray(int i) {
        return callNewArray(this, i);
    }

    /**
     * Per-instance value returned by the initializing call site; being transient, it is skipped by
     * Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * The null check means callInit runs once per instance; if it returns null, the next call
     * tries again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    public  Object $$robo$getData() {return __robo_data__;}
    /**
     * Uses cell 0. On the first call it binds a site from the bootstrap handle with the lookup,
     * name "__constructor__", type (FragmentState$1)void, the handle to the private body, and 0. A
     * LinkageError raised while linking is stored, so every later call rethrows that same error
     * instead of linking again.
     */
    private static void callConstructor(FragmentState$1 self) {
        final Linkage linkage;
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.bind(bootstrapHandle(),
                        MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle(), 0), null);
            } catch (LinkageError e) {
                cached = Linkage.keep(0, null, e);
            }
        }
        linkage = cached;
        try {
            final MethodHandle mh = ((CallSite) linkage.get()).getTarget();
            // invokeExact needs the call's type to be exactly (FragmentState$1)void; bind has
            // already checked that the target's type equals constructorType.
            mh.invokeExact(self);
        } catch (Throwable t) {
            // invokeExact declares Throwable; pass rethrows it unchanged, checked exceptions
            // included, rather than wrapping it.
            throw Linkage.pass(t);
        }
    }
    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the three method
     * sites; a ReflectiveOperationException from the lookup is turned into a LinkageError by
     * failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cached = Linkage.keep(1, null, e);
            }
        }
        // get throws any stored error, so a failed lookup fails every caller the same way.
        return (MethodHandle) cached.get();
    }
    /**
     * The five parameters match, in order, the arguments bind passes: lookup, name, site type,
     * target handle and an int.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameterArray;
        final Class<?> lookupClass = MethodHandles.Lookup.class;
        final Class<?> stringClass = String.class;
        final Class<?> methodTypeClass = MethodType.class;
        final Class<?> methodHandleClass = MethodHandle.class;
        final Class<?> intClass = int.class;
        parameterArray = new Class<?>[]{lookupClass, stringClass, methodTypeClass, methodHandleClass, intClass};
        return MethodType.methodType(CallSite.class, parameterArray);
    }
    private static MethodType constructorType() {
        final Class<?>[] parameterArray;
        final Class<?> tclass = FragmentState$1.class;
        parameterArray = new Class<?>[]{tclass};
        return MethodType.methodType(void.class, parameterArray);
    }
    /**
     * findSpecial with FragmentState$1 as the special caller reaches the private body without
     * virtual dispatch. The receiver becomes a leading parameter, so the handle type is
     * (FragmentState$1)void, the same as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(FragmentState$1.class,
                                "$$robo$$android_app_FragmentState_1$__constructor__", noArgType(),
                                FragmentState$1.class), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cached = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }
    private static MethodType noArgType() {
        final Class<?>[] parameterArray;
        parameterArray = new Class<?>[]{};
        return MethodType.methodType(void.class, parameterArray);
    }
    /**
     * Same pattern as callConstructor, using cell 3 for the site and cell 4 for the handle to the
     * private body.
     */
    private static FragmentState callCreateFromParcel(FragmentState$1 self,
            Parcel parcel) {
        final Linkage linkage;
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.bind(bootstrapHandle(),
                        MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(),
                        createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                cached = Linkage.keep(3, null, e);
            }
        }
        linkage = cached;
        try {
            final MethodHandle mh = ((CallSite) linkage.get()).getTarget();
            // The cast sets the symbolic return type of invokeExact to FragmentState, so the call
            // type (FragmentState$1,Parcel)FragmentState matches the site exactly.
            return (FragmentState) mh.invokeExact(self, parcel);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static MethodType createFromParcelSiteType() {
        final Class<?>[] parameterArray;
        final Class<?> tclass = FragmentState$1.class;
        final Class<?> parcelClass = Parcel.class;
        parameterArray = new Class<?>[]{tclass, parcelClass};
        return MethodType.methodType(FragmentState.class, parameterArray);
    }
    private static MethodHandle createFromParcelHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(FragmentState$1.class,
                                "$$robo$$android_app_FragmentState_1$createFromParcel", parcelType(),
                                FragmentState$1.class), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cached = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Omits the receiver: findSpecial adds it, so the handle becomes
     * (FragmentState$1,Parcel)FragmentState.
     */
    private static MethodType parcelType() {
        final Class<?>[] parameterArray;
        final Class<?> parcelClass = Parcel.class;
        parameterArray = new Class<?>[]{parcelClass};
        return MethodType.methodType(FragmentState.class, parameterArray);
    }
    /**
     * Cells 5 and 6. The int is passed unboxed, so the call type stays
     * (FragmentState$1,int)FragmentState[].
     */
    private static FragmentState[] callNewArray(FragmentState$1 self, int i) {
        final Linkage linkage;
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5, Linkage.bind(bootstrapHandle(),
                        MethodHandles.lookup(), "newArray", newArraySiteType(),
                        newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                cached = Linkage.keep(5, null, e);
            }
        }
        linkage = cached;
        try {
            final MethodHandle mh = ((CallSite) linkage.get()).getTarget();
            return (FragmentState[]) mh.invokeExact(self, i);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static MethodType newArraySiteType() {
        final Class<?>[] parameterArray;
        final Class<?> tclass = FragmentState$1.class;
        final Class<?> intClass = int.class;
        parameterArray = new Class<?>[]{tclass, intClass};
        return MethodType.methodType(FragmentState[].class, parameterArray);
    }
    private static MethodHandle newArrayHandle() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6,
                        MethodHandles.lookup().findSpecial(FragmentState$1.class,
                                "$$robo$$android_app_FragmentState_1$newArray", sizeType(),
                                FragmentState$1.class), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cached = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }
    private static MethodType sizeType() {
        final Class<?>[] parameterArray;
        final Class<?> intClass = int.class;
        parameterArray = new Class<?>[]{intClass};
        return MethodType.methodType(FragmentState[].class, parameterArray);
    }
    /**
     * Unlike the other sites, this one is bound through bootstrapInit with only lookup, name and
     * type, and no target handle; it is stored in cell 7.
     */
    private static Object callInit(FragmentState$1 self) {
        final Linkage linkage;
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                cached = Linkage.keep(7, Linkage.bind(initBootstrapHandle(),
                        MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                cached = Linkage.keep(7, null, e);
            }
        }
        linkage = cached;
        try {
            final MethodHandle mh = ((CallSite) linkage.get()).getTarget();
            // The (Object) cast keeps the exact call type (FragmentState$1)Object equal to
            // initSiteType.
            return (Object) mh.invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static MethodHandle initBootstrapHandle() {
        Linkage cached = Linkage.cells.get(8);
        if (cached == null) {
            try {
                cached = Linkage.keep(8, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cached = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }
    /**
     * Three parameters, matching the three arguments passed to bind in callInit.
     */
    private static MethodType initBootstrapType() {
        final Class<?>[] parameterArray;
        final Class<?> lookupClass = MethodHandles.Lookup.class;
        final Class<?> stringClass = String.class;
        final Class<?> methodTypeClass = MethodType.class;
        parameterArray = new Class<?>[]{lookupClass, stringClass, methodTypeClass};
        return MethodType.methodType(CallSite.class, parameterArray);
    }
    private static MethodType initSiteType() {
        final Class<?>[] parameterArray;
        final Class<?> tclass = FragmentState$1.class;
        parameterArray = new Class<?>[]{tclass};
        return MethodType.methodType(Object.class, parameterArray);
    }

    
    // Lazily linked call sites and method handles, one cell per index; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Callers pass either a value with a null error or a null value with an error, so get
         * either returns or throws.
         */
        Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }
        /**
         * Nine slots for indices 0 to 8: site, bootstrap handle and private handle for the
         * constructor, two slots for each of the two methods, then the init site and its bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        private final Object value;
        private final LinkageError error;

        static Linkage keep(int cell, Object v,
                LinkageError e) {
            // compareAndSet stores only the first Linkage for a cell. If two threads link cell 3
            // at the same time, both build a site but only one is stored, and both return that
            // stored one, so every caller shares one CallSite.
            cells.compareAndSet(cell, null, new Linkage(v, e));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the site's MethodType. A result that is not a CallSite, or whose target type
         * differs from args[2], is rejected. Errors pass through as they are; any other Throwable
         * is wrapped in BootstrapMethodError, which callers then store as a LinkageError.
         */
        static Object bind(MethodHandle binder,
                Object... args) {
            Object binding;
            try {
                binding = binder.invokeWithArguments(args);
                if (!(binding instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) binding).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return binding;
        }

        static Object constant(MethodHandle binder,
                Object... args) {
            Object constant;
            try {
                if (binder.type().parameterCount() < 2
                        || binder.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                constant = MethodHandles.identity((Class<?>) args[2]).invoke(binder.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return constant;
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. For example, a
         * NoSuchMethodException becomes a NoSuchMethodError with the same message and the
         * exception as its cause. An existing LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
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
            // Prefers the underlying cause when there is one, so the original failure stays
            // visible.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * At each call T is inferred as RuntimeException, so the unchecked cast lets any
         * Throwable, checked ones included, be thrown without being declared. The RuntimeException
         * return type lets callers write throw pass(t), but the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            @SuppressWarnings("unchecked")
            T wrapped = (T) e;
            throw wrapped;
        }
    }
}
