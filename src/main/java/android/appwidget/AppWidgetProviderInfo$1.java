/*
 * Implements the Parcelable.Creator for AppWidgetProviderInfo, but none of its public entry points
 * (constructor, createFromParcel, newArray) runs its body directly. Each calls a static link
 * method that, on first use, builds a CallSite from InvokeDynamicSupport's bootstrap and then
 * invokes that site's target. The private $$robo$$ methods hold the real bodies and are handed to
 * the bootstrap as method handles, so the bootstrap's site decides what actually runs. Sites,
 * handles and linking errors are cached in the static Linkage.cells array, indices 0 to 8, shared
 * by every instance. The constructor runs $$robo$init before linkConstructor, so __robo_data__ is
 * already set when the constructor's call site is invoked.
 */
package android.appwidget;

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
public class AppWidgetProviderInfo$1 implements Parcelable.Creator<AppWidgetProviderInfo>, ShadowedObject {
    /**
     * Holds the value returned by the init call site at cell 7. It is set once by $$robo$init and
     * exposed through $$robo$getData for ShadowedObject. Being transient, it is left out of Java
     * serialization.
     */
    public transient Object __robo_data__;

    /**
     * Real constructor body, which is empty. The public constructor reaches it through the call
     * site linked at cell 0, whose target handle is cached at cell 2.
     */
    private void $$robo$$android_appwidget_AppWidgetProviderInfo_1$__constructor__() {

    }

    private final AppWidgetProviderInfo $$robo$$android_appwidget_AppWidgetProviderInfo_1$createFromParcel(android.os.Parcel source) {
        // Real body of createFromParcel. The public method reaches it only through whatever target
        // the cell 3 call site holds.
        return new AppWidgetProviderInfo(source);
    }

    private final AppWidgetProviderInfo[] $$robo$$android_appwidget_AppWidgetProviderInfo_1$newArray(int size) {
        // A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
        return new AppWidgetProviderInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_appwidget_AppWidgetProviderInfo_1$__constructor__();
    }

    AppWidgetProviderInfo$1() {
        // Runs before linkConstructor so that __robo_data__ exists before the routed constructor
        // body is invoked.
        $$robo$init();
        linkConstructor(this);
    }

    @java.lang.Override()
    public android.appwidget.AppWidgetProviderInfo createFromParcel(android.os.Parcel source) {
        // The call-site target, not this method, decides what is returned for the given parcel.
        return linkCreateFromParcel(this, source);
    }

