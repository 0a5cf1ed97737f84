/*
 * Provides a fragment's view-container callbacks. onHasView reports whether the owning Fragment
 * has a view, and onFindViewById looks up an id in that view, throwing when there is none. The
 * constructor and each public callback route through a static invoke helper. That helper lazily
 * links a CallSite from InvokeDynamicSupport.bootstrap, hands it a findSpecial handle to the
 * private $$robo$$ body, then calls the site's target with invokeExact. Linked sites, handles and
 * linkage errors are cached per slot in the shared Linkage.cells array, where the first stored
 * result wins. $$robo$init fills __robo_data__ through the InvokeDynamicSupport.bootstrapInit
 * site, and $$robo$getData returns it.
 */
package android.app;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Fragment$1 extends android.app.FragmentContainer implements ShadowedObject {
	/**
	 * Per-instance data produced by invokeInit; it stays null until $$robo$init runs, and
	 * $$robo$init only assigns it while it is still null.
	 */
	public transient Object __robo_data__;
/**
 * The owning Fragment whose mView both callbacks read; only the one-argument constructor assigns
 * it, and the no-argument constructor leaves it null.
 */
Fragment fragment;

/**
 * True exactly when the fragment currently holds a view; reached only through invokeOnHasView.
 */
private final boolean $$robo$$android_app_Fragment_1$onHasView() {
    return (fragment.mView != null);
}

/**
 * Target of the constructor call site; its body is empty because the constructor assigns the field
 * itself before linking.
 */
private void $$robo$$android_app_Fragment_1$__constructor__(Fragment fragment) {
}

private void __constructor__(Fragment fragment) {
    $$robo$$android_app_Fragment_1$__constructor__(fragment);
}

/**
 * Order matters here: fragment is assigned first, then __robo_data__ is initialized, and only then
 * does the constructor call site run, so both the init site and the constructor target see a
 * populated fragment field.
 */
Fragment$1(Fragment fragment) {
    this.fragment = fragment;
$$robo$init();
    invokeConstructor(this, fragment);
}

@Override
public View onFindViewById(int value) {
    // Dispatches through call-site slot 3 rather than running the body directly.
    return invokeOnFindViewById(this, value);
}

/**
 * Target of the onFindViewById call site. With no view it throws IllegalStateException rather than
 * returning null; otherwise it returns whatever the view's findViewById yields for the id.
 */
private final View $$robo$$android_app_Fragment_1$onFindViewById(int id) {
    if (fragment.mView == null) {
        throw new IllegalStateException("Fragment does not have a view");
    }
    return fragment.mView.findViewById(id);
}

    @Override
    public boolean onHasView() {
        // Dispatches through call-site slot 5 to the private onHasView body.
        return invokeOnHasView(this);
    }

public Fragment$1() {
$$robo$init();
}

/**
 * The null check means repeated calls, including one from each constructor, compute the data once
 * per instance unless invokeInit returns null.
 */
@Override
protected void $$robo$init() {
if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
     }
}

@Override
public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links slot 0 on first use: asks the bootstrap for a CallSite named __constructor__ of type
     * (Fragment$1, Fragment)void, passing the private constructor body as a handle, then invokes
     * it exactly. A failed link is stored, so later constructions throw the same LinkageError
     * without relinking.
     */
    private static void invokeConstructor(Fragment$1 instance, Fragment fragment) {
    Linkage __linked_call_site = Linkage.cells.get(0);
    if (__linked_call_site == null) {
      try {
        MethodHandle __bootstrap = bootstrapHandle();
        MethodHandles.Lookup __caller = MethodHandles.lookup();
        MethodType __type = constructorType();
        MethodHandle __handle = constructorHandle();
        int __callsite_id = 0;
        Object value = Linkage.site(__bootstrap, __caller, "__constructor__", __type, __handle, __callsite_id);
        __linked_call_site = Linkage.keep(0, value, null);
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(0, null, __error);
      }
    }
    // invokeExact needs the call's static type to match the target exactly; Linkage.site has
    // already checked that the target type equals constructorType.
    try {
      CallSite __value = (CallSite) __linked_call_site.get();
      MethodHandle __target = __value.getTarget();
      __target.invokeExact(instance, fragment);
      return;
    } catch (Throwable thrown) {
      // Rethrows any throwable unchanged, checked or not, rather than wrapping it.
      throw Linkage.pass(thrown);
    }
  }

/**
 * Slot 1 caches the handle to the static InvokeDynamicSupport.bootstrap shared by the three method
 * call sites; reflective failures become LinkageErrors via Linkage.failure and are cached as well.
 */
private static MethodHandle bootstrapHandle() {
    Linkage __linked_call_site = Linkage.cells.get(1);
    if (__linked_call_site == null) {
      try {
        MethodHandles.Lookup __lookup = MethodHandles.lookup();
        MethodType __type = bootstrapType();
        Object value = __lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", __type);
        __linked_call_site = Linkage.keep(1, value, null);
      } catch (ReflectiveOperationException __failure) {
        __linked_call_site = Linkage.keep(1, null, Linkage.failure(__failure));
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(1, null, __error);
      }
    }
    MethodHandle __handle = (MethodHandle) __linked_call_site.get();
    return __handle;
  }

