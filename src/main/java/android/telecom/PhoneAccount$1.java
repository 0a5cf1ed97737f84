/*
 * Acts as the Parcelable.Creator for PhoneAccount under Robolectric: it builds a PhoneAccount from
 * a Parcel and allocates PhoneAccount arrays. The constructor, createFromParcel and newArray do
 * not run their bodies directly. Each goes through a CallSite produced by the InvokeDynamicSupport
 * bootstrap, given a direct handle to the matching private $$robo$$ method that holds the real
 * body. Sites and handles are linked lazily on first use and cached in the shared Linkage cells,
 * one slot each, so later calls reuse them. Construction runs $$robo$init before the constructor
 * site, so __robo_data__ is attached first.
 */
package android.telecom;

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
public class PhoneAccount$1 implements Parcelable.Creator<PhoneAccount>, ShadowedObject {
  /**
   * Holds the object returned by the initializing call site; it is filled at most once by
   * $$robo$init and, being transient, is left out of Java serialization.
   */
  public transient Object __robo_data__;
private void __constructor__() {
$$robo$$android_telecom_PhoneAccount_1$__constructor__();
}

/**
 * Real createFromParcel body, reached through the call site linked in linkCreateFromParcel; it
 * passes null as the second PhoneAccount constructor argument.
 */
private final PhoneAccount $$robo$$android_telecom_PhoneAccount_1$createFromParcel(
            Parcel in) {
        return new PhoneAccount(in, null);
    }

/**
 * Real newArray body: returns size null slots, and a negative size throws
 * NegativeArraySizeException.
 */
private final PhoneAccount[] $$robo$$android_telecom_PhoneAccount_1$newArray(int size) {
        return new PhoneAccount[size];
    }

private void $$robo$$android_telecom_PhoneAccount_1$__constructor__() {}

PhoneAccount$1() {
        // $$robo$init must come first so __robo_data__ is set before the linked constructor site
        // runs the empty constructor body.
        $$robo$init();linkConstructor(this);
    }

@Override
        public PhoneAccount createFromParcel(Parcel in) {
      // Dispatches through the cached call site, so whatever target the bootstrap chose decides
      // what runs instead of the private body being called directly.
      return linkCreateFromParcel(this, in);
    }

    @Override
        public PhoneAccount[] newArray(int size) {
      return linkNewArray(this, size);
    }

protected void $$robo$init() {
  // The null guard keeps init from running twice: existing data is kept and the initializing site
  // is not entered again.
  if (this.__robo_data__ == null) {
    this.__robo_data__ = linkInit(this);
  }
}

public Object $$robo$getData() {
  return this.__robo_data__;
}

private static void linkConstructor(PhoneAccount$1 instance) {
// Slot 0 caches the constructor site. The first caller links it; if linking fails, the
// LinkageError is cached instead, so every later construction rethrows that same error without
// relinking.
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
    // The bootstrap receives the lookup, the site name, the site type (instance to void), the
    // handle to the private body and the int 0; site() rejects any result whose target type
    // differs from constructorSiteType.
    linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
} catch (LinkageError t) {
    linked = Linkage.keep(0, null, t);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(instance);
} catch (Throwable t) {
// pass rethrows any Throwable from the target unchanged, checked or not; the throw keyword only
// satisfies the compiler.
throw Linkage.pass(t);
}
}

/**
 * Resolves the static InvokeDynamicSupport.bootstrap once and caches it in slot 1, shared by all
 * three body sites; a lookup failure is turned into a cached LinkageError by failure.
 */
private static MethodHandle bootstrapMethod() {
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
try {
    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
} catch (LinkageError t) {
    linked = Linkage.keep(1, null, t);
} catch (ReflectiveOperationException t) {
    linked = Linkage.keep(1, null, Linkage.failure(t));
}
}
return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
}

private static MethodType constructorSiteType() {
return MethodType.methodType(void.class, new Class<?>[] { PhoneAccount$1.class });
}

/**
 * findSpecial with this class as caller binds exactly to the private constructor body, with no
 * virtual dispatch; the result is cached in slot 2.
 */
private static MethodHandle constructorHandle() {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneAccount$1.class, "$$robo$$android_telecom_PhoneAccount_1$__constructor__", noArgVoidType(), PhoneAccount$1.class), null);
} catch (LinkageError t) {
    linked = Linkage.keep(2, null, t);
} catch (ReflectiveOperationException t) {
    linked = Linkage.keep(2, null, Linkage.failure(t));
}
}
return (MethodHandle) linked.get();
}

private static MethodType noArgVoidType() {
return MethodType.methodType(void.class, new Class<?>[] {  });
}

