/*
 * Forwards Phone.Listener callbacks to the enclosing InCallService through call sites obtained
 * from Robolectric's InvokeDynamicSupport, so each callback's target is chosen by that bootstrap
 * rather than bound directly. Each public onX(Phone, ...) method passes this to a static helper,
 * which links a call site whose default target is the matching private $$robo$$ method; that
 * method drops the Phone argument and calls the same-named method on outer. Call sites, bootstrap
 * handles and implementation handles are resolved on first use and kept in the 17-cell
 * Linkage.cells array, one fixed index per item, and later calls reuse the stored entry. The
 * one-argument constructor assigns outer, fills __robo_data__ through the bootstrapInit site, then
 * runs the constructor hook. Linkage failures are stored like successes, so every later call
 * rethrows the same error.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InCallService$2 extends Phone.Listener implements ShadowedObject{
/**
 * Per-instance data produced by the initializing call site; $$robo$init sets it only while it is
 * still null. Being transient keeps it out of Java serialization.
 */
public transient Object __robo_data__;
/**
 * Enclosing service that every private implementation forwards to; only the one-argument
 * constructor assigns it, and it does so before any call site is invoked.
 */
InCallService outer;
private void $$robo$$android_telecom_InCallService_2$__constructor__(InCallService service) {}

/**
 * Default target of the onAudioStateChanged site; the Phone argument is ignored and only the state
 * reaches outer. The five methods below follow the same pattern.
 */
private final void $$robo$$android_telecom_InCallService_2$onAudioStateChanged(Phone phone, AudioState audioState){
            this.outer.onAudioStateChanged(audioState);
        }

private final void $$robo$$android_telecom_InCallService_2$onCallAudioStateChanged(Phone phone, CallAudioState callAudioState){
            this.outer.onCallAudioStateChanged(callAudioState);
        }

private final void $$robo$$android_telecom_InCallService_2$onBringToForeground(Phone phone, boolean showDialpad){
            this.outer.onBringToForeground(showDialpad);
        }

private final void $$robo$$android_telecom_InCallService_2$onCallAdded(Phone phone, Call call){
            this.outer.onCallAdded(call);
        }

private final void $$robo$$android_telecom_InCallService_2$onCallRemoved(Phone phone, Call call){
            this.outer.onCallRemoved(call);
        }

private final void $$robo$$android_telecom_InCallService_2$onCanAddCallChanged(Phone phone, boolean canAddCall){
            this.outer.onCanAddCallChanged(canAddCall);
        }

private void __constructor__(InCallService service) {
  $$robo$$android_telecom_InCallService_2$__constructor__(service);
}

/**
 * Order matters: outer is assigned before $$robo$init and invokeConstructor, so the data slot is
 * filled and any target bound to the constructor site already sees the enclosing service.
 */
InCallService$2(final InCallService service) {
  super();
  this.outer = service;
  $$robo$init();
  invokeConstructor(this, service);
}

/**
 * Goes through the static site helper, with this as the explicit receiver, instead of calling the
 * private method, so the bootstrap decides what actually runs.
 */
public void onAudioStateChanged(Phone phone, AudioState audioState){
            callOnAudioStateChanged(this, phone, audioState);
        }

public void onCallAudioStateChanged(Phone phone, CallAudioState callAudioState){
            callOnCallAudioStateChanged(this, phone, callAudioState);
        }

public void onBringToForeground(Phone phone, boolean showDialpad){
            callOnBringToForeground(this, phone, showDialpad);
        }

public void onCallAdded(Phone phone, Call call){
            callOnCallAdded(this, phone, call);
        }

public void onCallRemoved(Phone phone, Call call){
            callOnCallRemoved(this, phone, call);
        }

public void onCanAddCallChanged(Phone phone, boolean canAddCall){
            callOnCanAddCallChanged(this, phone, canAddCall);
        }

/**
 * Runs only the data initialization; it never assigns outer and never invokes the constructor
 * site.
 */
public  InCallService$2() {
      super();
      $$robo$init();
  }

protected void $$robo$init() {
    // The null check makes this idempotent: a repeated call keeps the data already stored.
    if ((__robo_data__) == null) {
      {
        {
          __robo_data__ = callInitializing(this);
        }
      }
    }
  }

/**
 * Returns whatever $$robo$init stored, or null if it has not run yet.
 */
