/*
 * Implements Parcelable.Creator for ContentProviderResult, with its constructor, createFromParcel
 * and newArray each sending the call through a lazily linked CallSite rather than running the body
 * directly. Each call site is built by invoking a bootstrap method from InvokeDynamicSupport with
 * a handle to a private $$robo$$ body. Linked values, or the LinkageError that linking raised, are
 * cached once in the nine slots of Initializer.constants and reused by every instance. The
 * constructor fills __robo_data__ through the "initializing" call site before it dispatches the
 * constructor call site.
 */
package android.content;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class ContentProviderResult$1 implements
      android.os.Parcelable.Creator<ContentProviderResult>, ShadowedObject {
  /**
   * Set once per instance by $$robo$init from the object the "initializing" call site returns, and
   * exposed through $$robo$getData for ShadowedObject; transient keeps it out of Java
   * serialization.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Empty body that the constructor call site is bound to, through the handle cached in slot 2.
   */
  private void $$robo$$android_content_ContentProviderResult_1$__constructor__() { }

  /**
   * Body reached through the createFromParcel call site; it builds the result by passing the
   * parcel to the ContentProviderResult constructor.
   */
  private final android.content.ContentProviderResult $$robo$$android_content_ContentProviderResult_1$createFromParcel(
      android.os.Parcel source) {
    return new ContentProviderResult(source);
  }

  /**
   * Body reached through the newArray call site; every element starts null, and a negative size
   * throws NegativeArraySizeException.
   */
  private final android.content.ContentProviderResult[] $$robo$$android_content_ContentProviderResult_1$newArray(
      int size) {
    return new ContentProviderResult[size];
  }

  private void __constructor__() {
    $$robo$$android_content_ContentProviderResult_1$__constructor__();
  }

  /**
   * $$robo$init runs first so that __robo_data__ is already set when the constructor call site is
   * dispatched.
   */
  ContentProviderResult$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public android.content.ContentProviderResult createFromParcel(
      android.os.Parcel source) {
    return callCreateFromParcel(this, source);
  }

  @Override
  public android.content.ContentProviderResult[] newArray(int size) {
    return callNewArray(this, size);
  }

  /**
   * The null check makes initialization run once per instance; if the call site returns null, the
   * next call tries again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 holds the constructor call site; on first use it is bootstrapped with the name
   * "__constructor__", the type (ContentProviderResult$1)void, the body handle from slot 2 and a
   * trailing int 0 that matches the int parameter of bootstrapType.
   */
  private static void callConstructor(ContentProviderResult$1 instance) {
    Initializer linked = Initializer.constants.get(0);
    if (linked == null) {
      try {
        linked = Initializer.keep(0,
            Initializer.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                internalConstructorHandle(), 0), null);
      } catch (LinkageError createError) {
        // A failed link is cached, so every later construction rethrows the same error without
        // retrying.
        linked = Initializer.keep(0, null, createError);
      }
    }
    // invokeExact needs the call's exact signature, which is (ContentProviderResult$1)void here
    // and matches constructorType.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      // pass rethrows t unchanged, so checked exceptions from the target reach the caller as they
      // are; the throw keyword only satisfies the compiler.
      throw Initializer.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap; the same handle is shared
   * by the constructor, createFromParcel and newArray sites.
   */
  private static MethodHandle bootstrapHandle() {
    Initializer linked = Initializer.constants.get(1);
    if (linked == null) {
      try {
        linked = Initializer.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException createError) {
        linked = Initializer.keep(1, null, Initializer.createLinkageError(createError));
      } catch (LinkageError createError) {
        linked = Initializer.keep(1, null, createError);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
        String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, ContentProviderResult$1.class);
  }

  /**
   * findSpecial with this class as the caller binds the private body directly, without virtual
   * dispatch; the receiver becomes the handle's first parameter.
   */
  private static MethodHandle internalConstructorHandle() {
    Initializer linked = Initializer.constants.get(2);
    if (linked == null) {
      try {
        linked = Initializer.keep(2,
            MethodHandles.lookup().findSpecial(ContentProviderResult$1.class, "$$robo$$android_content_ContentProviderResult_1$__constructor__", methodType(void.class), ContentProviderResult$1.class), null);
      } catch (ReflectiveOperationException createError) {
        linked = Initializer.keep(2, null, Initializer.createLinkageError(createError));
      } catch (LinkageError createError) {
        linked = Initializer.keep(2, null, createError);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType methodType(Class<?> rtype, Class<?>... ptypes) {
    return MethodType.methodType(rtype, ptypes);
  }

  private static ContentProviderResult callCreateFromParcel(
      ContentProviderResult$1 instance, android.os.Parcel source) {
    Initializer linked = Initializer.constants.get(3);
    if (linked == null) {
      try {
        linked = Initializer.keep(3,
            Initializer.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(),
                internalCreateFromParcelHandle(), 0), null);
      } catch (LinkageError createError) {
        linked = Initializer.keep(3, null, createError);
      }
    }
    try {
      // The cast to ContentProviderResult makes the call's symbolic type (ContentProviderResult$1,
      // Parcel)ContentProviderResult, which equals createFromParcelType; any difference throws
      // WrongMethodTypeException.
      return (ContentProviderResult) ((CallSite) linked.get()).getTarget().invokeExact(instance, source);
    } catch (Throwable t) {
      throw Initializer.<RuntimeException>pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(ContentProviderResult.class, ContentProviderResult$1.class, android.os.Parcel.class);
  }

  private static MethodHandle internalCreateFromParcelHandle() {
    Initializer linked = Initializer.constants.get(4);
    if (linked == null) {
      try {
        linked = Initializer.keep(4,
            MethodHandles.lookup().findSpecial(ContentProviderResult$1.class, "$$robo$$android_content_ContentProviderResult_1$createFromParcel", methodType(ContentProviderResult.class, android.os.Parcel.class), ContentProviderResult$1.class), null);
      } catch (ReflectiveOperationException createError) {
        linked = Initializer.keep(4, null, Initializer.createLinkageError(createError));
      } catch (LinkageError createError) {
        linked = Initializer.keep(4, null, createError);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Uses slots 5 and 6 in the same way that callCreateFromParcel uses slots 3 and 4.
   */
  private static ContentProviderResult[] callNewArray(
      ContentProviderResult$1 instance, int size) {
    Initializer linked = Initializer.constants.get(5);
    if (linked == null) {
      try {
        linked = Initializer.keep(5,
            Initializer.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(),
                internalNewArrayHandle(), 0), null);
      } catch (LinkageError createError) {
        linked = Initializer.keep(5, null, createError);
      }
    }
    try {
      return (ContentProviderResult[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable t) {
      throw Initializer.<RuntimeException>pass(t);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(ContentProviderResult[].class, ContentProviderResult$1.class, int.class);
  }

  private static MethodHandle internalNewArrayHandle() {
    Initializer linked = Initializer.constants.get(6);
    if (linked == null) {
      try {
        linked = Initializer.keep(6,
            MethodHandles.lookup().findSpecial(ContentProviderResult$1.class, "$$robo$$android_content_ContentProviderResult_1$newArray", methodType(ContentProviderResult[].class, int.class), ContentProviderResult$1.class), null);
      } catch (ReflectiveOperationException createError) {
        linked = Initializer.keep(6, null, Initializer.createLinkageError(createError));
      } catch (LinkageError createError) {
        linked = Initializer.keep(6, null, createError);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Slot 7 holds the "initializing" site; it uses the three-argument bootstrapInit from slot 8 and
   * passes no target handle or int, unlike the other call sites.
   */
  private static Object callInitializing(ContentProviderResult$1 instance) {
    Initializer linked = Initializer.constants.get(7);
    if (linked == null) {
      try {
        linked = Initializer.keep(7,
            Initializer.bootstrap(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      } catch (LinkageError createError) {
        linked = Initializer.keep(7, null, createError);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Initializer.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Initializer linked = Initializer.constants.get(8);
    if (linked == null) {
      try {
        linked = Initializer.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException createError) {
        linked = Initializer.keep(8, null, Initializer.createLinkageError(createError));
      } catch (LinkageError createError) {
        linked = Initializer.keep(8, null, createError);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
        String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(java.lang.Object.class, ContentProviderResult$1.class);
  }

  // Holds a linked value, or the error that linking it raised, per slot.
  private static final class Initializer {
    /**
     * Exactly one of value and error is expected to be meaningful; get returns value only when
     * error is null.
     */
    final Object value;
    final LinkageError error;
    Initializer(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * One slot for each cached item: 0 to 2 for the constructor, 3 and 4 for createFromParcel, 5
     * and 6 for newArray, and 7 and 8 for initialization.
     */
    static final AtomicReferenceArray<Initializer> constants = new AtomicReferenceArray(9);
    static Initializer keep(int slot, Object value, LinkageError error) {
      // compareAndSet keeps the first entry stored in a slot; if two threads race, both return the
      // winner's entry, so the losing thread's own result is discarded.
      constants.compareAndSet(slot, null, new Initializer(value, error));
      return constants.get(slot);
    }
    Object get() {
      if (error != null) {
        throw error;
      }
      return this.value;
    }
    /**
     * args arrive as (lookup, name, type, ...), so args[2] is the MethodType that the call site's
     * target must equal exactly.
     */
    static Object bootstrap(MethodHandle bootstrapMethod,
        Object ...args) {
      try {
        Object callSite = bootstrapMethod.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        Object expected = args[2];
        if (!((CallSite) callSite).getTarget().type().equals(expected)) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Accepts only factories taking at least two parameters whose first is a Lookup; the result is
     * passed through an identity handle for the class in args[2], which converts it to that type.
     */
    static Object constant(MethodHandle variableFactory,
        Object ...args) {
      try {
        if (variableFactory.type().parameterCount() >= 2
                && variableFactory.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class) args[2]).invoke(variableFactory.invokeWithArguments(args));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error e) {
              throw e;
      } catch (Throwable t) {
              throw new BootstrapMethodError(t);
      }
    }
    /**
     * A LinkageError cause is returned as it is; otherwise the exception type picks the error, for
     * example a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception, and unmatched types fall back to IncompatibleClassChangeError.
     */
    static LinkageError createLinkageError(ReflectiveOperationException reflectiveError) {
      if (reflectiveError.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveError.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(reflectiveError.getMessage());
      if (reflectiveError instanceof IllegalAccessException) {
        error = new IllegalAccessError(reflectiveError.getMessage());
      }
      if (reflectiveError instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(reflectiveError.getMessage());
      }
      if (reflectiveError instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(reflectiveError.getMessage());
      }
      // The cause is the underlying cause when there is one, and otherwise the reflective
      // exception itself, so the stack trace keeps the lookup failure.
      error.initCause(reflectiveError.getCause() == null ? reflectiveError : reflectiveError.getCause());
      return error;
    }
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased at runtime, so no check happens here and t is thrown exactly as
      // given.
      throw (T) t;
    }
  }
}