private static PhoneAccount linkCreateFromParcel(PhoneAccount$1 instance, Parcel parcel) {
// Same link-once pattern with slot 3 for the site and slot 4 for its handle; invokeExact needs a
// target of exactly (PhoneAccount$1, Parcel)PhoneAccount, which site() has already checked.
Linkage linked = Linkage.cells.get(3);
if (linked == null) {
try {
    linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
} catch (LinkageError t) {
    linked = Linkage.keep(3, null, t);
}
}
try {
return (PhoneAccount) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
} catch (Throwable t) {
throw Linkage.pass(t);
}
}

private static MethodType createFromParcelSiteType() {
return MethodType.methodType(PhoneAccount.class, new Class<?>[] { PhoneAccount$1.class, Parcel.class });
}

private static MethodHandle createFromParcelHandle() {
Linkage linked = Linkage.cells.get(4);
if (linked == null) {
try {
    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneAccount$1.class, "$$robo$$android_telecom_PhoneAccount_1$createFromParcel", createFromParcelType(), PhoneAccount$1.class), null);
} catch (LinkageError t) {
    linked = Linkage.keep(4, null, t);
} catch (ReflectiveOperationException t) {
    linked = Linkage.keep(4, null, Linkage.failure(t));
}
}
return (MethodHandle) linked.get();
}

private static MethodType createFromParcelType() {
return MethodType.methodType(PhoneAccount.class, new Class<?>[] { Parcel.class });
}

private static PhoneAccount[] linkNewArray(PhoneAccount$1 instance, int size) {
// Slot 5 holds the newArray site and slot 6 its handle; size is passed through unchanged, so
// negative values reach the body.
Linkage linked = Linkage.cells.get(5);
if (linked == null) {
try {
    linked = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
} catch (LinkageError t) {
    linked = Linkage.keep(5, null, t);
}
}
try {
return (PhoneAccount[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
} catch (Throwable t) {
throw Linkage.pass(t);
}
}

private static MethodType newArraySiteType() {
return MethodType.methodType(PhoneAccount[].class, new Class<?>[] { PhoneAccount$1.class, int.class });
}

private static MethodHandle newArrayHandle() {
Linkage linked = Linkage.cells.get(6);
if (linked == null) {
try {
    linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PhoneAccount$1.class, "$$robo$$android_telecom_PhoneAccount_1$newArray", newArrayType(), PhoneAccount$1.class), null);
} catch (LinkageError t) {
    linked = Linkage.keep(6, null, t);
} catch (ReflectiveOperationException t) {
    linked = Linkage.keep(6, null, Linkage.failure(t));
}
}
return (MethodHandle) linked.get();
}

private static MethodType newArrayType() {
return MethodType.methodType(PhoneAccount[].class, new Class<?>[] { int.class });
}

private static Object linkInit(PhoneAccount$1 instance) {
// Links the initializing site in slot 7 through bootstrapInit, which takes no body handle; the
// site's target maps the instance to the object stored in __robo_data__.
Linkage linked = Linkage.cells.get(7);
if (linked == null) {
try {
    linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
} catch (LinkageError t) {
    linked = Linkage.keep(7, null, t);
}
}
try {
return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
} catch (Throwable t) {
throw Linkage.pass(t);
}
}

private static MethodHandle bootstrapInitHandle() {
Linkage linked = Linkage.cells.get(8);
if (linked == null) {
try {
    linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
} catch (LinkageError t) {
    linked = Linkage.keep(8, null, t);
} catch (ReflectiveOperationException t) {
    linked = Linkage.keep(8, null, Linkage.failure(t));
}
}
return (MethodHandle) linked.get();
}

private static MethodType bootstrapInitType() {
return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
}

private static MethodType initSiteType() {
return MethodType.methodType(Object.class, new Class<?>[] { PhoneAccount$1.class });
}

  /** Caches each linked call site or handle, or the linkage error it failed with. */
  private static final class Linkage {
    /**
     * Nine slots: 0 constructor site, 1 shared bootstrap method, 2 constructor handle, 3 and 4
     * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8
     * bootstrapInit method.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    /**
     * Non-null marks a failed link, in which case value is null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet writes only into an empty slot, so when two threads link at once the first
      // stored entry wins and both return it; a cached error is never replaced by a later success.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * args follow the bootstrap's parameter order, so args[2] is the expected site type. Errors
     * pass through as they are; any other throwable, including the ClassCastException and
     * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and passes
     * the result through an identity handle of type args[2], which converts the value or fails if
     * it does not fit that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as it
     * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
     * the matching Error, and anything else becomes IncompatibleClassChangeError. For example, a
     * missing private body gives NoSuchMethodError, caused by the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }

      LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(exception.getMessage());
      }
      linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
      return linkageError;
    }

    /**
     * Relies on erasure: the cast to T is not checked at run time, so checked exceptions escape
     * undeclared; it never returns, and the RuntimeException return type lets callers write throw
     * pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
