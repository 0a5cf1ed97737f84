/*
 * Supplies an integer character property whose value for a code point c is UScript.getScript(c).
 * Construction and every getValue call go through lazily linked CallSites obtained from
 * Robolectric's InvokeDynamicSupport bootstraps. The nested Linkage$ keeps one atomic slot per
 * linked item, so each bootstrap handle, target handle and CallSite is resolved once, on first
 * use, and is then shared by all instances. A linkage failure is stored in the same slot and
 * rethrown on every later use. The four-argument constructor runs the superclass constructor,
 * records the outer object and creates per-instance data, and only then dispatches the constructor
 * site.
 */
package android.icu.impl;

import android.icu.lang.UScript;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UCharacterProperty$19 extends UCharacterProperty.IntProperty implements ShadowedObject {
    /**
     * Per-instance data returned by $$robo$getData and filled once by $$robo$init from the init
     * call site; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Outer instance given to the four-argument constructor; the no-argument constructor leaves it
     * null.
     */
    UCharacterProperty this$0;

    /**
     * Target bound by constructorHandle for the constructor site; its body is empty.
     */
    private void $$robo$$android_icu_impl_UCharacterProperty_19$__constructor__(UCharacterProperty property, int first, int second, int third) {
    }

    /**
     * Target bound by getValueHandle for the getValue site; returns the script code that
     * UScript.getScript reports for code point c.
     */
    private final int $$robo$$android_icu_impl_UCharacterProperty_19$getValue(int c) {
        return UScript.getScript(c);
    }

    private void __constructor__(UCharacterProperty property, int first, int second, int third) {
        $$robo$$android_icu_impl_UCharacterProperty_19$__constructor__(property, first, second, third);
    }

    /**
     * The outer instance is stored right after the super call. $$robo$init then runs so that
     * __robo_data__ exists before the constructor call site dispatches.
     */
    UCharacterProperty$19(UCharacterProperty property, int first, int second, int third) {
        property.super(first, second, third);
        this$0 = property;
        $$robo$init();
        constructorSite(this, property, first, second, third);
    }

    /**
     * Delegates to getValueSite, so callers get whatever the linked CallSite's target returns for
     * this instance and c.
     */
    @Override // android.icu.impl.UCharacterProperty.IntProperty
    int getValue(int c) {
        return getValueSite(this, c);
    }

    /**
     * No-argument form builds the superclass on UCharacterProperty.INSTANCE with SRC_NONE, skips
     * the constructor call site, and only sets up the per-instance data.
     */
    public UCharacterProperty$19() {
        // A super call on an inner superclass needs an enclosing instance;
        // UCharacterProperty.INSTANCE fills that role because no outer object is passed in.
        UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes this idempotent: a second call keeps the data already created
        // instead of asking the init site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use links slot 0: the slot-1 bootstrap receives this class's lookup, the name
     * "__constructor__", constructorType, the slot-2 target handle and a trailing 0 for its int
     * parameter. Later calls skip straight to the invoke.
     */
    private static void constructorSite(UCharacterProperty$19 self, UCharacterProperty property, int first, int second, int third) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                // keep uses compareAndSet, so when two threads race both end up with the first
                // stored cell and one shared CallSite.
                cell = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                // The error is stored in slot 0, so cell.get() rethrows this same error now and on
                // every later construction; linking is never retried.
                cell = Linkage$.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the call shape (UCharacterProperty$19, UCharacterProperty, int, int,
        // int)void exactly; site() has already checked that the target has this type.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(self, property, first, second, third);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked or not; it never returns, and the
            // throw keyword only lets the method end without a return.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap into slot 1 once; constructorSite and getValueSite
     * both use it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // and rethrown like any other linkage error.
                cell = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                cell = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments
     * constructorSite and getValueSite pass to site().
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
     * Expected type of the constructor site's target: the receiver, then the three constructor
     * arguments, returning void.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[5];
        parameters[0] = UCharacterProperty$19.class;
        parameters[1] = UCharacterProperty.class;
        parameters[2] = Integer.TYPE;
        parameters[3] = Integer.TYPE;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial with this class as caller binds the private method without virtual
                // dispatch and prepends the receiver, so superConstructorType's
                // (UCharacterProperty, int, int, int)void becomes exactly constructorType.
                cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(UCharacterProperty$19.class, "$$robo$$android_icu_impl_UCharacterProperty_19$__constructor__", superConstructorType(), UCharacterProperty$19.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                cell = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Parameters of the private constructor body without the receiver; findSpecial adds that.
     */
    private static MethodType superConstructorType() {
        Class[] parameters = new Class[4];
        parameters[0] = UCharacterProperty.class;
        parameters[1] = Integer.TYPE;
        parameters[2] = Integer.TYPE;
        parameters[3] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same lazy pattern as constructorSite, using slot 3 for the CallSite and slot 4 for its
     * target. For example, the first call with c = 0x41 links slot 3, and calls with any other c
     * reuse it.
     */
    private static int getValueSite(UCharacterProperty$19 self, int c) {
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", getValueSiteType(), getValueHandle(), 0), null);
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            // The (int) cast fixes invokeExact's return type at int to match getValueSiteType;
            // without it the exact-type check would fail at run time.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(self, c);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (UCharacterProperty$19, int)int, the shape getValueSite invokes and site() checks the target
     * against.
     */
    private static MethodType getValueSiteType() {
        Class[] parameters = new Class[2];
        parameters[0] = UCharacterProperty$19.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static MethodHandle getValueHandle() {
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                // Binding with findSpecial adds the receiver, so getValueType's (int)int becomes
                // getValueSiteType.
                cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(UCharacterProperty$19.class, "$$robo$$android_icu_impl_UCharacterProperty_19$getValue", getValueType(), UCharacterProperty$19.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                cell = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType getValueType() {
        Class[] parameters = new Class[1];
        parameters[0] = Integer.TYPE;
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Holds one linked value or one LinkageError per slot; exactly one of the two is meant to be
     * set.
     */
    private static final class Linkage$ {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 getValue site, 4
         * getValue target, 5 init site, 6 init bootstrap handle. They are shared by every instance
         * of the class.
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
         * Runs the bootstrap and accepts its result only if it is a CallSite whose target type
         * equals the requested MethodType. Errors pass through, and other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... callsiteArgs) {
            try {
                Object callsite = bootstrap.invokeWithArguments(callsiteArgs);
                if (!(callsite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // callsiteArgs[2] is the MethodType, since the arguments start with lookup and
                // name.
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
         * Only the first cell stored at ix wins, and the read-back returns that winner, so every
         * caller sees the same value or error.
         */
        static Linkage$ keep(int ix, Object linkage, LinkageError error) {
            cells.compareAndSet(ix, null, new Linkage$(linkage, error));
            return cells.get(ix);
        }

        /**
         * Rethrows a cached linkage failure on each use; otherwise it returns the linked value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 5 through the slot-6 bootstrapInit handle, which takes only lookup, the name
     * "initializing" and the type, with no target handle or int.
     */
    private static Object initSite(UCharacterProperty$19 self) {
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the invokeExact return type Object, matching initSiteType.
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
     * (Lookup, String, MethodType)CallSite, the three arguments initSite passes.
     */
    private static MethodType bootstrapInitType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (UCharacterProperty$19)Object: the init target takes the new instance and returns its
     * per-instance data.
     */
    private static MethodType initSiteType() {
        Class[] parameters = new Class[1];
        parameters[0] = UCharacterProperty$19.class;
        return MethodType.methodType(Object.class, parameters);
    }
}
