/*
 * Acts as the Parcelable.Creator for SearchableInfo, but its public constructor and methods do no
 * work themselves: each goes through a call site built by Robolectric's InvokeDynamicSupport
 * bootstrap methods, and the private $$robo$$ methods are passed in as the plain behaviour.
 * Construction first fills __robo_data__ through the bootstrapInit site and then runs the
 * constructor site. createFromParcel and newArray go through their own sites. Each site and each
 * handle is linked on first use and kept in one static nine-slot table that every instance shares.
 * Whatever is stored first in a slot, a call site or a linkage error, is what all later calls get.
 */
package android.app;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SearchableInfo$1
        implements Parcelable.Creator<SearchableInfo>, ShadowedObject {
    /**
     * Per-instance data set once by $$robo$init from the bootstrapInit site and handed out
     * unchanged by $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that the constructor call site receives as its fallback handle through handle$1.
     */
    private void $$robo$$android_app_SearchableInfo_1$__constructor__() {
    }
    /**
     * Plain behaviour for createFromParcel: all reading of the parcel is left to the
     * SearchableInfo constructor.
     */
    private final SearchableInfo $$robo$$android_app_SearchableInfo_1$createFromParcel(Parcel in) {
        return new SearchableInfo(in);
    }
    /**
     * Plain behaviour for newArray; a negative size throws NegativeArraySizeException when the
     * array is created.
     */
    private final SearchableInfo[] $$robo$$android_app_SearchableInfo_1$newArray(int size) {
        return new SearchableInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_app_SearchableInfo_1$__constructor__();
    }

    /**
     * $$robo$init must run before site$0 so that the data object exists before the constructor
     * site's target is invoked.
     */
    SearchableInfo$1() {
        $$robo$init();
        site$0(this);
    }

    @Override
    public SearchableInfo createFromParcel(Parcel aParcel) {
        return site$1(this, aParcel);
    }

    @Override
    public SearchableInfo[] newArray(int anInt) {
        return site$2(this, anInt);
    }

    protected void $$robo$init() {
        // The null check means a second call keeps the existing data rather than linking or
        // invoking again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = site$3(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the constructor call site; on first use it is linked with the shared bootstrap
     * handle, the fallback handle from slot 2 and the trailing int 0.
     */
    private static void site$0(SearchableInfo$1 self) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // The error is cached so every later construction rethrows this same LinkageError
                // from linked.get() instead of trying to link again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // pass never returns; the throw keyword only lets the method end here as far as the
            // caller can tell.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that slots 0, 3 and 5 all use, so it is looked up at most
     * once.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the LinkageError that failure picks,
                // so callers only ever see LinkageError from this slot.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Matches the bootstrap parameters: lookup, name, call type, fallback handle and an int,
        // returning a CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {SearchableInfo$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with SearchableInfo$1 as the special caller binds the private method directly,
     * and the receiver is put first, so the handle's type is (SearchableInfo$1)void.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(SearchableInfo$1.class, "$$robo$$android_app_SearchableInfo_1$__constructor__",
                        type$2(), SearchableInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 holds the createFromParcel site, with the handle from slot 4 as its fallback; it is
     * linked the same way as slot 0.
     */
    private static SearchableInfo site$1(SearchableInfo$1 self, Parcel parcel) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The cast to SearchableInfo is needed so that the call's return type matches type$3
            // exactly.
            return (SearchableInfo) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {SearchableInfo$1.class, Parcel.class};
        return MethodType.methodType(SearchableInfo.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(SearchableInfo$1.class, "$$robo$$android_app_SearchableInfo_1$createFromParcel",
                        type$4(), SearchableInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(SearchableInfo.class, parameters);
    }

    /**
     * Slot 5 holds the newArray site and slot 6 its fallback handle; size is handed to the target
     * without any check.
     */
    private static SearchableInfo[] site$2(SearchableInfo$1 self, int size) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The int argument and the array return type must match type$5 exactly, or invokeExact
            // throws WrongMethodTypeException.
            return (SearchableInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {SearchableInfo$1.class, int.class};
        return MethodType.methodType(SearchableInfo[].class, parameters);
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(SearchableInfo$1.class, "$$robo$$android_app_SearchableInfo_1$newArray", type$6(),
                        SearchableInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(SearchableInfo[].class, parameters);
    }

    /**
     * Slot 7 holds the init site; bootstrapInit takes only lookup, name and type, so no fallback
     * handle is passed to it.
     */
    private static Object site$3(SearchableInfo$1 self) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                // The call type (SearchableInfo$1)Object is type$8, and Linkage$.site compares it
                // with the target's type.
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {SearchableInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the linkage error, once per slot.
    private static final class Linkage$ {
        /**
         * Nine slots: 0, 3, 5 and 7 hold call sites, and 1, 2, 4, 6 and 8 hold method handles.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet only replaces null, so if two threads link the same slot at once, the
            // loser's result is dropped and both return the winner's entry, even when that entry
            // is an error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every read, so a slot that failed once fails for
            // good.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0] is the lookup, arguments[1] the name and arguments[2] the expected
         * MethodType, which is then compared with the returned site's target type.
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        // Maps a reflective lookup failure to the matching linkage error.
        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, and the checks below override it. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception itself.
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

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so any throwable, checked ones included,
            // leaves here unchanged.
            throw (T) thrown;
        }
    }
}
