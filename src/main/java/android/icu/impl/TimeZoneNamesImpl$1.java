/*
 * Holds a table from each TimeZoneNames.NameType ordinal to a case number from 1 to 7, filled when
 * the class is set up, and gives each instance a data slot filled once by a method handle from
 * Robolectric's InvokeDynamicSupport.bootstrapInit. The static block hands class setup to
 * RobolectricInternals.classInitializing, and __staticInitializer__ builds the table. For
 * instances, the constructor calls $$robo$init, which gets the data from linkInit. linkInit links
 * a CallSite through bootstrapHandle and Linkage.site, caching it in cell 0 of Linkage.cells and
 * the bootstrap handle in cell 1. Each cell is written at most once with compareAndSet, and a
 * linking failure is cached and rethrown on later calls.
 */
package android.icu.impl;

import android.icu.text.TimeZoneNames;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimeZoneNamesImpl$1 implements ShadowedObject {
    /**
     * Holds what the linked target returns for this instance; transient so serialization skips it,
     * and null until $$robo$init fills it.
     */
    public transient Object __robo_data__;
    /**
     * Indexed by NameType ordinal; a value of 0 means the constant has no case here, since the
     * array starts zeroed.
     */
    static int[] $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType;

    static {
        // Class setup is routed through Robolectric rather than done inline, so the table is built
        // only when __staticInitializer__ runs.
        RobolectricInternals.classInitializing(TimeZoneNamesImpl$1.class);
    }

    // Fills the switch table that maps each name type to its case number.
    static void __staticInitializer__() {
        // The array is sized to the enum's current constant count, so any ordinal returned below
        // is in range.
        $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType = new int[TimeZoneNames.NameType.values().length];
        try {
            // Each lookup sits in its own try, so a NameType constant missing at run time throws
            // NoSuchFieldError only for its entry; that entry stays 0 and the others are still
            // filled, for example LONG_STANDARD still maps to 2 if LONG_GENERIC is missing.
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.LONG_GENERIC.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.LONG_STANDARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.LONG_DAYLIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.SHORT_GENERIC.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.SHORT_STANDARD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.SHORT_DAYLIGHT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            // EXEMPLAR_LOCATION gets the last case number, 7; an enum constant not listed in these
            // steps keeps the value 0.
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.EXEMPLAR_LOCATION.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
    }

    public TimeZoneNamesImpl$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Repeat calls do nothing once the slot is set, so the target runs once per instance
        // unless it returns null.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object linkInit(TimeZoneNamesImpl$1 plainInstance) {
        // Cell 0 is shared by all instances, so only the first caller runs the bootstrap; later
        // callers reuse its CallSite or its error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The target must have exactly the type (TimeZoneNamesImpl$1)Object from initType,
                // or site rejects the link.
                Object linkedSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
                Linkage linkage = new Linkage(linkedSite, (LinkageError) null);
                // Only the first stored Linkage survives; a thread that lost the race rereads the
                // cell and uses the winner's result.
                Linkage.cells.compareAndSet(0, null, linkage);
                linked = Linkage.cells.get(0);
            } catch (LinkageError linkageError) {
                // Caching the failure makes later calls rethrow the same LinkageError rather than
                // retry.
                Linkage failed = new Linkage((Object) null, linkageError);
                Linkage.cells.compareAndSet(0, null, failed);
                linked = Linkage.cells.get(0);
            }
        }
        try {
            // get rethrows a cached link error; invokeExact needs the exact type, which the
            // (Object) cast and the TimeZoneNamesImpl$1 argument give.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(plainInstance);
        } catch (Throwable thrown) {
            // Throwables from the target propagate unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle with the same write-once rule as cell 0.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType());
                Linkage linkage = new Linkage(findStatic, (LinkageError) null);
                Linkage.cells.compareAndSet(1, null, linkage);
                linked = Linkage.cells.get(1);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are converted to the matching LinkageError so get can
                // throw them unchecked.
                Linkage failed = new Linkage((Object) null, Linkage.failure(reflectiveOperationException));
                Linkage.cells.compareAndSet(1, null, failed);
                linked = Linkage.cells.get(1);
            } catch (LinkageError linkageError) {
                Linkage failedLink = new Linkage((Object) null, linkageError);
                Linkage.cells.compareAndSet(1, null, failedLink);
                linked = Linkage.cells.get(1);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[]{TimeZoneNamesImpl$1.class});
    }

    private static final class Linkage {
        /**
         * Index 0 is the CallSite and index 1 the bootstrap MethodHandle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A recorded error wins and is thrown on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                // The result must be a CallSite whose target type equals args[2], the requested
                // type.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // The bootstrap needs at least two parameters with a Lookup first; the result is
                // then passed through an identity handle of type args[2], which converts it or
                // fails.
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            Throwable nonNullReason;
            // A LinkageError cause is reused directly; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The inner cause is kept when present, otherwise the reflective exception itself
            // becomes the cause.
            if (cause.getCause() == null) {
                nonNullReason = cause;
            } else {
                nonNullReason = cause.getCause();
            }
            error.initCause(nonNullReason);
            return error;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // With T erased, the cast does no check, so the throwable is thrown as it is; the
            // return type lets callers write throw pass(x).
            throw (T) exception;
        }
    }
}
