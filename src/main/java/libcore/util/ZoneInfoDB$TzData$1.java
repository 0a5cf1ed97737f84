/*
 * Supplies the create hook of a BasicLruCache of ZoneInfo keyed by id. It finds the id in the
 * sorted id table of the TzData it holds and parses that zone from the mapped file at the recorded
 * byte offset. Constructor and create bodies run through CallSites bootstrapped by
 * InvokeDynamicSupport, cached with any linkage error in seven static Linkage cells shared by all
 * instances. The two-argument constructor sets the capacity and tzData, stores per-object data,
 * then runs the constructor site.
 */
package libcore.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import libcore.io.BufferIterator;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ZoneInfoDB$TzData$1 extends BasicLruCache<String,ZoneInfo> implements ShadowedObject {
/**
 * Empty default body for the constructor site; the real constructor has already set the capacity
 * and tzData.
 */
private void $$robo$$libcore_util_ZoneInfoDB_TzData_1$__constructor__(ZoneInfoDB.TzData tzData, int maxSize) {
    }

/**
 * Arrays.binarySearch needs tzData.ids sorted, and ids must line up with byteOffsets index by
 * index. An absent id gives a negative index and null. For ids {"Africa/Abidjan", "Europe/Paris",
 * "UTC"} and "Europe/Paris", index is 1, so the iterator skips byteOffsets[1] bytes and
 * makeTimeZone reads the zone from there.
 */
private final ZoneInfo $$robo$$libcore_util_ZoneInfoDB_TzData_1$create(String id) {
        int index = Arrays.binarySearch(tzData.ids, id);
        if (index < 0) {
            return null;
        }
        BufferIterator iterator = tzData.mappedFile.bigEndianIterator();
        iterator.skip(tzData.byteOffsets[index]);
        return ZoneInfo.makeTimeZone(id, iterator);
    }

private void __constructor__(ZoneInfoDB.TzData tzData, int maxSize) {
        $$robo$$libcore_util_ZoneInfoDB_TzData_1$__constructor__(tzData, maxSize);
    }

    /**
     * Read by the create body; stays null under the no-argument constructor.
     */
    ZoneInfoDB.TzData tzData;

    /**
     * super(maxSize) sets the cache capacity; tzData is assigned before the call site so a replaced
     * constructor body can already read it.
     */
    ZoneInfoDB$TzData$1(ZoneInfoDB.TzData tzData, int maxSize) {
        super(maxSize);
        this.tzData = tzData;
    // Stores per-object data before the constructor site runs.
    $$robo$init();
// Passes the same arguments to the site, whose target must be typed exactly (ZoneInfoDB$TzData$1,
// TzData, int)void.
constructorSite(this, tzData, maxSize);
    }

    /**
     * Routes the lookup through createSite instead of calling the body directly.
     */
    @Override protected ZoneInfo create(String id) {
        return createSite(this, id);
    }

    /**
     * Sets only the per-object data: the superclass no-argument constructor runs, tzData stays
     * null, and the constructor site is not run.
     */
    public ZoneInfoDB$TzData$1() {
        $$robo$init();
    }

private static MethodType createSiteType() {
        Class<?>[] parameters = {ZoneInfoDB$TzData$1.class, String.class};
        return MethodType.methodType(ZoneInfo.class, parameters);
    }

/**
 * Cell 4. findSpecial prepends the receiver, turning createImplType (String)ZoneInfo into
 * (ZoneInfoDB$TzData$1, String)ZoneInfo, the same as createSiteType.
 */
private static MethodHandle createImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(ZoneInfoDB$TzData$1.class, "$$robo$$libcore_util_ZoneInfoDB_TzData_1$create", createImplType(), ZoneInfoDB$TzData$1.class), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(4, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(4, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

/**
 * Links cell 0 once from bootstrap, constructorType and the body handle, then invokes the current
 * target; anything it throws is rethrown unchanged by Linkage.pass.
 */
private static void constructorSite(ZoneInfoDB$TzData$1 me, ZoneInfoDB.TzData tzData, int maxSize) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError x) {
                linkage = Linkage.keep(0, null, x);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(me, tzData, maxSize);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

/**
 * Cell 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor and create sites, both of
 * which pass the receiver first.
 */
private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(1, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(1, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

private static MethodType constructorType() {
        Class<?>[] parameters = {ZoneInfoDB$TzData$1.class, ZoneInfoDB.TzData.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

/**
 * Cell 2. The body's (TzData, int)void type gains the receiver from findSpecial and then matches
 * constructorType.
 */
private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(ZoneInfoDB$TzData$1.class, "$$robo$$libcore_util_ZoneInfoDB_TzData_1$__constructor__", constructorImplType(), ZoneInfoDB$TzData$1.class), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(2, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(2, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

private static MethodType constructorImplType() {
        Class<?>[] parameters = {ZoneInfoDB.TzData.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

/**
 * Cell 3. The (ZoneInfo) cast keeps the exact return type invokeExact needs; a null from the body
 * comes back as null.
 */
private static ZoneInfo createSite(ZoneInfoDB$TzData$1 me, String id) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "create", createSiteType(), createImplHandle(), 0), null);
            } catch (LinkageError x) {
                linkage = Linkage.keep(3, null, x);
            }
        }
        try {
            return (ZoneInfo) ((CallSite) linkage.get()).getTarget().invokeExact(me, id);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

private static MethodType createImplType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(ZoneInfo.class, parameters);
    }

    /**
     * Overrides the superclass version, so any call on this object, including one from superclass
     * code, runs this one; the null check means only the first call stores data.
     */
    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

/**
 * Cell 6. It is looked up with the three-parameter type because the init site passes no body
 * handle.
 */
private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(6, null, Linkage.failure(x));
            } catch (LinkageError x) {
                linkage = Linkage.keep(6, null, x);
            }
        }
        return (MethodHandle) linkage.get();
    }

private static MethodType initType() {
        Class<?>[] parameters = {ZoneInfoDB$TzData$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

/**
 * Cell 5. The site is typed (ZoneInfoDB$TzData$1)Object, and its result becomes __robo_data__.
 */
private static Object initSite(ZoneInfoDB$TzData$1 me) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError x) {
                linkage = Linkage.keep(5, null, x);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(me);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * transient, so Java serialization skips it; it is read through $$robo$getData.
     */
    public transient Object __robo_data__;

    private static final class Linkage {
        /**
         * Indexes 0 to 6, as used by the handle and site methods; compareAndSet in keep stores
         * only the first Linkage per cell, even under races.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        private final Object value;
        private final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown each time rather than retrying the link.
         */
        Object get() {
            if (error != null){
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals rest[2], the site's declared type.
         * Non-Error failures become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... rest) {
            try {
                Object result = bootstrap.invokeWithArguments(rest);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(rest[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... rest) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)rest[2]).invoke(bootstrap.invokeWithArguments(rest));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * For example, an IllegalAccessException with no cause becomes an IllegalAccessError with
         * the same message, caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Rethrows t unwrapped; the return type exists only so callers can write throw in front of
         * the call.
         */
        static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
