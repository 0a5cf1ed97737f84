/*
 * Handles a dialog button press for a DumpHeapActivity by scheduling deletion of the heap dump,
 * offering the dump for sharing through a send chooser, and finishing the activity. The public
 * constructor and onClick do not run their bodies directly. Each forwards to a call site that
 * Robolectric's InvokeDynamicSupport bootstraps, whose target is the matching private $$robo$$
 * method. The nested Linkage class caches each handle and call site, or the error from linking it,
 * in a static seven-slot array used by every instance. The one-argument constructor assigns the
 * activity and loads instance data before it runs the constructor site.
 */
package com.android.internal.app;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.ShadowedObject;

public class DumpHeapActivity$2 implements DialogInterface.OnClickListener, ShadowedObject {
    
    /**
     * The activity that the click works on. It is assigned only by the one-argument constructor;
     * the no-argument form leaves it null.
     */
    DumpHeapActivity activity;
    
    /**
     * Does nothing itself. The caller has already stored the activity before the constructor site
     * leads here.
     */
    private void $$robo$$com_android_internal_app_DumpHeapActivity_2$__constructor__(DumpHeapActivity dumpHeapActivity) {}

    private void __constructor__(DumpHeapActivity dumpHeapActivity) {
        $$robo$$com_android_internal_app_DumpHeapActivity_2$__constructor__(dumpHeapActivity);
    }

    
    /**
     * Runs only through onClickSite's call site. Every step below goes through the activity, so it
     * must be non-null.
     */
    private final void $$robo$$com_android_internal_app_DumpHeapActivity_2$onClick(DialogInterface dialog, int which) {
        activity.mHandled = true;
        // Scheduled before the share chooser starts, then the activity is finished at the end.
        activity.scheduleDelete();
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        // Wraps JAVA_URI in a clip labelled "Heap Dump". The content resolver lets ClipData work
        // out the clip's MIME types.
        android.content.ClipData clip = android.content.ClipData.newUri(activity.getContentResolver(),
                "Heap Dump", com.android.internal.app.DumpHeapActivity.JAVA_URI);
        intent.setClipData(clip);
        // Grants the receiving app read access to the URI carried in the clip.
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Takes the first MIME type the clip description lists; the clip built above holds a
        // single URI.
        intent.setType(clip.getDescription().getMimeType(0));
        // The same URI is also put in EXTRA_STREAM as well as in the clip data.
        intent.putExtra(android.content.Intent.EXTRA_STREAM, com.android.internal.app.DumpHeapActivity.JAVA_URI);
        // The chooser's title comes from the dump_heap_title string resource on the activity.
        activity.startActivity(android.content.Intent.createChooser(intent, activity.getText(com.android.internal.R.string.dump_heap_title)));
        activity.finish();
    }

    /**
     * Instance data from the init call site; null until $$robo$init gets a non-null value.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Only a null field triggers a fetch, so the first non-null result is kept and a null result
     * is asked for again on the next call.
     */
    protected void $$robo$init() {
        /* fetch the instance data once, on first use */
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Only loads instance data; the activity field and the constructor site are both left
     * untouched.
     */
    public DumpHeapActivity$2() {
        $$robo$init();
    }

    /**
     * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 onClick site,
     * 4 onClick body handle, 5 init site, 6 init bootstrap handle.
     */
    private static final class Linkage {
        /**
         * One static array per class, so a slot filled by one instance serves every later
         * instance; its length 7 matches slots 0 to 6.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final java.lang.LinkageError error;
    
        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        /**
         * Only the first compareAndSet into an empty slot succeeds. Every caller returns whatever
         * the slot then holds, so racing threads agree on one outcome.
         */
        static Linkage keep(int index, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
    
        /**
         * Returns the cached value or rethrows the cached error. Because a failure is cached too,
         * a link that failed once fails the same way on every later call.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
    
        /**
         * For constructorSite the args are lookup, "__constructor__", constructorType(),
         * constructorHandle() and 0, so the site's target type must be (DumpHeapActivity$2,
         * DumpHeapActivity)void.
         */
        static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                Object ret = bsm.invokeWithArguments(args);
                if (!(ret instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // args[2] is the MethodType passed after the lookup and the name. A site whose
                // target type differs would make invokeExact fail later, so it is rejected here.
                if (!((java.lang.invoke.CallSite)ret).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return ret;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }
    
        static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // is then cast through identity to the class in args[2].
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2])
                        .invoke(bsm.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }
    
        /**
         * A LinkageError found as the cause is reused directly. Otherwise
         * IncompatibleClassChangeError is the default, replaced by the matching error for access,
         * missing method or missing field failures. The new error's cause is the inner cause if
         * there is one, else the exception itself.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)cause.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
    
        /**
         * Rethrows any throwable unchanged, including checked ones, by an unchecked generic cast.
         * The RuntimeException return type exists only so callers can write throw in front of it.
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * The order matters: the field is set, then data is loaded, then the constructor site runs the
     * private body.
     */
    DumpHeapActivity$2(DumpHeapActivity dumpHeapActivity) {
        this.activity = dumpHeapActivity;
        $$robo$init();
        constructorSite(this, dumpHeapActivity);
    }

    /**
     * On first use it builds slot 0 from the shared bootstrap handle and the private constructor
     * body handle. A LinkageError raised while linking is cached in place of the site.
     */
    private static void constructorSite(com.android.internal.app.DumpHeapActivity$2 self, com.android.internal.app.DumpHeapActivity dumpHeapActivity) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                    null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact is matched on the static types self and dumpHeapActivity, which must equal
        // the site type checked in Linkage.site.
        try {
            ((java.lang.invoke.CallSite)linkage.get())
                .getTarget()
                .invokeExact(self, dumpHeapActivity);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * The receiver is listed first so the type lines up with the invokeExact call.
     */
    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] args = {/* p0: */ DumpHeapActivity$2.class, /* p1: */ DumpHeapActivity.class};
        return java.lang.invoke.MethodType.methodType(void.class, args);
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap, which is reused for both the constructor and
     * onClick sites.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                    null);
            } catch (java.lang.ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    /**
     * Gives lookup, name, site type, target handle and an int, in the order the site callers pass
     * them.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] args = {
            /* p0: */ MethodHandles.Lookup.class,
            /* p1: */ String.class,
            /* p2: */ MethodType.class,
            /* p3: */ MethodHandle.class,
            /* p4: */ int.class
        };
        return java.lang.invoke.MethodType.methodType(CallSite.class, args);
    }

