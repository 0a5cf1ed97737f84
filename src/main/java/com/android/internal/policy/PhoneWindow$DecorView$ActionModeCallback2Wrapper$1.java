/*
 * Hides and tears down the primary action mode view once a fade animation ends, acting as an
 * Animator.AnimatorListener whose real behaviour sits in private methods prefixed $$robo$$. The
 * public callbacks and the wrapper constructor do no work themselves: each calls a static helper
 * that links a CallSite through Robolectric's InvokeDynamicSupport bootstrap, aimed at the
 * matching private method, then invokes it. Linked sites, method handles and link errors share the
 * static Linkage.cells array, one cell each, and only the first result stored in a cell is kept.
 * The constructor stores the wrapper, fills __robo_data__ through the initializing site, and then
 * runs the constructor site.
 */
package com.android.internal.policy;

import android.animation.Animator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class PhoneWindow$DecorView$ActionModeCallback2Wrapper$1
implements android.animation.Animator.AnimatorListener,org.robolectric.internal.bytecode.ShadowedObject
{
/**
 * Per-instance data returned by the initializing call site; transient, so Java serialization skips
 * it.
 */
public transient java.lang.Object __robo_data__;
/**
 * Gives onAnimationEnd its route to the action mode state through wrapper.this$1; the one-argument
 * constructor assigns it before any call site runs.
 */
PhoneWindow.DecorView.ActionModeCallback2Wrapper wrapper;
private void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$__constructor__(PhoneWindow.DecorView.ActionModeCallback2Wrapper wrapper)
{
}

private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$onAnimationStart(android.animation.Animator animation)
{
    
}

/**
 * Runs for every onAnimationEnd call, reached through the call site in callOnAnimationEnd; the
 * other three callbacks have empty bodies, so only the end of the animation changes state.
 */
private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$onAnimationEnd(android.animation.Animator animation)
{
// The view is made GONE before its children are removed, so it is never shown half emptied.
wrapper.this$1.mPrimaryActionModeView.setVisibility(android.view.View.GONE);
// The popup may be absent, and dismiss is only reached when it is not null.
if (wrapper.this$1.mPrimaryActionModePopup != null) {
wrapper.this$1.mPrimaryActionModePopup.dismiss();
}
wrapper.this$1.mPrimaryActionModeView.removeAllViews();
// Clearing mFadeAnim leaves wrapper.this$1 with no reference to the finished animator.
wrapper.this$1.mFadeAnim = null;
}

private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$onAnimationCancel(android.animation.Animator animation)
{
    
}

private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$onAnimationRepeat(android.animation.Animator animation)
{
    
}

private void __constructor__(PhoneWindow.DecorView.ActionModeCallback2Wrapper wrapper)
{
    $$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$__constructor__(wrapper);
}

PhoneWindow$DecorView$ActionModeCallback2Wrapper$1(PhoneWindow.DecorView.ActionModeCallback2Wrapper wrapper)
{
    // The wrapper is stored first, so it is already set if the initializing or constructor call
    // site reaches code that reads it.
    this.wrapper = wrapper;
    // __robo_data__ must exist before the constructor site runs; $$robo$init only fills it while
    // it is still null.
    $$robo$init();
    // Goes through cell 0 to the private $$robo$$ constructor method, which takes the same wrapper
    // argument.
    callConstructor(this, wrapper);
}

@Override
public  void onAnimationStart(android.animation.Animator animation)
{
    // Each public callback hands the receiver and the animator to its own static helper, which
    // picks the cell pair for that callback.
    callOnAnimationStart(this, animation);
}
@Override
public  void onAnimationEnd(android.animation.Animator animation)
{
    callOnAnimationEnd(this, animation);
}
@Override
public  void onAnimationCancel(android.animation.Animator animation)
{
    callOnAnimationCancel(this, animation);
}
@Override
public  void onAnimationRepeat(android.animation.Animator animation)
{
    callOnAnimationRepeat(this, animation);
}

public PhoneWindow$DecorView$ActionModeCallback2Wrapper$1()
{
    $$robo$init();
}
protected void $$robo$init() {
// Lazy and idempotent: a second call, such as one from a subclass, keeps the first value.
if (__robo_data__ == null) {__robo_data__ = callInitializing(this);}
}
public java.lang.Object $$robo$getData() {
 return __robo_data__;
}

// Each call below links its Robolectric call site once and caches it (or the link failure) in Linkage.cells.
private static void callConstructor(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1 instance,
        PhoneWindow.DecorView.ActionModeCallback2Wrapper wrapper)
{
    // Cell 0 holds the constructor CallSite or the LinkageError met while making it; a null cell
    // means no attempt has been stored yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            // The five site arguments follow bootstrapType(): the lookup, the name,
            // constructorSiteType() as the site type, the private target handle and the int 0.
            linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                            constructorHandle(), 0),
                    null);
        } catch (LinkageError error) {
            // This branch also stores errors thrown by bootstrapHandle() or constructorHandle()
            // themselves, so cell 0 rethrows them from then on without linking again. Errors that
            // are not LinkageErrors pass through uncached.
            linked = Linkage.keep(0, null, error);
        }
    }
    // invokeExact needs the call's static type to equal the target type; Linkage.site has already
    // checked that the target type is constructorSiteType().
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(instance, wrapper);
    } catch (Throwable thrown) {
        // Errors and exceptions from the target reach the caller unchanged, with no wrapping.
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle bootstrapHandle()
{
    // Cell 1 is shared by all five listener and constructor sites, so the bootstrap lookup happens
    // once per class.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            // A reflective failure becomes the matching LinkageError through Linkage.failure, so
            // cached failures always have one type.
            linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType bootstrapType()
{
    // These five types must match the argument order passed to Linkage.site.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
            int.class};
    return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType constructorSiteType()
{
    // The receiver comes first, since the site is called with (instance, wrapper).
    Class<?>[] parameters = {PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class,
            PhoneWindow.DecorView.ActionModeCallback2Wrapper.class};
    return MethodType.methodType(void.class, parameters);
}

private static MethodHandle constructorHandle()
{
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2,
                    MethodHandles.lookup()
                    .findSpecial(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class,
                    "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$__constructor__",
                    constructorType(), PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class), null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType constructorType()
{
    // This leaves out the receiver, which findSpecial adds.
    Class<?>[] parameters = {PhoneWindow.DecorView.ActionModeCallback2Wrapper.class};
    return MethodType.methodType(void.class, parameters);
}

private static void callOnAnimationStart(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1 instance, Animator animation)
{
    // The listener cells come in pairs: 3 and 4 for start, 5 and 6 for end, 7 and 8 for cancel, 9
    // and 10 for repeat. The odd cell holds the site and the even cell holds the private target
    // handle.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", listenerSiteType(),
                            onAnimationStartHandle(), 0),
                    null);
        } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(instance, animation);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodType listenerSiteType()
{
    // One site type serves all four callbacks, since each takes the receiver and an Animator and
    // returns void.
    Class<?>[] parameters = {PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class, Animator.class};
    return MethodType.methodType(void.class, parameters);
}

private static MethodHandle onAnimationStartHandle()
{
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
        try {
            linked = Linkage.keep(4,
                    MethodHandles.lookup()
                    .findSpecial(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class,
                    "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$onAnimationStart",
                    listenerType(), PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class), null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType listenerType()
{
    // The receiver is left out here; with it prepended, the handles found by findSpecial take the
    // listenerSiteType() shape.
    Class<?>[] parameters = {Animator.class};
    return MethodType.methodType(void.class, parameters);
}

private static void callOnAnimationEnd(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1 instance, Animator animation)
{
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
        try {
            linked = Linkage.keep(5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", listenerSiteType(),
                            onAnimationEndHandle(), 0),
                    null);
        } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(instance, animation);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle onAnimationEndHandle()
{
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
        try {
            linked = Linkage.keep(6,
                    MethodHandles.lookup()
                    .findSpecial(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class,
                    "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$onAnimationEnd",
                    listenerType(), PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class), null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static void callOnAnimationCancel(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1 instance, Animator animation)
{
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
        try {
            linked = Linkage.keep(7,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", listenerSiteType(),
                            onAnimationCancelHandle(), 0),
                    null);
        } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(instance, animation);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle onAnimationCancelHandle()
{
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
        try {
            linked = Linkage.keep(8,
                    MethodHandles.lookup()
                    .findSpecial(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class,
                    "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$onAnimationCancel",
                    listenerType(), PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class), null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static void callOnAnimationRepeat(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1 instance, Animator animation)
{
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
        try {
            linked = Linkage.keep(9,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationRepeat", listenerSiteType(),
                            onAnimationRepeatHandle(), 0),
                    null);
        } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(instance, animation);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle onAnimationRepeatHandle()
{
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
        try {
            linked = Linkage.keep(10,
                    MethodHandles.lookup()
                    .findSpecial(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class,
                    "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_ActionModeCallback2Wrapper_1$onAnimationRepeat",
                    listenerType(), PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class), null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(10, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static Object callInitializing(PhoneWindow$DecorView$ActionModeCallback2Wrapper$1 instance)
{
    // Cell 11 holds the initializing site and cell 12 holds its bootstrap; the site returns Object
    // and takes only the instance.
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
        try {
            // Three arguments, matching bootstrapInitType(): the lookup, the name "initializing"
            // and initializingSiteType(). Unlike the listener sites, there is no target handle or
            // int.
            linked = Linkage.keep(11,
                    Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
                    null);
        } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
        }
    }
    try {
        // The (Object) cast keeps the call's static return type equal to initializingSiteType()'s
        // Object, as invokeExact requires.
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle bootstrapInitHandle()
{
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
        try {
            linked = Linkage.keep(12,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                    null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(12, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType bootstrapInitType()
{
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType initializingSiteType()
{
    Class<?>[] parameters = {PhoneWindow$DecorView$ActionModeCallback2Wrapper$1.class};
    return MethodType.methodType(Object.class, parameters);
}

// A linked value or the error met while linking it, stored once per cell.
private static final class Linkage
{
    /**
     * Thirteen cells, indices 0 to 12, one for each site or handle used above; adding a site needs
     * a new index and a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
        // If two threads link the same cell at once, compareAndSet stores only the first Linkage.
        // Both threads then read back and use that one, so a later failure never replaces a stored
        // success.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get()
    {
        // A failed link is never retried: every later use of the cell throws the same stored error
        // again.
        if (error != null) {
            throw error;
        }
        return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
        try {
            // arguments[0] is the lookup, [1] the name and [2] the site type, as in every call
            // above.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
                throw new ClassCastException();
            }
            // The target type is compared with arguments[2]. For the end site that is (this class,
            // Animator)void; a bootstrap that returned any other shape fails here, before
            // invokeExact could throw.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return made;
        } catch (Error error) {
            // Errors pass through as they are, and any other throwable is wrapped in
            // BootstrapMethodError. As a LinkageError, it is then caught and cached by the
            // callers.
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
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

    static LinkageError failure(ReflectiveOperationException thrown)
    {
        // A LinkageError cause is returned as it is, without wrapping.
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
        // IncompatibleClassChangeError is the default. The checks below replace it for the three
        // specific kinds; for example, a NoSuchMethodException with no cause becomes a
        // NoSuchMethodError whose cause is that exception.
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
        // The cause is the original cause when there is one, otherwise the reflective exception
        // itself, so the first failure is never lost.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
        // The unchecked cast to T is erased, so the throwable leaves as itself. The declared
        // RuntimeException return lets callers write throw Linkage.pass(...), so each catch block
        // visibly ends there.
        throw (T) thrown;
    }
}
}
