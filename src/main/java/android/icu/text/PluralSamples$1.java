/*
 * Compares plural category names as a Comparator<String>; each comparison and the constructor's
 * body are reached through call sites that Robolectric's InvokeDynamicSupport links on first use.
 * compare hands off to compareSite, which builds a site from the shared bootstrap handle plus a
 * findSpecial handle to the real comparison body, then invokes the site's target. The constructor
 * first fills the per-object data slot through a separate bootstrapInit site, then does the same
 * as compare for an empty constructor body. Every handle and site lives in the static
 * Linkage.cells, one index each, and a failed link is cached and rethrown on every later call.
 */
package android.icu.text;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PluralSamples$1 implements Comparator<String>, ShadowedObject {
    /**
     * Holds what the init call site returned for this object; transient, so Java serialization
     * skips it, and it is set only while still null.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_icu_text_PluralSamples_1$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_icu_text_PluralSamples_1$__constructor__();
    }

    PluralSamples$1() {
        // The data slot is filled first; only then does the constructor call site run, whose
        // bootstrap was given the handle to the empty private body.
        $$robo$init();
        constructorSite(this);
    }

    /**
     * Names that forString maps to null sort before recognized ones, two unrecognized names use
     * String order, and two recognized ones follow the enum's declaration order. For example, if
     * neither "b" nor "a" is recognized, compare("b", "a") returns "b".compareTo("a") = 1.
     */
    private final int $$robo$$android_icu_text_PluralSamples_1$compare(String category1, String category2) {
        PluralRules.StandardPluralCategories c1 = PluralRules.StandardPluralCategories.forString(category1);
        PluralRules.StandardPluralCategories c2 = PluralRules.StandardPluralCategories.forString(category2);
        if (c1 == null) {
            if (c2 == null) {
                return category1.compareTo(category2);
            }
            return -1;
        } else if (c2 == null) {
            return 1;
        } else {
            return c1.compareTo(c2);
        }
    }

    @Override
    public int compare(String category1, String category2) {
        // Routes through compareSite instead of calling the body directly; the body's handle
        // reaches InvokeDynamicSupport.bootstrap only as a static argument.
        return compareSite(this, category1, category2);
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void constructorSite(PluralSamples$1 receiver) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(0);
        if (linkage == null) {
            try {
                // The site type is (PluralSamples$1)void, and the static arguments
                // constructorHandle() and 0 give the bootstrap five arguments in all.
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(Void.TYPE, new Class[]{PluralSamples$1.class}), constructorHandle(), 0);
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // The void invocation is a bare statement so that its shape matches the site type for
        // invokeExact.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(1);
        if (linkage == null) {
            try {
                // Cell 1 caches InvokeDynamicSupport.bootstrap (Lookup, String, MethodType,
                // MethodHandle, int) returning CallSite. The constructor and compare sites share
                // it, so a failed lookup here breaks both.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE)), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with PluralSamples$1 as caller binds the private body without
                // virtual dispatch; the handle's type is (PluralSamples$1)void, with the receiver
                // as first parameter.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PluralSamples$1.class, "$$robo$$android_icu_text_PluralSamples_1$__constructor__", MethodType.methodType(Void.TYPE), PluralSamples$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static int compareSite(PluralSamples$1 receiver, String category1, String category2) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(3);
        if (linkage == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", MethodType.methodType(Integer.TYPE, new Class[]{PluralSamples$1.class, String.class, String.class}), compareHandle(), 0);
                linkage = Linkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (int) cast keeps the call shape (PluralSamples$1, String, String)int that
            // invokeExact requires; a boxed or Object result would throw WrongMethodTypeException.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, category1, category2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle compareHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(4);
        if (linkage == null) {
            try {
                // Cell 4 caches the handle of the real comparison body, typed (PluralSamples$1,
                // String, String)int.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PluralSamples$1.class, "$$robo$$android_icu_text_PluralSamples_1$compare", MethodType.methodType(Integer.TYPE, new Class[]{String.class, String.class}), PluralSamples$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static Object initSite(PluralSamples$1 receiver) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(5);
        if (linkage == null) {
            try {
                String invocation = "initializing";
                // Cell 5 caches the init site, built from the three-argument bootstrapInit handle
                // in cell 6 rather than from the shared bootstrap in cell 1.
                Object site = Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), invocation, MethodType.methodType(Object.class, new Class[]{PluralSamples$1.class}));
                linkage = Linkage.keep(5, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // Lazily linked call sites and handles, one cell each; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Cells: 0 constructor site, 1 shared bootstrap, 2 constructor body, 3 compare site, 4
         * compare body, 5 init site, 6 init bootstrap; each index used must stay below this
         * length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError nested in the exception is reused. Otherwise a NoSuchMethodException
            // with no cause becomes a NoSuchMethodError caused by it, and unlisted types become
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError compatibility = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                compatibility = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                compatibility = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                compatibility = new NoSuchFieldError(cause.getMessage());
            }
            compatibility.initCause(cause.getCause() == null ? cause : cause.getCause());
            return compatibility;
        }

        // Rethrows any throwable without having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // The RuntimeException return type lets callers write throw Linkage.pass(x), ending
            // the path without a return value.
            throw (T) cause;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first Linkage stored in a cell wins. Threads racing to link may each run the
            // bootstrap, but all of them return the entry that won compareAndSet.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            LinkageError error = this.error;
            // Every cell here stores either a value or an error, so a cached failure is rethrown
            // on each read.
            if (error == null) {
                return this.value;
            }
            throw error;
        }

        static Object site(MethodHandle bootstrap, Object lookup, String name, MethodType invocation, Object... staticArgs) {
            try {
                // For the constructor and compare sites, staticArgs holds a handle and 0, so args
                // has length 5; for the init site it is empty, giving length 3.
                Object[] args = new Object[(staticArgs.length + 3)];
                args[0] = lookup;
                args[1] = name;
                args[2] = invocation;
                System.arraycopy(staticArgs, 0, args, 3, staticArgs.length);
                Object call = bootstrap.invokeWithArguments(args);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) call).getTarget().type().equals(invocation)) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error fatal) {
                // Errors keep their identity; other throwables, such as the ClassCastException and
                // WrongMethodTypeException above, become BootstrapMethodError.
                throw fatal;
            } catch (Throwable other) {
                throw new BootstrapMethodError(other);
            }
        }

        static Object constant(MethodHandle bootstrap, Object lookup, String name, Object invoked, Object... staticArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object[] args = new Object[(staticArgs.length + 3)];
                args[0] = lookup;
                args[1] = name;
                args[2] = invoked;
                System.arraycopy(staticArgs, 0, args, 3, staticArgs.length);
                // The identity handle of the invoked class casts the bootstrap result to that
                // class; a mismatch throws ClassCastException, wrapped below as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) invoked).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable other) {
                throw new BootstrapMethodError(other);
            }
        }
    }
}