public Object $$robo$getData() {
    return __robo_data__;
  }

/** Dispatches through Robolectric's invokedynamic bootstrap so the call can be intercepted. */
private static void invokeConstructor(InCallService$2 self, InCallService service) {
    // Cell 0 holds the constructor call site. The supplier runs only while the cell is empty and
    // itself pulls the shared bootstrap handle from cell 1 and the implementation handle from cell
    // 2. The trailing 0 fills the int parameter declared in bootstrapType.
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) cache(
        0,
        () -> Linkage.site(
        bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
        "__constructor__", constructorType(), constructorImplHandle(),
        0));
    try {
      // invokeExact needs the call's static types to equal the target type exactly, here
      // (InCallService$2, InCallService)void; Linkage.site already checked the target against
      // constructorType.
      cs.getTarget().invokeExact(self, service);
    } catch (Throwable t) {
      // pass rethrows t unchanged, checked or not; the throw keyword only satisfies the compiler,
      // since pass never returns.
      throw Linkage.pass(t);
    }

  }

/**
 * Shared by every call site except the initializing one; a lookup failure is turned into a
 * LinkageError, which cache stores in cell 1.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        1,
        () -> {
        try {
          return java.lang.invoke.MethodHandles.lookup()
              .findStatic(InvokeDynamicSupport.class, "bootstrap",
                  bootstrapType());
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

/**
 * Must match the signature of InvokeDynamicSupport.bootstrap, or findStatic fails: lookup, name,
 * site type, implementation handle, int.
 */
private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(
        java.lang.invoke.CallSite.class,
        new Class[] {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,
          java.lang.invoke.MethodHandle.class,
          int.class
        });
  }

/**
 * The site type lists the receiver as its first parameter; constructorImplType omits it because
 * findSpecial prepends the receiver to the handle's type.
 */
private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          InCallService$2.class,
          InCallService.class
        });
  }

private static java.lang.invoke.MethodHandle constructorImplHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        2,
        () -> {
        try {
          // findSpecial with this class as the special caller binds the private method without
          // virtual dispatch; a lookup created inside this class is what grants access to a
          // private member.
          return java.lang.invoke.MethodHandles.lookup()
              .findSpecial(InCallService$2.class,
                  "$$robo$$android_telecom_InCallService_2$__constructor__",
                  constructorImplType(), InCallService$2.class);
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

private static java.lang.invoke.MethodType constructorImplType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          InCallService.class
        });
  }

private static void callOnAudioStateChanged(InCallService$2 self, Phone phone, AudioState audioState) {
    // Cell 3 holds this site and cell 4 its implementation handle; the bootstrap handle comes from
    // the shared cell 1.
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) cache(
        3,
        () -> Linkage.site(
        bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
        "onAudioStateChanged", audioStateType(), audioStateImplHandle(),
        0));
    try {
      cs.getTarget().invokeExact(self, phone, audioState);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }

  }

private static java.lang.invoke.MethodType audioStateType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          InCallService$2.class,
          Phone.class,
          AudioState.class
        });
  }

private static java.lang.invoke.MethodHandle audioStateImplHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        4,
        () -> {
        try {
          return java.lang.invoke.MethodHandles.lookup()
              .findSpecial(InCallService$2.class,
                  "$$robo$$android_telecom_InCallService_2$onAudioStateChanged",
                  audioStateImplType(), InCallService$2.class);
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

private static java.lang.invoke.MethodType audioStateImplType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          Phone.class,
          AudioState.class
        });
  }

private static void callOnCallAudioStateChanged(InCallService$2 self, Phone phone, CallAudioState callAudioState) {
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) cache(
        5,
        () -> Linkage.site(
        bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
        "onCallAudioStateChanged", callAudioStateType(), callAudioStateImplHandle(),
        0));
    try {
      cs.getTarget().invokeExact(self, phone, callAudioState);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }

  }

private static java.lang.invoke.MethodType callAudioStateType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          InCallService$2.class,
          Phone.class,
          CallAudioState.class
        });
  }

private static java.lang.invoke.MethodHandle callAudioStateImplHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        6,
        () -> {
        try {
          return java.lang.invoke.MethodHandles.lookup()
              .findSpecial(InCallService$2.class,
                  "$$robo$$android_telecom_InCallService_2$onCallAudioStateChanged",
                  callAudioStateImplType(), InCallService$2.class);
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

private static java.lang.invoke.MethodType callAudioStateImplType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          Phone.class,
          CallAudioState.class
        });
  }