    @java.lang.Override()
    public android.appwidget.AppWidgetProviderInfo[] newArray(int size) {
        return linkNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check means a repeated call keeps the first value instead of asking the init
        // site again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Reads cell 0 and, if it is empty, asks the bootstrap for a CallSite named __constructor__ of
     * type (AppWidgetProviderInfo$1)void, passing the private body handle and the int 0. A
     * LinkageError is cached as well, so every later call rethrows that same error instead of
     * linking again.
     */
    private static void linkConstructor(final AppWidgetProviderInfo$1 self) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {

            try {
                // Two threads may both build a site here. keep stores only the first one and
                // returns the stored cell, so both threads use the same site.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) cell.get()).getTarget().invokeExact(self);
        } catch (Throwable error) {
            // pass never returns normally; it rethrows the target's Throwable, including checked
            // ones, without wrapping it.
            throw Linkage.pass(error);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap with the five-parameter type and caches it in cell
     * 1. If the method is missing or inaccessible, failure turns this into a LinkageError, which
     * is rethrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {

            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // The parameters are Lookup, name, site type, target handle and int, in the same order the
        // link methods pass them through Linkage.site.
        Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * The receiver becomes the site's explicit first parameter, so the site can be called
     * statically with self.
     */
    private static MethodType constructorType() {
        Class<?>[] types = new Class<?>[] { AppWidgetProviderInfo$1.class };
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {

            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch. The receiver type is prepended, so the handle's type is
                // (AppWidgetProviderInfo$1)void, the same as constructorType.
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(AppWidgetProviderInfo$1.class, "$$robo$$android_appwidget_AppWidgetProviderInfo_1$__constructor__", noArgsType(), AppWidgetProviderInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] types = new Class<?>[] {  };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Links lazily in the same way as linkConstructor, using cell 3 for the site and cell 4 for
     * its target handle.
     */
    private static AppWidgetProviderInfo linkCreateFromParcel(final AppWidgetProviderInfo$1 self, final android.os.Parcel source) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {

            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }

        try {
            // invokeExact needs the call shape to be exactly (AppWidgetProviderInfo$1,
            // Parcel)AppWidgetProviderInfo; that is why the result is cast.
            return (AppWidgetProviderInfo) ((CallSite) cell.get()).getTarget().invokeExact(self, source);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] types = new Class<?>[] { AppWidgetProviderInfo$1.class, Parcel.class };
        return MethodType.methodType(AppWidgetProviderInfo.class, types);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {

            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(AppWidgetProviderInfo$1.class, "$$robo$$android_appwidget_AppWidgetProviderInfo_1$createFromParcel", parcelType(), AppWidgetProviderInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * The type leaves out the receiver; findSpecial adds AppWidgetProviderInfo$1 in front, which
     * yields createFromParcelSiteType exactly.
     */
    private static MethodType parcelType() {
        Class<?>[] types = new Class<?>[] { Parcel.class };
        return MethodType.methodType(AppWidgetProviderInfo.class, types);
    }

    /**
     * Uses cell 5 for the site and cell 6 for the handle. size is passed unboxed so that
     * invokeExact matches (AppWidgetProviderInfo$1, int)AppWidgetProviderInfo[].
     */
    private static AppWidgetProviderInfo[] linkNewArray(final AppWidgetProviderInfo$1 self, final int size) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {

            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }

        try {
            return (AppWidgetProviderInfo[]) ((CallSite) cell.get()).getTarget().invokeExact(self, size);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] types = new Class<?>[] { AppWidgetProviderInfo$1.class, int.class };
        return MethodType.methodType(AppWidgetProviderInfo[].class, types);
    }

    private static MethodHandle newArrayHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {

            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(AppWidgetProviderInfo$1.class, "$$robo$$android_appwidget_AppWidgetProviderInfo_1$newArray", intArrayType(), AppWidgetProviderInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType intArrayType() {
        Class<?>[] types = new Class<?>[] { int.class };
        return MethodType.methodType(AppWidgetProviderInfo[].class, types);
    }

    /**
     * Links cell 7 through bootstrapInit, which takes only a lookup, a name and a type, so no
     * target handle is passed. The site receives the instance and returns the object stored in
     * __robo_data__.
     */
    private static Object linkInit(final AppWidgetProviderInfo$1 self) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {

            try {
                cell = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }

        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(self);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Cached in cell 8 and resolved separately from bootstrapHandle because the bootstrap method
     * and its type are different.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {

            try {
                cell = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initSiteType() {
        Class<?>[] types = new Class<?>[] { AppWidgetProviderInfo$1.class };
        return MethodType.methodType(Object.class, types);
    }

    // Caches each linked call site or method handle, or the error from linking it, once per cell.
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, one per cached site, handle or error. A null slot means that
         * item has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only while the slot is still null. A later result for the
            // same index is discarded, and the stored winner is returned.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on every call, so a link that failed once fails the same
         * way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * arguments[2] is the requested site type, and the target's type must equal it exactly.
         * Errors pass through unchanged, while any other Throwable, including the
         * ClassCastException and WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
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
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the
         * matching Error, and anything else becomes IncompatibleClassChangeError. For example, if
         * findSpecial cannot find a $$robo$$ body, it throws NoSuchMethodException, which is
         * cached as NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }

            // The new error's cause is the exception's own cause when there is one, or else the
            // exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
