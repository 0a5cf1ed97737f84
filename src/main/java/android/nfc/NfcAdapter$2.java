/*
 * Implements an unlock-handler stub whose private body returns the result of asking the held
 * NfcUnlockHandler about a Tag. The public constructor and onUnlockAttempted reach their bodies
 * only through static link methods. On first use, each link method bootstraps a CallSite via
 * InvokeDynamicSupport.bootstrap, passing a handle to the private body, then invokes the cached
 * target. A separate site, bootstrapped by bootstrapInit, supplies each instance's data object
 * once. All sites, handles and linkage errors live in Linkage.cells, shared by every instance.
 */
package android.nfc;

import android.os.RemoteException;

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
 * onUnlockAttempted site, 4 its body handle, 5 initializing site, 6 bootstrapInit handle.
 */
public class NfcAdapter$2 extends INfcUnlockHandler.Stub implements ShadowedObject {
  private void $$robo$$android_nfc_NfcAdapter_2$__constructor__(NfcAdapter adapter, NfcAdapter.NfcUnlockHandler handler) {
  }

  /**
   * The answer comes entirely from unlockHandler, which must be non-null when this runs.
   */
  private final boolean $$robo$$android_nfc_NfcAdapter_2$onUnlockAttempted(Tag tag) throws RemoteException {
    return this.unlockHandler.onUnlockAttempted(tag);
  }

  private void __constructor__(NfcAdapter adapter, NfcAdapter.NfcUnlockHandler handler) {
    this.$$robo$$android_nfc_NfcAdapter_2$__constructor__(adapter, handler);
	}
  
  NfcAdapter$2(NfcAdapter adapter, NfcAdapter.NfcUnlockHandler handler) {
    // The Stub superclass is constructed before any field here is set.
    super();
    // Both fields are assigned before $$robo$init and linkConstructor, so those calls see them.
    this.nfcAdapter = adapter;
    this.unlockHandler = handler;
    this.$$robo$init();
    linkConstructor(this, adapter, handler);
  }
  
  public boolean onUnlockAttempted(Tag tag) throws RemoteException {
    // RemoteException or any other throwable from the target reaches the caller through
    // Linkage.pass, even though the link method declares none.
    return linkOnUnlockAttempted(this, tag);
	}
  
  /**
   * Null until $$robo$init stores the result of the initializing site; transient, so serialization
   * skips it.
   */
  public transient Object __robo_data__;
  NfcAdapter nfcAdapter;
  /**
   * Decides each unlock attempt; left null by the no-argument constructor.
   */
  NfcAdapter.NfcUnlockHandler unlockHandler;

  /**
   * Sets up only the data object; both fields stay null.
   */
  public NfcAdapter$2() {
    this.$$robo$init();
  }