private static void callOnBringToForeground(InCallService$2 self, Phone phone, boolean showDialpad) {
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) cache(
        7,
        () -> Linkage.site(
        bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
        "onBringToForeground", siteBooleanType(), bringToForegroundImplHandle(),
        0));
    try {
      cs.getTarget().invokeExact(self, phone, showDialpad);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }

  }

/**
 * Shared by onBringToForeground and onCanAddCallChanged, whose sites differ only in name and
 * implementation handle (cells 7/8 and 13/14).
 */
private static java.lang.invoke.MethodType siteBooleanType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          InCallService$2.class,
          Phone.class,
          boolean.class
        });
  }

private static java.lang.invoke.MethodHandle bringToForegroundImplHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        8,
        () -> {
        try {
          return java.lang.invoke.MethodHandles.lookup()
              .findSpecial(InCallService$2.class,
                  "$$robo$$android_telecom_InCallService_2$onBringToForeground",
                  implBooleanType(), InCallService$2.class);
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

private static java.lang.invoke.MethodType implBooleanType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          Phone.class,
          boolean.class
        });
  }

private static void callOnCallAdded(InCallService$2 self, Phone phone, Call call) {
    // First call: cell 9 is empty, so the supplier takes the bootstrap handle from cell 1 (which
    // another site may already have filled), builds callEventType, resolves callAddedImplHandle
    // into cell 10, and has Linkage.site create the call site, which is stored in cell 9. Every
    // later onCallAdded reads only cell 9.
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) cache(
        9,
        () -> Linkage.site(
        bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
        "onCallAdded", callEventType(), callAddedImplHandle(),
        0));
    try {
      cs.getTarget().invokeExact(self, phone, call);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }

  }

/**
 * Shared by the onCallAdded and onCallRemoved sites.
 */
private static java.lang.invoke.MethodType callEventType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          InCallService$2.class,
          Phone.class,
          Call.class
        });
  }

private static java.lang.invoke.MethodHandle callAddedImplHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        10,
        () -> {
        try {
          return java.lang.invoke.MethodHandles.lookup()
              .findSpecial(InCallService$2.class,
                  "$$robo$$android_telecom_InCallService_2$onCallAdded",
                  implCallType(), InCallService$2.class);
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

private static java.lang.invoke.MethodType implCallType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        new Class[] {
          Phone.class,
          Call.class
        });
  }

private static void callOnCallRemoved(InCallService$2 self, Phone phone, Call call) {
    // Same site type as onCallAdded; only the name and the cell-12 handle differ.
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) cache(
        11,
        () -> Linkage.site(
        bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
        "onCallRemoved", callEventType(), callRemovedImplHandle(),
        0));
    try {
      cs.getTarget().invokeExact(self, phone, call);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }

  }

