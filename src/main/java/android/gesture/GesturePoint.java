/*
 * Holds one gesture sample (x, y and a timestamp) and can read one back from a data stream or copy
 * itself. The public constructor, deserialize and clone do no work themselves. Each forwards to a
 * static site method that, on first use, asks Robolectric's InvokeDynamicSupport bootstrap methods
 * for a CallSite aimed at the matching private $$robo$$ body, then invokes that site's target.
 * Every constructor first runs $$robo$init, which stores the result of the "initializing" site in
 * __robo_data__. Linked sites, handles and linking failures sit in ten shared Linkage cells, and
 * every later call reuses the first value stored in each cell.
 */
package android.gesture;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class GesturePoint implements ShadowedObject {
    /**
     * Public and mutable, with no range checks; any float, including NaN, is kept as given.
     */
    public float x;
    public float y;
    public long timestamp;

    /**
     * Target of the constructor call site; it only copies the three arguments into the fields.
     */
    private void $$robo$$android_gesture_GesturePoint$__constructor__(float x, float y, long timestamp) {    
        this.x = x;    
        this.y = y;    
        this.timestamp = timestamp;    
    }

    /**
     * Reads 16 bytes in order: two 4-byte floats then an 8-byte long, big-endian as
     * DataInputStream defines. A stream that ends early raises EOFException. The result is built
     * with the public constructor, so it also passes through the constructor and init sites.
     */
    private static final GesturePoint $$robo$$android_gesture_GesturePoint$deserialize(DataInputStream in)
            throws IOException {    
        float x = in.readFloat();    
        float y = in.readFloat();    
        long timeStamp = in.readLong();    
        return new GesturePoint(x, y, timeStamp);    
    }

    /**
     * The copy is made with the public constructor, so it gets its own __robo_data__ from
     * $$robo$init rather than sharing this object's.
     */
    private final Object $$robo$$android_gesture_GesturePoint$clone() {    
        return new GesturePoint(x, y, timestamp);    
    } 
    /**
     * deserialize and clone only forward to their static sites. clone overrides Object.clone
     * without calling super.clone, so no Cloneable check takes place.
     */
    private void __constructor__(float x, float y, long timestamp) {     $$robo$$android_gesture_GesturePoint$__constructor__(x, y, timestamp); }   static GesturePoint deserialize(DataInputStream stream) throws IOException { return deserializeSite(stream); }   @Override public Object clone() { return cloneSite(this); }
    /**
     * Transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * $$robo$init runs before constructSite, so __robo_data__ is already set when the fields are
     * assigned.
     */
    public GesturePoint(float x, float y, long timestamp) { $$robo$init(); constructSite(this, x, y, timestamp); }
    /**
     * Runs only the init step; x, y and timestamp stay at 0.
     */
    public GesturePoint() { $$robo$init(); }
    /**
     * The null check makes repeat calls keep the first value. If initSite returns null, the next
     * call tries again.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } }
    public Object $$robo$getData() { return __robo_data__; }
           
    /**
     * Cell 0 holds the constructor CallSite. If linking throws a LinkageError, that error is
     * cached, and every later construction rethrows it from get().
     */
    private static void constructSite(GesturePoint self, float x, float y, long timestamp) { 
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                // Bootstrap arguments are lookup, name, call type, target handle and 0. site()
                // rejects the result unless the target's type equals constructorType.
                linkage = Linkage.keep(0, Linkage.site(bootstrap, MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            // invokeExact needs the static call type to be exactly (GesturePoint, float, float,
            // long)void, which these argument types give.
            callSite.getTarget().invokeExact(self, x, y, timestamp);
        }
        catch (Throwable t) { throw Linkage.<RuntimeException>pass(t); }
    }
    /**
     * Cell 1 holds the instance bootstrap handle. The constructor and clone sites both use it.
     */
    private static MethodHandle bootstrapHandle() { Linkage linkage = Linkage.cells.get(1); if (linkage == null) { try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(1, null, e); } } return (MethodHandle) linkage.get(); }
    private static MethodType bootstrapType() { Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class}; return MethodType.methodType(CallSite.class, types); }
    private static MethodType constructorType() { Class<?>[] types = {GesturePoint.class, float.class, float.class, long.class}; return MethodType.methodType(void.class, types); }
    /**
     * findSpecial with GesturePoint as caller reaches the private body directly. The handle gains
     * a leading GesturePoint receiver, so its type becomes (GesturePoint, float, float, long)void,
     * matching constructorType.
     */
    private static MethodHandle constructorHandle() { Linkage linkage = Linkage.cells.get(2); if (linkage == null) { try { linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(GesturePoint.class, "$$robo$$android_gesture_GesturePoint$__constructor__", roboConstructorType(), GesturePoint.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(2, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(2, null, e); } } return (MethodHandle) linkage.get(); }
    private static MethodType roboConstructorType() { Class<?>[] types = {float.class, float.class, long.class}; return MethodType.methodType(void.class, types); }
    /**
     * Cell 3 holds this site. It links through bootstrapStatic because deserialize has no
     * receiver.
     */
    private static GesturePoint deserializeSite(DataInputStream stream) { 
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapStaticHandle();
                linkage = Linkage.keep(3, Linkage.site(bootstrap, MethodHandles.lookup(), "deserialize", deserializeType(), deserializeHandle(), Integer.valueOf(0)), null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            // The cast fixes the call type at (DataInputStream)GesturePoint for invokeExact. An
            // IOException from the stream leaves through pass unwrapped.
            return (GesturePoint) callSite.getTarget().invokeExact(stream);
        }
        catch (Throwable t) { throw Linkage.<RuntimeException>pass(t); }
    }
    private static MethodHandle bootstrapStaticHandle() { Linkage linkage = Linkage.cells.get(4); if (linkage == null) { try { linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(4, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(4, null, e); } } return (MethodHandle) linkage.get(); }
    private static MethodType deserializeType() { Class<?>[] types = {DataInputStream.class}; return MethodType.methodType(GesturePoint.class, types); }
    /**
     * Cell 5 holds a plain static handle of type (DataInputStream)GesturePoint.
     */
    private static MethodHandle deserializeHandle() { Linkage linkage = Linkage.cells.get(5); if (linkage == null) { try { linkage = Linkage.keep(5, MethodHandles.lookup().findStatic(GesturePoint.class, "$$robo$$android_gesture_GesturePoint$deserialize", deserializeType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(5, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(5, null, e); } } return (MethodHandle) linkage.get(); }
    /**
     * Cell 6 holds the clone site; its target comes from cell 7.
     */
    private static Object cloneSite(GesturePoint self) { 
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                linkage = Linkage.keep(6, Linkage.site(bootstrap, MethodHandles.lookup(), "clone", objectFromPointType(), cloneHandle(), Integer.valueOf(0)), null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            // The Object cast keeps the call type at (GesturePoint)Object; without it invokeExact
            // would see another return type and throw.
            return (Object) callSite.getTarget().invokeExact(self);
        }
        catch (Throwable t) { throw Linkage.<RuntimeException>pass(t); }
    }
    private static MethodType objectFromPointType() { Class<?>[] types = {GesturePoint.class}; return MethodType.methodType(Object.class, types); }
    /**
     * The bound receiver turns ()Object into (GesturePoint)Object, which equals
     * objectFromPointType as site() requires.
     */
    private static MethodHandle cloneHandle() { Linkage linkage = Linkage.cells.get(7); if (linkage == null) { try { linkage = Linkage.keep(7, MethodHandles.lookup().findSpecial(GesturePoint.class, "$$robo$$android_gesture_GesturePoint$clone", noArgObjectType(), GesturePoint.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(7, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(7, null, e); } } return (MethodHandle) linkage.get(); }
    private static MethodType noArgObjectType() { Class<?>[] types = {}; return MethodType.methodType(Object.class, types); }
    /**
     * Cell 8 holds this site. Unlike the others, it passes only lookup, name and type, with no
     * target handle or int.
     */
    private static Object initSite(GesturePoint self) { 
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = initHandle();
                linkage = Linkage.keep(8, Linkage.site(bootstrap, MethodHandles.lookup(), "initializing", objectFromPointType()), null);
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) linkage.get();
            return (Object) callSite.getTarget().invokeExact(self);
        }
        catch (Throwable t) { throw Linkage.<RuntimeException>pass(t); }
    }
    /**
     * Cell 9 holds the bootstrapInit handle, whose type is initBootstrapType.
     */
    private static MethodHandle initHandle() { Linkage linkage = Linkage.cells.get(9); if (linkage == null) { try { linkage = Linkage.keep(9, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(9, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(9, null, e); } } return (MethodHandle) linkage.get(); }
    private static MethodType initBootstrapType() { Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(CallSite.class, types); }
    // Lazily linked call sites and handles, one cell each; the first result or failure is kept.
    private static final class Linkage {
        /**
         * Cell slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 deserialize site, 4
         * bootstrapStatic, 5 deserialize body, 6 clone site, 7 clone body, 8 init site, 9
         * bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(10);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet only fills an empty slot, so the first stored result wins. A thread that
         * loses the race drops its own Linkage and returns the winner's.
         */
        static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
        /**
         * A failed cell throws the same error instance on every call, so linking is never retried.
         */
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * arguments[2] is the call type. The ClassCastException and WrongMethodTypeException are
         * thrown inside the try, so they end up wrapped in BootstrapMethodError, a LinkageError
         * that callers cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return site;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
         * cause is that exception. A LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
            if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
            if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * The unchecked cast lets any Throwable, checked or not, be rethrown unchanged. The
         * RuntimeException return type only lets callers write throw pass(t); the method never
         * returns.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
