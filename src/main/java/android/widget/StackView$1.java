/*
 * Runnable that sets a View's alpha to 0, with its constructor and run routed through lazily
 * linked call sites instead of calling the bodies directly. The two-argument constructor stores
 * the StackView and View in fields, fills __robo_data__ through callInit, then invokes the
 * constructor site. run goes through callRun, whose site is bound to a findSpecial handle on the
 * private $$robo$$ run body. The nested Linkage class caches each bootstrap handle, call site or
 * link error in a fixed slot of a shared array, filled on first use. The no-argument constructor
 * does only the data initialization and assigns neither field.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class StackView$1 implements Runnable, ShadowedObject {

  // Original bodies, reached through the instrumented call sites below.
  private void $$robo$$android_widget_StackView_1$__constructor__(StackView stackView, View view) {
  }

  private final void $$robo$$android_widget_StackView_1$run() {
    // Dereferences the view field, so it needs a non-null view; an instance built with the
    // no-argument constructor has view null.
    view.setAlpha(0.0F);
  }

  private void __constructor__(StackView stackView, View view) {
    $$robo$$android_widget_StackView_1$__constructor__(stackView, view);
  }

  StackView$1(StackView stackView, View view) {
    // The fields are assigned here because the constructor body is empty, so they hold the
    // arguments before init and the constructor site run.
    this.stackView = stackView;
    this.view = view;
    $$robo$init();
    // The site also receives stackView and view, matching constructorSiteType (StackView$1,
    // StackView, View)void.
    callConstructor(this, stackView, view);
  }

  @Override
  public void run() {
    // The target of the run site decides what happens, not this method.
    callRun(this);
  }

  public StackView$1() {
    // Skips the constructor site and leaves view and stackView null; only __robo_data__ is filled.
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes the init site run once per instance.
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }
  public Object $$robo$getData() {
    return __robo_data__;
  }
  public transient Object __robo_data__;

  View view;
  StackView stackView;

private static void callConstructor(StackView$1 runnable, StackView newStackView, View newView) {
Linkage linked;
// Slot 0 is linked once; in a race keep returns whichever Linkage was stored first, and a cached
// LinkageError is rethrown by get on every later call.
if ( (linked = Linkage.cells.get(0)) == null) {
try {
linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__", constructorSiteType(),constructorHandle(), 0), null);
} catch (LinkageError error) {
linked = Linkage.keep(0, null, error);
} 
} 
// invokeExact needs the exact static type (StackView$1, StackView, View)void; any Throwable leaves
// unchanged through pass.
try {
((CallSite)linked.get()).getTarget().invokeExact(runnable, newStackView, newView);
} catch (Throwable thrown) { throw Linkage.pass(thrown);} 
}
private static MethodHandle bootstrapHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(1)) == null) {
try {
linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(1, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(1, null, error);
} 
} 
return (MethodHandle)linked.get();
}
private static MethodType bootstrapType() {
Class<?>[] parameters = { 
MethodHandles.Lookup.class, String.class, MethodType.class,  MethodHandle.class, int.class };
return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}
private static MethodType constructorSiteType() {
Class<?>[] parameters = { 
StackView$1.class, StackView.class, View.class 
};
return MethodType.methodType(void.class, parameters);
}
private static MethodHandle constructorHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(2)) == null) {
try {
// Example: constructorHandleType (StackView, View)void gains the receiver from findSpecial and
// becomes (StackView$1, StackView, View)void, equal to constructorSiteType as site() requires.
linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StackView$1.class, "$$robo$$android_widget_StackView_1$__constructor__", constructorHandleType(),StackView$1.class),null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(2, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(2, null, error);
} 
} 
return (MethodHandle)linked.get();
}
private static MethodType constructorHandleType() {
Class<?>[] parameters = { 
StackView.class, View.class 
};
return MethodType.methodType(void.class, parameters);
}
private static void callRun(StackView$1 runnable) {
Linkage linked;
if ( (linked = Linkage.cells.get(3)) == null) {
try {
// Links the run site once into slot 3, using the bootstrap from slot 1 and the target handle from
// slot 4.
linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"run", runSiteType(),runHandle(), 0), null);
} catch (LinkageError error) {
linked = Linkage.keep(3, null, error);
} 
} 
try {
((CallSite)linked.get()).getTarget().invokeExact(runnable);
} catch (Throwable thrown) { throw Linkage.pass(thrown);} 
}
private static MethodType runSiteType() {
Class<?>[] parameters = { 
StackView$1.class 
};
return MethodType.methodType(void.class, parameters);
}
private static MethodHandle runHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(4)) == null) {
try {
linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(StackView$1.class, "$$robo$$android_widget_StackView_1$run", runHandleType(),StackView$1.class),null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(4, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(4, null, error);
} 
} 
return (MethodHandle)linked.get();
}
private static MethodType runHandleType() {
Class<?>[] parameters = { 
};
return MethodType.methodType(void.class, parameters);
}
private static Object callInit(StackView$1 runnable) {
Linkage linked;
if ( (linked = Linkage.cells.get(5)) == null) {
try {
// bootstrapInit takes only lookup, name and type, so no target handle or trailing int is passed.
linked = Linkage.keep(5, Linkage.site(initHandle(),MethodHandles.lookup(),"initializing", initSiteType()), null);
} catch (LinkageError error) {
linked = Linkage.keep(5, null, error);
} 
} 
try {
return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(runnable);
} catch (Throwable thrown) { throw Linkage.pass(thrown);} 
}
private static MethodHandle initHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(6)) == null) {
try {
linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()), null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(6, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(6, null, error);
} 
} 
return (MethodHandle)linked.get();
}
private static MethodType bootstrapInitType() {
Class<?>[] parameters = { 
MethodHandles.Lookup.class, String.class, MethodType.class 
};
return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}
private static MethodType initSiteType() {
Class<?>[] parameters = { 
StackView$1.class 
};
return MethodType.methodType(java.lang.Object.class, parameters);
}
// Caches linked call sites and handles per slot, remembering a failed link so it is rethrown on every use.
private static final class Linkage {
/**
 * Seven slots for indices 0 to 6; each site or handle needs its own index.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) {
this.value = value; this.error = error;
}
static Linkage keep(int index, Object value, LinkageError error) {
Linkage linkage = new Linkage(value, error);
// The first stored Linkage wins, and every thread reads back that same one.
cells.compareAndSet(index, null, linkage);
return cells.get(index);
}
/**
 * A cached error is thrown again on each call, so linking is never retried.
 */
