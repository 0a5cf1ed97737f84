/*
 * Holds a table keyed by MessagePattern.ArgType ordinal, plus a per-object data value taken from a
 * lazily linked "initializing" call site. Construction runs $$robo$init, which calls linkInit
 * while __robo_data__ is null. linkInit resolves InvokeDynamicSupport.bootstrapInit, builds a call
 * site of initType with it, and invokes its target on the new object. The handle and the site are
 * cached in the static Linkage cells shared by all instances, and a linking failure is cached and
 * rethrown the same way. The static block only calls RobolectricInternals.classInitializing, while
 * the table itself is filled in __staticInitializer__.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MessagePatternUtil$1 implements ShadowedObject {

    public MessagePatternUtil$1() {
          $$robo$init();
    }
    // Links the "initializing" call site once, then invokes its target.
    private static Object linkInit(MessagePatternUtil$1 realObject) {
        Linkage linked = Linkage.get(0);
        if (linked == null) {
            try {
                // The inner Linkage.site checks that the returned target has exactly initType, and
                // the outer one publishes the site in cell 0.
                linked = Linkage.site(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initType()));
            } catch (LinkageError ex) {
                // Stores the failure so later constructions rethrow it without bootstrapping
                // again.
                linked = Linkage.site(0, ex);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(realObject);
        } catch (Throwable e) {
            // pass rethrows the throwable from invokeExact as it is, even when it is checked.
            throw Linkage.pass(e);
        }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.get(1);
        // A cached lookup failure makes get() throw here as well.
        if (linked != null) return (MethodHandle) linked.get();
        try {
            // If threads race here, each may run the lookup, but only the first stored cell is
            // kept and returned to all of them.
            linked = Linkage.site(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()));
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.site(1, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.site(1, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    private static MethodType initType() {
        return MethodType.methodType(Object.class, MessagePatternUtil$1.class);
    }

    private static final class Linkage {
        /**
         * Cell 0 caches the call site and cell 1 the bootstrap handle, each as a value or as an
         * error.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage get(final int index) {
            return cells.get(index);
        }
        static Linkage site(final int index, final Object value) {
            cells.compareAndSet(index, null, new Linkage(value, null));
            return cells.get(index);
        }
        static Linkage site(final int index, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(null, error));
            return cells.get(index);
        }
        Object get() {
            // A cell built from a failure throws on every read, so a failed link is never retried.
            if (error != null) throw error;
            return value;
        }
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the call-site type; a site whose target differs from it is
                // rejected with WrongMethodTypeException.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static LinkageError failure(final ReflectiveOperationException e) {
            // An existing LinkageError cause is reused directly; otherwise IllegalAccessException
            // becomes IllegalAccessError, NoSuchMethodException NoSuchMethodError,
            // NoSuchFieldException NoSuchFieldError, and anything else
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError f = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
            f.initCause(e.getCause() != null ? e.getCause() : e);
            return f;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T { throw (T) t; }
    }

    /**
     * Indexed by ArgType ordinal: SIMPLE maps to 1, CHOICE to 2, PLURAL to 3, SELECT to 4 and
     * SELECTORDINAL to 5, and any slot not set stays 0.
     */
    static int[] $SwitchMap$com$ibm$icu$text$MessagePattern$ArgType;

  static {
    RobolectricInternals.classInitializing(MessagePatternUtil$1.class);
  }

    static void __staticInitializer__() {
        // Sized by the current number of ArgType constants, so every ordinal has a slot, all
        // starting at 0.
        $SwitchMap$com$ibm$icu$text$MessagePattern$ArgType = new int[MessagePattern.ArgType.values().length];
        try {
            // Each store has its own NoSuchFieldError catch, so a missing constant only leaves its
            // slot at 0 and the remaining stores still run.
            $SwitchMap$com$ibm$icu$text$MessagePattern$ArgType[MessagePattern.ArgType.SIMPLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$MessagePattern$ArgType[MessagePattern.ArgType.CHOICE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // For example, if PLURAL's ordinal is k, slot k is set to 3.
            $SwitchMap$com$ibm$icu$text$MessagePattern$ArgType[MessagePattern.ArgType.PLURAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$MessagePattern$ArgType[MessagePattern.ArgType.SELECT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$MessagePattern$ArgType[MessagePattern.ArgType.SELECTORDINAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
    public transient Object __robo_data__;

    protected void $$robo$init() {
      if (__robo_data__ == null) {
        // linkInit's result is stored only while the field is null, so data that is already set is
        // never replaced.
        __robo_data__ = linkInit(this);
      }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
}