/**
 * Matches the argument order Linkage.site passes to the bootstrap: lookup, name, type, handle,
 * then the int call-site id.
 */
private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

private static MethodType constructorType() {
    Class<?>[] parameters = { Fragment$1.class, Fragment.class };
    return MethodType.methodType(Void.TYPE, parameters);
  }

/**
 * findSpecial with Fragment$1 as special caller binds the private body without virtual dispatch
 * and prepends the receiver. So constructorImplType (Fragment)void becomes (Fragment$1,
 * Fragment)void, equal to constructorType. Slot 2 caches it.
 */
private static MethodHandle constructorHandle() {
    Linkage __linked_call_site = Linkage.cells.get(2);
    if (__linked_call_site == null) {
      try {
        MethodType __type = constructorImplType();
        Class<?> __this = Fragment$1.class;
        MethodHandles.Lookup __lookup = MethodHandles.lookup();
        Object value = __lookup.findSpecial(__this, "$$robo$$android_app_Fragment_1$__constructor__", __type, Fragment$1.class);
        __linked_call_site = Linkage.keep(2, value, null);
      } catch (ReflectiveOperationException __failure) {
        __linked_call_site = Linkage.keep(2, null, Linkage.failure(__failure));
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(2, null, __error);
      }
    }
    MethodHandle __handle = (MethodHandle) __linked_call_site.get();
    return __handle;
  }

private static MethodType constructorImplType() {
    Class<?>[] parameters = { Fragment.class };
    return MethodType.methodType(Void.TYPE, parameters);
  }

/**
 * Same link-once pattern as invokeConstructor, on slot 3; the (View) cast on invokeExact keeps the
 * symbolic type at (Fragment$1, int)View, matching onFindViewByIdType.
 */