Object get() { if (error == null) {
return value;
} else {
throw error;
}
}
static Object site(MethodHandle bootstrap, Object... staticArgs) {
try {
Object site = bootstrap.invokeWithArguments(staticArgs);
if ( ! (site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
// staticArgs[2] is the site type; any other target type would break the invokeExact calls above.
if ( ! ((CallSite) site).getTarget().type().equals(staticArgs[2])) throw new java.lang.invoke.WrongMethodTypeException();
return site;
}
catch (Error e) { throw e; }
catch (Throwable t) { throw new BootstrapMethodError(t); }
}
static Object constant(MethodHandle bootstrap, Object... staticArgs) {
try {
// Accepts only a bootstrap whose first of at least two parameters is Lookup, and converts its
// result to the class in staticArgs[2].
if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bootstrap.invokeWithArguments(staticArgs));
}
catch (Error e) { throw e; }
catch (Throwable t) { throw new BootstrapMethodError(t); }
}
static LinkageError failure(ReflectiveOperationException e) {
// A LinkageError cause is reused; otherwise the reflective exception type picks the matching
// LinkageError, defaulting to IncompatibleClassChangeError.
if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
LinkageError it = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) it = new IllegalAccessError(e.getMessage());
if (e instanceof NoSuchMethodException) it = new NoSuchMethodError(e.getMessage());
if (e instanceof NoSuchFieldException) it = new NoSuchFieldError(e.getMessage());
it.initCause(e.getCause() == null ? e : e.getCause());
return it;
}
@SuppressWarnings({"raw", "unchecked"})
static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
throw  (T)t;
}}

}
