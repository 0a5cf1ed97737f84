/*
 * Listens for the end of a transition, detaches itself from that transition and asks the enter
 * coordinator to make its view opaque, with each call routed through Robolectric's invokedynamic
 * support instead of run directly. The constructor and onTransitionEnd hand off to static helpers,
 * which link a CallSite once from InvokeDynamicSupport.bootstrap, the call's MethodType and a
 * findSpecial handle to the matching private body, then invokeExact its target. The nested Linkage
 * class stores each call site, handle or linkage failure in a seven-slot atomic array, so later
 * calls reuse the first result, even a failure. Per-instance Robolectric data is set up once
 * through the same mechanism.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * This allows us to wait for animations to finish before making the view opaque.
 */
public class EnterTransitionCoordinator$9 extends android.transition.Transition.TransitionListenerAdapter implements ShadowedObject {
    /**
     * Holds the object returned by the initializing call site; it stays null until $$robo$init
     * runs and is what $$robo$getData hands back.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Set by the one-argument constructor so the routed onTransitionEnd body can reach makeOpaque;
     * the no-argument constructor leaves it null.
     */
    android.app.EnterTransitionCoordinator coordinator;
    private void $$robo$$android_app_EnterTransitionCoordinator_9$__constructor__(android.app.EnterTransitionCoordinator coordinator) { }
    /**
     * Reached through the call site in slot 3; the listener is removed from this transition before
     * the coordinator is made opaque.
     */
    private final void $$robo$$android_app_EnterTransitionCoordinator_9$onTransitionEnd(android.transition.Transition transition) {
      transition.removeListener(this);
      coordinator.makeOpaque();
    }

    private void __constructor__(android.app.EnterTransitionCoordinator coordinator) {
      $$robo$$android_app_EnterTransitionCoordinator_9$__constructor__(coordinator);
    }

    EnterTransitionCoordinator$9 (android.app.EnterTransitionCoordinator coordinator) {
    super();
    // Assigned before $$robo$init and callConstructor, so the field is already in place when
    // routed code sees this instance.
    this.coordinator = coordinator;
    $$robo$init();
    callConstructor(this, coordinator);}

    @Override
    public void onTransitionEnd(android.transition.Transition transition) {
    callOnTransitionEnd(this, transition);}