private static View invokeOnFindViewById(Fragment$1 instance, int value) {
    Linkage __linked_call_site = Linkage.cells.get(3);
    if (__linked_call_site == null) {
      try {
        MethodHandle __bootstrap = bootstrapHandle();
        MethodHandles.Lookup __caller = MethodHandles.lookup();
        MethodType __type = onFindViewByIdType();
        MethodHandle __handle = onFindViewByIdHandle();
        int __callsite_id = 0;
        __linked_call_site = Linkage.keep(3, Linkage.site(__bootstrap, __caller, "onFindViewById", __type, __handle, __callsite_id), null);
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(3, null, __error);
      }
    }
    try {
      CallSite __value = (CallSite) __linked_call_site.get();
      MethodHandle __target = __value.getTarget();
      return (View) __target.invokeExact(instance, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

private static MethodType onFindViewByIdType() {
    Class<?>[] parameters = { Fragment$1.class, int.class };
    return MethodType.methodType(View.class, parameters);
  }

/**
 * Slot 4; once the receiver is prepended to onFindViewByIdImplType, the handle type becomes
 * (Fragment$1, int)View.
 */
private static MethodHandle onFindViewByIdHandle() {
    Linkage __linked_call_site = Linkage.cells.get(4);
    if (__linked_call_site == null) {
      try {
        MethodType __type = onFindViewByIdImplType();
        Class<?> __this = Fragment$1.class;
        MethodHandles.Lookup __lookup = MethodHandles.lookup();
        Object value = __lookup.findSpecial(__this, "$$robo$$android_app_Fragment_1$onFindViewById", __type, Fragment$1.class);
        __linked_call_site = Linkage.keep(4, value, null);
      } catch (ReflectiveOperationException __failure) {
        __linked_call_site = Linkage.keep(4, null, Linkage.failure(__failure));
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(4, null, __error);
      }
    }
    MethodHandle __handle = (MethodHandle) __linked_call_site.get();
    return __handle;
  }

private static MethodType onFindViewByIdImplType() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(View.class, parameters);
  }

/**
 * Slot 5 holds the onHasView site; the (boolean) cast keeps the invokeExact type at
 * (Fragment$1)boolean.
 */
private static boolean invokeOnHasView(Fragment$1 instance) {
    Linkage __linked_call_site = Linkage.cells.get(5);
    if (__linked_call_site == null) {
      try {
        MethodHandle __bootstrap = bootstrapHandle();
        MethodHandles.Lookup __caller = MethodHandles.lookup();
        MethodType __type = onHasViewType();
        MethodHandle __handle = onHasViewHandle();
        int __callsite_id = 0;
        Object value = Linkage.site(__bootstrap, __caller, "onHasView", __type, __handle, __callsite_id);
        __linked_call_site = Linkage.keep(5, value, null);
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(5, null, __error);
      }
    }
    try {
      CallSite __value = (CallSite) __linked_call_site.get();
      MethodHandle __target = __value.getTarget();
      return (boolean) __target.invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

private static MethodType onHasViewType() {
    Class<?>[] parameters = { Fragment$1.class };
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

/**
 * Slot 6 holds the findSpecial handle for the private onHasView body, typed ()boolean before the
 * receiver is added.
 */
private static MethodHandle onHasViewHandle() {
    Linkage __linked_call_site = Linkage.cells.get(6);
    if (__linked_call_site == null) {
      try {
        MethodType __type = onHasViewImplType();
        Class<?> __this = Fragment$1.class;
        MethodHandles.Lookup __lookup = MethodHandles.lookup();
        Object value = __lookup.findSpecial(__this, "$$robo$$android_app_Fragment_1$onHasView", __type, Fragment$1.class);
        __linked_call_site = Linkage.keep(6, value, null);
      } catch (ReflectiveOperationException __failure) {
        __linked_call_site = Linkage.keep(6, null, Linkage.failure(__failure));
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(6, null, __error);
      }
    }
    MethodHandle __handle = (MethodHandle) __linked_call_site.get();
    return __handle;
  }

private static MethodType onHasViewImplType() {
    Class<?>[] parameters = { };
    return MethodType.methodType(Boolean.TYPE, parameters);
  }

/**
 * Slot 7 links an "initializing" site through bootstrapInit, which takes only lookup, name and
 * type, so no target handle or id is passed; the site's result becomes __robo_data__.
 */
private static Object invokeInit(Fragment$1 instance) {
    Linkage __linked_call_site = Linkage.cells.get(7);
    if (__linked_call_site == null) {
      try {
        MethodHandle __bootstrap = bootstrapInitHandle();
        MethodHandles.Lookup __caller = MethodHandles.lookup();
        MethodType __type = initType();
        Object value = Linkage.site(__bootstrap, __caller, "initializing", __type);
        __linked_call_site = Linkage.keep(7, value, null);
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(7, null, __error);
      }
    }
    try {
      CallSite __value = (CallSite) __linked_call_site.get();
      MethodHandle __target = __value.getTarget();
      return (Object) __target.invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

/**
 * Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit, typed by bootstrapInitType.
 */
private static MethodHandle bootstrapInitHandle() {
    Linkage __linked_call_site = Linkage.cells.get(8);
    if (__linked_call_site == null) {
      try {
        MethodHandles.Lookup __lookup = MethodHandles.lookup();
        MethodType __type = bootstrapInitType();
        Object value = __lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", __type);
        __linked_call_site = Linkage.keep(8, value, null);
      } catch (ReflectiveOperationException __failure) {
        __linked_call_site = Linkage.keep(8, null, Linkage.failure(__failure));
      } catch (LinkageError __error) {
        __linked_call_site = Linkage.keep(8, null, __error);
      }
    }
    MethodHandle __handle = (MethodHandle) __linked_call_site.get();
    return __handle;
  }

private static MethodType bootstrapInitType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

private static MethodType initType() {
    Class<?>[] parameters = { Fragment$1.class };
    return MethodType.methodType(Object.class, parameters);
  }

/**
 * Holds either one linked value or the LinkageError raised while linking it.
 */
private static final class Linkage {
    /**
     * Nine slots, 0 to 8, one per site or handle used above; a null slot means that entry is not
     * linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Publishes with compareAndSet, so when two threads link the same slot at once, the first
     * stored Linkage wins and both return it; the other thread's result is discarded.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      Linkage linkage = new Linkage(value, error);
      cells.compareAndSet(index, null, linkage);
      return cells.get(index);
    }

    /**
     * A cached failure is rethrown on every use, so a slot that failed to link never retries.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are lookup, name, type and any extras, so arguments[2] is the expected
     * MethodType. For example, a slot-5 site whose target is not (Fragment$1)boolean fails with
     * WrongMethodTypeException. Errors pass through unchanged; other throwables, including the
     * ClassCastException for a non-CallSite result, become BootstrapMethodError.
     */
    static Object site(MethodHandle __bootstrap, Object... arguments) {
      try {
        Object value = __bootstrap.invokeWithArguments(arguments);
        if (!(value  instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. Here arguments[2]
     * is taken as a Class, and the identity handle casts the bootstrap result to that class.
     */
    static Object constant(MethodHandle __bootstrap, Object... arguments) {
      try {
        if (!(__bootstrap.type().parameterCount() >= 2)
            || !(__bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        MethodHandle __constant = MethodHandles.identity((Class<?>) arguments[2]);
        Object value = __bootstrap.invokeWithArguments(arguments);
        return __constant.invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError. For example, a NoSuchMethodException
     * with no cause becomes a NoSuchMethodError with the same message and that exception as its
     * cause; an existing LinkageError cause is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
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
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * T is inferred as an unchecked type at each call, so checked throwables escape without a
     * throws clause. The RuntimeException return type only lets callers write throw; the method
     * never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
