/*
 * Reacts to data-change and invalidation notifications by keeping the adapter's array of per-row
 * RowScale animations sized to its service-target row count and then forwarding the notification
 * to the adapter. The public constructor and both notification methods do not run that logic
 * directly; each goes through a call site linked by Robolectric's InvokeDynamicSupport, which
 * receives the private $$robo$$ body as its handle. The nested Linkage class caches each linked
 * site, method handle or linking error in one slot of an 11-slot atomic array. The first call
 * links a slot and later calls reuse it, and a cached failure is rethrown on every use.
 * Construction assigns the fields, fills per-instance data through the initializing site, and only
 * then runs the constructor site.
 */
package com.android.internal.app;

import android.database.DataSetObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject so the per-instance data object can be read through $$robo$getData; of
 * the two reference fields, the notification bodies read only adapter.
 */
public class ChooserActivity$ChooserRowAdapter$1
        extends DataSetObserver implements ShadowedObject {

    /**
     * Set by $$robo$init only while still null, to whatever the initializing call site returns;
     * transient, so default Java serialization skips it.
     */
    public transient Object __robo_data__;
    ChooserActivity activity;
    /**
     * Assigned only by the two-argument constructor; the no-argument constructor leaves it null.
     */
    ChooserActivity.ChooserRowAdapter adapter;

    /**
     * Target of the constructor call site; the constructor has already assigned both fields before
     * constructorSite reaches this method.
     */
    private void $$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_1$__constructor__(ChooserActivity.ChooserRowAdapter adapter, ChooserActivity activity) {
    }

    /**
     * Keeps exactly one RowScale per service-target row. When the count changes, it copies the
     * overlapping prefix into a new array, cancels rows that disappeared, and creates and starts
     * rows that appeared. Example: 2 old rows and 4 now copies 2, then creates and starts rows 2
     * and 3; 4 old and 1 now copies 1 and cancels rows 1 to 3.
     */
    private final void $$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_1$onChanged() {
        super.onChanged();
        // Read once so every step below sizes against the same count.
        final int rcount = adapter.getServiceTargetRowCount();
        // Null means no array has been built yet; an unchanged length skips the rebuild, so
        // running animations are left untouched.
        if (adapter.mServiceTargetScale == null
                || adapter.mServiceTargetScale.length != rcount) {
            final ChooserActivity.RowScale[] old = adapter.mServiceTargetScale;
            // Treating a missing array as zero rows lets the loops below handle the first call:
            // nothing is cancelled and every row is created.
            final int oldRCount = old != null ? old.length : 0;
            adapter.mServiceTargetScale = new ChooserActivity.RowScale[rcount];
            // With rcount 0 the new array is empty, and with no old array there is nothing to
            // copy; min(old.length, rcount) keeps the copy inside both arrays.
            if (old != null && rcount > 0) {
                // Goes through the arraycopy call site; the copied prefix keeps the existing
                // RowScale objects, so their animations carry on without restarting.
                arraycopySite(old, 0, adapter.mServiceTargetScale, 0,
                    Math.min(old.length, rcount));
            }
            // Runs only when rows shrank; these RowScale objects were not copied into the new
            // array, so their animations are cancelled here.
            for (int i = rcount; i < oldRCount; i++) {
                old[i].cancelAnimation();
            }
            // Each new row animates from 0 to 1 with the adapter's interpolator; every new slot is
            // filled before the next loop starts any animation.
            for (int i = oldRCount; i < rcount; i++) {
                ChooserActivity.RowScale rs = new ChooserActivity.RowScale(adapter, 0.f, 1.f)
                    .setInterpolator(adapter.mInterpolator);
                adapter.mServiceTargetScale[i] = rs;
            }
            for (int i = oldRCount; i < rcount; i++) {
                adapter.mServiceTargetScale[i].startAnimation();
            }
        }
        // Forwarded whether or not the array was rebuilt, so the adapter's own observers are
        // notified on every change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Forwards invalidation first, then cancels every row animation; the null check covers an
     * invalidation that arrives before any onChanged built the array.
     */
    private final void $$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_1$onInvalidated() {
        super.onInvalidated();
        adapter.notifyDataSetInvalidated();
        if (adapter.mServiceTargetScale != null) {
            for (ChooserActivity.RowScale rs : adapter.mServiceTargetScale) {
                rs.cancelAnimation();
            }
        }
    }

    private void __constructor__(ChooserActivity.ChooserRowAdapter adapter, ChooserActivity activity) {
        $$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_1$__constructor__(adapter, activity);
    }

    /**
     * Both fields are set right after the super call so they are available to the initialization
     * that follows.
     */
    ChooserActivity$ChooserRowAdapter$1(ChooserActivity.ChooserRowAdapter adapter, ChooserActivity activity) {
        super();
        this.adapter = adapter;
        this.activity = activity;
        // Runs before constructorSite, so __robo_data__ is already filled when the constructor
        // target runs.
        $$robo$init();
        constructorSite(this, adapter, activity);
    }

    @Override
    public void onChanged() {
        // The call site is built by InvokeDynamicSupport.bootstrap with the private onChanged body
        // as its handle, so the bootstrap decides what actually runs.
        onChangedSite(this);
    }

    @Override
    public void onInvalidated() {
        // Same routing as onChanged, through its own cell with the private onInvalidated body as
        // the handle.
        onInvalidatedSite(this);
    }

    /**
     * Skips constructorSite and leaves both reference fields null; only the per-instance data is
     * initialized.
     */
    public ChooserActivity$ChooserRowAdapter$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first non-null data across repeated calls.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 is linked on first use by calling bootstrapIntrinsic with the name arraycopy, the
     * signature and the class name java.lang.System. invokeExact then needs the static argument
     * types to match arraycopyType exactly, or it throws WrongMethodTypeException.
     */
    private static void arraycopySite(Object src, int srcPos, Object dest, int destPos, int length) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(0);
        if (linkage == null) {
            try {
                // A LinkageError raised while linking is stored in the cell, so later calls
                // rethrow that same error instead of retrying.
                linkage = Linkage.keep(0, Linkage.site(bootstrapIntrinsicHandle(), MethodHandles.lookup(), "arraycopy",
                                                       arraycopyType(), "java.lang.System"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(src, srcPos, dest, destPos, length);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, checked or not, without wrapping; because it
            // always throws, the throw keyword is never reached through a normal return.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 is resolved with findStatic. Lookup failures are converted by failure and cached, so
     * linkage.get rethrows them on this call and on every later one.
     */
    private static MethodHandle bootstrapIntrinsicHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapIntrinsic",
                                                                             bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Must match bootstrapIntrinsic's declared parameters and CallSite return type, or findStatic
     * fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameterArray = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType arraycopyType() {
        Class<?>[] parameterArray = { Object.class, int.class, Object.class, int.class, int.class };
        return MethodType.methodType(void.class, parameterArray);
    }

    /**
     * Cell 2: the bootstrap receives the name __constructor__, the (instance, adapter,
     * activity)void type, the private constructor body's handle and the int 0.
     */
    private static void constructorSite(ChooserActivity$ChooserRowAdapter$1 instance, ChooserActivity.ChooserRowAdapter adapter, ChooserActivity activity) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(2);
        if (linkage == null) {
            try {
                // bootstrapSiteHandle and constructorHandle are evaluated first as arguments, so a
                // cached error from either surfaces here as a LinkageError and is stored in cell 2
                // as well.
                linkage = Linkage.keep(2, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "__constructor__",
                                                       constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, adapter, activity);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by constructorSite, onChangedSite and onInvalidatedSite, so cell 3 is linked at most
     * once for all three.
     */
    private static MethodHandle bootstrapSiteHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                                                                             bootstrapSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapSiteType() {
        final Class<?>[] parameterArray = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    /**
     * The receiver comes first because findSpecial returns a handle whose type has the receiver
     * prepended to the private method's own parameters.
     */
    private static MethodType constructorType() {
        final Class<?>[] parameterArray = { ChooserActivity$ChooserRowAdapter$1.class, ChooserActivity.ChooserRowAdapter.class, ChooserActivity.class };
        return MethodType.methodType(void.class, parameterArray);
    }

    /**
     * findSpecial with this class as special caller binds the private method without virtual
     * dispatch. That works because MethodHandles.lookup() here is created inside this class and so
     * has private access.
     */
    private static MethodHandle constructorHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChooserActivity$ChooserRowAdapter$1.class,
                                                                              "$$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_1$__constructor__",
                                                                              constructorImplType(), ChooserActivity$ChooserRowAdapter$1.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * The private body's own parameters without the receiver, as findSpecial expects; its result
     * type gains the receiver.
     */
    private static MethodType constructorImplType() {
        final Class<?>[] parameterArray = { ChooserActivity.ChooserRowAdapter.class, ChooserActivity.class };
        return MethodType.methodType(void.class, parameterArray);
    }

    /**
     * Cell 5, linked the same way as constructorSite but with the name onChanged, selfVoidType and
     * the private onChanged handle.
     */
    private static void onChangedSite(ChooserActivity$ChooserRowAdapter$1 instance) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "onChanged",
                                                       selfVoidType(), onChangedHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Void.TYPE is the same Class object as void.class, so this equals the (instance)void type of
     * the handles found with noArgVoidType.
     */
    private static MethodType selfVoidType() {
        final Class<?>[] parameterArray = { ChooserActivity$ChooserRowAdapter$1.class };
        return MethodType.methodType(Void.TYPE, parameterArray);
    }

    private static MethodHandle onChangedHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ChooserActivity$ChooserRowAdapter$1.class,
                                                                              "$$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_1$onChanged",
                                                                              noArgVoidType(), ChooserActivity$ChooserRowAdapter$1.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] parameterArray = {};
        return MethodType.methodType(void.class, parameterArray);
    }

    /**
     * Cell 7, mirroring onChangedSite with the name onInvalidated and the private onInvalidated
     * handle.
     */
    private static void onInvalidatedSite(ChooserActivity$ChooserRowAdapter$1 instance) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "onInvalidated",
                                                       selfVoidType(), onInvalidatedHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle onInvalidatedHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(ChooserActivity$ChooserRowAdapter$1.class,
                                                                              "$$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_1$onInvalidated",
                                                                              noArgVoidType(), ChooserActivity$ChooserRowAdapter$1.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cell 9 uses bootstrapInit, which takes only lookup, name and type. The target returns
     * Object, and invokeExact needs the explicit (Object) cast to match initializingType.
     */
    private static Object initializingSite(ChooserActivity$ChooserRowAdapter$1 instance) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                                        initializingType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10, resolved like the other bootstrap handles, with failures cached as LinkageErrors.
     */
    private static MethodHandle bootstrapInitHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                                                              bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        final Class<?>[] parameterArray = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType initializingType() {
        Class<?>[] parameterArray = { ChooserActivity$ChooserRowAdapter$1.class };
        return MethodType.methodType(Object.class, parameterArray);
    }

    /** Lazily linked call sites and method handles, one cell per site. */
    private static final class Linkage {

        /**
         * 11 slots, indices 0 to 10. Each linking method above owns one fixed index, and no two
         * methods may share an index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first Linkage stored for an index; if another thread got
         * there first, its entry is returned instead, so all threads share one site or one error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error on every use; otherwise returns the linked object, which callers
         * cast to CallSite or MethodHandle depending on the cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments. Errors pass through unchanged, and any
         * other Throwable is wrapped in BootstrapMethodError, a LinkageError that callers can
         * cache.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // ClassCastException is not an Error, so the catch below wraps it in
                // BootstrapMethodError.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // args[2] is the MethodType the caller passed, so a site whose target type differs
                // is rejected at link time rather than failing later in invokeExact.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable unexpected) {
                throw new BootstrapMethodError(unexpected);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable unexpected) {
                throw new BootstrapMethodError(unexpected);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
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

            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The cast to T is unchecked and erased, so the original Throwable is thrown without
         * wrapping; the RuntimeException return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