        public EnterTransitionCoordinator$9() { $$robo$init(); }

@Override
protected void $$robo$init() {
  if (__robo_data__ == null) {
    __robo_data__ = callInit(this);
  }
}

@Override
public java.lang.Object $$robo$getData() {
  return __robo_data__;
}private static  void callConstructor(android.app.EnterTransitionCoordinator$9 self, android.app.EnterTransitionCoordinator coordinator) {Linkage linked = Linkage.cells.get(0);
// Slot 0 stays empty until the first construction, when the bootstrap handle, this lookup, the
// name __constructor__, the (self, coordinator) to void type, the private-body handle and a
// trailing 0 are linked into a CallSite.
if (linked == null) {
try {
linked = Linkage.keep(0, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            callConstructorType(),
            constructorHandle(),
            0), null);
} catch (LinkageError e) {
// The failure is cached in the slot, so each later construction rethrows the same error from get
// instead of linking again.
linked = Linkage.keep(0, null, e);
}}try {
((CallSite) linked.get()).getTarget().invokeExact(self, coordinator);
} catch (Throwable e) {
// pass rethrows whatever the target threw, checked or not, without wrapping, because the unchecked
// cast to T is erased.
throw Linkage.pass(e);
}}private static java.lang.invoke.MethodHandle bootstrapHandle() {Linkage linked = Linkage.cells.get(1);
if (linked == null) {
try {
// Slot 1 is shared by the constructor and onTransitionEnd call sites, so
// InvokeDynamicSupport.bootstrap is looked up at most once.
linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType()),
            null);
} catch (ReflectiveOperationException e) {
// failure maps the reflective exception to a LinkageError, for example NoSuchMethodException to
// NoSuchMethodError.
linked = Linkage.keep(1, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(1, null, e);
}}return (java.lang.invoke.MethodHandle) linked.get();}private static java.lang.invoke.MethodType bootstrapType() {Class<?>[] types = {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,
          java.lang.invoke.MethodHandle.class,
          int.class
        };
// (Lookup, String, MethodType, MethodHandle, int) to CallSite matches, in order, the five values
// each call helper passes to Linkage.site after the bootstrap.
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);}private static java.lang.invoke.MethodType callConstructorType() {Class<?>[] types = {
          android.app.EnterTransitionCoordinator$9.class,
          android.app.EnterTransitionCoordinator.class
        };
// Must equal the type used by invokeExact, receiver first and coordinator second, or site rejects
// the target with WrongMethodTypeException.
return java.lang.invoke.MethodType.methodType(void.class, types);}private static java.lang.invoke.MethodHandle constructorHandle() {Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
// findSpecial with this class as caller gives a handle to the private body taking the receiver as
// an extra first argument, so its type matches callConstructorType.
linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(
                android.app.EnterTransitionCoordinator$9.class,
                "$$robo$$android_app_EnterTransitionCoordinator_9$__constructor__",
                constructorHandleType(),
                android.app.EnterTransitionCoordinator$9.class),
            null);
} catch (ReflectiveOperationException e) {
linked = Linkage.keep(2, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(2, null, e);
}}return (java.lang.invoke.MethodHandle) linked.get();}private static java.lang.invoke.MethodType constructorHandleType() {Class<?>[] types = {
          android.app.EnterTransitionCoordinator.class
        };
return java.lang.invoke.MethodType.methodType(void.class, types);}private static  void callOnTransitionEnd(android.app.EnterTransitionCoordinator$9 self, android.transition.Transition transition) {Linkage linked = Linkage.cells.get(3);
if (linked == null) {
try {
// Same linking as the constructor, but in slot 3 with the name onTransitionEnd and a target handle
// from slot 4.
linked = Linkage.keep(3, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "onTransitionEnd",
            onTransitionEndCallType(),
            onTransitionEndHandle(),
            0), null);
} catch (LinkageError e) {
linked = Linkage.keep(3, null, e);
}}try {
((CallSite) linked.get()).getTarget().invokeExact(self, transition);
} catch (Throwable e) {
throw Linkage.pass(e);
}}private static java.lang.invoke.MethodType onTransitionEndCallType() {Class<?>[] types = {
          android.app.EnterTransitionCoordinator$9.class,
          android.transition.Transition.class
        };
return java.lang.invoke.MethodType.methodType(void.class, types);}private static java.lang.invoke.MethodHandle onTransitionEndHandle() {Linkage linked = Linkage.cells.get(4);
if (linked == null) {
try {
linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(
                android.app.EnterTransitionCoordinator$9.class,
                "$$robo$$android_app_EnterTransitionCoordinator_9$onTransitionEnd",
                onTransitionEndHandleType(),
                android.app.EnterTransitionCoordinator$9.class),
            null);
} catch (ReflectiveOperationException e) {
linked = Linkage.keep(4, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(4, null, e);
}}return (java.lang.invoke.MethodHandle) linked.get();}private static java.lang.invoke.MethodType onTransitionEndHandleType() {Class<?>[] types = {
          android.transition.Transition.class
        };
return java.lang.invoke.MethodType.methodType(void.class, types);}private static  java.lang.Object callInit(android.app.EnterTransitionCoordinator$9 self) {Linkage linked = Linkage.cells.get(5);
if (linked == null) {
try {
// Init uses bootstrapInit and passes only lookup, name and type, so this call site has no target
// handle and no trailing int.
linked = Linkage.keep(5, Linkage.site(
            initHandle(),
            MethodHandles.lookup(),
            "initializing",
            initCallType()), null);
} catch (LinkageError e) {
linked = Linkage.keep(5, null, e);
}}try {
// The returned object becomes __robo_data__ for this instance.
return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
} catch (Throwable e) {
throw Linkage.pass(e);
}}private static java.lang.invoke.MethodHandle initHandle() {Linkage linked = Linkage.cells.get(6);
if (linked == null) {
try {
linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class,
                "bootstrapInit",
                initBootstrapType()),
            null);
} catch (ReflectiveOperationException e) {
linked = Linkage.keep(6, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(6, null, e);
}}return (java.lang.invoke.MethodHandle) linked.get();}private static java.lang.invoke.MethodType initBootstrapType() {Class<?>[] types = {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class
        };
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);}private static java.lang.invoke.MethodType initCallType() {Class<?>[] types = {
          android.app.EnterTransitionCoordinator$9.class
        };
// Indices 0 to 6 of cells hold, in order, the constructor site, bootstrap handle, constructor body
// handle, onTransitionEnd site and handle, init site and init bootstrap handle.
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);}private static final class Linkage {static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);final Object value;final LinkageError error;Linkage(Object value, LinkageError error) {this.value = value;
this.error = error;
}static Linkage keep(int index, Object value, LinkageError error) {cells.compareAndSet(index, null, new Linkage(value, error));
return cells.get(index);
}Object get() {if (error != null) {
// A cached failure is thrown again on every get, so a broken link fails each call the same way.
throw error;
}return value;
}static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {try {
// args[0] is the lookup, args[1] the name and args[2] the expected MethodType, e.g.
// (EnterTransitionCoordinator$9, Transition) to void for onTransitionEnd.
Object produced = bootstrap.invokeWithArguments(args);
if (!(produced instanceof CallSite)) {
throw new ClassCastException();
}if (!((CallSite) produced).getTarget().type().equals(args[2])) {
throw new WrongMethodTypeException();
}return produced;
} catch (Error e) {
// Errors, including the ClassCastException and WrongMethodTypeException thrown above, pass through
// unchanged; any other throwable is wrapped in BootstrapMethodError.
throw e;
} catch (Throwable e) {
throw new BootstrapMethodError(e);
}}static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {try {
// The bootstrap must take at least two parameters with a Lookup first, otherwise
// BootstrapMethodError is thrown before it is invoked.
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
return identity.invoke(bootstrap.invokeWithArguments(args));
} catch (Error e) {
throw e;
} catch (Throwable e) {
throw new BootstrapMethodError(e);
}}static LinkageError failure(ReflectiveOperationException e) {if (e.getCause() instanceof LinkageError) {
// A LinkageError cause is returned as it is; otherwise IncompatibleClassChangeError is the
// default, replaced by the more specific error for access, missing method or missing field.
return (LinkageError) e.getCause();
}LinkageError error = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) {
error = new IllegalAccessError(e.getMessage());
}if (e instanceof NoSuchMethodException) {
error = new NoSuchMethodError(e.getMessage());
}if (e instanceof NoSuchFieldException) {
error = new NoSuchFieldError(e.getMessage());
}error.initCause(e.getCause() == null ? e : e.getCause());
return error;
}@SuppressWarnings("unchecked")static <T extends Throwable> RuntimeException pass(Throwable e) throws T {throw (T) e; 
}}}
