/*
 * Holds one process-wide flag that says whether cleartext traffic is permitted, read and written
 * through the static isCleartextTrafficPermitted and setCleartextTrafficPermitted. The constructor
 * and both static accessors go through lazily linked CallSites. The accessors use
 * InvokeDynamicSupport.bootstrapStatic with findStatic handles to the private static $$robo$$
 * methods. The constructor uses bootstrap with a findSpecial handle, and $$robo$init uses
 * bootstrapInit. Linked sites, handles and linking errors are kept in ten slots of Linkage.cells,
 * and the first value stored in a slot is kept. The static block reports class initialization to
 * RobolectricInternals, and __staticInitializer__ sets the flag to true.
 */
package libcore.net;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class NetworkSecurityPolicy implements ShadowedObject
{
    /**
     * Set by $$robo$init from the init call site and returned by $$robo$getData. Null means init
     * has not produced a value. It is transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * volatile, so a value written by setCleartextTrafficPermitted is seen by reads on other
     * threads. It is false by language default until __staticInitializer__ or a setter call
     * changes it.
     */
    private static volatile boolean cleartextTrafficPermitted;
    
    private void $$robo$$libcore_net_NetworkSecurityPolicy$__constructor__() {
    }
    
    /**
     * Holds the body of the getter. Slot 5 keeps a handle to this method, and that handle is given
     * to the static bootstrap for slot 3.
     */
    private static final boolean $$robo$$libcore_net_NetworkSecurityPolicy$isCleartextTrafficPermitted() {
        return NetworkSecurityPolicy.cleartextTrafficPermitted;
    }
    
    /**
     * There is no locking beyond the volatile write, so when two threads set the flag, the last
     * write wins.
     */
    private static final void $$robo$$libcore_net_NetworkSecurityPolicy$setCleartextTrafficPermitted(final boolean cleartextTrafficPermitted) {
        NetworkSecurityPolicy.cleartextTrafficPermitted = cleartextTrafficPermitted;
    }
    
    /**
     * The static block below does not call this method; it only notifies RobolectricInternals.
     */
    static void __staticInitializer__() {
        NetworkSecurityPolicy.cleartextTrafficPermitted = true;
    }
    
    private void __constructor__() {
        $$robo$$libcore_net_NetworkSecurityPolicy$__constructor__();
    }
    
    /**
     * Returns whatever the target of the call site in slot 3 produces, which need not be the
     * private getter.
     */
    public static boolean isCleartextTrafficPermitted() {
        return callIsCleartextTrafficPermitted();
    }
    
    public static void setCleartextTrafficPermitted(final boolean permitted) {
        // The value reaches the target of the call site in slot 6 unchanged.
        callSetCleartextTrafficPermitted(permitted);
    }
    
    /**
     * Calls init only while __robo_data__ is null. A null result leads to another call the next
     * time this runs.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }
    
    static {
        // Runs once, when the JVM initializes this class, and passes the class object.
        RobolectricInternals.classInitializing(NetworkSecurityPolicy.class);
    }
    
    /**
     * $$robo$init runs before the constructor call site, so __robo_data__ is already set when the
     * constructor target runs.
     */
    public NetworkSecurityPolicy() {
        this.$$robo$init();
        callConstructor(this);
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    /**
     * On first use, links slot 0 through the shared bootstrap with the name "__constructor__",
     * constructorType, constructorHandle and 0. invokeExact needs the target to be exactly
     * (NetworkSecurityPolicy)void.
     */
    private static void callConstructor(final NetworkSecurityPolicy networkSecurityPolicy) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(networkSecurityPolicy);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Keeps a static handle to InvokeDynamicSupport.bootstrap in slot 1. Reflective failures are
     * turned into LinkageErrors by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * The same five-parameter shape is used to look up both bootstrap and bootstrapStatic.
     */
    private static MethodType bootstrapType() {
        Class<?>[] array = new Class<?>[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = MethodHandle.class;
        array[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, array);
    }
    
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { NetworkSecurityPolicy.class });
    }
    
    /**
     * findSpecial on the private no-argument method adds the receiver, giving
     * (NetworkSecurityPolicy)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(NetworkSecurityPolicy.class, "$$robo$$libcore_net_NetworkSecurityPolicy$__constructor__", constructorImplType(), NetworkSecurityPolicy.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[0]);
    }
    
    /**
     * Links slot 3 through bootstrapStatic with isCleartextType. invokeExact with no arguments and
     * a boolean cast requires the target to be exactly ()boolean, which Linkage.site checks before
     * the site is stored.
     */
    private static boolean callIsCleartextTrafficPermitted() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(staticBootstrapHandle(), MethodHandles.lookup(), "isCleartextTrafficPermitted", isCleartextType(), isCleartextImplHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact();
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Keeps the handle to InvokeDynamicSupport.bootstrapStatic in slot 4. Both static call sites
     * share it.
     */
    private static MethodHandle staticBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Serves as the call-site type and as the findStatic lookup type, because static handles have
     * no receiver to add.
     */
    private static MethodType isCleartextType() {
        return MethodType.methodType(Boolean.TYPE, new Class<?>[0]);
    }
    
    /**
     * Keeps the findStatic handle to the private getter in slot 5. Lookup failures are stored and
     * rethrown by get().
     */
    private static MethodHandle isCleartextImplHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(NetworkSecurityPolicy.class, "$$robo$$libcore_net_NetworkSecurityPolicy$isCleartextTrafficPermitted", isCleartextType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(5, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Links slot 6 through bootstrapStatic with setCleartextType. The target must be exactly
     * (boolean)void.
     */
    private static void callSetCleartextTrafficPermitted(final boolean permitted) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(staticBootstrapHandle(), MethodHandles.lookup(), "setCleartextTrafficPermitted", setCleartextType(), setCleartextImplHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(permitted);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType setCleartextType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { Boolean.TYPE });
    }
    
    /**
     * Keeps the findStatic handle to the private setter in slot 7.
     */
    private static MethodHandle setCleartextImplHandle() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, MethodHandles.lookup().findStatic(NetworkSecurityPolicy.class, "$$robo$$libcore_net_NetworkSecurityPolicy$setCleartextTrafficPermitted", setCleartextType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(7, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Links slot 8 through bootstrapInit with only a lookup, "initializing" and initType. The
     * target takes the instance and returns an Object.
     */
    private static Object callInit(final NetworkSecurityPolicy networkSecurityPolicy) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(networkSecurityPolicy);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Keeps the handle to InvokeDynamicSupport.bootstrapInit in slot 9.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(9, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(9, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType initBootstrapType() {
        Class<?>[] array = new Class<?>[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }
    
    private static MethodType initType() {
        Class<?>[] array = new Class<?>[1];
        array[0] = NetworkSecurityPolicy.class;
        return MethodType.methodType(Object.class, array);
    }
    
    // Holds each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage
    {
        /**
         * Ten slots, indexes 0 to 9, one for each lazily linked value used by the methods above.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet only fills an empty slot, so when threads link at the same time they all
         * get back the first value or error stored.
         */
        static Linkage keep(final int index, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return Linkage.cells.get(index);
        }
        
        /**
         * A stored error is rethrown on every use, so a failed link is not retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * A result that is not a CallSite, or that has a target type different from args[2],
         * raises a runtime exception. The catch below wraps it in a BootstrapMethodError, and
         * Errors pass through unchanged.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object site = methodHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the caller's MethodType, and the site must match it exactly for
                // invokeExact.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Uses an existing LinkageError cause as it is. Otherwise it maps the reflective exception
         * to the matching LinkageError subclass, with IncompatibleClassChangeError as the
         * fallback, and sets the cause to ex's cause or to ex.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return linkageError;
        }
        
        /**
         * T is inferred as RuntimeException at call sites and the cast is erased, so any
         * Throwable, checked ones included, is rethrown exactly as it is.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Sized 10 to cover indexes 0 to 9.
            cells = new AtomicReferenceArray<>(10);
        }
    }
}
