/*
 * A checked Exception whose three package-private constructors each call the matching super
 * constructor, fill __robo_data__ through a bootstrapInit site, and then run the matching private
 * body through a CallSite from InvokeDynamicSupport.bootstrap. The three bodies share one $$robo$$
 * name and are told apart only by the MethodType given to findSpecial. The public no-argument
 * constructor fills __robo_data__ but invokes no constructor site. As in the creator above, a
 * nested Linkage caches each resolved handle, site or error in a nine-slot array: 0/2 String
 * site/target, 1 bootstrap, 3/4 Throwable, 5/6 String-and-Throwable, 7 init site, 8 init
 * bootstrap.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends Exception, so it is checked, and carries the per-instance data from ShadowedObject in
 * __robo_data__.
 */
public class ZygoteStartFailedEx extends Exception implements ShadowedObject {
  /**
   * Null until $$robo$init stores the init site's result; transient, so serializing the exception
   * does not write it.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * The field is filled only while it is null; a null result from the init site leaves it null,
   * and the site runs again on the next call.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Empty String-parameter body, target of the slot 2 handle.
   */
  private void $$robo$$android_os_ZygoteStartFailedEx$__constructor__(java.lang.String s) {
  }

  /**
   * Empty Throwable-parameter body, target of the slot 4 handle.
   */
  private void $$robo$$android_os_ZygoteStartFailedEx$__constructor__(java.lang.Throwable cause) {
  }

  /**
   * Empty two-parameter body, target of the slot 6 handle.
   */
  private void $$robo$$android_os_ZygoteStartFailedEx$__constructor__(java.lang.String message,
      java.lang.Throwable cause) {
  }

  private void __constructor__(String message) {
    $$robo$$android_os_ZygoteStartFailedEx$__constructor__(message);
  }

  /**
   * super(message) must run first, as Java requires, so the message is already stored in Throwable
   * before the init site or the constructor site sees this instance.
   */
  ZygoteStartFailedEx(String message) {
    super(message);
    $$robo$init();
    invokeStringConstructor(this, message);
  }

  private static void invokeStringConstructor(ZygoteStartFailedEx instance, String message) {
    // Slot 0 caches the String constructor's site, or the error from linking it.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The site type (ZygoteStartFailedEx, String)void and the slot 2 handle go to the shared
        // bootstrap; if linking fails, the error is cached so each later construction rethrows it.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringConstructorSiteType(), stringConstructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      CallSite target = (CallSite) linkage.get();
      // Any throwable from the target, or the cached error from get, is rethrown unchanged by
      // pass.
      target.getTarget().invokeExact(instance, message);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * One cached bootstrap handle in slot 1 serves all three constructor sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Parameter order matches the arguments that follow the handle in each Linkage.site call.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType stringConstructorSiteType() {
    // The receiver is listed first because the findSpecial handle takes it first, and Linkage.site
    // checks the site's target against this exact type.
    return MethodType.methodType(void.class, new Class<?>[] {ZygoteStartFailedEx.class, String.class});
  }

  private static MethodHandle stringConstructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // All three overloads share this name; stringConstructorType's single String parameter
        // selects the one-argument String body.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ZygoteStartFailedEx.class, "$$robo$$android_os_ZygoteStartFailedEx$__constructor__", stringConstructorType(), ZygoteStartFailedEx.class), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType stringConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {String.class});
  }

  private void __constructor__(Throwable cause) {
    $$robo$$android_os_ZygoteStartFailedEx$__constructor__(cause);
  }

  /**
   * super(cause) runs first, so Throwable stores the cause and, under its rules, derives the
   * message from it.
   */
  ZygoteStartFailedEx(Throwable cause) {
    super(cause);
    $$robo$init();
    invokeThrowableConstructor(this, cause);
  }

