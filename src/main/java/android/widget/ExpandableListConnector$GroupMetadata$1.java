/*
 * A Parcelable.Creator for ExpandableListConnector.GroupMetadata: its private bodies read three
 * ints and a long from a Parcel into GroupMetadata.obtain, or allocate an array of a given size.
 * The public constructor, createFromParcel and newArray never call those bodies directly. Each
 * builds a CallSite through InvokeDynamicSupport, handing it a findSpecial handle to the private
 * body, and then invokes whatever target that call site holds. Construction first stores
 * per-instance data from a separate bootstrapInit call site, then runs the constructor call site.
 * The nested Linkage class caches, in nine shared slots, each call site or handle, or the error
 * raised while linking it, so each slot is linked once.
 */
package android.widget;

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

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
            + " it")
public class ExpandableListConnector$GroupMetadata$1
    implements Parcelable.Creator<ExpandableListConnector.GroupMetadata>, ShadowedObject {
  /**
   * Holds the object returned by linkInit; $$robo$init sets it only while it is still null, and it
   * is transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Empty body that constructorHandle binds as the target handed to the constructor call site.
   */
  private void $$robo$$android_widget_ExpandableListConnector_GroupMetadata_1$__constructor__() {}

  private final ExpandableListConnector.GroupMetadata
      $$robo$$android_widget_ExpandableListConnector_GroupMetadata_1$createFromParcel(
          Parcel in) {
    // Java evaluates arguments left to right, so the first three ints read fill obtain's three int
    // parameters in order and the long is read last; reordering these reads changes which value
    // lands in which parameter.
    ExpandableListConnector.GroupMetadata gm = ExpandableListConnector.GroupMetadata.obtain(in.readInt(), in.readInt(), in.readInt(), in.readLong());
    return gm;
  }

  private final ExpandableListConnector.GroupMetadata[]
      $$robo$$android_widget_ExpandableListConnector_GroupMetadata_1$newArray(int size) {
    // Elements start as null; a negative size throws NegativeArraySizeException.
    return new ExpandableListConnector.GroupMetadata[size];
  }

  private void __constructor__() {
    $$robo$$android_widget_ExpandableListConnector_GroupMetadata_1$__constructor__();
  }

  ExpandableListConnector$GroupMetadata$1() {
    // Runs before linkConstructor, so __robo_data__ is already set when the constructor call
    // site's target runs.
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public ExpandableListConnector.GroupMetadata createFromParcel(Parcel parcel) {
    // Passes this as the first argument because the call site's type takes the receiver
    // explicitly.
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public ExpandableListConnector.GroupMetadata[] newArray(int i) {
    return linkNewArray(this, i);
  }

  protected void $$robo$init() {
    // The null check means a repeated call keeps the existing data instead of linking and fetching
    // it again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(ExpandableListConnector$GroupMetadata$1 _this) {
    // Slot 0 holds the constructor call site, linked under the name "__constructor__" with type
    // (this class) to void and the extra int argument 0. If linking throws LinkageError, that
    // error is cached and rethrown by get on this and every later call.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(_this);
    } catch (Throwable t) {
      // pass rethrows any Throwable from the target, checked or not, without wrapping it.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
        // createFromParcel and newArray call sites.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Lookup, name, type, target handle and int, returning CallSite, must match bootstrap's
    // declared signature or findStatic fails.
    Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, array);
  }

  private static MethodType constructorType() {
    // The receiver is the sole parameter because a findSpecial handle to an instance method takes
    // its receiver first.
    Class<?>[] array = { ExpandableListConnector$GroupMetadata$1.class };
    return MethodType.methodType(void.class, array);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as the special caller binds the private method without
        // virtual dispatch, giving a handle of type (this class) to void.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ExpandableListConnector$GroupMetadata$1.class, "$$robo$$android_widget_ExpandableListConnector_GroupMetadata_1$__constructor__", noArgVoidType(), ExpandableListConnector$GroupMetadata$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] array = {  };
    return MethodType.methodType(void.class, array);
  }

  private static ExpandableListConnector.GroupMetadata linkCreateFromParcel(ExpandableListConnector$GroupMetadata$1 _this, Parcel parcel) {
    // Slot 3 holds the createFromParcel call site, linked like the constructor site but with its
    // own type and handle.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      return (ExpandableListConnector.GroupMetadata)((CallSite)linkage.get()).getTarget().invokeExact(_this, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    // Linkage.site rejects the call site unless its target type equals this (receiver, Parcel) to
    // GroupMetadata type.
    Class<?>[] array = { ExpandableListConnector$GroupMetadata$1.class, Parcel.class };
    return MethodType.methodType(ExpandableListConnector.GroupMetadata.class, array);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // Slot 4; the bound handle gains the receiver as its first parameter, matching
        // createFromParcelSiteType.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ExpandableListConnector$GroupMetadata$1.class, "$$robo$$android_widget_ExpandableListConnector_GroupMetadata_1$createFromParcel", createFromParcelType(), ExpandableListConnector$GroupMetadata$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] array = { Parcel.class };
    return MethodType.methodType(ExpandableListConnector.GroupMetadata.class, array);
  }

  private static ExpandableListConnector.GroupMetadata[] linkNewArray(ExpandableListConnector$GroupMetadata$1 _this, int i) {
    // Slot 5 holds the newArray call site.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (ExpandableListConnector.GroupMetadata[])((CallSite)linkage.get()).getTarget().invokeExact(_this, i);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] array = { ExpandableListConnector$GroupMetadata$1.class, int.class };
    return MethodType.methodType(ExpandableListConnector.GroupMetadata[].class, array);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        // Slot 6 caches the handle to the private newArray body.
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ExpandableListConnector$GroupMetadata$1.class, "$$robo$$android_widget_ExpandableListConnector_GroupMetadata_1$newArray", newArrayType(), ExpandableListConnector$GroupMetadata$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] array = { int.class };
    return MethodType.methodType(ExpandableListConnector.GroupMetadata[].class, array);
  }

  private static Object linkInit(ExpandableListConnector$GroupMetadata$1 _this) {
    // Slot 7 links through bootstrapInit, which takes only lookup, name and type, so no target
    // handle or int is passed.
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object)((CallSite)linkage.get()).getTarget().invokeExact(_this);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        // Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit.
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, array);
  }

  private static MethodType initType() {
    Class<?>[] array = { ExpandableListConnector$GroupMetadata$1.class };
    return MethodType.methodType(Object.class, array);
  }

  // Caches each linked call site or handle, or the error raised while linking it, once per slot.
  private static final class Linkage {
    /**
     * Nine slots, indexes 0 to 8, one for each linking method in the enclosing class; static, so
     * every instance shares them.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // compareAndSet keeps only the first Linkage stored in a slot: if two threads race, the
      // loser's result is dropped and both get the winner's.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      // A cached failure is thrown again as the same error instance on every call.
      if (error != null) throw error;
      return value;
    }

    /**
     * args[2] is the call site type because the arguments run lookup, name, type, and so on. For
     * newArray, args[2] is the (receiver, int) to GroupMetadata[] type, and a target of any other
     * type raises WrongMethodTypeException. Errors propagate unchanged; any other Throwable is
     * wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException
      // maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
      // NoSuchFieldException to NoSuchFieldError, and anything else to
      // IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
      // The cause is the original exception's cause, or the exception itself when it has none.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked throwables escape
     * undeclared; it never returns, and the return type lets callers write throw so the compiler
     * sees the path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

  }
}
