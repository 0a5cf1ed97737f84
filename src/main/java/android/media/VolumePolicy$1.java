/*
 * Implements Parcelable.Creator for VolumePolicy: the private $$robo$$ methods rebuild a policy
 * from a Parcel or allocate an array. The public constructor, createFromParcel and newArray do not
 * call those methods directly. Each one asks a bootstrap in Robolectric's InvokeDynamicSupport for
 * a CallSite, caches it in one slot of the shared Linkage.cells table, and invokes whatever target
 * that site holds, which need not be the private method. Construction first fills __robo_data__
 * through a separate "initializing" site, then runs the constructor site.
 */
package android.media;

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
 * Error Prone reports mocks of types marked this way; the message lists the alternatives to
 * mocking.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VolumePolicy$1 implements Parcelable.Creator<VolumePolicy>,
    org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Holds the object returned by the initializing call site; it stays null until $$robo$init runs,
   * and being transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_media_VolumePolicy_1$__constructor__() {
  }

  private final android.media.VolumePolicy $$robo$$android_media_VolumePolicy_1$createFromParcel(android.os.Parcel source) {
    // Java evaluates arguments left to right, so the reads consume four ints in order: three
    // flags, where any nonzero value means true, then an int. For example, ints 1, 0, 7, 400 give
    // (true, false, true, 400). The writer must produce the same order and count, or every later
    // field shifts.
    return new android.media.VolumePolicy((source.readInt() != 0), (source.readInt() != 0), (source.readInt() != 0), source.readInt());
  }

  private final android.media.VolumePolicy[] $$robo$$android_media_VolumePolicy_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException; zero gives an empty array.
    return new android.media.VolumePolicy[size];
  }

  private void __constructor__() {
    $$robo$$android_media_VolumePolicy_1$__constructor__();
  }
  VolumePolicy$1() {
    // Runs before the constructor site so that __robo_data__ is already set when the constructor
    // target executes.
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public android.media.VolumePolicy createFromParcel(android.os.Parcel source) {
    return invokeCreateFromParcel(this, source);
  }

  @Override
  public android.media.VolumePolicy[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    // The null check makes initialization happen once per instance, even if this method is called
    // again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  public Object $$robo$getData() {
    // Returns null if called before $$robo$init has stored a value.
    return __robo_data__;
  }

  private static void invokeConstructor(VolumePolicy$1 receiver) {
    Object result;
    LinkageError throwable;
    Linkage selected;
    // Slot 0 caches the constructor call site. Slots are fixed: 1 holds the bootstrap handle, 2
    // the constructor target, 3 to 4 serve createFromParcel, 5 to 6 serve newArray, and 7 to 8
    // serve initialization.
    selected = Linkage.cells.get(0);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        // The arguments after the lookup are the site name, the site type, the private method
        // handle and an int flag of 0. Together they match the five parameters that bootstrapType
        // declares.
        result = Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
      } catch (LinkageError error) {
        throwable = error;
      }
      // A LinkageError is cached as well, so a failed link fails again on every later call without
      // retrying.
      selected = Linkage.keep(0, result, throwable);
    }
    try {
      ((CallSite) selected.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      // Linkage.pass never returns; the throw only satisfies the compiler, and checked throwables
      // propagate unchanged.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Object result;
    LinkageError throwable;
    Linkage selected;
    selected = Linkage.cells.get(1);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        // If InvokeDynamicSupport has no static bootstrap of this exact type, findStatic fails and
        // the error is cached in slot 1.
        result = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
      } catch (ReflectiveOperationException reflection) {
        throwable = Linkage.failure(reflection);
      } catch (LinkageError error) {
        throwable = error;
      }
      selected = Linkage.keep(1, result, throwable);
    }
    return (MethodHandle) selected.get();
  }

  private static MethodType bootstrapType() {
    // The parameters are Lookup, String, MethodType, MethodHandle and int, with CallSite as the
    // return type. The order must match the bootstrap method's declaration exactly.
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = Integer.TYPE;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = VolumePolicy$1.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle constructorHandle() {
    Object result;
    LinkageError throwable;
    Linkage selected;
    selected = Linkage.cells.get(2);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        // Using findSpecial with this class as its own caller reaches the private method with no
        // virtual dispatch.
        result = MethodHandles.lookup().findSpecial(VolumePolicy$1.class, "$$robo$$android_media_VolumePolicy_1$__constructor__", noArgsType(), VolumePolicy$1.class);
      } catch (ReflectiveOperationException reflection) {
        throwable = Linkage.failure(reflection);
      } catch (LinkageError error) {
        throwable = error;
      }
      selected = Linkage.keep(2, result, throwable);
    }
    return (MethodHandle) selected.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = new Class<?>[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static VolumePolicy invokeCreateFromParcel(VolumePolicy$1 receiver,
      android.os.Parcel source) {
    Object result;
    LinkageError throwable;
    Linkage selected;
    selected = Linkage.cells.get(3);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        result = Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0);
      } catch (LinkageError error) {
        throwable = error;
      }
      selected = Linkage.keep(3, result, throwable);
    }
    try {
      // The (VolumePolicy) cast is part of the invokeExact call type. Without it the type would be
      // Object-returning and would not match (VolumePolicy$1, Parcel)VolumePolicy, so invokeExact
      // would throw WrongMethodTypeException.
      return (VolumePolicy) ((CallSite) selected.get()).getTarget().invokeExact(receiver, source);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = VolumePolicy$1.class;
    parameters[1] = android.os.Parcel.class;
    return MethodType.methodType(VolumePolicy.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Object result;
    LinkageError throwable;
    Linkage selected;
    selected = Linkage.cells.get(4);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        result = MethodHandles.lookup().findSpecial(VolumePolicy$1.class, "$$robo$$android_media_VolumePolicy_1$createFromParcel", createFromParcelType(), VolumePolicy$1.class);
      } catch (ReflectiveOperationException reflection) {
        throwable = Linkage.failure(reflection);
      } catch (LinkageError error) {
        throwable = error;
      }
      selected = Linkage.keep(4, result, throwable);
    }
    return (MethodHandle) selected.get();
  }

  /**
   * This is the type of the private method alone. The site type in createFromParcelSiteType adds
   * the receiver as its first parameter.
   */
  private static MethodType createFromParcelType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = android.os.Parcel.class;
    return MethodType.methodType(VolumePolicy.class, parameters);
  }

  private static VolumePolicy[] invokeNewArray(VolumePolicy$1 receiver, int size) {
    Object result;
    LinkageError throwable;
    Linkage selected;
    selected = Linkage.cells.get(5);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        result = Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0);
      } catch (LinkageError error) {
        throwable = error;
      }
      selected = Linkage.keep(5, result, throwable);
    }
    try {
      // size is passed as a primitive int, so the call type matches (VolumePolicy$1,
      // int)VolumePolicy[] without boxing.
      return (VolumePolicy[]) ((CallSite) selected.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = VolumePolicy$1.class;
    parameters[1] = Integer.TYPE;
    return MethodType.methodType(VolumePolicy[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Object result;
    LinkageError throwable;
    Linkage selected;
    selected = Linkage.cells.get(6);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        result = MethodHandles.lookup().findSpecial(VolumePolicy$1.class, "$$robo$$android_media_VolumePolicy_1$newArray", newArrayType(), VolumePolicy$1.class);
      } catch (ReflectiveOperationException reflection) {
        throwable = Linkage.failure(reflection);
      } catch (LinkageError error) {
        throwable = error;
      }
      selected = Linkage.keep(6, result, throwable);
    }
    return (MethodHandle) selected.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Integer.TYPE;
    return MethodType.methodType(VolumePolicy[].class, parameters);
  }

  private static Object invokeInitializing(VolumePolicy$1 receiver) {
    Object result;
    LinkageError throwable;
    Linkage selected;
    selected = Linkage.cells.get(7);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        // The initialization bootstrap takes only the lookup, name and type: it gets no target
        // handle and no flag.
        result = Linkage.link(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType());
      } catch (LinkageError error) {
        throwable = error;
      }
      selected = Linkage.keep(7, result, throwable);
    }
    try {
      return (Object) ((CallSite) selected.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initializingBootstrapHandle() {
    Object result;
    LinkageError throwable;
    Linkage selected;
    selected = Linkage.cells.get(8);
    if (selected == null) {
      result = null;
      throwable = null;
      try {
        result = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
      } catch (ReflectiveOperationException reflection) {
        throwable = Linkage.failure(reflection);
      } catch (LinkageError error) {
        throwable = error;
      }
      selected = Linkage.keep(8, result, throwable);
    }
    return (MethodHandle) selected.get();
  }

  /**
   * Must match InvokeDynamicSupport.bootstrapInit as (Lookup, String, MethodType)CallSite.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = VolumePolicy$1.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Per-slot cache of linked call sites and method handles; a slot keeps either the
   * linked value or the error that linking raised.
   */
  private static final class Linkage {
    /**
     * There are nine slots, one per index 0 to 8 used above; an index outside that range throws
     * IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored for a slot wins; later attempts get that one back.
    static Linkage keep(int key, Object value, LinkageError error) {
      Linkage entry;
      entry = new Linkage(value, error);
      // compareAndSet installs the entry only into an empty slot. When threads race, every one of
      // them returns the same winning entry, whether that entry holds a value or an error.
      cells.compareAndSet(key, null, entry);
      return cells.get(key);
    }

    Object get() {
      if (!(error == null)) {
        // A cached failure is rethrown as the same error instance on every call.
        throw error;
      }
      return value;
    }

    static Object link(MethodHandle handle, Object... args) {
      Object result;
      try {
        result = handle.invokeWithArguments(args);
        // args[0] is the lookup and args[2] the requested MethodType. The bootstrap result must be
        // a CallSite whose target type equals that MethodType, which keeps the later invokeExact
        // calls well-typed.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        // Errors, including the ClassCastException-free checks' WrongMethodTypeException... are
        // handled as follows: Errors pass through unchanged, and any other throwable from the
        // bootstrap is wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable problem) {
        throw new BootstrapMethodError(problem);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable problem) {
        throw new BootstrapMethodError(problem);
      }
    }

    static LinkageError failure(ReflectiveOperationException reflection) {
      LinkageError error;
      // IncompatibleClassChangeError is the default. The checks below replace it with a more
      // specific error, for example NoSuchMethodException becomes NoSuchMethodError.
      error = new IncompatibleClassChangeError(reflection.getMessage());
      if (reflection instanceof IllegalAccessException) {
        error = new IllegalAccessError(reflection.getMessage());
      }
      if (reflection instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(reflection.getMessage());
      }
      if (reflection instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(reflection.getMessage());
      }
      // If the exception has no cause, the exception itself becomes the cause. If the cause is
      // already a LinkageError, that cause is returned instead of the new error.
      if (!(reflection.getCause() instanceof LinkageError)) {
        error.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
      }
      return (reflection.getCause() instanceof LinkageError) ? ((LinkageError) (reflection.getCause())) : error;
    }

    // Rethrows any throwable without declaring it as checked.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
