/*
 * Implements the Parcelable creator for NetworkKey, but routes the constructor, createFromParcel
 * and newArray through call sites built by Robolectric's InvokeDynamicSupport instead of running
 * their bodies directly. Each public entry point calls a static invoke helper. That helper links a
 * CallSite on first use, passing a findSpecial handle to the matching private method as the
 * fallback target, then calls the site's target with invokeExact. Linked sites, handles and link
 * failures share the nine-slot Linkage.cells array, and the first result stored in a slot is
 * reused by every later call. The constructor runs $$robo$init before the constructor site, so
 * __robo_data__ is already set when the constructor body is dispatched.
 */
package android.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Parcelable creator for {@link NetworkKey}; calls are dispatched through Robolectric call sites.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NetworkKey$1
    implements Parcelable.Creator<NetworkKey>, ShadowedObject {
  /**
   * Holds whatever the initializing call site returns. It is transient, so it is not serialized
   * with the object.
   */
  public transient Object __robo_data__;
  /**
   * Initializes __robo_data__ first, then dispatches through slot 0 to the empty private
   * constructor body.
   */
  NetworkKey$1() { $$robo$init(); invokeConstructor(this); }
  /**
   * Dispatches through the site in slot 3. Its fallback target builds the key with new
   * NetworkKey(in, null).
   */
  @Override
  public NetworkKey createFromParcel(Parcel parcel) { return invokeCreateFromParcel(this, parcel); }
  /**
   * Dispatches through slot 5. With the fallback target, a negative size throws
   * NegativeArraySizeException when the array is created.
   */
  @Override
  public NetworkKey[] newArray(int size) { return invokeNewArray(this, size); }
  private void $$robo$$android_net_NetworkKey_1$__constructor__() {}
  private final NetworkKey $$robo$$android_net_NetworkKey_1$createFromParcel(Parcel in)
  { return new NetworkKey(in, null); }
  private final NetworkKey[] $$robo$$android_net_NetworkKey_1$newArray(int size)
  { return new NetworkKey[size]; }
  private void __constructor__() { $$robo$$android_net_NetworkKey_1$__constructor__(); }
  /**
   * Assigns only while the field is null, so repeated calls keep the first value.
   */
  protected void $$robo$init() { if (__robo_data__ == null) {
    __robo_data__ = invokeInitializing(this);
  } }
  public Object $$robo$getData() { return __robo_data__; }
  /**
   * On first use, calls the bootstrap with the lookup, name, site type, fallback handle and a
   * trailing 0. A LinkageError raised while linking is cached in slot 0, so later calls rethrow
   * that same error and do not retry. invokeExact needs the exact static types (NetworkKey$1)void,
   * which is why the receiver is declared as NetworkKey$1.
   */
  private static void invokeConstructor(NetworkKey$1 recv) { Linkage site = Linkage.cells.get(0); if (site == null) { try { site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError e) { site = Linkage.keep(0, null, e); } } try { ((CallSite) site.get()).getTarget().invokeExact(recv); } catch (Throwable t) { throw Linkage.pass(t); } }
  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1. A reflective failure is converted
   * into a LinkageError by failure and cached there.
   */
  private static MethodHandle bootstrapHandle() { Linkage bootstrap = Linkage.cells.get(1); if (bootstrap == null) { try { bootstrap = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException e) { bootstrap = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { bootstrap = Linkage.keep(1, null, e); } } return (MethodHandle) bootstrap.get(); }
  /**
   * The five parameter types match, in order, the arguments that site passes after the handle:
   * lookup, name, type, fallback handle and int.
   */
  private static MethodType bootstrapType() { Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }; return MethodType.methodType(CallSite.class, parameterTypes); }
  private static MethodType constructorType() { Class<?>[] parameterTypes = new Class<?>[] { NetworkKey$1.class }; return MethodType.methodType(void.class, parameterTypes); }
  /**
   * findSpecial with NetworkKey$1 as the caller binds the private method non-virtually. The
   * receiver becomes the first parameter, so the handle's type is (NetworkKey$1)void, the same as
   * constructorType.
   */
  private static MethodHandle constructorHandle() { Linkage handle = Linkage.cells.get(2); if (handle == null) { try { handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(NetworkKey$1.class, "$$robo$$android_net_NetworkKey_1$__constructor__", noArgVoidType(), NetworkKey$1.class), null); } catch (ReflectiveOperationException e) { handle = Linkage.keep(2, null, Linkage.failure(e)); } catch (LinkageError e) { handle = Linkage.keep(2, null, e); } } return (MethodHandle) handle.get(); }
  private static MethodType noArgVoidType() { Class<?>[] parameterTypes = new Class<?>[] {  }; return MethodType.methodType(void.class, parameterTypes); }
  /**
   * Slot 3 caches the site and slot 4 the fallback handle. The cast fixes the return type that
   * invokeExact must match, (NetworkKey$1,Parcel)NetworkKey.
   */
  private static NetworkKey invokeCreateFromParcel(NetworkKey$1 recv, Parcel parcel) { Linkage site = Linkage.cells.get(3); if (site == null) { try { site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null); } catch (LinkageError e) { site = Linkage.keep(3, null, e); } } try { return (NetworkKey) ((CallSite) site.get()).getTarget().invokeExact(recv, parcel); } catch (Throwable t) { throw Linkage.pass(t); } }
  private static MethodType createFromParcelSiteType() { Class<?>[] parameterTypes = new Class<?>[] { NetworkKey$1.class, Parcel.class }; return MethodType.methodType(NetworkKey.class, parameterTypes); }
  private static MethodHandle createFromParcelHandle() { Linkage handle = Linkage.cells.get(4); if (handle == null) { try { handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(NetworkKey$1.class, "$$robo$$android_net_NetworkKey_1$createFromParcel", createFromParcelType(), NetworkKey$1.class), null); } catch (ReflectiveOperationException e) { handle = Linkage.keep(4, null, Linkage.failure(e)); } catch (LinkageError e) { handle = Linkage.keep(4, null, e); } } return (MethodHandle) handle.get(); }
  private static MethodType createFromParcelType() { Class<?>[] parameterTypes = new Class<?>[] { Parcel.class }; return MethodType.methodType(NetworkKey.class, parameterTypes); }
  /**
   * Passes size as a primitive int so the call matches (NetworkKey$1,int)NetworkKey[] exactly,
   * with no boxing.
   */
  private static NetworkKey[] invokeNewArray(NetworkKey$1 recv, int size) { Linkage site = Linkage.cells.get(5); if (site == null) { try { site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null); } catch (LinkageError e) { site = Linkage.keep(5, null, e); } } try { return (NetworkKey[]) ((CallSite) site.get()).getTarget().invokeExact(recv, size); } catch (Throwable t) { throw Linkage.pass(t); } }
  private static MethodType newArraySiteType() { Class<?>[] parameterTypes = new Class<?>[] { NetworkKey$1.class, int.class }; return MethodType.methodType(NetworkKey[].class, parameterTypes); }
  private static MethodHandle newArrayHandle() { Linkage handle = Linkage.cells.get(6); if (handle == null) { try { handle = Linkage.keep(6, MethodHandles.lookup().findSpecial(NetworkKey$1.class, "$$robo$$android_net_NetworkKey_1$newArray", newArrayType(), NetworkKey$1.class), null); } catch (ReflectiveOperationException e) { handle = Linkage.keep(6, null, Linkage.failure(e)); } catch (LinkageError e) { handle = Linkage.keep(6, null, e); } } return (MethodHandle) handle.get(); }
  private static MethodType newArrayType() { Class<?>[] parameterTypes = new Class<?>[] { int.class }; return MethodType.methodType(NetworkKey[].class, parameterTypes); }
  /**
   * Uses the three-argument bootstrapInit from slot 8 and supplies no fallback handle. The linked
   * site is cached in slot 7.
   */
  private static Object invokeInitializing(NetworkKey$1 recv) { Linkage site = Linkage.cells.get(7); if (site == null) { try { site = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); } catch (LinkageError e) { site = Linkage.keep(7, null, e); } } try { return (Object) ((CallSite) site.get()).getTarget().invokeExact(recv); } catch (Throwable t) { throw Linkage.pass(t); } }
  private static MethodHandle bootstrapInitHandle() { Linkage bootstrap = Linkage.cells.get(8); if (bootstrap == null) { try { bootstrap = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException e) { bootstrap = Linkage.keep(8, null, Linkage.failure(e)); } catch (LinkageError e) { bootstrap = Linkage.keep(8, null, e); } } return (MethodHandle) bootstrap.get(); }
  private static MethodType bootstrapInitType() { Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, parameterTypes); }
  private static MethodType initializingType() { Class<?>[] parameterTypes = new Class<?>[] { NetworkKey$1.class }; return MethodType.methodType(Object.class, parameterTypes); }

  /**
   * Holds one resolved linkage result, either a value or the LinkageError that stopped it from
   * resolving.
   */
  private static final class Linkage {

    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 createFromParcel site
     * and handle, 5 and 6 newArray site and handle, 7 initializing site, 8 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    /**
     * Non-null when linking failed. In that case value is null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores the new entry only into an empty slot. A thread that loses the race
     * gets the winner's entry back, so all threads share one result.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the cached error on every call, so a failed slot keeps failing the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the requested MethodType. For example, invokeNewArray requests
     * (NetworkKey$1,int)NetworkKey[], and a site whose target has any other type is rejected.
     * Errors pass through unchanged, and every other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first being Lookup. It then adapts
     * the bootstrap's result to the class given as arguments[2] by passing it through an identity
     * handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * If the reflective exception wraps a LinkageError, that error is returned as is. Otherwise
     * the exception is mapped: IllegalAccessException becomes IllegalAccessError,
     * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
     * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError linkage = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(cause.getMessage());
      }
      // Records the underlying cause, or the reflective exception itself when it has none.
      linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
      return linkage;
    }

    /**
     * Because of erasure the cast to T is unchecked, so the throwable is rethrown unchanged even
     * when it is a checked exception. The RuntimeException return type lets callers write throw
     * Linkage.pass(t), although the method never returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
