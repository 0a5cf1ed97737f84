/*
 * Handles key presses on a view of PlatLogoActivity: non-back key-down events are counted, the
 * first one calls showMarshmallow, and from the third on each press fires a click or long click on
 * the view. The public constructor and onKey do not run this logic directly; each goes through a
 * call site built by an InvokeDynamicSupport bootstrap method and given a handle to the matching
 * private method. Linkage caches each call site or handle, or the error from linking it, in one of
 * seven static slots shared by all instances. Construction sets both fields, then gets
 * per-instance data through initSite, then runs the constructor call site.
 */
package com.android.internal.app;

import android.view.KeyEvent;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PlatLogoActivity$5 implements View.OnKeyListener, ShadowedObject {
    /**
     * Returning false for the back key or any action other than key-down leaves those events to
     * other handlers, and it means each press counts once, on its down event. Example: on the
     * first press mKeyCount is 0, so showMarshmallow runs and the count becomes 1. On the third
     * press the count goes from 2 to 3, so with mTapCount 6 the view gets a long click, and with
     * mTapCount 3 it gets a plain click.
     */
    private final boolean $$robo$$com_android_internal_app_PlatLogoActivity_5$onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (activity.mKeyCount == 0) activity.showMarshmallow(im);
        activity.mKeyCount++;
        // Once the count passes 2, every later press also clicks, because the count only grows.
        if (activity.mKeyCount > 2) {
            if (activity.mTapCount > 5) {
                im.performLongClick();
            } else {
                im.performClick();
            }
        }
        return true;
    }

    View im;
    PlatLogoActivity activity;

    private void __constructor__(PlatLogoActivity activity, View view) {
        $$robo$$com_android_internal_app_PlatLogoActivity_5$__constructor__(activity, view);
    }

    /**
     * The fields are assigned before $$robo$init and constructorSite, so both calls run after
     * activity and im are set.
     */
    PlatLogoActivity$5(PlatLogoActivity activity, View view) {
        this.activity = activity;
        this.im = view;
        $$robo$init();
        constructorSite(this, activity, view);
    }

    /**
     * Set once per instance from initSite and left out of serialization by transient.
     */
    public transient Object __robo_data__;
    /**
     * The null check makes repeated calls keep the first result; both constructors call this.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } }
    public Object $$robo$getData() { return __robo_data__; }
    /**
     * Delegates to onKeySite, whose linked call site receives this instance and the three
     * arguments unchanged.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) { return onKeySite(this, view, keyCode, keyEvent); }
    public PlatLogoActivity$5() { $$robo$init(); }
    /**
     * Empty body; constructorHandle returns a handle to this method for the constructor call site.
     */
    private void $$robo$$com_android_internal_app_PlatLogoActivity_5$__constructor__(PlatLogoActivity activity, View view) {}

    /**
     * Slot 0 holds the constructor call site. It is linked on first use with the name
     * "__constructor__" and the handle from constructorHandle. A linking error is stored, so later
     * calls throw that same error again without linking again.
     */
    private static void constructorSite(PlatLogoActivity$5 self, PlatLogoActivity activity, View view) {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
        try {
          // The arguments after the bootstrap handle line up with bootstrapType: lookup, name,
          // type, target handle and the int 0.
          linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(0, null, error);
        }
      }
      // invokeExact needs the exact type (PlatLogoActivity$5, PlatLogoActivity, View)void, which
      // Linkage.site has already checked against the call site's target.
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact(self, activity, view);
      } catch (Throwable t) {
        // The throw is never reached, because rethrow throws t itself; it only ends this path.
        throw Linkage.rethrow(t);
      }
    }

    /**
     * Slot 1 holds the static InvokeDynamicSupport.bootstrap handle, which the constructor and
     * onKey sites share. Reflective failures become LinkageErrors through failure.
     */
    private static MethodHandle bootstrapHandle()
    {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linkage = Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType()
    {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType()
    {
      return MethodType.methodType(void.class, PlatLogoActivity$5.class, PlatLogoActivity.class, View.class);
    }

    /**
     * findSpecial with this class as caller gives a handle to the private method with no virtual
     * dispatch. The handle gains a leading receiver parameter, so its type matches
     * constructorType.
     */
    private static MethodHandle constructorHandle()
    {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PlatLogoActivity$5.class, "$$robo$$com_android_internal_app_PlatLogoActivity_5$__constructor__", roboConstructorType(), PlatLogoActivity$5.class), null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linkage = Linkage.keep(2, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType roboConstructorType()
    {
      return MethodType.methodType(void.class, PlatLogoActivity.class, View.class);
    }

    /**
     * Slot 3 holds the onKey call site, linked like the constructor site but with the onKey name,
     * type and handle. The cast to boolean must match the type that invokeExact expects.
     */
    private static boolean onKeySite(PlatLogoActivity$5 self, View view, int keyCode, KeyEvent keyEvent) {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onKey", onKeyType(), onKeyHandle(), 0), null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(3, null, error);
        }
      }
      try {
        return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self, view, keyCode, keyEvent);
      } catch (Throwable t) {
        throw Linkage.rethrow(t);
      }
    }

    private static MethodType onKeyType()
    {
      return MethodType.methodType(boolean.class, PlatLogoActivity$5.class, View.class, int.class, KeyEvent.class);
    }

    /**
     * Slot 4 holds the handle to the private onKey logic, typed (PlatLogoActivity$5, View, int,
     * KeyEvent)boolean once the receiver is added.
     */
    private static MethodHandle onKeyHandle()
    {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PlatLogoActivity$5.class, "$$robo$$com_android_internal_app_PlatLogoActivity_5$onKey", roboOnKeyType(), PlatLogoActivity$5.class), null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linkage = Linkage.keep(4, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType roboOnKeyType()
    {
      return MethodType.methodType(boolean.class, View.class, int.class, KeyEvent.class);
    }

    /**
     * Slot 5 holds a site from a separate bootstrap that takes only lookup, the name
     * "initializing" and a type, with no target handle. Its target maps the instance to its data
     * object.
     */
    private static Object initSite(PlatLogoActivity$5 self) {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(5, null, error);
        }
      }
      try {
        return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
      } catch (Throwable t) {
        throw Linkage.rethrow(t);
      }
    }

    /**
     * Slot 6 holds the static InvokeDynamicSupport.bootstrapInit handle used only by initSite.
     */
    private static MethodHandle initBootstrapHandle()
    {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError error) {
          linkage = Linkage.keep(6, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType()
    {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType()
    {
      return MethodType.methodType(Object.class, PlatLogoActivity$5.class);
    }

    // Caches each linked call site or method handle, or the error from linking it, in a fixed slot.
    private static final class Linkage
    {
      /**
       * Indices 0 to 6 are the ones used above; the atomic array lets threads link the same slot
       * at the same time.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      private Linkage(final Object value, final LinkageError error)
      {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(final int index, final Object value, final LinkageError error)
      {
        final Linkage linkage = new Linkage(value, error);
        // compareAndSet lets only the first writer fill a slot. Example: two threads link slot 3
        // at once, both build sites, one stores its Linkage, and both return that stored one.
        return (cells.compareAndSet(index, null, linkage) ? linkage : cells.get(index));
      }

      Object get()
      {
        // A stored error is thrown on every call, so a failed link fails the same way each time.
        if (error != null) {
          throw error;
        }
        return value;
      }

      /**
       * ClassCastException and WrongMethodTypeException are not Errors, so the last catch wraps
       * them in BootstrapMethodError. Errors thrown by the bootstrap pass through unchanged.
       */
      static Object site(final MethodHandle methodHandle, final Object... args)
      {
        try
        {
          final Object site = methodHandle.invokeWithArguments(args);
          if (!(site instanceof CallSite))
          {
            throw new ClassCastException();
          }
          // The linked target must have exactly the type requested at args[2], because the
          // callers use invokeExact, which fails on any mismatch.
          if (!((CallSite)site).getTarget().type().equals(args[2]))
          {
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

      static Object method(final MethodHandle methodHandle, final Object... args)
      {
        try
        {
          // The handle must take a Lookup first and at least two parameters; otherwise it fails
          // with BootstrapMethodError.
          if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
          {
            throw new BootstrapMethodError();
          }
          // The identity handle casts the bootstrap result to the class given at args[2].
          return MethodHandles.identity((Class<?>)args[2]).invoke(methodHandle.invokeWithArguments(args));
        }
        catch (Error error) {
          throw error;
        }
        catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      /**
       * A LinkageError that is already the cause is returned as it is. Otherwise the error starts
       * as IncompatibleClassChangeError and the matching type replaces it. Example:
       * NoSuchMethodException becomes NoSuchMethodError with the same message, and its cause is
       * the exception itself when that has no cause of its own.
       */
      static LinkageError failure(final ReflectiveOperationException e)
      {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }

      /**
       * The unchecked cast lets any Throwable, checked or not, propagate unwrapped; T is inferred
       * as an unchecked type at each call site. Returning RuntimeException lets callers write
       * throw in front of the call.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException rethrow(final Throwable t)
        throws T
      {
        throw (T)t;
      }
    }
}