private static java.lang.invoke.MethodHandle callRemovedImplHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        12,
        () -> {
        try {
          return java.lang.invoke.MethodHandles.lookup()
              .findSpecial(InCallService$2.class,
                  "$$robo$$android_telecom_InCallService_2$onCallRemoved",
                  implCallType(), InCallService$2.class);
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

private static void callOnCanAddCallChanged(InCallService$2 self, Phone phone, boolean canAddCall) {
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) cache(
        13,
        () -> Linkage.site(
        bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
        "onCanAddCallChanged", siteBooleanType(), canAddCallImplHandle(),
        0));
    try {
      cs.getTarget().invokeExact(self, phone, canAddCall);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }

  }

private static java.lang.invoke.MethodHandle canAddCallImplHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        14,
        () -> {
        try {
          return java.lang.invoke.MethodHandles.lookup()
              .findSpecial(InCallService$2.class,
                  "$$robo$$android_telecom_InCallService_2$onCanAddCallChanged",
                  implBooleanType(), InCallService$2.class);
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

  /** Resolves a cell once; the first value or linkage failure stored wins and is reused. */
  private static <T> T cache(int linkageSite, ThrowingSupplier<T> supplier) {
    Linkage link = Linkage.cells.get(linkageSite);
    // Two threads may both find the cell empty and both run the supplier; keep lets only the first
    // stored entry survive, and both threads return it.
    if (link == null) {
      try {
        link = Linkage.keep(linkageSite, supplier.get(), null);
      } catch (ReflectiveOperationException err) {
        // A ReflectiveOperationException becomes the matching LinkageError and is stored, so the
        // failure is cached instead of retried.
        link = Linkage.keep(linkageSite, null, Linkage.failure(err));
      } catch (LinkageError err) {
        // LinkageErrors, BootstrapMethodError from Linkage.site among them, are stored as
        // failures. Other errors and runtime exceptions propagate without filling the cell, so the
        // next call tries again.
        link = Linkage.keep(linkageSite, null, err);
      }
    }
    // Unchecked cast: the caller's expected type must be what the supplier for this index
    // produces, otherwise the caller's own cast throws ClassCastException.
    return (T) link.get();
  }

  @FunctionalInterface
  private interface ThrowingSupplier<T> {

    /**
     * Lets lambdas declare ReflectiveOperationException, which java.util.function.Supplier cannot.
     */
    T get() throws ReflectiveOperationException;
  }

private static Object callInitializing(InCallService$2 self) {
    // Cell 15 uses bootstrapInit, whose three-parameter shape takes no implementation handle or
    // int, so Linkage.site gets only lookup, name and type.
    java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) cache(
        15,
        () -> Linkage.site(
        bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(),
        "initializing", initType()));
    try {
      // The target returns Object, as initType declares, and the result becomes __robo_data__.
      return (Object) cs.getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }

  }

private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    return (java.lang.invoke.MethodHandle) cache(
        16,
        () -> {
        try {
          return java.lang.invoke.MethodHandles.lookup()
              .findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                  bootstrapInitType());
        } catch (ReflectiveOperationException err) {
          throw Linkage.failure(err);
        }

        });
  }

/**
 * Must match the signature of InvokeDynamicSupport.bootstrapInit: lookup, name and site type only.
 */
private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(
        java.lang.invoke.CallSite.class,
        new Class[] {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class
        });
  }

private static java.lang.invoke.MethodType initType() {
    return java.lang.invoke.MethodType.methodType(
        java.lang.Object.class,
        new Class[] {
          InCallService$2.class
        });
  }

  /**
   * Thread-safe storage for resolved call sites, method handles and linkage failures.
   */
  private static final class Linkage {

    /** The global list of captured data, one cell per site. */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);

    /** Only one of the 2 variable types are set, not both. */
    final Object value;
    /**
     * When error is non-null, get throws it and value is never returned.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Stores the entry if the cell is still empty and returns whichever entry the cell holds. */
    static Linkage keep(int linkageSite, Object value, LinkageError error) {
      // compareAndSet against null lets the first writer win; a losing thread's new entry is
      // dropped, and the next line reads back the winner.
      cells.compareAndSet(linkageSite, null, new Linkage(value, error));
      return cells.get(linkageSite);
    }

    Object get() {
      // A stored failure is thrown again on every call, as the same error instance.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /** Invokes a constant bootstrap method and returns its value as the requested type. */
    static Object constant(MethodHandle boot, Object... args) {
      try {
        if (boot.type().parameterCount() < 2 ||
            boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).
            invoke(boot.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /** Invokes a call site bootstrap method and checks that the target has the requested type. */
    static Object site(MethodHandle boot, Object... args) {
      try {
        // args are lookup, name, site type and then any extra bootstrap arguments, so args[2] is
        // the requested MethodType.
        Object made = boot.invokeWithArguments(args);
        // ClassCastException and WrongMethodTypeException are runtime exceptions, so the catch
        // below wraps them in BootstrapMethodError, a LinkageError that cache then stores.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Requiring an exact type match here is what lets the site helpers call invokeExact with
        // those same static types.
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error ex) {
        // Errors, including LinkageErrors raised by the bootstrap itself, pass through unwrapped.
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // A LinkageError cause is returned as is, keeping the underlying error rather than building
      // a new one.
      if (ex.getCause() != null && ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      // IncompatibleClassChangeError is the default, replaced below for three specific exception
      // types. Example: a NoSuchMethodException "m" without a cause becomes NoSuchMethodError "m",
      // whose cause is that exception.
      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        err = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(ex.getMessage());
      }
      // With a non-null cause that is not a LinkageError, the new error points at that cause
      // directly and skips the reflective wrapper.
      err.initCause(ex.getCause() != null ? ex.getCause() : ex);
      return err;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
}
