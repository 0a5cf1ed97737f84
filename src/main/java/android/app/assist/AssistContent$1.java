/*
 * Implements Parcelable.Creator for AssistContent by routing the constructor, createFromParcel and
 * newArray through call sites that InvokeDynamicSupport's bootstrap methods link on first use.
 * Each public method calls a static link helper, which asks the bootstrap for a CallSite over a
 * findSpecial handle to the matching private $$robo$$ body and then invokes the site's target with
 * invokeExact. Sites, handles and any LinkageError met while building them are kept in one static
 * nine-slot table. Only the first entry stored in each slot is ever used, so a failed slot keeps
 * failing. Construction runs $$robo$init before the constructor site, so __robo_data__ is set
 * first.
 */
package android.app.assist;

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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AssistContent$1
    implements Parcelable.Creator<AssistContent>, ShadowedObject {
    /**
     * Holds what linkInit returned for this instance; $$robo$getData hands it out. Being
     * transient, it stays out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that constructorHandle finds by this exact name and the ()void type. A rename or
     * a signature change shows up as a NoSuchMethodError cached in slot 2.
     */
    private void $$robo$$android_app_assist_AssistContent_1$__constructor__() {}

    private void __constructor__() {
        $$robo$$android_app_assist_AssistContent_1$__constructor__();
    }

    AssistContent$1() {
        // linkInit must fill __robo_data__ before linkConstructor dispatches the body. Reversing
        // these two calls changes that order.
        $$robo$init();
        linkConstructor(this);
    }

    private final AssistContent $$robo$$android_app_assist_AssistContent_1$createFromParcel(Parcel in) {
        // All reading is left to AssistContent's Parcel constructor, so the order in which it
        // reads values must match the order the writer used.
        return new AssistContent(in);
    }

    @Override
    public AssistContent createFromParcel(Parcel in) {
        return linkCreateFromParcel(this, in);
    }

    private final AssistContent[] $$robo$$android_app_assist_AssistContent_1$newArray(int size) {
        // A size of 0 gives an empty array. A negative size throws NegativeArraySizeException,
        // which passes back through the call site unwrapped.
        return new AssistContent[size];
    }

    @Override
    public AssistContent[] newArray(int size) {
        return linkNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check makes repeated calls harmless, so data is linked at most once per
        // instance.
        if (__robo_data__ == null) __robo_data__ = linkInit(this);
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void linkConstructor(AssistContent$1 self) {
        // Slot 0 caches the constructor site. Failures from bootstrapHandle or constructorHandle
        // arrive as LinkageErrors and are stored here too, so every later construction rethrows
        // that same error without linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // No cast is needed because the site type is (AssistContent$1)void, and invokeExact
        // demands an exact match of the call's symbolic type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable i) {
            throw Linkage.pass(i);
        }
    }

    private static AssistContent linkCreateFromParcel(
        AssistContent$1 self, Parcel input) {
        // Follows the constructor's lazy pattern, with slot 3 and site type (AssistContent$1,
        // Parcel)AssistContent. The trailing 0 fills the bootstrap's int parameter.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // Casting to AssistContent makes the symbolic type match the site type exactly.
            // Without it, invokeExact would see an Object return and throw
            // WrongMethodTypeException, which pass would rethrow as it is.
            return (AssistContent) ((CallSite) linked.get()).getTarget().invokeExact(self, input);
        } catch (Throwable i) {
            throw Linkage.pass(i);
        }
    }

    private static AssistContent[] linkNewArray(AssistContent$1 self, int size) {
        // Slot 5 holds the newArray site typed (AssistContent$1, int)AssistContent[]. The size
        // stays a primitive int so the exact invocation still matches.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (AssistContent[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable i) {
            throw Linkage.pass(i);
        }
    }

    private static Object linkInit(AssistContent$1 self) {
        // Init uses bootstrapInit from slot 8, which takes only the lookup, name and type, so
        // neither a body handle nor an int is passed. The site type is (AssistContent$1)Object.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable i) {
            throw Linkage.pass(i);
        }
    }

    // Caches each linked call site or handle per cell, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 createFromParcel site, 4
         * its body, 5 newArray site, 6 its body, 7 init site, 8 bootstrapInit. A new slot requires
         * a larger size.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // T is erased, so this cast is unchecked and t is thrown unchanged, even when it is
            // checked. The RuntimeException result type lets callers write throw pass(i).
            throw (T) t;
        }

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is written, so the first stored entry wins a race. A later keep
            // call returns that entry and drops its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // An entry that holds an error throws that same error object every time it is read.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object i = bootstrap.invokeWithArguments(args);
                if (!(i instanceof CallSite)) throw new ClassCastException();
                // args[2] is the caller's site type. A target whose type differs, even only in its
                // return type, is refused here rather than at invokeExact.
                if (!(((CallSite) i).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
                return i;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable i) {
                throw new BootstrapMethodError(i);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                final Object condy = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(condy);
            } catch (final Error e) {
                throw e;
            } catch (final Throwable i) {
                throw new BootstrapMethodError(i);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is reused directly. Otherwise each later check overrides the
            // earlier one, starting from IncompatibleClassChangeError; for example, an
            // IllegalAccessException from findSpecial maps to IllegalAccessError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is e's own cause when it has one, else e itself, so the reflective detail
            // survives the conversion.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves InvokeDynamicSupport.bootstrap into slot 1 with type (Lookup, String,
        // MethodType, MethodHandle, int)CallSite. A missing or inaccessible method is converted by
        // failure and cached.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
            int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {AssistContent$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with AssistContent$1 as both owner and caller binds the private body
        // directly, skipping virtual lookup. It prepends the receiver, giving type
        // (AssistContent$1)void, which equals constructorSiteType.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    MethodHandles.lookup()
                        .findSpecial(
                            AssistContent$1.class,
                            "$$robo$$android_app_assist_AssistContent_1$__constructor__",
                            constructorType(),
                            AssistContent$1.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {AssistContent$1.class, Parcel.class};
        return MethodType.methodType(AssistContent.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        // Slot 4 holds the body handle. Because findSpecial prepends the receiver, its type
        // (AssistContent$1, Parcel)AssistContent equals createFromParcelSiteType.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    MethodHandles.lookup()
                        .findSpecial(
                            AssistContent$1.class,
                            "$$robo$$android_app_assist_AssistContent_1$createFromParcel",
                            createFromParcelType(),
                            AssistContent$1.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(AssistContent.class, parameters);
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {AssistContent$1.class, int.class};
        return MethodType.methodType(AssistContent[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        // Slot 6 holds the newArray body handle typed (AssistContent$1, int)AssistContent[],
        // matching newArraySiteType.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    MethodHandles.lookup()
                        .findSpecial(
                            AssistContent$1.class,
                            "$$robo$$android_app_assist_AssistContent_1$newArray",
                            newArrayType(),
                            AssistContent$1.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(AssistContent[].class, parameters);
    }

    private static MethodHandle bootstrapInitHandle() {
        // Resolves bootstrapInit into slot 8 with type (Lookup, String, MethodType)CallSite.
        // Lookup failures are cached here the same way as in slot 1.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                    MethodHandles.lookup()
                        .findStatic(
                            InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {AssistContent$1.class};
        return MethodType.methodType(Object.class, parameters);
    }
}