    /**
     * findSpecial, with this class as caller, binds the private body without virtual dispatch. The
     * returned handle's type puts the receiver first, matching constructorType().
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    2,
                    MethodHandles.lookup().findSpecial(
                        DumpHeapActivity$2.class,
                        "$$robo$$com_android_internal_app_DumpHeapActivity_2$__constructor__",
                        constructorHandleType(),
                        DumpHeapActivity$2.class),
                    null);
            } catch (java.lang.ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    /**
     * Leaves out the receiver, which findSpecial prepends.
     */
    private static java.lang.invoke.MethodType constructorHandleType() {
        Class<?>[] args = {/* p0: */ DumpHeapActivity.class};
        return java.lang.invoke.MethodType.methodType(void.class, args);
    }

    /**
     * Every click goes through the call site rather than calling the body directly.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        onClickSite(this, dialog, which);
    }

    /**
     * Builds slot 3 on first use with the name "onClick", onClickType() and the private onClick
     * handle. Later clicks reuse the cached site or rethrow its cached error.
     */
    private static void onClickSite(com.android.internal.app.DumpHeapActivity$2 self, android.content.DialogInterface dialog, int which) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0),
                    null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite)linkage.get())
                .getTarget()
                .invokeExact(self, dialog, which);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodType onClickType() {
        Class<?>[] args = {/* p0: */ DumpHeapActivity$2.class, /* p1: */ DialogInterface.class, /* p2: */ int.class};
        return java.lang.invoke.MethodType.methodType(void.class, args);
    }

    private static java.lang.invoke.MethodHandle onClickHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    4,
                    MethodHandles.lookup().findSpecial(
                        DumpHeapActivity$2.class,
                        "$$robo$$com_android_internal_app_DumpHeapActivity_2$onClick",
                        onClickHandleType(),
                        DumpHeapActivity$2.class),
                    null);
            } catch (java.lang.ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    private static java.lang.invoke.MethodType onClickHandleType() {
        Class<?>[] args = {/* p0: */ DialogInterface.class, /* p1: */ int.class};
        return java.lang.invoke.MethodType.methodType(void.class, args);
    }

    /**
     * Uses bootstrapInit from slot 6 rather than the shared bootstrap, passing only lookup, the
     * name "initializing" and initType(), without a target handle or int.
     */
    private static java.lang.Object initSite(com.android.internal.app.DumpHeapActivity$2 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    5,
                    Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                    null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        // The explicit Object cast makes the invokeExact return type match initType(); without it
        // the exact call would fail on a type mismatch.
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite)linkage.get())
                .getTarget()
                .invokeExact(self);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Kept in a slot of its own, so a failed lookup here does not affect slot 1's bootstrap.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                    6,
                    MethodHandles.lookup().findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()),
                    null);
            } catch (java.lang.ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)linkage.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] args = {/* p0: */ MethodHandles.Lookup.class, /* p1: */ String.class, /* p2: */ MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args);
    }

    /**
     * The single parameter is the instance and the result is Object; this type is what
     * Linkage.site checks the init site's target against.
     */
    private static java.lang.invoke.MethodType initType() {
        Class<?>[] args = {/* p0: */ DumpHeapActivity$2.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
    }
}
