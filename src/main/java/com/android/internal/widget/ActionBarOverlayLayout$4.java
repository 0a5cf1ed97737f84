/*
 * Runnable that, when run, halts the owning layout's hide-offset animations and slides the top
 * action bar up by its own height and the bottom bar, if present and not GONE, down by its height,
 * moving both off their laid-out positions. run() and the one-argument constructor both go through
 * call sites linked lazily by Robolectric's InvokeDynamicSupport.bootstrap. Each site is kept in a
 * static Linkage slot, 3 for run and 0 for the constructor, and invoked through its target. Before
 * the constructor site runs, $$robo$init obtains __robo_data__ from a bootstrapInit site in slot
 * 5. All instances share the static slots, including any cached linkage error.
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

public class ActionBarOverlayLayout$4 implements Runnable, ShadowedObject
{
    /**
     * Per-instance data from the init call site, set at most once and returned by $$robo$getData.
     * Being transient, it is left out of serialized state.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Layout whose bars, animators and listeners run() drives. It is assigned before any call site
     * runs in the constructor.
     */
    ActionBarOverlayLayout mLayout;
    
    @Override
    public void run() {
        // Goes through the linked run site, so a throwable from the bootstrap's target reaches the
        // caller unwrapped through Linkage.pass.
        invokeRun(this);
    }
    
    private void __constructor__(final ActionBarOverlayLayout mLayout) {
        this.$$robo$$com_android_internal_widget_ActionBarOverlayLayout_4$__constructor__(mLayout);
    }
    
    /**
     * Field, then data, then the constructor site; the site's target therefore sees a fully
     * initialized instance.
     */
    ActionBarOverlayLayout$4(final ActionBarOverlayLayout mLayout) {
        this.mLayout = mLayout;
        this.$$robo$init();
        invokeConstructor(this, mLayout);
    }

    /**
     * Slot 0 is linked once. A LinkageError raised while linking is stored there, so later
     * constructions fail with that same error without trying to link again.
     */
    private static void invokeConstructor(ActionBarOverlayLayout$4 instance, ActionBarOverlayLayout mLayout) {
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                // Passed in the order bootstrapType declares: lookup, site name, site type, target
                // handle, int 0. The site type therefore sits at args[2].
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError exception) {
                result = Linkage.keep(0, null, exception);
            }
        }
        try {
            CallSite site = (CallSite)result.get();
            MethodHandle handle = site.getTarget();
            // invokeExact only works because Linkage.site has checked that the target type equals
            // constructorSiteType exactly.
            handle.invokeExact(instance, mLayout);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap method shared by the constructor and run sites. failure()
     * converts a reflective lookup error into a LinkageError so it can be cached like any other
     * failure.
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
     * Must equal bootstrap's declared signature for findStatic to succeed: (Lookup, String,
     * MethodType, MethodHandle, int) returning CallSite.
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
     * The leading ActionBarOverlayLayout$4 parameter is the receiver that findSpecial adds to
     * constructorType.
     */
    private static MethodType constructorSiteType() {
        Class clazz1 = ActionBarOverlayLayout$4.class;
        MethodType methodType1 = MethodType.methodType(Void.TYPE, clazz1);
        Class clazz2 = ActionBarOverlayLayout.class;
        MethodType methodType2 = methodType1.appendParameterTypes(new Class[]{clazz2});
        return methodType2;
    }

    /**
     * Resolves the private constructor body in slot 2. Using this class as the special caller
     * gives a handle of type (ActionBarOverlayLayout$4, ActionBarOverlayLayout)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage result = Linkage.cells.get(2);
        if (result == null) {
            try {
                result = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$4.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_4$__constructor__", constructorType(), ActionBarOverlayLayout$4.class), null);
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
     * Same linking pattern as invokeConstructor, with slot 3 for the site and slot 4 for the
     * private run body.
     */
    private static void invokeRun(ActionBarOverlayLayout$4 instance) {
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
        Class clazz = ActionBarOverlayLayout$4.class;
        MethodType methodType = MethodType.methodType(Void.TYPE, clazz);
        return methodType;
    }

    private static MethodHandle runHandle() {
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                result = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$4.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_4$run", runType(), ActionBarOverlayLayout$4.class), null);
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
     * The init site is bootstrapped by bootstrapInit with only lookup, "initializing" and the site
     * type. Its target maps the instance to the object stored in __robo_data__.
     */
    private static Object initData(ActionBarOverlayLayout$4 instance) {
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
        Class clazz1 = ActionBarOverlayLayout$4.class;
        MethodType methodType1 = MethodType.methodType(Object.class, clazz1);
        return methodType1;
    }

    // Lazily linked call sites and method handles, cached per slot together with any linkage failure.
    private static final class Linkage {
        final static AtomicReferenceArray<Linkage> cells;
        final LinkageError error;
        final Object value;
        
        static {
            // One slot per cached item, indexes 0 to 6, as used by the methods above.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Only the first compareAndSet into an empty slot stores anything. Every caller gets the
         * stored entry back, so threads that race to link the same slot all end up with one shared
         * site or error.
         */
        static Linkage keep(final int i, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, linkageError));
            return Linkage.cells.get(i);
        }
        
        /**
         * Rethrows the stored LinkageError on every call. An entry holds either a value or an
         * error, never both.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * The result must be a CallSite whose target type equals args[2]. Any non-Error throwable
         * becomes BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object site = methodHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
        
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // identity on the class in args[2] casts the bootstrap result to that class,
                    // so a result of another type fails.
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
         * An existing LinkageError cause is returned unchanged. Otherwise each later matching
         * check replaces the IncompatibleClassChangeError default. For example, an
         * IllegalAccessException becomes an IllegalAccessError carrying its message.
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
                // The chained cause is the exception's own cause when it has one; otherwise it is
                // the exception itself.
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
     * Initializes data only. mLayout is left null and the constructor site is not reached.
     */
    public ActionBarOverlayLayout$4() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null guard makes repeated calls keep the first data object.
        if (this.__robo_data__ == null)
            this.__robo_data__ = initData(this);
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    private final void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_4$run()
    {
        // Ongoing hide-offset animations are halted before the new animators replace the layout's
        // current-animator fields.
        this.mLayout.haltActionBarHideOffsetAnimations();
        // The top bar moves up by its full height: a bar 56 pixels tall goes to translationY -56,
        // just above its laid-out position. The height is read when run() executes.
        this.mLayout.mCurrentActionBarTopAnimator = this.mLayout.mActionBarTop.animate().translationY(-this.mLayout.mActionBarTop.getHeight()).setListener(this.mLayout.mTopAnimatorListener);
        // The bottom bar is animated only when it exists and is not GONE; otherwise
        // mCurrentActionBarBottomAnimator keeps its previous value.
        if (this.mLayout.mActionBarBottom != null && this.mLayout.mActionBarBottom.getVisibility() != View.GONE) {
            // A positive offset pushes the bottom bar down; a bar 48 pixels tall is animated to
            // translationY 48.
            this.mLayout.mCurrentActionBarBottomAnimator = this.mLayout.mActionBarBottom.animate().translationY(this.mLayout.mActionBarBottom.getHeight()).setListener(this.mLayout.mBottomAnimatorListener);
        }
    }

    /**
     * Target of the constructor site, reached only through the one-argument constructor after
     * mLayout is set.
     */
    private void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_4$__constructor__(final ActionBarOverlayLayout mLayout) {
    }
}
