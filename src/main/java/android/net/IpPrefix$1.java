/*
 * Supplies IpPrefix objects from a Parcel, and empty IpPrefix arrays, but does not run the private
 * bodies directly: the constructor, createFromParcel and newArray each go through a call site that
 * is linked on first use. Each static invoke helper asks a bootstrap method on
 * InvokeDynamicSupport for a CallSite built around a special handle to the matching private body,
 * caches it in a Linkage slot, then invokes the site's target exactly. The constructor first fills
 * __robo_data__ through a separate "initializing" site and only then runs the constructor site. A
 * linking failure is cached in its slot and rethrown on later calls.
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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class IpPrefix$1 implements Parcelable.Creator<IpPrefix>, ShadowedObject {

    /**
     * Holds whatever the "initializing" call site returns; $$robo$init fills it only while it is
     * still null, and $$robo$getData hands it out. Being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_net_IpPrefix_1$__constructor__(){
    }

    /**
     * The parcel is read as the address bytes followed by the prefix length, so whatever wrote it
     * must use that order; both values go to the IpPrefix constructor with no checks here.
     */
    private final IpPrefix $$robo$$android_net_IpPrefix_1$createFromParcel(Parcel in){
        byte[] address = in.createByteArray();
        int prefixLength = in.readInt();
        return new IpPrefix(address, prefixLength);
    }

    /**
     * Returns an array of nulls; a negative size throws NegativeArraySizeException.
     */
    private final IpPrefix[] $$robo$$android_net_IpPrefix_1$newArray(int size){
        return new IpPrefix[size];
    }

    private void __constructor__(){
        $$robo$$android_net_IpPrefix_1$__constructor__();
    }

    /**
     * __robo_data__ is filled before the body reached through call-site slot 0 runs on this
     * instance.
     */
    IpPrefix$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     *  Implement the Parcelable interface.
     */
    @Override
    public IpPrefix createFromParcel(Parcel in){
        // Goes through the site in slot 3, which the bootstrap builds from a handle to the private
        // parcel-reading body.
        return invokeCreateFromParcel(this, in);
    }

    /**
     *  Implement the Parcelable interface.
     */
    @Override
    public IpPrefix[] newArray(int size){
        // Goes through the site in slot 5, built from a handle to the private array-creating body.
        return invokeNewArray(this, size);
    }

    protected void $$robo$init() {
        // Once the initializing site returns a non-null value, later calls keep that first result.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(IpPrefix$1 self) {
        // Slot 0 caches the constructor site. On a miss the bootstrap gets a lookup, the name
        // "__constructor__", the site type (IpPrefix$1)void, the handle from constructorHandle and
        // 0. A LinkageError from any of these steps is stored in place of the site, so later calls
        // rethrow it without linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static types to match the site type exactly, which
        // Linkage.callSite has already checked; any throwable from the target, checked or not, is
        // rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches a static handle to InvokeDynamicSupport.bootstrap of type (Lookup, String,
        // MethodType, MethodHandle, int)CallSite; a failed lookup is turned into a LinkageError by
        // failure before it is cached.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {IpPrefix$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with IpPrefix$1 as the special caller adds the receiver as a leading
        // parameter. The no-argument body therefore becomes a handle of type (IpPrefix$1)void,
        // matching constructorSiteType, and slot 2 caches it.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(IpPrefix$1.class, "$$robo$$android_net_IpPrefix_1$__constructor__",
                                constructorType(), IpPrefix$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static IpPrefix invokeCreateFromParcel(IpPrefix$1 self, Parcel in) {
        // Slot 3 holds the createFromParcel site of type (IpPrefix$1, Parcel)IpPrefix. It is
        // linked like the constructor site, from the handle in slot 4.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                                createFromParcelSiteType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (IpPrefix) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {IpPrefix$1.class, Parcel.class};
        return MethodType.methodType(IpPrefix.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        // Slot 4: the private parcel-reading body as (IpPrefix$1, Parcel)IpPrefix once the
        // receiver is added.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(IpPrefix$1.class, "$$robo$$android_net_IpPrefix_1$createFromParcel",
                                createFromParcelType(), IpPrefix$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(IpPrefix.class, parameters);
    }

    private static IpPrefix[] invokeNewArray(IpPrefix$1 self, int size) {
        // Slot 5 holds the newArray site of type (IpPrefix$1, int)IpPrefix[], built from the
        // handle in slot 6.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(),
                                newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (IpPrefix[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {IpPrefix$1.class, int.class};
        return MethodType.methodType(IpPrefix[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(IpPrefix$1.class, "$$robo$$android_net_IpPrefix_1$newArray", newArrayType(),
                                IpPrefix$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(IpPrefix[].class, parameters);
    }

    private static Object invokeInitializing(IpPrefix$1 self) {
        // This site differs from the others: it is bootstrapped through bootstrapInit (slot 8)
        // with only a lookup, the name "initializing" and the type (IpPrefix$1)Object. No body
        // handle or int is passed. Slot 7 caches it.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                                initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {IpPrefix$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

  /** Lazily linked call sites and handles, cached once per slot together with any linkage failure. */
  private static final class Linkage {
    /**
     * Nine slots: 0, 3, 5 and 7 hold call sites, 1 and 8 bootstrap handles, and 2, 4 and 6 body
     * handles. A slot is written at most once and never cleared.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first Linkage stored in a slot survives. A thread that loses the race gets back
      // the winner's entry, so every caller shares one site or one cached error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A failed slot throws the same cached error on every read instead of trying to link again.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object callSite(MethodHandle bootstrap, Object... p) {
      try {
        // In every call here, p[2] is the requested site type. A result that is not a CallSite, or
        // whose target type differs, fails at link time rather than at invokeExact. Errors pass
        // through unchanged, and any other throwable is wrapped in BootstrapMethodError.
        Object result = bootstrap.invokeWithArguments(p);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(p[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... p) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first. Its result is then
        // converted to the type in p[2] through an identity handle, so a result of the wrong
        // reference type throws ClassCastException, which is wrapped in BootstrapMethodError.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result = bootstrap.invokeWithArguments(p);
        return MethodHandles.identity((Class<?>) p[2]).invoke(result);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned unchanged. Otherwise IllegalAccessException becomes
      // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
      // becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The
      // cause is set to the exception's own cause if it has one, otherwise to the exception
      // itself.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so a checked exception escapes without wrapping; the
      // RuntimeException return type only lets callers write throw pass(t).
      throw (T) t;
    }
  }
}
