/*
 * Builds a table that maps Calendar.CalType ordinals to the case numbers 1 to 18, and gives each
 * instance a data slot filled once through a lazily linked call site. The static block passes
 * class setup to RobolectricInternals.classInitializing, and __staticInitializer__ holds the code
 * that fills the table. On construction, $$robo$init calls $$robo$initSite, which links its
 * CallSite on first use through bootstrapHandle. Both the site and the handle, or the LinkageError
 * met while making them, are cached in the two cells of Linkage, so all instances share one link
 * attempt.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Calendar$1
implements ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Indexed by CalType ordinal. Each listed constant gets its own number from 1 to 18, and a
     * slot for any constant not listed stays 0.
     */
    static int[] $SwitchMap$com$ibm$icu$util$Calendar$CalType;

    static {
        // Only this call runs when the class initializes; the table is filled only if
        // __staticInitializer__ is called.
        RobolectricInternals.classInitializing(Calendar$1.class);
    }

    static void __staticInitializer__() {
        // The array is sized from values() at run time, so ordinals of constants added later still
        // fall inside it.
        $SwitchMap$com$ibm$icu$util$Calendar$CalType = new int[Calendar.CalType.values().length];
        try {
            // If GREGORIAN has ordinal 0, slot 0 becomes 1; a lookup of GREGORIAN's ordinal then
            // yields case 1. Catching NoSuchFieldError means a constant missing at run time is
            // skipped, and the remaining entries are still filled.
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.GREGORIAN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ISO8601.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.BUDDHIST.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.CHINESE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.COPTIC.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.DANGI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ETHIOPIC.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ETHIOPIC_AMETE_ALEM.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.HEBREW.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.INDIAN.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ISLAMIC_CIVIL.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ISLAMIC_UMALQURA.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ISLAMIC_TBLA.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ISLAMIC_RGSA.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ISLAMIC.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.JAPANESE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.PERSIAN.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$Calendar$CalType[Calendar.CalType.ROC.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
    }

    public Calendar$1() {
        this.$$robo$init();
    }

    /**
     * Cell 0 holds the call site. When threads race to link it, keep makes every thread use the
     * first stored Linkage. If linking fails, the LinkageError is stored instead, and every later
     * call rethrows that same error.
     */
    private static Object $$robo$initSite(Calendar$1 instance) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(Calendar$1.bootstrapHandle(), MethodHandles.lookup(), "initializing", Calendar$1.initType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (Calendar$1)Object. site compared it
            // with initType before the site was cached, so a mismatch fails at link time and not
            // here.
            return (Object) ((CallSite)site.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable throwable) {
            // The throw never runs, because pass throws first. Checked exceptions from the target
            // reach the caller unwrapped.
            throw Linkage.pass(throwable);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * A null result leaves the slot empty, so a later call would run the init target again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = Calendar$1.$$robo$initSite(this);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrapInit. If the lookup fails, failure
     * turns the error into a LinkageError, which is cached so the lookup is never retried.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                site = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", Calendar$1.bootstrapType()), null);
            }
            catch (ReflectiveOperationException cause) {
                site = Linkage.keep(1, null, Linkage.failure(cause));
            }
            catch (LinkageError error) {
                site = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * findStatic matches bootstrapInit on this exact (Lookup, String, MethodType)CallSite
     * signature and fails with NoSuchMethodException if it differs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Calendar$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Pairs a linked value with the LinkageError met while making it. In each store this file
     * makes, only one of the two is non-null.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final LinkageError error;
        final Object value;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        // Only the first value stored in a cell is kept; later callers get that one.
        static Linkage keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new Linkage(object, linkageError));
            return cells.get(cell);
        }

        /**
         * Examples: a NoSuchMethodException with no cause becomes a NoSuchMethodError with that
         * exception as its cause. A ReflectiveOperationException whose cause is a LinkageError
         * returns that cause directly.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * arguments must be (lookup, name, type), since arguments[2] is compared with the target
         * type of the site. Errors pass through unchanged, and any other throwable, including the
         * two thrown here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

}
