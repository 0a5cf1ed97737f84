/*
 * Supplies a binary character property whose membership test for a code point c is
 * UBiDiProps.INSTANCE.isMirrored(c). Construction and every contains call go through lazily linked
 * CallSites from Robolectric's InvokeDynamicSupport bootstraps. The nested Linkage$ keeps seven
 * atomic slots shared across instances, so each bootstrap handle, target handle and CallSite is
 * resolved on first use and then reused. Failures are cached and rethrown the same way. The
 * one-argument constructor runs the superclass constructor, records the outer object and sets up
 * per-instance data before the constructor site dispatches.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UCharacterProperty$2 extends UCharacterProperty.BinaryProperty implements ShadowedObject {
    /**
     * Per-instance data exposed by $$robo$getData, set once by $$robo$init from the init site;
     * transient leaves it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Outer instance from the one-argument constructor; it stays null when the no-argument
     * constructor is used.
     */
    UCharacterProperty this$0;

    /**
     * Empty body that constructorHandle binds as the constructor site's target.
     */
    private void $$robo$$android_icu_impl_UCharacterProperty_2$__constructor__(UCharacterProperty property, int value) {
    }

    /**
     * Target bound by containsHandle; answers with UBiDiProps.INSTANCE.isMirrored for code point
     * c.
     */
    private final boolean $$robo$$android_icu_impl_UCharacterProperty_2$contains(int c) {
        return UBiDiProps.INSTANCE.isMirrored(c);
    }

    private void __constructor__(UCharacterProperty property, int value) {
        $$robo$$android_icu_impl_UCharacterProperty_2$__constructor__(property, value);
    }

    /**
     * Runs the super call, sets the outer instance, then initializes per-instance data before the
     * constructor call site dispatches. This order must be kept.
     */
    UCharacterProperty$2(UCharacterProperty property, int value) {
        property.super(value);
        this$0 = property;
        $$robo$init();
        constructorSite(this, property, value);
    }

    /**
     * Returns whatever the linked contains CallSite yields for this instance and c.
     */
    @Override // android.icu.impl.UCharacterProperty.BinaryProperty
    boolean contains(int c) {
        return containsSite(this, c);
    }

    /**
     * Builds the superclass on UCharacterProperty.INSTANCE with SRC_NONE and sets up per-instance
     * data; it skips the constructor site.
     */
    public UCharacterProperty$2() {
        // The inner superclass needs an enclosing instance for its super call, and
        // UCharacterProperty.INSTANCE supplies it here.
        UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Only the first call stores data; repeated calls leave __robo_data__ as it is.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * First use links slot 0 with the slot-1 bootstrap, passing lookup, "__constructor__",
     * constructorType, the slot-2 target and a trailing 0. Afterwards each construction goes
     * straight to invokeExact.
     */
    private static void constructorSite(UCharacterProperty$2 self, UCharacterProperty property, int value) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                // When threads race, keep's compareAndSet lets one cell win, and both threads get
                // that cell back.
                cell = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                // A linking failure is cached in slot 0; cell.get() then throws it for this and
                // every later construction.
                cell = Linkage$.keep(0, null, linkageError);
            }
        }
        // The call must match (UCharacterProperty$2, UCharacterProperty, int)void exactly, the
        // type site() verified.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(self, property, value);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable without wrapping; it never returns.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 holds InvokeDynamicSupport.bootstrap, used by both constructorSite and containsSite.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are turned into LinkageErrors so they can be cached
                // in the slot.
                cell = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                cell = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite, the five-argument shape site() is
     * called with for both sites.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Receiver, outer instance and the int value, returning void.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[3];
        parameters[0] = UCharacterProperty$2.class;
        parameters[1] = UCharacterProperty.class;
        parameters[2] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial with this class as caller binds the private method directly and
                // prepends the receiver, so superConstructorType's (UCharacterProperty, int)void
                // becomes constructorType.
                cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(UCharacterProperty$2.class, "$$robo$$android_icu_impl_UCharacterProperty_2$__constructor__", superConstructorType(), UCharacterProperty$2.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                cell = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The private constructor body's parameters without the receiver.
     */
    private static MethodType superConstructorType() {
        Class[] parameters = new Class[2];
        parameters[0] = UCharacterProperty.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same lazy linking as constructorSite, using slot 3 for the site and slot 4 for the target.
     * For example, the first call with c = 0x28 links the site, and every later call, for any c,
     * reuses it.
     */
    private static boolean containsSite(UCharacterProperty$2 self, int c) {
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "contains", containsSiteType(), containsHandle(), 0), null);
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            // The (boolean) cast sets invokeExact's return type to boolean; without it the
            // exact-type check against containsSiteType would fail.
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(self, c);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (UCharacterProperty$2, int)boolean, the type site() requires of the contains target.
     */
    private static MethodType containsSiteType() {
        Class[] parameters = new Class[2];
        parameters[0] = UCharacterProperty$2.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static MethodHandle containsHandle() {
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                // Binding with findSpecial adds the receiver, so containsType's (int)boolean
                // becomes containsSiteType.
                cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(UCharacterProperty$2.class, "$$robo$$android_icu_impl_UCharacterProperty_2$contains", containsType(), UCharacterProperty$2.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                cell = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType containsType() {
        Class[] parameters = new Class[1];
        parameters[0] = Integer.TYPE;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Each cell carries either a linked value or the LinkageError that stopped linking.
     */
    private static final class Linkage$ {
        /**
         * Slot indices: 0 constructor site, 1 bootstrap, 2 constructor target, 3 contains site, 4
         * contains target, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage$(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Object constant(MethodHandle bootstrap, Object... callsiteArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) callsiteArgs[2]).invoke(bootstrap.invokeWithArguments(callsiteArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable nested) {
                throw new BootstrapMethodError(nested);
            }
        }

        /**
         * Accepts the bootstrap's result only if it is a CallSite whose target type equals
         * callsiteArgs[2], the requested MethodType. Errors propagate as they are, and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... callsiteArgs) {
            try {
                Object callsite = bootstrap.invokeWithArguments(callsiteArgs);
                if (!(callsite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callsite).getTarget().type().equals(callsiteArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable nested) {
                throw new BootstrapMethodError(nested);
            }
        }

        /**
         * The first cell stored at ix is kept and later attempts are dropped, so all threads share
         * one outcome.
         */
        static Linkage$ keep(int ix, Object linkage, LinkageError error) {
            cells.compareAndSet(ix, null, new Linkage$(linkage, error));
            return cells.get(ix);
        }

        /**
         * Throws the cached error if linking failed, otherwise returns the stored handle or
         * CallSite.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and any other
         * exception becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause becomes the exception's own cause if present, else the exception.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Slot 5 is linked through the slot-6 bootstrapInit handle with only lookup, "initializing"
     * and the type.
     */
    private static Object initSite(UCharacterProperty$2 self) {
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast keeps the invokeExact type equal to initSiteType.
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage$ cell = Linkage$.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                cell = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite, matching initSite's three bootstrap arguments.
     */
    private static MethodType bootstrapInitType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (UCharacterProperty$2)Object: takes the new instance and returns its per-instance data.
     */
    private static MethodType initSiteType() {
        Class[] parameters = new Class[1];
        parameters[0] = UCharacterProperty$2.class;
        return MethodType.methodType(Object.class, parameters);
    }
}
