/*
 * Supplies the Parcelable.Creator for CellBroadcastMessage under Robolectric: it reads a
 * CellBroadcastMessage from a Parcel and allocates arrays of it. Every public entry point (the
 * constructor, createFromParcel and newArray) is routed through a CallSite returned by the
 * InvokeDynamicSupport bootstrap. That bootstrap receives a direct handle to the private $$robo$$
 * method carrying the real body. Sites, handles and bootstrap methods are linked on first use and
 * cached in the static Linkage cells, so each is resolved once per class. The constructor attaches
 * __robo_data__ through $$robo$init before it enters the constructor site.
 */
package android.telephony;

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
public class CellBroadcastMessage$1 implements Parcelable.Creator<CellBroadcastMessage>, ShadowedObject {
  /**
   * Set once from the initializing call site's result and returned by $$robo$getData; transient,
   * so Java serialization skips it.
   */
  public transient Object __robo_data__;
private void __constructor__() {
$$robo$$android_telephony_CellBroadcastMessage_1$__constructor__();
}

/**
 * Body behind the createFromParcel site; it builds the message from the parcel, with null as the
 * second constructor argument.
 */
private final CellBroadcastMessage $$robo$$android_telephony_CellBroadcastMessage_1$createFromParcel(
            Parcel in) {
        return new CellBroadcastMessage(in, null);
    }

/**
 * Body behind the newArray site: an array of size null elements, and NegativeArraySizeException if
 * size is below zero.
 */
private final CellBroadcastMessage[] $$robo$$android_telephony_CellBroadcastMessage_1$newArray(
            int size) {
        return new CellBroadcastMessage[size];
    }

private void $$robo$$android_telephony_CellBroadcastMessage_1$__constructor__() {}

CellBroadcastMessage$1() {
        // Init precedes the constructor site, so the instance already carries its __robo_data__
        // when the linked constructor body runs.
        $$robo$init();linkConstructor(this);
    }

@Override
        public CellBroadcastMessage createFromParcel(Parcel in) {
      // Calls the linked site rather than the private body, so the target chosen by the bootstrap
      // is what actually executes.
      return linkCreateFromParcel(this, in);
    }

    @Override
        public CellBroadcastMessage[] newArray(int size) {
      return linkNewArray(this, size);
    }

protected void $$robo$init() {
  // Only the first call reaches linkInit; afterwards the stored data is kept as it is.
  if (this.__robo_data__ == null) {
    this.__robo_data__ = linkInit(this);
  }
}

public Object $$robo$getData() {
  return this.__robo_data__;
}

private static void linkConstructor(CellBroadcastMessage$1 instance) {
// Slot 0 caches the constructor site. A failed link stores its LinkageError, so later
// constructions rethrow that error instead of retrying the bootstrap.
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
    // Bootstrap arguments are lookup, name, site type, body handle and the int 0, in the order of
    // bootstrapType; site() checks the returned target against constructorSiteType.
    linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
} catch (LinkageError t) {
    linked = Linkage.keep(0, null, t);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(instance);
} catch (Throwable t) {
// Any Throwable from the target, checked or not, propagates unchanged through pass.
throw Linkage.pass(t);
}
}

/**
 * Caches InvokeDynamicSupport.bootstrap in slot 1; this one handle serves the constructor,
 * createFromParcel and newArray sites.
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
return MethodType.methodType(void.class, new Class<?>[] { CellBroadcastMessage$1.class });
}

/**
 * Slot 2 holds a findSpecial handle to the private constructor body, bound exactly to this class
 * with no overriding possible.
 */
private static MethodHandle constructorHandle() {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CellBroadcastMessage$1.class, "$$robo$$android_telephony_CellBroadcastMessage_1$__constructor__", noArgVoidType(), CellBroadcastMessage$1.class), null);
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

private static CellBroadcastMessage linkCreateFromParcel(CellBroadcastMessage$1 instance, Parcel parcel) {
// Slot 3 caches the createFromParcel site and slot 4 its body handle; invokeExact demands the
// target type (CellBroadcastMessage$1, Parcel)CellBroadcastMessage, which site() verified while
// linking.
Linkage linked = Linkage.cells.get(3);
if (linked == null) {
try {
    linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
} catch (LinkageError t) {
    linked = Linkage.keep(3, null, t);
}
}
try {
return (CellBroadcastMessage) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
} catch (Throwable t) {
throw Linkage.pass(t);
}
}

