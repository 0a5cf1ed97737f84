/*
 * Holds a table that turns each Layout.Alignment constant into a case number from 1 to 5, and
 * gives each TextView$4 object a data slot filled once at construction. The static block only
 * reports class initialization to RobolectricInternals; the table is built in
 * __staticInitializer__. The per-object data comes from a CallSite supplied by
 * InvokeDynamicSupport.bootstrapInit. Linkage caches the bootstrap handle in cell 1 and the call
 * site in cell 0, or the error from linking either one, for all instances.
 */
package android.widget;

import android.text.Layout;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextView$4
implements ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Indexed by Alignment ordinal and holds case numbers 1 to 5, with 0 for any constant not set
     * in __staticInitializer__; it is null until that method runs.
     */
    static int[] $SwitchMap$android$text$Layout$Alignment;

    static {
        RobolectricInternals.classInitializing(TextView$4.class);
    }

    // Maps each alignment constant to its switch case; constants missing at runtime are skipped.
    static void __staticInitializer__() {
        // Sized from values() at run time, so every ordinal of the enum as loaded is a valid
        // index.
        $SwitchMap$android$text$Layout$Alignment = new int[Layout.Alignment.values().length];
        try {
            // Example: ALIGN_LEFT's slot, at whatever its ordinal is, receives 1; a
            // NoSuchFieldError for an absent constant leaves its slot at 0 and the remaining
            // assignments still run.
            $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_NORMAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_OPPOSITE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_CENTER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }

    public TextView$4() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Leaves an existing value in place, so the call site runs at most once per object through
        // this path.
        if (this.__robo_data__ != null) return;
        this.__robo_data__ = TextView$4.$$robo$initSite(this);
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object $$robo$initSite(TextView$4 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linking asks bootstrapInit for a call site named "initializing" of type
                // (TextView$4)Object; an error from bootstrapHandle or site lands in the catch
                // below.
                linkage = Linkage.keep(0, Linkage.site(TextView$4.bootstrapHandle(), MethodHandles.lookup(), "initializing", TextView$4.initType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact fails unless the static call type, one TextView$4 argument and an Object
            // result, equals the target's type exactly.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // If bootstrapInit is not visible as a static method of type bootstrapType, the
                // lookup throws, and the catches below cache that failure in cell 1.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", TextView$4.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initType() {
        Class<?>[] classArray = new Class<?>[]{TextView$4.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // First writer wins: compareAndSet succeeds only on an empty cell, and the stored
            // winner is read back and returned to every racer.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors pass through untouched; other throwables, including the two exceptions
                // above, become BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // The identity handle for the class in arguments[2] checks the bootstrap result
                // against that class; invoke converts it to that class or throws, and the throw is
                // wrapped below.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            Throwable cause;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Example: an IllegalAccessException whose cause is some exception C yields an
            // IllegalAccessError with cause C; with no cause, the exception itself becomes the
            // cause.
            if ((cause = reflectiveOperationException.getCause()) == null) {
                cause = reflectiveOperationException;
            }
            linkageError.initCause(cause);
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Erasure makes the cast a no-op, so any throwable is rethrown as is; the
            // RuntimeException return type is never produced.
            throw (T)throwable;
        }
    }
}
