/*
 * Implements an activity-pause listener whose private body turns off foreground dispatch on the
 * held NfcAdapter, passing true. The public constructor and onPaused do not run their bodies
 * directly. Each passes its arguments to a static link method. On first use, that method asks
 * InvokeDynamicSupport.bootstrap for a CallSite built around a handle to the matching private
 * body, then invokes the site's target. Sites, handles and linkage failures are cached per class
 * in Linkage.cells, and each instance gets a data object once through a site bootstrapped by
 * bootstrapInit.
 */
package android.nfc;

import android.app.Activity;
import android.app.OnActivityPausedListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Slots in Linkage.cells: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
 * onPaused site, 4 onPaused body handle, 5 initializing site, 6 bootstrapInit handle.
 */
public class NfcAdapter$1 implements OnActivityPausedListener, ShadowedObject {
  private void $$robo$$android_nfc_NfcAdapter_1$__constructor__(NfcAdapter adapter) {
  }

  /**
   * Reads nfcAdapter, so the field must be set before a pause reaches this body.
   */
  private final void $$robo$$android_nfc_NfcAdapter_1$onPaused(Activity activity) {
    this.nfcAdapter.disableForegroundDispatchInternal(activity, true);
  }

  private void __constructor__(NfcAdapter adapter) {
    this.$$robo$$android_nfc_NfcAdapter_1$__constructor__(adapter);
	}
  
  NfcAdapter$1(NfcAdapter adapter) {
    // Assigned before $$robo$init and linkConstructor, so both already see the adapter.
    this.nfcAdapter = adapter;
    this.$$robo$init();
    linkConstructor(this, adapter);
  }
  
  public void onPaused(Activity activity) {
    // Any exception from the target, checked or not, reaches the caller unchanged through
    // Linkage.pass.
    linkOnPaused(this, activity);
	}
  
  /**
   * Null until $$robo$init runs; transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;
  NfcAdapter nfcAdapter;

  /**
   * Sets up only the data object; nfcAdapter stays null.
   */
  public NfcAdapter$1() {
    this.$$robo$init();
  }

  protected void $$robo$init() {
    // The null check stops a repeat call from replacing data already stored.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = linkInitializing(this);
      }
  }

  public Object $$robo$getData() {
    return __robo_data__;
    }

  private static void linkConstructor(NfcAdapter$1 instance, NfcAdapter adapter) {
    // Once slot 0 is filled, later constructions skip bootstrapping and invoke the cached site.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) try {
      // Bootstrap arguments are lookup, name, the type (NfcAdapter$1, NfcAdapter)void, the body
      // handle and 0.
      linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
          MethodHandles.lookup(), "__constructor__", constructorType(),
          constructorHandle(), 0), null);
    } catch (LinkageError e) {
      // Failures here, including errors from fetching the bootstrap or body handle, are cached, so
      // later constructions rethrow the same error without retrying.
      linkage = Linkage.keep(0, null, e);
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, adapter);
    } catch (Throwable t) {
      // Written as throw so the compiler accepts it; pass itself always throws t.
      throw Linkage.<RuntimeException>pass(t);
    }
    }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) try {
      // If no method has exactly bootstrapType, findStatic throws NoSuchMethodException, which
      // failure maps to NoSuchMethodError.
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(1, null, e);
    }
    return (MethodHandle) linkage.get();
    }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    // Primitive int, matching the trailing 0 passed to site.
    parameters[4] = Integer.TYPE;
    return MethodType.methodType(CallSite.class, parameters);
    }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = NfcAdapter$1.class;
    parameters[1] = NfcAdapter.class;
    return MethodType.methodType(Void.TYPE, parameters);
    }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) try {
      // findSpecial with this class as caller reaches the private body without virtual dispatch
      // and prepends the receiver. The handle type is therefore (NfcAdapter$1, NfcAdapter)void,
      // equal to constructorType.
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(NfcAdapter$1.class, "$$robo$$android_nfc_NfcAdapter_1$__constructor__", constructorTargetType(), NfcAdapter$1.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(2, null, e);
    }
    return (MethodHandle) linkage.get();
    }

  private static MethodType constructorTargetType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = NfcAdapter.class;
    return MethodType.methodType(Void.TYPE, parameters);
    }

  private static void linkOnPaused(NfcAdapter$1 instance, Activity activity) {
    // Same lazy pattern as linkConstructor, using slots 3 and 4; slot 1 is shared.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) try {
      linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(),
          MethodHandles.lookup(), "onPaused", onPausedType(),
          onPausedHandle(), 0), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(3, null, e);
    }
    // invokeExact needs the call shape (NfcAdapter$1, Activity)void to equal the target type
    // exactly, and site checks that.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, activity);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
    }

  private static MethodType onPausedType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = NfcAdapter$1.class;
    parameters[1] = Activity.class;
    return MethodType.methodType(Void.TYPE, parameters);
    }

  private static MethodHandle onPausedHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) try {
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(NfcAdapter$1.class, "$$robo$$android_nfc_NfcAdapter_1$onPaused", onPausedTargetType(), NfcAdapter$1.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(4, null, e);
    }
    return (MethodHandle) linkage.get();
    }

  private static MethodType onPausedTargetType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Activity.class;
    return MethodType.methodType(Void.TYPE, parameters);
    }

  private static Object linkInitializing(NfcAdapter$1 instance) {
    // This bootstrap takes only lookup, name and type, with no body handle.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) try {
      linkage = Linkage.keep(5, Linkage.site(initHandle(),
          MethodHandles.lookup(), "initializing", initType()), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(5, null, e);
    }
    try {
      // The (Object) cast gives the call shape (NfcAdapter$1)Object that initType declares.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
    }

  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) try {
      // Uses bootstrapInit, whose three-parameter type comes from initBootstrapType.
      linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(6, null, e);
    }
    return (MethodHandle) linkage.get();
    }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
    }

  private static MethodType initType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = NfcAdapter$1.class;
    return MethodType.methodType(Object.class, parameters);
    }

  // Caches each linked call site or handle (or its linkage error) once per slot.
  private static final class Linkage {
    /**
     * Each slot goes from null to a Linkage once and is never cleared.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps the first Linkage stored; a thread that loses a race returns the
      // winner's, so every caller sees one site or error.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored error is rethrown on each read, so a failed slot fails the same way for its whole
      // lifetime.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected type, so a site whose target type differs is rejected
        // before invokeExact can see it.
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Rejects a bootstrap without at least two parameters led by Lookup, before calling it.
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in arguments[2] converts the bootstrap result, so a
        // value of the wrong type fails as ClassCastException and is wrapped below.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Defaults to IncompatibleClassChangeError; the checks below narrow it, for example
      // NoSuchMethodException becomes NoSuchMethodError with the same message.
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
      // Uses the exception's own cause if there is one, else the exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is unchecked, so checked exceptions escape methods that do not declare them.
      throw (T) t;
    }
  }

}
