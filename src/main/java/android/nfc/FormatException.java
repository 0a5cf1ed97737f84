/*
 * Routes each constructor of this checked exception, plus a per-instance data hook, through lazily
 * linked method-handle call sites rather than running the private bodies directly. A public
 * constructor first runs the Exception super constructor, then $$robo$init, which asks the
 * "initializing" call site for the object kept in __robo_data__. It then calls a link helper that
 * invokes a "__constructor__" call site built from a handle to the matching private $$robo$$ body,
 * each of which is empty. Call sites and the handles they come from are created on first use
 * through Robolectric's InvokeDynamicSupport bootstrap methods. They are cached, success or
 * failure, in the nine static slots of Linkage$.cells, so all instances share one linkage per
 * slot.
 */
package android.nfc;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FormatException extends Exception implements ShadowedObject {

  /**
   * Holds what the initializing call site returned; transient keeps it out of the Java
   * serialization this exception inherits, and null means $$robo$init has not filled it yet.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_nfc_FormatException$__constructor__() {
  }

  private void $$robo$$android_nfc_FormatException$__constructor__(String message) {
  }

  private void $$robo$$android_nfc_FormatException$__constructor__(String message, Throwable e) {
  }

  private void __constructor__() {
    $$robo$$android_nfc_FormatException$__constructor__();
  }

  /**
   * The order is fixed: __robo_data__ is set by $$robo$init before the constructor call site is
   * invoked.
   */
  public FormatException() {
    $$robo$init();
    linkConstructor(this);
  }

  private void __constructor__(String message) {
    $$robo$$android_nfc_FormatException$__constructor__(message);
  }

  public FormatException(String message) {
    super(message);
    $$robo$init();
    linkMessageConstructor(this, message);
  }

  private void __constructor__(String message, Throwable e) {
    $$robo$$android_nfc_FormatException$__constructor__(message, e);
  }

  public FormatException(String message, Throwable e) {
    super(message, e);
    $$robo$init();
    linkMessageCauseConstructor(this, message, e);
  }

  /**
   * Only a call that finds the field null invokes the initializing site, so a repeated call keeps
   * the first stored object; a null result leaves the field open for the next call.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  private static void linkConstructor(FormatException instance) {
    // Slot 0 caches the constructor call site; only a call that finds the slot empty builds it.
    Linkage$ linkage$ = Linkage$.cells.get(0);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // A LinkageError from linking is stored in the slot, so every later construction rethrows
        // that same error instead of retrying.
        linkage$ = Linkage$.keep(0, null, error);
      }
    }
    // invokeExact used as a statement has type (FormatException)void, which must equal
    // constructorSiteType exactly or the call throws WrongMethodTypeException.
    try {
      ((CallSite) linkage$.get()).getTarget().invokeExact(instance);
    } catch (Throwable err) {
      // pass rethrows err unchanged, checked or not, and never returns a value.
      throw Linkage$.pass(err);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage$ linkage$ = Linkage$.cells.get(1);
    if (linkage$ == null) {
      try {
        // Resolves the static bootstrap method with the exact type from bootstrapType; a mismatch
        // arrives as NoSuchMethodException and failure turns it into a LinkageError.
        linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(1, null, linkageError);
      }
    }
    // get sits outside the try, so a cached failure is thrown straight to the caller on every
    // call.
    return (MethodHandle) linkage$.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {FormatException.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linkage$ = Linkage$.cells.get(2);
    if (linkage$ == null) {
      try {
        // findSpecial with this class as caller reaches the private no-arg body and prepends the
        // receiver, so the handle's type is (FormatException)void.
        linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(FormatException.class, "$$robo$$android_nfc_FormatException$__constructor__", constructorType(), FormatException.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static void linkMessageConstructor(FormatException instance, String message) {
    Linkage$ linkage$ = Linkage$.cells.get(3);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageConstructorSiteType(), messageConstructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linkage$.get()).getTarget().invokeExact(instance, message);
    } catch (Throwable err) {
      throw Linkage$.pass(err);
    }
  }

  private static MethodType messageConstructorSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {FormatException.class, String.class});
  }

  private static MethodHandle messageConstructorHandle() {
    Linkage$ linkage$ = Linkage$.cells.get(4);
    if (linkage$ == null) {
      try {
        // Example: messageConstructorType is (String)void; with the receiver prepended the handle
        // becomes (FormatException,String)void, the same as messageConstructorSiteType.
        linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(FormatException.class, "$$robo$$android_nfc_FormatException$__constructor__", messageConstructorType(), FormatException.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType messageConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {String.class});
  }

  private static void linkMessageCauseConstructor(FormatException instance, String message, Throwable cause) {
    Linkage$ linkage$ = Linkage$.cells.get(5);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageCauseConstructorSiteType(), messageCauseConstructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linkage$.get()).getTarget().invokeExact(instance, message, cause);
    } catch (Throwable err) {
      throw Linkage$.pass(err);
    }
  }

  private static MethodType messageCauseConstructorSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {FormatException.class, String.class, Throwable.class});
  }

  private static MethodHandle messageCauseConstructorHandle() {
    Linkage$ linkage$ = Linkage$.cells.get(6);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(6, MethodHandles.lookup().findSpecial(FormatException.class, "$$robo$$android_nfc_FormatException$__constructor__", messageCauseConstructorType(), FormatException.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType messageCauseConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {String.class, Throwable.class});
  }

  private static Object linkInitializing(FormatException instance) {
    Linkage$ linkage$ = Linkage$.cells.get(7);
    if (linkage$ == null) {
      try {
        // The initializing site uses the three-argument bootstrapInit, so no target handle or
        // trailing 0 is passed.
        linkage$ = Linkage$.keep(7, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast sets the invokeExact return type to Object, matching
      // initializingSiteType; without it the exact call would not match.
      return (Object) ((CallSite) linkage$.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage$ linkage$ = Linkage$.cells.get(8);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(8, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(8, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initializingSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {FormatException.class});
  }

  private static final class Linkage$ {

    /**
     * Nine slots: 0, 3, 5 and 7 hold call sites; 1, 2, 4, 6 and 8 hold method handles; a null slot
     * means not yet linked.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(9);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int index, Object value, LinkageError error) {
      // compareAndSet lets only the first writer fill a slot; a thread that loses the race gets
      // the winner's entry from the read that follows, so all callers share one linkage.
      cells.compareAndSet(index, null, new Linkage$(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored error is rethrown on each read, which makes a failed link permanent for the
      // class.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle mh, Object... args) {
      try {
        final Object value = mh.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the site MethodType passed by the caller; the bootstrap result is rejected
        // unless its target has exactly that type, so the later invokeExact sees the type it
        // expects.
        if (!((CallSite) value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        // Errors pass through as they are; any other throwable becomes BootstrapMethodError, a
        // LinkageError the callers can cache.
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle mh, Object... args) {
      try {
        if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // An underlying LinkageError is reused as is; otherwise the exception type picks the error,
      // e.g. NoSuchMethodException gives NoSuchMethodError, and unlisted types give
      // IncompatibleClassChangeError.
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
      // The cause becomes the wrapped cause when there is one, else the reflective exception
      // itself.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());

      return error;
    }

    static <X extends Throwable> RuntimeException pass(Throwable cause) throws X {
      // The unchecked cast to X lets a checked Throwable escape without callers declaring it.
      throw (X) cause;
    }
  }
}