  private static void invokeThrowableConstructor(ZygoteStartFailedEx instance, Throwable cause) {
    // Slot 3 caches the Throwable constructor's site.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", throwableSiteType(), throwableConstructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      CallSite target = (CallSite) linkage.get();
      // invokeExact needs the exact descriptor (ZygoteStartFailedEx, Throwable)void, which the
      // declared parameter types supply.
      target.getTarget().invokeExact(instance, cause);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType throwableSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {ZygoteStartFailedEx.class, Throwable.class});
  }

  private static MethodHandle throwableConstructorHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // The (Throwable)void type chooses the Throwable overload among the three bodies with this
        // name.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ZygoteStartFailedEx.class, "$$robo$$android_os_ZygoteStartFailedEx$__constructor__", throwableConstructorType(), ZygoteStartFailedEx.class), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType throwableConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {Throwable.class});
  }

  private void __constructor__(String message, Throwable cause) {
    $$robo$$android_os_ZygoteStartFailedEx$__constructor__(message, cause);
  }

  ZygoteStartFailedEx(String message, Throwable cause) {
    // Both the message and the cause reach Throwable before the init and constructor sites run.
    super(message, cause);
    $$robo$init();
    invokeStringThrowableConstructor(this, message, cause);
  }

  private static void invokeStringThrowableConstructor(ZygoteStartFailedEx instance, String message,
      Throwable cause) {
    // Slot 5 caches the two-argument constructor's site.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringThrowableSiteType(), stringThrowableConstructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      CallSite target = (CallSite) linkage.get();
      target.getTarget().invokeExact(instance, message, cause);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType stringThrowableSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {ZygoteStartFailedEx.class, String.class, Throwable.class});
  }

  private static MethodHandle stringThrowableConstructorHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        // The (String, Throwable)void type chooses the two-parameter overload.
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ZygoteStartFailedEx.class, "$$robo$$android_os_ZygoteStartFailedEx$__constructor__", stringThrowableConstructorType(), ZygoteStartFailedEx.class), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType stringThrowableConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {String.class, Throwable.class});
  }

  /**
   * Only this constructor invokes no constructor site: it sets up __robo_data__ and does nothing
   * further.
   */
  public ZygoteStartFailedEx() {
    super();
    $$robo$init();
  }

  private static Object invokeInit(ZygoteStartFailedEx instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        // The init site takes only the lookup, name and type, without the target handle and int
        // that the constructor sites pass.
        linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      CallSite target = (CallSite) linkage.get();
      return (Object) target.getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        // Slot 8 holds the three-argument bootstrapInit, separate from slot 1's five-argument
        // bootstrap.
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {ZygoteStartFailedEx.class});
  }

  /**
   * Per-class cache of handles and sites, indexed 0 to 8 by the methods above, each cell written
   * at most once.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first result into a cell; every caller returns what is stored,
     * so racing threads end up with the same handle or the same error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is thrown again on every call, so a site that failed to link never resolves
     * later.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the {@code bootstrap} handle and checks that it yields a {@link CallSite} whose
     * target has the type given as the third bootstrap argument.
     *
     * @param bootstrap The handle that, when invoked, returns the site
     * @param arguments The bootstrap arguments: the lookup, the invocation name and type, and
     *     any further static arguments
     * @return The site, as a {@link CallSite}
     * @throws LinkageError If the handle does not produce a compatible site
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // invokeWithArguments spreads the lookup, name, type and extra arguments over the
        // bootstrap's parameters.
        Object candidate = bootstrap.invokeWithArguments(arguments);
        if (!(candidate instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The site is checked against the requested type in arguments[2], so a mismatch fails
        // during linking rather than in a later invokeExact.
        if (!((CallSite) candidate).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return candidate;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Invokes a bootstrap handle that takes a lookup as its first parameter and converts its
     * result to the type given as the third bootstrap argument.
     *
     * @param bootstrap The handle that, when invoked, returns the value
     * @param arguments The bootstrap arguments, beginning with the lookup, the name and the
     *     expected type
     * @return The result of the bootstrap method
     * @throws LinkageError If the handle does not produce a compatible value
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Adapts a reflective resolution failure to the matching {@link LinkageError}.
     */
    static LinkageError failure(ReflectiveOperationException roe) {
      // When reflection already wraps a LinkageError, that error is used unchanged.
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }
      // The default error is replaced by a more specific one when the exception is
      // IllegalAccessException, NoSuchMethodException or NoSuchFieldException.
      LinkageError throwable = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) {
        throwable = new IllegalAccessError(roe.getMessage());
      }
      if (roe instanceof NoSuchMethodException) {
        throwable = new NoSuchMethodError(roe.getMessage());
      }
      if (roe instanceof NoSuchFieldException) {
        throwable = new NoSuchFieldError(roe.getMessage());
      }
      // The chain keeps the underlying cause when there is one, and otherwise the reflective
      // exception itself.
      throwable.initCause(roe.getCause() == null ? roe : roe.getCause());
      return throwable;
    }

    /**
     * Rethrows any throwable without declaring it.
     *
     * @param thrown The cause to throw
     * @return The exception that is never returned
     * @param <T> The exception type
     * @throws T Anything
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The unchecked cast to T is erased, so checked exceptions escape undeclared; the return
      // type only serves callers that write throw pass(t).
      throw (T) thrown;
    }
  }
}
