/*
 * Runnable that, when run, stops the owning ActionBarOverlayLayout's hide-offset animations and
 * animates its top action bar, and its bottom bar if present and not GONE, back to zero vertical
 * translation. run() does not call that body directly. invokeRun links a call site through
 * Robolectric's InvokeDynamicSupport.bootstrap on first use, caches it in Linkage slot 3 and
 * invokes its target, so whatever the bootstrap returns is what executes. The one-argument
 * constructor takes the same route to its empty body through slot 0, after $$robo$init has filled
 * __robo_data__ from the bootstrapInit site in slot 5. Linkage slots are static, so all instances
 * share the linked sites and any cached failure.
 */
package com.android.internal.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActionBarOverlayLayout$3 implements Runnable, ShadowedObject
{
    /**
     * Per-instance data from the bootstrapInit call site. It is set at most once by $$robo$init
     * and read back by $$robo$getData. Being transient, it is skipped by Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Owning layout whose action-bar views, animators and listeners run() reads and writes. The
     * constructor assigns it before the init and constructor call sites run.
     */
    ActionBarOverlayLayout mLayout;
    
    @Override
    public void run() {
        // Any throwable from the linked target, checked or not, leaves run() unchanged through
        // Linkage.pass.
        invokeRun(this);
    }
    
    private void __constructor__(final ActionBarOverlayLayout mLayout) {
        this.$$robo$$com_android_internal_widget_ActionBarOverlayLayout_3$__constructor__(mLayout);
    }
    
    /**
     * Order matters: the field is assigned first, then data is initialized, and only then does the
     * constructor call site run its target.
     */
    ActionBarOverlayLayout$3(final ActionBarOverlayLayout mLayout) {
        this.mLayout = mLayout;
        this.$$robo$init();
        invokeConstructor(this, mLayout);
    }

    /**
     * Links on the first call only, caching in slot 0. If linking throws a LinkageError, that
     * error is stored in the slot, so every later construction rethrows the same error instead of
     * retrying.
     */
    private static void invokeConstructor(ActionBarOverlayLayout$3 instance, ActionBarOverlayLayout mLayout) {
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                // Argument order (lookup, name, site type, target handle, 0) matches
                // bootstrapType, which puts the site type at args[2], where Linkage.site checks
                // it.
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError exception) {
                result = Linkage.keep(0, null, exception);
            }
        }
        try {
            CallSite site = (CallSite)result.get();
            MethodHandle handle = site.getTarget();
            // invokeExact requires the exact type (ActionBarOverlayLayout$3,
            // ActionBarOverlayLayout)void, which Linkage.site already checked against
            // constructorSiteType.
            handle.invokeExact(instance, mLayout);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves the static bootstrap method once into slot 1 and shares it between the constructor
     * and run sites. A ReflectiveOperationException is turned into a LinkageError, so both failure
     * kinds are cached and rethrown alike by get().
     */
    private static MethodHandle bootstrapHandle() {
        Linkage result = Linkage.cells.get(1);
        if (result == null) {
            try {
                result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError exception) {
                result = Linkage.keep(1, null, exception);
            }
        }
        return (MethodHandle)result.get();
    }

    /**
     * findStatic needs the exact declared signature: (Lookup, String, MethodType, MethodHandle,
     * int) returning CallSite.
     */
    private static MethodType bootstrapType() {
        MethodType methodType1 = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class);
        Class clazz1 = String.class;
        MethodType methodType2 = methodType1.appendParameterTypes(new Class[]{clazz1});
        Class clazz2 = MethodType.class;
        MethodType methodType3 = methodType2.appendParameterTypes(new Class[]{clazz2});
        Class clazz3 = MethodHandle.class;
        MethodType methodType4 = methodType3.appendParameterTypes(new Class[]{clazz3});
        Class clazz4 = Integer.TYPE;
        MethodType methodType5 = methodType4.appendParameterTypes(new Class[]{clazz4});
        return methodType5;
    }

    /**
     * The receiver comes first because the findSpecial handle in constructorHandle takes the
     * instance as an extra leading parameter.
     */
    private static MethodType constructorSiteType() {
        Class clazz1 = ActionBarOverlayLayout$3.class;
        MethodType methodType1 = MethodType.methodType(Void.TYPE, clazz1);
        Class clazz2 = ActionBarOverlayLayout.class;
        MethodType methodType2 = methodType1.appendParameterTypes(new Class[]{clazz2});
        return methodType2;
    }

    /**
     * With this class as the special caller, findSpecial turns the (ActionBarOverlayLayout)void
     * type from constructorType into a handle of type (ActionBarOverlayLayout$3,
     * ActionBarOverlayLayout)void, bound to this class's private body.
     */
    private static MethodHandle constructorHandle() {
        Linkage result = Linkage.cells.get(2);
        if (result == null) {
            try {
                result = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$3.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_3$__constructor__", constructorType(), ActionBarOverlayLayout$3.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError exception) {
                result = Linkage.keep(2, null, exception);
            }
        }
        return (MethodHandle)result.get();
    }

    private static MethodType constructorType() {
        Class clazz1 = Void.TYPE;
        MethodType methodType1 = MethodType.methodType(clazz1);
        Class clazz2 = ActionBarOverlayLayout.class;
        MethodType methodType2 = methodType1.appendParameterTypes(new Class[]{clazz2});
        return methodType2;
    }

    /**
     * Same lazy pattern as invokeConstructor, using slot 3 for the site and slot 4 for the private
     * run body passed to bootstrap.
     */
    private static void invokeRun(ActionBarOverlayLayout$3 instance) {
        Linkage result = Linkage.cells.get(3);
        if (result == null) {
            try {
                result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError exception) {
                result = Linkage.keep(3, null, exception);
            }
        }
        try {
            CallSite site = (CallSite)result.get();
            MethodHandle handle = site.getTarget();
            handle.invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runSiteType() {
        Class clazz = ActionBarOverlayLayout$3.class;
        MethodType methodType = MethodType.methodType(Void.TYPE, clazz);
        return methodType;
    }

    private static MethodHandle runHandle() {
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                result = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$3.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_3$run", runType(), ActionBarOverlayLayout$3.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError exception) {
                result = Linkage.keep(4, null, exception);
            }
        }
        return (MethodHandle)result.get();
    }

    private static MethodType runType() {
        Class clazz = Void.TYPE;
        MethodType methodType = MethodType.methodType(clazz);
        return methodType;
    }

    /**
     * Uses the separate bootstrapInit method (slot 6), which takes only lookup, name and type,
     * with no target handle or int. The value returned by the site's target becomes __robo_data__.
     */
    private static Object initData(ActionBarOverlayLayout$3 instance) {
        Linkage result = Linkage.cells.get(5);
        if (result == null) {
            try {
                result = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError exception) {
                result = Linkage.keep(5, null, exception);
            }
        }
        try {
            CallSite site = (CallSite)result.get();
            MethodHandle handle = site.getTarget();
            return (Object)handle.invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage result = Linkage.cells.get(6);
        if (result == null) {
            try {
                result = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError exception) {
                result = Linkage.keep(6, null, exception);
            }
        }
        return (MethodHandle)result.get();
    }

    private static MethodType bootstrapInitType() {
        MethodType methodType1 = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class);
        Class clazz1 = String.class;
        MethodType methodType2 = methodType1.appendParameterTypes(new Class[]{clazz1});
        Class clazz2 = MethodType.class;
        MethodType methodType3 = methodType2.appendParameterTypes(new Class[]{clazz2});
        return methodType3;
    }

    private static MethodType initSiteType() {
        Class clazz1 = ActionBarOverlayLayout$3.class;
        MethodType methodType1 = MethodType.methodType(Object.class, clazz1);
        return methodType1;
    }

    // Lazily linked call sites and method handles, cached per slot together with any linkage failure.
    private static final class Linkage {
        final static AtomicReferenceArray<Linkage> cells;
        final LinkageError error;
        final Object value;
        
        static {
            // Seven slots, 0 to 6: constructor site, bootstrap handle, constructor handle, run
            // site, run handle, init site, init bootstrap handle.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null lets the first writer win. Returning the stored entry rather
         * than the new one keeps racing threads consistent; for example, if two threads link slot
         * 3 at once, the loser discards its own site and uses the winner's.
         */
        static Linkage keep(final int i, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, linkageError));
            return Linkage.cells.get(i);
        }
        
        /**
         * A cached failure is thrown again on every access; a slot never holds both a value and an
         * error, since keep is only given one of them.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object site = methodHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested site type. A target of any other type gives
                // WrongMethodTypeException, which is wrapped as BootstrapMethodError.
                if (((CallSite)site).getTarget().type().equals(args[2])) {
                    return site;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Accepts only handles with at least two parameters whose first is Lookup. It calls the
         * handle and casts the result to the class in args[2]. Any other handle gets a
         * BootstrapMethodError with no cause.
         */
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            throw new BootstrapMethodError();
        }
        
        /**
         * Keeps an existing LinkageError cause as is. Otherwise the checks below choose an error
         * by exception type, with IncompatibleClassChangeError as the default. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                Throwable initCause = ex.getCause();
                if (ex.getCause() == null) {
                    initCause = ex;
                }
                linkageError.initCause(initCause);
            }
            return linkageError;
        }
        
        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
    /**
     * Only initializes data: mLayout stays null and the constructor call site is not invoked.
     */
    public ActionBarOverlayLayout$3() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check means a second call keeps the existing data instead of linking or
        // fetching it again.
        if (this.__robo_data__ == null)
            this.__robo_data__ = initData(this);
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    private final void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_3$run()
    {
        // Stops existing hide-offset animations before new animators are started and stored in the
        // layout's current-animator fields.
        this.mLayout.haltActionBarHideOffsetAnimations();
        // Translation 0 returns the top bar to its laid-out position. The animator is kept so
        // later calls can refer to it, and mTopAnimatorListener is notified of its progress.
        this.mLayout.mCurrentActionBarTopAnimator = this.mLayout.mActionBarTop.animate().translationY(0.0f).setListener(this.mLayout.mTopAnimatorListener);
        // The bottom bar is optional. When it is null or GONE, no animator starts and
        // mCurrentActionBarBottomAnimator keeps its previous value.
        if (this.mLayout.mActionBarBottom != null && this.mLayout.mActionBarBottom.getVisibility() != View.GONE) {
            this.mLayout.mCurrentActionBarBottomAnimator = this.mLayout.mActionBarBottom.animate().translationY(0.0f).setListener(this.mLayout.mBottomAnimatorListener);
        }
    }

    /**
     * Target of the constructor call site; mLayout has already been assigned by the constructor
     * before this runs.
     */
    private void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_3$__constructor__(final ActionBarOverlayLayout mLayout) {
    }
}
