/*
 * Implements a binary character property whose contains test reports whether a code point, or its
 * NFC decomposition, changes under full case folding. The constructor body, contains and the
 * per-instance shadow data each run through a call site that a static site$ method links on first
 * use. Linking calls InvokeDynamicSupport bootstrap methods found by the handle$ methods, with
 * signatures from the type$ methods. Each linked site, handle or linking error is cached once in
 * Linkage$.cells, and later calls reuse that entry or rethrow the same error.
 */
package android.icu.impl;

import android.icu.lang.UCharacter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UCharacterProperty$11 extends UCharacterProperty.BinaryProperty implements ShadowedObject {
    /**
     * Per-instance shadow data, filled by $$robo$init from the initializing call site and returned
     * by $$robo$getData; transient, so default Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * Enclosing property, set by the two-argument constructor; the no-argument constructor leaves
     * it null.
     */
    UCharacterProperty outer;

    /**
     * Empty constructor body; handle$1 binds it with findSpecial as the target handed to the
     * bootstrap for the __constructor__ call site.
     */
    private void $$robo$$android_icu_impl_UCharacterProperty_11$__constructor__(UCharacterProperty property, int i) {
    }

    /**
     * The contains logic, reached through site$1. A negative code point with no decomposition
     * gives false; otherwise the single code point, or the whole decomposition string, is tested
     * for a change under case folding.
     */
    private final boolean $$robo$$android_icu_impl_UCharacterProperty_11$contains(int c) {
        // Null means c has no NFC decomposition, and c itself is then tested.
        String decomposition = Norm2AllModes.getNFCInstance().impl.getDecomposition(c);
        if (decomposition == null) {
            // Without this guard a negative c would fall through to foldCase with a null
            // decomposition.
            if (c < 0) {
                return false;
            }
        } else {
            // Take the first code point; if it covers the whole string, the decomposition is one
            // code point and is folded as a character.
            c = Character.codePointAt(decomposition, 0);
            // a decomposition longer than one code point is folded as a whole string
            if (Character.charCount(c) != decomposition.length()) {
                // Example: a three-char decomposition starting with a BMP char gives charCount 1
                // against length 3, so c becomes -1; a lone supplementary code point gives 2
                // against 2 and keeps its value.
                c = -1;
            }
        }
        // Reached when there is no decomposition, or when the decomposition is exactly one code
        // point.
        if (c >= 0) {
            UCaseProps caseProps = UCaseProps.INSTANCE;
            // A shared static buffer, so it is cleared before each use.
            StringBuilder stringBuilder = UCaseProps.dummyStringBuilder;
            stringBuilder.setLength(0);
            // Only the sign of the result matters: a non-negative value counts as a change, and
            // the text written into the builder is ignored.
            return caseProps.toFullFolding(c, stringBuilder, 0) >= 0;
        }
        // Multi-code-point case: the decomposition is folded as a whole, with true as foldCase's
        // second argument, and counts when the folded string differs.
        return !UCharacter.foldCase(decomposition, true).equals(decomposition);
    }

    /**
     * Calls the empty body directly, without going through the call site.
     */
    private void __constructor__(UCharacterProperty property, int i) {
        $$robo$$android_icu_impl_UCharacterProperty_11$__constructor__(property, i);
    }

    /**
     * Order matters: super and outer come first, then the shadow data, and then the constructor
     * body through its call site, so the body runs with __robo_data__ already set.
     */
    UCharacterProperty$11(UCharacterProperty property, int i) {
        // Qualified superclass call: binds property as the enclosing instance of BinaryProperty
        // and passes i to its constructor.
        property.super(i);
        this.outer = property;
        $$robo$init();
        // Runs the constructor body through the call site in cell 0, with the same arguments.
        site$0(this, property, i);
    }

    /**
     * Builds the superclass on UCharacterProperty.INSTANCE and sets up only the shadow data;
     * outer stays null.
     */
    public UCharacterProperty$11() {
        UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
        $$robo$init();
    }

    /**
     * Links and runs the initializing site only while the data is null, so both constructors can
     * call it without replacing a value already set.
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
     * Cell 0 is linked at most once. The bootstrap gets the lookup, the name __constructor__, the
     * site type, the body handle and 0; a linking failure is stored in the cell and rethrown on
     * every later call.
     */
    private static void site$0(UCharacterProperty$11 instance, UCharacterProperty property, int i) {
        Linkage$ linkage = (Linkage$) Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        // Any failure from linking or from the body is rethrown unchanged through pass, which lets
        // a checked Throwable leave a method that declares none.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, property, i);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrap, shared by the constructor and contains sites and
     * cached in cell 1; a failed lookup is turned into a LinkageError by failure and cached as
     * well.
     */
    private static MethodHandle handle$0() {
        Linkage$ linkage = (Linkage$) Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$0() {
        // Bootstrap signature with five parameters: lookup, name, site type, target handle and an
        // int, matching the arguments site$0 and site$1 pass to site.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType type$1() {
        // Site type for the constructor body. The receiver comes first because the findSpecial
        // handle takes it as a leading parameter, while type$2 lists only the declared parameters.
        return MethodType.methodType(Void.TYPE, new Class[]{UCharacterProperty$11.class, UCharacterProperty.class, Integer.TYPE});
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch; the
     * result is cached in cell 2.
     */
    private static MethodHandle handle$1() {
        Linkage$ linkage = (Linkage$) Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(UCharacterProperty$11.class, "$$robo$$android_icu_impl_UCharacterProperty_11$__constructor__", type$2(), UCharacterProperty$11.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$2() {
        return MethodType.methodType(Void.TYPE, new Class[]{UCharacterProperty.class, Integer.TYPE});
    }

    /**
     * Delegates to the call site in cell 3, whose target ends in the private contains body.
     */
    boolean contains(int i) {
        return site$1(this, i);
    }

    /**
     * Same link-once pattern as site$0, on cell 3, with the name contains and the site type
     * (instance, int)boolean; the boolean cast gives invokeExact the exact return type it
     * requires.
     */
    private static boolean site$1(UCharacterProperty$11 instance, int i) {
        Linkage$ linkage = (Linkage$) Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "contains", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(instance, i);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{UCharacterProperty$11.class, Integer.TYPE});
    }

    /**
     * Looks up the private contains body by findSpecial and caches it in cell 4; type$4 leaves out
     * the receiver that the handle adds.
     */
    private static MethodHandle handle$2() {
        Linkage$ linkage = (Linkage$) Linkage$.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(UCharacterProperty$11.class, "$$robo$$android_icu_impl_UCharacterProperty_11$contains", type$4(), UCharacterProperty$11.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$4() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Integer.TYPE});
    }

    /**
     * Links cell 5 through bootstrapInit with only a lookup, the name initializing and the site
     * type (instance)Object, with no target handle or int, then returns what the target yields for
     * this instance.
     */
    private static Object site$2(UCharacterProperty$11 instance) {
        Linkage$ linkage = (Linkage$) Linkage$.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError error) {
                linkage = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Handle to bootstrapInit, cached in cell 6; type$5 has three parameters, matching the three
     * arguments site$2 passes.
     */
    private static MethodHandle handle$3() {
        Linkage$ linkage = (Linkage$) Linkage$.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType type$5() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType type$6() {
        return MethodType.methodType(Object.class, new Class[]{UCharacterProperty$11.class});
    }

    // Holds each lazily linked call site or handle, or the error met while linking it
    private static final class Linkage$ {
        /**
         * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 contains
         * site, 4 contains body, 5 init site, 6 bootstrapInit handle. A null cell is not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // the first result stored in a cell wins
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so if two threads link at once, the
            // losing result is dropped and both read back the stored entry. Example: A stores a
            // site, B's failed link is discarded, and B gets A's site.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on every get, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the requested site type; the returned target must match it
                // exactly, or the caller's invokeExact could not use it.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        // maps a reflective lookup failure to the matching linkage error
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned unchanged. Otherwise the
            // exception type picks the error, with IncompatibleClassChangeError as the default; a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
            // that exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Declared to return RuntimeException so callers can write throw pass(x); it never
            // returns, and T is inferred as RuntimeException at each call, so no checked exception
            // has to be declared.
            throw (T) thrown;
        }
    }
}
