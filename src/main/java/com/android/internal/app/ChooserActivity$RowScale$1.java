/*
 * Exposes ChooserActivity.RowScale's mScale as a FloatProperty: get boxes the current scale, and
 * setValue stores a new one and tells the row's adapter that its data changed so bound views
 * refresh. As in the other class, the constructor, setValue, get and $$robo$init each go through a
 * static helper that links a CallSite once through Robolectric's InvokeDynamicSupport and then
 * invokes it, and the sites target the private $$robo$$-prefixed methods. Nine Linkage cells,
 * indexes 0 to 8, cache the sites, the handles and any linking error, with one extra site and
 * handle pair for get.
 */
package com.android.internal.app;

import android.util.FloatProperty;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ChooserActivity$RowScale$1 extends FloatProperty<ChooserActivity.RowScale> implements ShadowedObject {
    /**
     * Filled at most once per instance from the "initializing" call site by $$robo$init and
     * returned by $$robo$getData; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Empty target of constructorHandle; the property name already reached FloatProperty through
     * super(name) in the Java constructor.
     */
    private void $$robo$$com_android_internal_app_ChooserActivity_RowScale_1$__constructor__(final String name) {
    }

    /**
     * mScale is written before notifyDataSetChanged, so views rebound after the notification read
     * the new value; no range check is made, so any float, negative or NaN included, is stored as
     * given.
     */
    private final void $$robo$$com_android_internal_app_ChooserActivity_RowScale_1$setValue(final ChooserActivity.RowScale rowScale, final float value) {
        rowScale.mScale = value;
        rowScale.mAdapter.notifyDataSetChanged();
    }

    /**
     * Autoboxes the primitive mScale, so the result is never null; for a row whose scale is 0.5f
     * it returns Float 0.5.
     */
    private final Float $$robo$$com_android_internal_app_ChooserActivity_RowScale_1$get(final ChooserActivity.RowScale rowScale) {
        return rowScale.mScale;
    }

    private void __constructor__(final String name) {
        $$robo$$com_android_internal_app_ChooserActivity_RowScale_1$__constructor__(name);
    }

    /**
     * Java requires super(name) first; $$robo$init then sets up __robo_data__ before the
     * constructor call site is linked and invoked.
     */
    ChooserActivity$RowScale$1(final String name) {
        super(name);
        this.$$robo$init();
        callConstructor(this, name);
    }

    @Override
    public void setValue(final ChooserActivity.RowScale rowScale, final float value) {
        callSetValue(this, rowScale, value);
    }

    @Override
    public Float get(final ChooserActivity.RowScale rowScale) {
        return callGet(this, rowScale);
    }

    /**
     * Only sets up __robo_data__; the constructor call site is never invoked from here.
     */
    public ChooserActivity$RowScale$1() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches the constructor site, bootstrapped with "__constructor__", constructorType,
     * constructorHandle and the int 0; a LinkageError is cached and rethrown by every later call.
     */
    private static void callConstructor(final ChooserActivity$RowScale$1 self, final String name) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self, name);
        }
        catch (Throwable throwable) {
            // Rethrows the target's throwable unchanged; the throw keyword only satisfies the
            // compiler.
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Cell 1 caches InvokeDynamicSupport.bootstrap, which the constructor, setValue and get sites
     * all share; only the "initializing" site uses another bootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
    }
    
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[] { ChooserActivity$RowScale$1.class, String.class });
    }
    
    /**
     * Cell 2 caches a findSpecial handle to the private constructor method; the prepended receiver
     * turns (String)void into (self, String)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChooserActivity$RowScale$1.class, "$$robo$$com_android_internal_app_ChooserActivity_RowScale_1$__constructor__", shadowConstructorType(), ChooserActivity$RowScale$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType shadowConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class[] { String.class });
    }

    /**
     * Cell 3 caches the setValue site with type (self, RowScale, float)void, linked and invoked
     * the same way as callConstructor.
     */
    private static void callSetValue(final ChooserActivity$RowScale$1 self, final ChooserActivity.RowScale rowScale, final float value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueType(), setValueHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self, rowScale, value);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    private static MethodType setValueType() {
        return MethodType.methodType(Void.TYPE, new Class[] { ChooserActivity$RowScale$1.class, ChooserActivity.RowScale.class, Float.TYPE });
    }
    
    /**
     * Cell 4 caches the findSpecial handle to the setValue body, which calls this class's private
     * method with no virtual dispatch.
     */
    private static MethodHandle setValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChooserActivity$RowScale$1.class, "$$robo$$com_android_internal_app_ChooserActivity_RowScale_1$setValue", shadowSetValueType(), ChooserActivity$RowScale$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType shadowSetValueType() {
        return MethodType.methodType(Void.TYPE, new Class[] { ChooserActivity.RowScale.class, Float.TYPE });
    }
    
    /**
     * Cell 5 caches the get site; the (Float) cast sets invokeExact's expected return type, which
     * must equal the Float return in getCallType or the call fails.
     */
    private static Float callGet(final ChooserActivity$RowScale$1 self, final ChooserActivity.RowScale rowScale) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getCallType(), getHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Float)((CallSite)linked.get()).getTarget().invokeExact(self, rowScale);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    private static MethodType getCallType() {
        return MethodType.methodType(Float.class, new Class[] { ChooserActivity$RowScale$1.class, ChooserActivity.RowScale.class });
    }
    
    /**
     * Cell 6 caches the findSpecial handle to the get body, typed (self, RowScale)Float once the
     * receiver is prepended.
     */
    private static MethodHandle getHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ChooserActivity$RowScale$1.class, "$$robo$$com_android_internal_app_ChooserActivity_RowScale_1$get", shadowGetType(), ChooserActivity$RowScale$1.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType shadowGetType() {
        return MethodType.methodType(Float.class, new Class[] { ChooserActivity.RowScale.class });
    }
    
    /**
     * Cell 7 caches the "initializing" site, linked through bootstrapInit with only lookup, name
     * and type; its Object result becomes __robo_data__.
     */
    private static Object callInitializing(final ChooserActivity$RowScale$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 8 caches the bootstrapInit handle; a reflective failure is turned into a LinkageError
     * and cached.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[] { ChooserActivity$RowScale$1.class });
    }
    
    // Lazily linked call sites and method handles, cached once per cell.
    private static final class Linkage
    {
        /**
         * Nine slots, indexes 0 to 8; null means not yet linked, and once filled a slot keeps its
         * value.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Only the first Linkage stored in a slot is kept; a thread that loses a race reads back
         * and uses the winner's entry.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }
        
        /**
         * A stored error is thrown on every access, so linking is never retried after a failure.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Requires the bootstrap result to be a CallSite whose target type equals the requested
         * type in args[2], so invokeExact cannot later fail on a mismatch; non-Error throwables
         * are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrapHandle, final Object... args) {
            try {
                final Object site = bootstrapHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
        
        /**
         * Rejects a bootstrap handle that takes fewer than two parameters or lacks a leading
         * Lookup, then converts the bootstrap's result to the class in args[2] through an identity
         * handle.
         */
        static Object constant(final MethodHandle mh, final Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(mh.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned unchanged; otherwise the matched subtype of reflective
         * exception picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, else
         * IncompatibleClassChangeError, and the cause is set to the exception's own cause, or to
         * the exception itself if it has none.
         */
        static LinkageError failure(final ReflectiveOperationException inner) {
            if (inner.getCause() instanceof LinkageError) {
                return (LinkageError)inner.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(inner.getMessage());
            if (inner instanceof IllegalAccessException) {
                err = new IllegalAccessError(inner.getMessage());
            }
            if (inner instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(inner.getMessage());
            }
            if (inner instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(inner.getMessage());
            }
            err.initCause((inner.getCause() == null) ? inner : inner.getCause());
            return err;
        }
        
        /**
         * The cast to T is erased, so t is thrown as is, checked or not, with no throws clause
         * needed by the caller.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Nine cells, covering indexes 0 to 8; every index above must stay below this size.
            cells = new AtomicReferenceArray<Linkage>(9);
        }
    }
}