  protected void $$robo$init() {
    // The null check means the initializing site is invoked at most once per instance.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = linkInitializing(this);
      }
  }

  public Object $$robo$getData() {
    return __robo_data__;
    }

  private static void linkConstructor(NfcAdapter$2 instance, NfcAdapter adapter, NfcAdapter.NfcUnlockHandler handler) {
    // Slot 0 is filled on the first construction and reused afterwards.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) try {
      // Bootstrap arguments: lookup, "__constructor__", (NfcAdapter$2, NfcAdapter,
      // NfcUnlockHandler)void, the body handle, 0.
      linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
          MethodHandles.lookup(), "__constructor__", constructorType(),
          constructorHandle(), 0), null);
    } catch (LinkageError e) {
      // The error is cached, so every later construction fails the same way without re-linking.
      linkage = Linkage.keep(0, null, e);
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, adapter, handler);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
    }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) try {
      // Slot 1 serves both the constructor and onUnlockAttempted sites, so the lookup runs once
      // per class.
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
    // The int slot receives the trailing 0 passed to site.
    parameters[4] = Integer.TYPE;
    return MethodType.methodType(CallSite.class, parameters);
    }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = NfcAdapter$2.class;
    parameters[1] = NfcAdapter.class;
    // The receiver comes first, then the two declared parameters.
    parameters[2] = NfcAdapter.NfcUnlockHandler.class;
    return MethodType.methodType(Void.TYPE, parameters);
    }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) try {
      // findSpecial prepends the receiver, so this handle has exactly the type built by
      // constructorType.
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(NfcAdapter$2.class, "$$robo$$android_nfc_NfcAdapter_2$__constructor__", constructorTargetType(), NfcAdapter$2.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(2, null, e);
    }
    return (MethodHandle) linkage.get();
    }

  private static MethodType constructorTargetType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = NfcAdapter.class;
    parameters[1] = NfcAdapter.NfcUnlockHandler.class;
    return MethodType.methodType(Void.TYPE, parameters);
    }

  private static boolean linkOnUnlockAttempted(NfcAdapter$2 instance, Tag tag) {
    // Same lazy pattern as linkConstructor, using site slot 3 and handle slot 4.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) try {
      linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(),
          MethodHandles.lookup(), "onUnlockAttempted", onUnlockAttemptedType(),
          onUnlockAttemptedHandle(), 0), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(3, null, e);
    }
    try {
      // The (boolean) cast makes the call shape (NfcAdapter$2, Tag)boolean, which invokeExact
      // needs and site already checked.
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(instance, tag);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
    }

  private static MethodType onUnlockAttemptedType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = NfcAdapter$2.class;
    parameters[1] = Tag.class;
    // Boolean.TYPE is primitive boolean, matching the cast in linkOnUnlockAttempted.
    return MethodType.methodType(Boolean.TYPE, parameters);
    }

  private static MethodHandle onUnlockAttemptedHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) try {
      // Binds the private body without virtual dispatch; its handle type is (NfcAdapter$2,
      // Tag)boolean.
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(NfcAdapter$2.class, "$$robo$$android_nfc_NfcAdapter_2$onUnlockAttempted", onUnlockAttemptedTargetType(), NfcAdapter$2.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(4, null, e);
    }
    return (MethodHandle) linkage.get();
    }

  private static MethodType onUnlockAttemptedTargetType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Tag.class;
    return MethodType.methodType(Boolean.TYPE, parameters);
    }

  private static Object linkInitializing(NfcAdapter$2 instance) {
    // This site's bootstrap receives no body handle, only lookup, name and type.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) try {
      linkage = Linkage.keep(5, Linkage.site(initHandle(),
          MethodHandles.lookup(), "initializing", initType()), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(5, null, e);
    }
    try {
      // The (Object) cast matches the return type declared by initType exactly.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
    }

  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) try {
      // Looked up with the three-parameter type from initBootstrapType; a mismatch is cached as
      // NoSuchMethodError.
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
    parameters[0] = NfcAdapter$2.class;
    return MethodType.methodType(Object.class, parameters);
    }

  // Caches each linked call site or handle (or its linkage error) once per slot.
  private static final class Linkage {
    /**
     * Seven slots, one per linkage listed on the class; a new linkage needs a larger array.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // Only the first value stored wins; a losing thread discards its own Linkage and returns the
      // winner's.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached LinkageError is thrown again on every use of that slot.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // For onUnlockAttempted, the arguments are lookup, "onUnlockAttempted", (NfcAdapter$2,
        // Tag)boolean, the body handle and 0.
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Compares the target type with arguments[2], so a mismatched site never reaches
        // invokeExact.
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
        // Refuses a bootstrap whose first parameter is not a Lookup or that has fewer than two
        // parameters.
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The result is converted to the class given in arguments[2]; a failed conversion is
        // wrapped as BootstrapMethodError.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already carried as the cause is reused rather than wrapped.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Narrowed below by exception kind; for example, IllegalAccessException from findSpecial
      // becomes IllegalAccessError.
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
      // Chains the exception's cause when present, otherwise the exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The erased cast lets checked throwables, such as RemoteException, leave undeclared.
      throw (T) t;
    }
  }

}