private static MethodType createFromParcelSiteType() {
return MethodType.methodType(CellBroadcastMessage.class, new Class<?>[] { CellBroadcastMessage$1.class, Parcel.class });
}

private static MethodHandle createFromParcelHandle() {
Linkage linked = Linkage.cells.get(4);
if (linked == null) {
try {
    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CellBroadcastMessage$1.class, "$$robo$$android_telephony_CellBroadcastMessage_1$createFromParcel", createFromParcelType(), CellBroadcastMessage$1.class), null);
} catch (LinkageError t) {
    linked = Linkage.keep(4, null, t);
} catch (ReflectiveOperationException t) {
    linked = Linkage.keep(4, null, Linkage.failure(t));
}
}
return (MethodHandle) linked.get();
}

private static MethodType createFromParcelType() {
return MethodType.methodType(CellBroadcastMessage.class, new Class<?>[] { Parcel.class });
}

private static CellBroadcastMessage[] linkNewArray(CellBroadcastMessage$1 instance, int size) {
// Slots 5 and 6 hold the newArray site and handle; size reaches the body unchanged.
Linkage linked = Linkage.cells.get(5);
if (linked == null) {
try {
    linked = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
} catch (LinkageError t) {
    linked = Linkage.keep(5, null, t);
}
}
try {
return (CellBroadcastMessage[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
} catch (Throwable t) {
throw Linkage.pass(t);
}
}

private static MethodType newArraySiteType() {
return MethodType.methodType(CellBroadcastMessage[].class, new Class<?>[] { CellBroadcastMessage$1.class, int.class });
}

private static MethodHandle newArrayHandle() {
Linkage linked = Linkage.cells.get(6);
if (linked == null) {
try {
    linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(CellBroadcastMessage$1.class, "$$robo$$android_telephony_CellBroadcastMessage_1$newArray", newArrayType(), CellBroadcastMessage$1.class), null);
} catch (LinkageError t) {
    linked = Linkage.keep(6, null, t);
} catch (ReflectiveOperationException t) {
    linked = Linkage.keep(6, null, Linkage.failure(t));
}
}
return (MethodHandle) linked.get();
}

private static MethodType newArrayType() {
return MethodType.methodType(CellBroadcastMessage[].class, new Class<?>[] { int.class });
}

private static Object linkInit(CellBroadcastMessage$1 instance) {
// Slot 7 links the initializing site through bootstrapInit with only lookup, name and type; the
// object its target returns becomes __robo_data__.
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
return MethodType.methodType(Object.class, new Class<?>[] { CellBroadcastMessage$1.class });
}

  /** Caches each linked call site or handle, or the linkage error it failed with. */
  private static final class Linkage {
    /**
     * One slot per cached item: 0 constructor site, 1 bootstrap method, 2 constructor handle, 3
     * and 4 createFromParcel, 5 and 6 newArray, 7 init site, 8 bootstrapInit method.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    /**
     * When set, the link failed and value is null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // The slot is written only while empty, so concurrent linkers all end up returning the first
      // entry stored, whether it is a success or an error.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached error is thrown on each access, so a broken link fails the same way every time.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * args[2] is the site type because args mirror the bootstrap parameters. A non-CallSite result
     * or a mismatched target type raises an exception that, like every non-Error throwable, comes
     * out as BootstrapMethodError; Errors are rethrown directly.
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
     * Accepts only a bootstrap taking a Lookup first and at least two parameters, then converts
     * its result through an identity handle typed by args[2].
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
     * Returns a LinkageError cause directly. Otherwise it builds the Error matching the exception,
     * such as NoSuchMethodError for NoSuchMethodException, falling back to
     * IncompatibleClassChangeError; the cause is the exception's own cause if present, else the
     * exception.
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
     * The unchecked cast to T is erased, which lets checked exceptions be thrown without a throws
     * clause at the call site; it always throws, and the return type exists only for throw
     * pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
