/*
 * Runs a SpellChecker's parsing step as a Runnable routed through lazily linked call sites. The
 * constructor and run invoke the target of a CallSite built on first use by
 * InvokeDynamicSupport.bootstrap from a lookup, a name, the expected type and a handle to the
 * private body. A separate "initializing" site supplies the per-instance object kept in
 * __robo_data__. The nested Linkage class caches each handle and site, or the linking error, in a
 * seven-slot array indexed 0 to 6.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SpellChecker$1 implements Runnable, ShadowedObject {
    public transient Object __robo_data__;
    SpellChecker spellChecker;

    private void $$robo$$android_widget_SpellChecker_1$__constructor__(SpellChecker spellChecker) {
    }

    /**
     * Target of the run site. It advances only the first unfinished parser and returns, so each
     * run does one parse step. For example, with parsers finished, unfinished, unfinished, only
     * index 1 parses. With an empty array, or with every parser finished, nothing happens. The
     * length is read once, before the loop.
     */
    private final void $$robo$$android_widget_SpellChecker_1$run() {
        int length = this.spellChecker.mSpellParsers.length;
        for (int i = 0; i < length; i++) {
            SpellChecker.SpellParser spellParser = this.spellChecker.mSpellParsers[i];
            if (!spellParser.isFinished()) {
                spellParser.parse();
                return;
            }
        }
    }

    private void __constructor__(SpellChecker spellChecker) {
        $$robo$$android_widget_SpellChecker_1$__constructor__(spellChecker);
    }

    /**
     * spellChecker is set before the init data and the constructor site, since the routed
     * constructor body is empty.
     */
    SpellChecker$1(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
        $$robo$init();
        constructorSite(this, spellChecker);
    }

    @Override // java.lang.Runnable
    public void run() {
        runSite(this);
    }

    /**
     * Leaves spellChecker null, so the run body would throw NullPointerException on its first line
     * if reached.
     */
    public SpellChecker$1() {
        $$robo$init();
    }

    /**
     * Only a null field triggers the site; a null result means the next call asks again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the site or its linking error, and once an error is cached every later
     * construction rethrows it. The call type (SpellChecker$1, SpellChecker)void must match the
     * target exactly for invokeExact.
     */
    private static void constructorSite(SpellChecker$1 shadowed, SpellChecker spellChecker) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(shadowed, spellChecker);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1; failure turns reflective exceptions into LinkageErrors before caching.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{SpellChecker$1.class, SpellChecker.class});
    }

    /**
     * findSpecial with this class as caller prepends the receiver, so (SpellChecker)void becomes
     * (SpellChecker$1, SpellChecker)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SpellChecker$1.class, "$$robo$$android_widget_SpellChecker_1$__constructor__", constructorHandleType(), SpellChecker$1.class), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(Void.TYPE, new Class[]{SpellChecker.class});
    }

    private static void runSite(SpellChecker$1 shadowed) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(shadowed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[]{SpellChecker$1.class});
    }

    /**
     * Likewise, the empty ()void of runHandleType becomes (SpellChecker$1)void, matching runType.
     */
    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SpellChecker$1.class, "$$robo$$android_widget_SpellChecker_1$run", runHandleType(), SpellChecker$1.class), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runHandleType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * The Object cast keeps the invokeExact call type equal to the site type
     * (SpellChecker$1)Object.
     */
    private static Object initSite(SpellChecker$1 shadowed) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(shadowed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{SpellChecker$1.class});
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet fills a cell; a losing thread gets the stored entry, so
         * every thread shares one site.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The cached error is rethrown on each call, so callers never see a null in place of a
         * failed link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected type, passed after lookup and name. A non-CallSite result or a
         * target of another type becomes BootstrapMethodError, while Errors pass through
         * unchanged.
         */
        static Object site(MethodHandle methodHandle, Object... args) {
            try {
                Object value = methodHandle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType type = ((CallSite) value).getTarget().type();
                if (!type.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result is passed through identity on the class in args[2], which casts
         * it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise, for example, a NoSuchFieldException
         * becomes a NoSuchFieldError, and other kinds become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
            }
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Callers write throw Linkage.pass(...); this always throws, so nothing is returned.
            throw (T) thrown;
        }
    }
}
