/*
 * Defines a Button whose constructors and getAccessibilityClassName run their private $$robo$$
 * bodies through lazily linked CallSite objects rather than calling them directly. Each public
 * constructor that takes arguments delegates down to the four-argument one, which calls TextView's
 * constructor. Each constructor level then calls $$robo$init to fill __robo_data__ from the
 * initializing site and invokes its own site with self and its arguments. The static helper pairs
 * build each site from a bootstrap method in InvokeDynamicSupport and a findSpecial handle on a
 * private body. Linkage stores every site, handle or linking failure in one slot of a shared
 * 13-cell array, so each slot is written once and then reused.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A button class instrumented by Robolectric.
 */
@RemoteViews.RemoteView
public class Button extends TextView implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returns. $$robo$init sets it at most once per
     * instance and $$robo$getData exposes it. Because it is transient, Java serialization skips
     * it.
     */
    public transient Object __robo_data__;

    // Original constructor bodies, reached through the invokedynamic call sites below
    private void $$robo$$android_widget_Button$__constructor__(Context context) {}

    private void $$robo$$android_widget_Button$__constructor__(Context context, AttributeSet attrs) {}

    private void $$robo$$android_widget_Button$__constructor__(Context context, AttributeSet attrs, int defStyleAttr) {}

    private void $$robo$$android_widget_Button$__constructor__(Context context,
                                     AttributeSet attrs, int defStyleAttr, int defStyleRes) {}

    /**
     * Target of the handle in cell 10. It returns the fully qualified name of Button itself, so
     * the value is the same for any subclass instance.
     */
    private final CharSequence $$robo$$android_widget_Button$getAccessibilityClassName() {
        return Button.class.getName();
    }

    private void __constructor__(Context context) {
        $$robo$$android_widget_Button$__constructor__(context);
    }

    /**
     * Delegates with a null AttributeSet, so the four-argument constructor runs first and each
     * level then repeats $$robo$init and dispatches its own site. For this constructor the sites
     * in cells 7, 5, 3 and 0 are invoked in that order, all on the same instance.
     */
    public Button(Context context) {
        this(context, null);
        // Normally has no effect here, because the delegated constructor already set
        // __robo_data__. It runs the initializing site again only if that site returned null.
        $$robo$init();
        callConstructorContext(this, context);
    }

    private void __constructor__(Context context, AttributeSet attrs) {
        $$robo$$android_widget_Button$__constructor__(context, attrs);
    }

    public Button(Context context, AttributeSet attrs) {
        // Supplies buttonStyle as the default style attribute. The three-argument constructor then
        // adds 0 for defStyleRes.
        this(context, attrs, com.android.internal.R.attr.buttonStyle);
        $$robo$init();
        callConstructorContextAttrs(this, context, attrs);
    }

    private void __constructor__(Context context, AttributeSet attrs, int defStyleAttr) {
        $$robo$$android_widget_Button$__constructor__(context, attrs, defStyleAttr);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
        $$robo$init();
        callConstructorContextAttrsInt(this, context, attrs, defStyleAttr);
    }

    private void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        $$robo$$android_widget_Button$__constructor__(context, attrs, defStyleAttr, defStyleRes);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Of the four constructors that take arguments, only this one calls TextView directly. Its
        // init and site dispatch complete before any delegating constructor continues with its
        // own.
        super(context, attrs, defStyleAttr, defStyleRes);
        $$robo$init();
        callConstructorFull(this, context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Dispatches through the site in cell 9 instead of calling the private body, so the result
        // comes from whatever target the bootstrap's CallSite holds.
        return callGetAccessibilityClassName(this);
    }

    /** Creates a new empty button. */
    public Button() {
        // Unlike the other constructors, this one implicitly calls TextView's no-argument
        // constructor and dispatches no constructor site. It only fills __robo_data__.
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps initialization to one call across the constructor chain, where
        // every level calls this method on the same object.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links the site in cell 0 on first use by passing the generic bootstrap the caller's lookup,
     * the name __constructor__, the site type (Button, Context)void, the handle to the private
     * one-argument body, and 0. Any LinkageError from these steps is kept in cell 0, including one
     * rethrown from the bootstrap or handle cells. Every later call then rethrows that same error
     * instead of retrying.
     */
    private static void callConstructorContext(Button self, Context context) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorContextSiteType(), constructorContextHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to match the site type exactly, which is why
        // self is typed Button rather than Object. Any Throwable from the target is rethrown
        // through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which the five non-init sites
     * share. A failed lookup is converted by failure and kept, so get rethrows it here to
     * whichever site builder asked.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap's declared signature of (Lookup, String, MethodType, MethodHandle,
     * int) returning CallSite. If it differs, findStatic throws NoSuchMethodException, which
     * failure turns into NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorContextSiteType() {
        Class<?>[] parameters = {Button.class, Context.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with Button as the special caller binds the private method without virtual
     * dispatch and prepends the receiver. The (Context)void type from constructorContextType
     * therefore becomes (Button, Context)void, exactly the site type that site compares the target
     * against.
     */
    private static MethodHandle constructorContextHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Button.class, "$$robo$$android_widget_Button$__constructor__",
                        constructorContextType(), Button.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorContextType() {
        Class<?>[] parameters = {Context.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Follows the same pattern as callConstructorContext, using cell 3 for the site and cell 4 for
     * the handle to the two-argument body.
     */
    private static void callConstructorContextAttrs(Button self, Context context, AttributeSet attrs) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorContextAttrsSiteType(), constructorContextAttrsHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, attrs);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorContextAttrsSiteType() {
        Class<?>[] parameters = {Button.class, Context.class, AttributeSet.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorContextAttrsHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Button.class, "$$robo$$android_widget_Button$__constructor__",
                        constructorContextAttrsType(), Button.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorContextAttrsType() {
        Class<?>[] parameters = {Context.class, AttributeSet.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cells 5 and 6. defStyleAttr must stay a primitive int in both the site type and the
     * invokeExact call, because a boxed Integer would not match the exact type.
     */
    private static void callConstructorContextAttrsInt(Button self, Context context, AttributeSet attrs,
            int defStyleAttr) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorContextAttrsIntSiteType(), constructorContextAttrsIntHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, attrs, defStyleAttr);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorContextAttrsIntSiteType() {
        Class<?>[] parameters = {Button.class, Context.class, AttributeSet.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorContextAttrsIntHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(Button.class, "$$robo$$android_widget_Button$__constructor__",
                        constructorContextAttrsIntType(), Button.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorContextAttrsIntType() {
        Class<?>[] parameters = {Context.class, AttributeSet.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cells 7 and 8. Every chain started by a public constructor with arguments reaches this
     * method first, right after TextView's four-argument constructor.
     */
    private static void callConstructorFull(Button self, Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorFullSiteType(), constructorFullHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, attrs, defStyleAttr, defStyleRes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorFullSiteType() {
        Class<?>[] parameters = {Button.class, Context.class, AttributeSet.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorFullHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(Button.class, "$$robo$$android_widget_Button$__constructor__",
                        constructorFullType(), Button.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorFullType() {
        Class<?>[] parameters = {Context.class, AttributeSet.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cells 9 and 10. The site type (Button)CharSequence is the handle type ()CharSequence
     * with the receiver prepended.
     */
    private static CharSequence callGetAccessibilityClassName(Button self) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getAccessibilityClassName",
                        getAccessibilityClassNameSiteType(), getAccessibilityClassNameHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            // The CharSequence cast is part of the invokeExact call's symbolic type. Without it
            // the call would expect an Object return and fail with WrongMethodTypeException.
            return (CharSequence) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getAccessibilityClassNameSiteType() {
        Class<?>[] parameters = {Button.class};
        return MethodType.methodType(CharSequence.class, parameters);
    }

    private static MethodHandle getAccessibilityClassNameHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(Button.class, "$$robo$$android_widget_Button$getAccessibilityClassName",
                        getAccessibilityClassNameType(), Button.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getAccessibilityClassNameType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(CharSequence.class, parameters);
    }

    /**
     * Uses a separate bootstrap, bootstrapInit from cell 12, called with only the lookup, the name
     * initializing and the site type (Button)Object. No target handle is built, and the resulting
     * site is kept in cell 11.
     */
    private static Object callInitializing(Button self) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                        initializingSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            // The Object cast keeps the invokeExact return type equal to the Object return in
            // initializingSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Has three parameters only, matching the three arguments site receives for the init site.
     * arguments[2] is still the MethodType there.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {Button.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, each kept once in its own cell. */
    private static final class Linkage {
        /**
         * Provides one slot per site, handle or bootstrap handle, indexed 0 to 12 by the helpers
         * above. A slot stays null until its first link attempt, and the atomic array lets
         * concurrent first callers agree on a single winner.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        /**
         * Only one of value and error is meaningful. The linking helpers keep either a result with
         * a null error or a null value with the failure.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only while the slot is empty. If two threads link at once, the
         * loser discards its own result and both return the winner's. Failures are kept the same
         * way, so a slot never changes after its first write.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the kept LinkageError on every call, so a failed link fails each later use the
         * same way without another attempt.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with the given arguments. Every caller here passes the lookup, the name
         * and the MethodType first, so arguments[2] is the expected site type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, such as a
                // (Button)Object target for a (Button)CharSequence site. The mismatch therefore
                // surfaces at link time rather than at invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. For example, a
         * wrong private method name in findSpecial yields NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the exception's own cause when it has one, otherwise the exception itself, so
            // the reflective detail stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping it
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked after erasure, so a checked exception can escape methods
            // that declare none. The RuntimeException return type only lets callers write throw
            // pass(thrown) so the compiler treats that path as ending.
            throw (T) thrown;
        }
    }
}
