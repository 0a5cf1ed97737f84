/*
 * Implements the Parcelable.Creator for ApplicationInfo, sending the constructor, createFromParcel
 * and newArray through call sites from Robolectric's InvokeDynamicSupport instead of straight to
 * their private bodies. On first use, each link method asks the bootstrap for a call site, giving
 * it a lookup, a name, the expected method type and a findSpecial handle on the private body. It
 * then calls the site's target with invokeExact. The nested Linkage class keeps sites, handles and
 * errors in nine static cells shared by all instances, stores one result per cell and rethrows a
 * cached failure on each later call. The constructor fills __robo_data__ via the initializing site
 * before linking its own site.
 */
package android.content.pm;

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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ApplicationInfo$1
        implements Parcelable.Creator<ApplicationInfo>, ShadowedObject {

    /**
     * Value returned by $$robo$getData. It is written by $$robo$init from the initializing site
     * only while still null, and being transient it is skipped by Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * No-op body that constructorHandle wraps. Having no parameters, it becomes a handle of type
     * (ApplicationInfo$1)void once findSpecial adds the receiver.
     */
    private void $$robo$$android_content_pm_ApplicationInfo_1$__constructor__() {
        
    }

    /**
     * Target body for the createFromParcel site. It constructs the ApplicationInfo from the parcel
     * using the two-argument constructor with null as the second argument.
     */
    private final ApplicationInfo $$robo$$android_content_pm_ApplicationInfo_1$createFromParcel(
        Parcel source) {
        return new ApplicationInfo(source, null);
    }

    /**
     * Target body for the newArray site. All elements start null, size 0 yields an empty array,
     * and a negative size throws NegativeArraySizeException.
     */
    private final ApplicationInfo[] $$robo$$android_content_pm_ApplicationInfo_1$newArray(int size) {
        return new ApplicationInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_content_pm_ApplicationInfo_1$__constructor__();
    }

    /**
     * Orders $$robo$init ahead of linkConstructor so the instance already carries its
     * __robo_data__ when the constructor site's target is called.
     */
    ApplicationInfo$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override
    public ApplicationInfo createFromParcel(Parcel parcel) {
        // Hands back the createFromParcel site's result as is. Exceptions from the target
        // propagate to the caller unwrapped.
        return linkCreateFromParcel(this, parcel);
    }

    @Override
    public ApplicationInfo[] newArray(int i) {
        // Goes through the newArray call site, whose target handle comes from newArrayHandle.
        return linkNewArray(this, i);
    }

    /**
     * Assigns __robo_data__ only if it is null, so a null result from the initializing site causes
     * another attempt on the next call.
     */
    protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = linkInitializing(this);
      }
    }

    public Object $$robo$getData() {
      return __robo_data__;
    }

    /**
     * Looks in cell 0 and, if empty, builds the __constructor__ site from (lookup, name,
     * constructorType, constructorHandle, 0). A LinkageError raised while building is cached in
     * cell 0, so every later construction rethrows it rather than relinking. That includes one
     * rethrown by the bootstrap or handle cells.
     */
    private static void linkConstructor(ApplicationInfo$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
          try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
          } catch (LinkageError thrown) {
            linked = Linkage.keep(0, null, thrown);
          }
        }
        // For invokeExact the call's symbolic type must equal the target's. A void statement on
        // one ApplicationInfo$1 gives (ApplicationInfo$1)void, already checked by Linkage.site.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // pass throws the original throwable without wrapping. Writing throw here only
            // satisfies definite-return analysis, since pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap, shared by the constructor, createFromParcel and
     * newArray sites, and caches it in cell 1. Reflective exceptions are converted by failure into
     * a LinkageError and cached instead.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
          try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
          } catch (ReflectiveOperationException thrown) {
            linked = Linkage.keep(1, null, Linkage.failure(thrown));
          } catch (LinkageError thrown) {
            linked = Linkage.keep(1, null, thrown);
          }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The types must equal the declared signature of bootstrap, or findStatic fails with
        // NoSuchMethodException: (Lookup, String, MethodType, MethodHandle, int) returning
        // CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {ApplicationInfo$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with ApplicationInfo$1 as caller reaches the private body directly, without
     * virtual dispatch, and adds the receiver as first parameter. The empty ()void body thus
     * becomes (ApplicationInfo$1)void, the same as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
          try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ApplicationInfo$1.class, "$$robo$$android_content_pm_ApplicationInfo_1$__constructor__", noArgVoidType(), ApplicationInfo$1.class), null);
          } catch (ReflectiveOperationException thrown) {
            linked = Linkage.keep(2, null, Linkage.failure(thrown));
          } catch (LinkageError thrown) {
            linked = Linkage.keep(2, null, thrown);
          }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses the same pattern as linkConstructor, with the site in cell 3 and its target handle in
     * cell 4.
     */
    private static ApplicationInfo linkCreateFromParcel(ApplicationInfo$1 self,
            Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
          try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
          } catch (LinkageError thrown) {
            linked = Linkage.keep(3, null, thrown);
          }
        }
        try {
            // Casting to ApplicationInfo sets the call type to (ApplicationInfo$1,
            // Parcel)ApplicationInfo, matching createFromParcelSiteType. A different cast would
            // throw WrongMethodTypeException.
            return (ApplicationInfo) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {ApplicationInfo$1.class, Parcel.class};
        return MethodType.methodType(ApplicationInfo.class, parameters);
    }

    /**
     * Cell 4 caches the handle on the private createFromParcel body, whose (Parcel)ApplicationInfo
     * type gains the receiver to become (ApplicationInfo$1, Parcel)ApplicationInfo.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
          try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ApplicationInfo$1.class, "$$robo$$android_content_pm_ApplicationInfo_1$createFromParcel", createFromParcelType(), ApplicationInfo$1.class), null);
          } catch (ReflectiveOperationException thrown) {
            linked = Linkage.keep(4, null, Linkage.failure(thrown));
          } catch (LinkageError thrown) {
            linked = Linkage.keep(4, null, thrown);
          }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(ApplicationInfo.class, parameters);
    }

    /**
     * The newArray site lives in cell 5 and its target handle in cell 6. The size is forwarded
     * with no range check here.
     */
    private static ApplicationInfo[] linkNewArray(ApplicationInfo$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
          try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
          } catch (LinkageError thrown) {
            linked = Linkage.keep(5, null, thrown);
          }
        }
        try {
            // The (ApplicationInfo[]) cast produces the exact call type (ApplicationInfo$1,
            // int)ApplicationInfo[] declared by newArraySiteType.
            return (ApplicationInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {ApplicationInfo$1.class, int.class};
        return MethodType.methodType(ApplicationInfo[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
          try {
            linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ApplicationInfo$1.class, "$$robo$$android_content_pm_ApplicationInfo_1$newArray", newArrayType(), ApplicationInfo$1.class), null);
          } catch (ReflectiveOperationException thrown) {
            linked = Linkage.keep(6, null, Linkage.failure(thrown));
          } catch (LinkageError thrown) {
            linked = Linkage.keep(6, null, thrown);
          }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(ApplicationInfo[].class, parameters);
    }

    /**
     * bootstrapInit receives only a lookup, a name and a type, with no target handle. The
     * resulting (ApplicationInfo$1)Object target supplies the value kept in __robo_data__.
     */
    private static Object linkInitializing(ApplicationInfo$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
          try {
            linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
          } catch (LinkageError thrown) {
            linked = Linkage.keep(7, null, thrown);
          }
        }
        try {
            // Without the (Object) cast the invokeExact return type would not match
            // initializingType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 caches InvokeDynamicSupport.bootstrapInit, looked up with the three-parameter type
     * from bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
          try {
            linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
          } catch (ReflectiveOperationException thrown) {
            linked = Linkage.keep(8, null, Linkage.failure(thrown));
          } catch (LinkageError thrown) {
            linked = Linkage.keep(8, null, thrown);
          }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {ApplicationInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each lazily linked call site or handle, or the error that linking it raised, in its own cell.
    private static final class Linkage {

        /**
         * Slot layout: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4
         * createFromParcel site and body, 5 and 6 newArray site and body, 7 initializing site, 8
         * bootstrapInit handle. Adding a slot needs the length 9 raised.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * On success value holds the site or handle and error is null. On failure value is null
         * and get throws error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so the first stored Linkage wins. Returning
         * cells.get rather than the new object makes racing threads all use that winner.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the same cached error instance each time it is called, so a cell that failed to
         * link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, ...). A result that is not a CallSite,
         * or whose target type differs from arguments[2], raises ClassCastException or
         * WrongMethodTypeException, which the Throwable catch wraps in BootstrapMethodError.
         * Errors are rethrown untouched.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * Converts a reflective lookup failure into a LinkageError. A cause that is already a
         * LinkageError is returned directly. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other type to IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when present, else the exception.
            // For example, an IllegalAccessException without a cause yields an IllegalAccessError
            // caused by it.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * At throw pass(...) the type variable T is inferred as RuntimeException, letting a
         * checked throwable leave methods that do not declare it. The RuntimeException return type
         * only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
