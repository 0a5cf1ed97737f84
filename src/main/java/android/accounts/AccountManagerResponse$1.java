/*
 * Creates AccountManagerResponse objects from a Parcel, and arrays of them, for the Android
 * parceling API, while routing the constructor, createFromParcel and newArray through call sites
 * instead of running their bodies directly. Each public entry looks up its call site in
 * Linkage.cells and links it on first use through InvokeDynamicSupport.bootstrap, passing a handle
 * to the matching private $$robo$$ method. It then invokes the site's target with the receiver and
 * arguments. The private methods hold the real work: building a response from the parcel or
 * allocating an array. Linkage stores each handle, call site or linking error once in nine shared
 * cells, so every later instance reuses it.
 */
package android.accounts;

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
 * DoNotMock is checked by Error Prone and marks this type as one that tests should not mock.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AccountManagerResponse$1 implements Parcelable.Creator<AccountManagerResponse>, ShadowedObject {
/**
 * $$robo$init runs before the call site so that __robo_data__ is set before any target sees this
 * object. Cell 0 holds the constructor site; a LinkageError from linking is kept in the cell, so
 * every later construction rethrows it without trying to link again. The invokeExact call passes
 * only this, matching the (AccountManagerResponse$1)void type that site requires. Linkage.pass
 * rethrows whatever the target throws, checked or not, without wrapping it.
 */
public transient java.lang.Object __robo_data__; AccountManagerResponse$1() { $$robo$init(); { Linkage linked = Linkage.cells.get(0); if (linked==null) try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null); } catch (LinkageError ERROR) { linked = Linkage.keep(0, null, ERROR); } try { java.lang.Object callSite = linked.get(); ((CallSite)callSite).getTarget().invokeExact(this); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } } }

  @Override
  public AccountManagerResponse createFromParcel(Parcel parcel) {
  // The cast on invokeExact fixes the call's return type at AccountManagerResponse. With receiver
  // and Parcel arguments it must match createFromParcelSiteType exactly, or invokeExact throws
  // WrongMethodTypeException. Cell 3 holds this site.
  AccountManagerResponse rval = ((AccountManagerResponse) null);
  { Linkage linked = Linkage.cells.get(3); if (linked==null) try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null); } catch (LinkageError ERROR) { linked = Linkage.keep(3, null, ERROR); } try { java.lang.Object callSite = linked.get(); rval = (AccountManagerResponse) ((CallSite)callSite).getTarget().invokeExact(this, parcel); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } }
  return rval;
  }

  @Override
  public AccountManagerResponse[] newArray(int size) {
  // size is passed as a primitive int, so the call type is (AccountManagerResponse$1,
  // int)AccountManagerResponse[], which matches newArraySiteType. The site lives in cell 5.
  android.accounts.AccountManagerResponse[] rval =  ((android.accounts.AccountManagerResponse[]) null);
  { Linkage linked = Linkage.cells.get(5); if (linked==null) try { linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null); } catch (LinkageError ERROR) { linked = Linkage.keep(5, null, ERROR); } try { java.lang.Object callSite = linked.get(); rval = (android.accounts.AccountManagerResponse[]) ((CallSite)callSite).getTarget().invokeExact(this, size); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } }
  return rval;
  }

    /**
     * The empty body is reached through constructorHandle (cell 2). The class has no fields of its
     * own to set up.
     */
    private void
        $$robo$$android_accounts_AccountManagerResponse_1$__constructor__(
        ) {
    }

   private final AccountManagerResponse
      $$robo$$android_accounts_AccountManagerResponse_1$createFromParcel(
          Parcel source
        ) {
      // Reading the parcel is left to AccountManagerResponse's Parcel constructor; this method
      // only forwards source to it.
      return new AccountManagerResponse(source);
    }

   private final AccountManagerResponse[]
      $$robo$$android_accounts_AccountManagerResponse_1$newArray(
          int size
        ) {
        // The new array holds nulls, so size 3 gives three null slots. A negative size throws
        // NegativeArraySizeException.
        return new AccountManagerResponse[size];
    }

    private void __constructor__() {
      // Forwards to the private constructor body with no arguments.
      $$robo$$android_accounts_AccountManagerResponse_1$__constructor__();
    }

    /**
     * The null check lets this run more than once per instance while linking and storing data only
     * on the first call. The site comes from InvokeDynamicSupport.bootstrapInit (handle in cell 8)
     * and is kept in cell 7. Its target takes this and returns the Object stored in __robo_data__.
     */
    protected  void $$robo$init() {if (__robo_data__ == null) { { Linkage linked = Linkage.cells.get(7); if (linked==null) try { linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null); } catch (LinkageError ERROR) { linked = Linkage.keep(7, null, ERROR); } try { java.lang.Object callSite = linked.get(); __robo_data__ = (java.lang.Object) ((CallSite)callSite).getTarget().invokeExact(this); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } } }
        }
    /**
     * Returns null until $$robo$init has stored a value.
     */
    public java.lang.Object $$robo$getData() {return __robo_data__;}

    /**
     * Resolves the static InvokeDynamicSupport.bootstrap once and keeps it in cell 1. A
     * ReflectiveOperationException is turned into a LinkageError by Linkage.failure and stored, so
     * each later call throws that same error from get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter order must match the arguments passed to Linkage.site: lookup, site name, site
     * type, target handle, then the int 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver type comes first because invokeExact passes this. Linkage.site compares the
     * call site's target type with this value, arguments[2], and throws WrongMethodTypeException
     * if they differ.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {AccountManagerResponse$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as caller, binds the private body without virtual dispatch and
     * puts the receiver first, so the handle's type is (AccountManagerResponse$1)void. It is kept
     * in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerResponse$1.class,
                        "$$robo$$android_accounts_AccountManagerResponse_1$__constructor__", constructorType(),
                        AccountManagerResponse$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type leaves out the receiver because findSpecial adds it.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The Parcel follows the receiver in the same order as the invokeExact arguments in
     * createFromParcel.
     */
    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {AccountManagerResponse$1.class, Parcel.class};
        return MethodType.methodType(AccountManagerResponse.class, parameters);
    }

    /**
     * Binds the private createFromParcel body and caches the handle, or the lookup error, in cell
     * 4.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerResponse$1.class,
                        "$$robo$$android_accounts_AccountManagerResponse_1$createFromParcel", createFromParcelType(),
                        AccountManagerResponse$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This must match the private method's signature exactly, Parcel in and AccountManagerResponse
     * out, or findSpecial throws NoSuchMethodException.
     */
    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(AccountManagerResponse.class, parameters);
    }

    /**
     * The int parameter stays primitive so that it matches the unboxed size passed in newArray.
     */
    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {AccountManagerResponse$1.class, int.class};
        return MethodType.methodType(AccountManagerResponse[].class, parameters);
    }

    /**
     * Binds the private newArray body and caches the handle, or the error, in cell 6.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerResponse$1.class,
                        "$$robo$$android_accounts_AccountManagerResponse_1$newArray", newArrayType(),
                        AccountManagerResponse$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This is the (int)AccountManagerResponse[] signature of the private newArray body, without
     * the receiver.
     */
    private static MethodType newArrayType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(AccountManagerResponse[].class, parameters);
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit and caches it in cell 8. It differs from
     * bootstrapHandle in its three-parameter type.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type has no handle or int argument, matching the three values $$robo$init passes to
     * Linkage.site.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The call site's target takes the instance and returns the Object that $$robo$init stores in
     * __robo_data__.
     */
    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {AccountManagerResponse$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

// Links call sites and method handles lazily; each cell keeps either the linked value or the linkage error.
private static final class Linkage {
    /**
     * The size is nine, covering indices 0 through 8 used above. Using a larger index throws
     * IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells
          = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value=value; this.error=error; }
    /**
     * compareAndSet keeps only the first entry stored in a cell. The method returns the cell's
     * current content, which may be another thread's entry, so all racing callers end up with the
     * same handle or error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell); }
    /**
     * A stored error is thrown again on every call, so a failed link fails the same way each time
     * it is used.
     */
    Object get() {
      if (error != null) { throw error; }
      return value; }
static Object
        site(MethodHandle bootstrap, Object... arguments) {
          try {
          // The bootstrap receives the arguments in order, with arguments[2] being the expected
          // site type. Any Error passes through as is. Any other throwable is wrapped in
          // BootstrapMethodError, which is a LinkageError, so the callers' catch blocks store it
          // in the cell.
          Object site=bootstrap.invokeWithArguments(arguments);
          if (!(site instanceof CallSite)) { throw new ClassCastException(); }
          if (!((CallSite) site).getTarget().type().equals(arguments[2]))
            { throw new WrongMethodTypeException(); }
          return site; } catch (Error e) {
            throw e;
           }
          catch (Throwable t) { throw new BootstrapMethodError(t); } }
static Object
      constant(MethodHandle bootstrap, Object... arguments) {
        try {
        // This requires a bootstrap that takes Lookup first and has at least two parameters. The
        // identity handle for the class in arguments[2] converts the bootstrap result to that type
        // when invoke is called.
        if ((bootstrap.type().parameterCount()<2) || (
        bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class))
          { throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class<?>)arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments)); }
        catch (Error e) { throw e; }
        catch (Throwable t) { throw new BootstrapMethodError(t); } }
static LinkageError failure(ReflectiveOperationException cause) {
          // A cause that is already a LinkageError is returned unchanged. Otherwise the exception
          // type chooses the error. For example, a NoSuchMethodException with no cause becomes a
          // NoSuchMethodError with the same message, and any unlisted type becomes an
          // IncompatibleClassChangeError.
          if (cause.getCause() instanceof LinkageError) {
            return (LinkageError) cause.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
              error = new IllegalAccessError(cause.getMessage()); }
            if (cause instanceof NoSuchMethodException) {
                  error = new NoSuchMethodError(cause.getMessage()); }
            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage()); }
              // The cause is the wrapped inner cause when there is one, and otherwise the
              // reflective exception itself.
              error.initCause((cause.getCause()==null) ? cause : cause.getCause());
              return error; }
// Rethrows any throwable without wrapping it.
static <T extends Throwable> RuntimeException
      pass(Throwable thrown) throws T { throw (T)thrown; }
   }
}
