/*
 * Holds a group of feature entries and writes them to a Parcel, but routes its constructors,
 * describeContents and writeToParcel through call sites linked at run time, not direct calls. Each
 * public entry point calls a static link method that builds a CallSite once, through a bootstrap
 * method on InvokeDynamicSupport, and then invokes its target. The target may run the matching
 * private $$robo$$ method that holds the real body. Every linked call site, bootstrap handle and
 * method handle is cached in one shared array of Linkage cells. A failed link is cached too, so
 * later calls fail the same way.
 */
package android.content.pm;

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
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Parcelable holder for one group of FeatureInfo entries; it also carries a per-instance data
 * object obtained when the instance is first set up.
 */
@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class FeatureGroupInfo implements Parcelable, ShadowedObject {
/**
     * All features listed in this group.
     */
    public FeatureInfo[] features;

static {
    // Notifies RobolectricInternals before any other static state is used; CREATOR is left null
    // here and is assigned by __staticInitializer__.
    RobolectricInternals.classInitializing(FeatureGroupInfo.class);
  }

/**
 * $$robo$init must run before linkConstructor so that __robo_data__ is already set when the
 * constructor call site runs.
 */
public FeatureGroupInfo() {
		$$robo$init();
		{
			linkConstructor(this);
		}
	}

/**
 * Copy constructor: the body reached through the call site takes the features reference from orig.
 */
public FeatureGroupInfo(FeatureGroupInfo orig) {
		$$robo$init();
		{
			/* constructor */
			linkCopyConstructor(this, orig);
		}
	}

private void $$robo$$android_content_pm_FeatureGroupInfo$__constructor__() {}

private void $$robo$$android_content_pm_FeatureGroupInfo$__constructor__(FeatureGroupInfo orig) {
    // The array reference is shared, not copied, so later changes to its elements are seen through
    // both objects.
    features = orig.features;
  }

/**
 * Zero means the flattened form holds no file descriptors.
 */
private final int $$robo$$android_content_pm_FeatureGroupInfo$describeContents() {
    return 0;
  }

/**
 * Writes the whole array, using the same flags for each element.
 */
private final void $$robo$$android_content_pm_FeatureGroupInfo$writeToParcel(Parcel dest, int flags) {
    dest.writeTypedArray(features, flags);
  }

/**
 * Assigns CREATOR; nothing in the static block above sets it.
 */
static void __staticInitializer__() {
    CREATOR = new FeatureGroupInfo$1();
  }

/**
 * Forwards to the private no-arg body, so callers using the plain name reach the same code.
 */
private void __constructor__() {
		$$robo$$android_content_pm_FeatureGroupInfo$__constructor__();
	}

private void __constructor__(FeatureGroupInfo orig) {
		$$robo$$android_content_pm_FeatureGroupInfo$__constructor__(orig);
	}

    @Override
    public int describeContents() {
        // The value comes from whatever target the call site in cell 5 is bound to.
        return linkDescribeContents(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Delegates to the call site in cell 7 with the same parcel and flags.
        linkWriteToParcel(this, dest, flags);
    }

/**
 * Factory used to rebuild instances from a Parcel; it stays null until __staticInitializer__ runs.
 */
public static Parcelable.Creator<FeatureGroupInfo> CREATOR;

/**
 * Transient, so the data object is not written by Java serialization.
 */
public transient Object __robo_data__;

/**
 * The null check makes the link call happen at most once per instance, even if more than one
 * constructor path calls this method.
 */
protected void $$robo$init() {
		if (null == __robo_data__) {
			__robo_data__ = linkInitializing(this);
		}
	}

public Object $$robo$getData() {
		return __robo_data__;
	}

/**
 * Uses cell 0; the first call links the site and later calls reuse it, and a LinkageError is
 * stored so every later call rethrows it.
 */
private static void linkConstructor(FeatureGroupInfo instance) {
    Linkage linked = Linkage.cells.get(0);
    if (null == linked) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        // The site arguments are lookup, name, type, handle and 0; args[2] is constructorType(),
        // (FeatureGroupInfo)void, which the site check compares with the returned target's type.
        linked = Linkage.keep(0, Linkage.site(bootstrap, MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError err) {
        linked = Linkage.keep(0, null, err);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable __t) {
      // Rethrows the target's throwable unchanged, including checked exceptions, without wrapping
      // it.
      throw Linkage.pass(__t);
    }
  }

/**
 * Shared by every five-argument link method, so the static lookup of
 * InvokeDynamicSupport.bootstrap happens once (cell 1).
 */
private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (null == linked) {
      try {
        MethodType type = bootstrapType();
        MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type);
        linked = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException rope) {
        linked = Linkage.keep(1, null, Linkage.failure(rope));
      } catch (LinkageError err) {
        linked = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

private static MethodType bootstrapType() {
    // Must match the bootstrap signature exactly: lookup, name, type, implementation handle, int;
    // findStatic fails otherwise.
    Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, params);
  }

private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[] { FeatureGroupInfo.class };
    return MethodType.methodType(void.class, params);
  }

/**
 * findSpecial with this class as the special caller binds the private body directly, with no
 * virtual dispatch.
 */
private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (null == linked) {
      try {
        // The no-arg lookup type becomes (FeatureGroupInfo)void once the receiver is added, which
        // equals constructorType().
        MethodHandle handle =
          MethodHandles
            .lookup()
            .findSpecial(FeatureGroupInfo.class, "$$robo$$android_content_pm_FeatureGroupInfo$__constructor__", noArgVoidType(), FeatureGroupInfo.class);
        linked = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException rope) {
        linked = Linkage.keep(2, null, Linkage.failure(rope));
      } catch (LinkageError err) {
        linked = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

private static MethodType noArgVoidType() {
    Class<?>[] params = new Class<?>[] {  };
    return MethodType.methodType(void.class, params);
  }

/**
 * Same pattern as linkConstructor, using cells 3 and 4 for the one-argument constructor.
 */
private static void linkCopyConstructor(FeatureGroupInfo instance, FeatureGroupInfo orig) {
    Linkage linked = Linkage.cells.get(3);
    if (null == linked) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        linked = Linkage.keep(3, Linkage.site(bootstrap, MethodHandles.lookup(), "__constructor__", copyConstructorType(), copyConstructorHandle(), 0), null);
      } catch (LinkageError err) {
        linked = Linkage.keep(3, null, err);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, orig);
    } catch (Throwable __t) {
      throw Linkage.pass(__t);
    }
  }

private static MethodType copyConstructorType() {
    Class<?>[] params = new Class<?>[] { FeatureGroupInfo.class, FeatureGroupInfo.class };
    return MethodType.methodType(void.class, params);
  }

private static MethodHandle copyConstructorHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (null == linked) {
      try {
        // constructorType() here is (FeatureGroupInfo)void, the parameter list of the copy body;
        // adding the receiver gives (FeatureGroupInfo,FeatureGroupInfo)void, which matches
        // copyConstructorType().
        MethodHandle handle =
          MethodHandles
            .lookup()
            .findSpecial(FeatureGroupInfo.class, "$$robo$$android_content_pm_FeatureGroupInfo$__constructor__", constructorType(), FeatureGroupInfo.class);
        linked = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException rope) {
        linked = Linkage.keep(4, null, Linkage.failure(rope));
      } catch (LinkageError err) {
        linked = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

private static int linkDescribeContents(FeatureGroupInfo instance) {
    Linkage linked = Linkage.cells.get(5);
    if (null == linked) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        linked = Linkage.keep(5, Linkage.site(bootstrap, MethodHandles.lookup(), "describeContents", describeContentsSiteType(), describeContentsHandle(), 0), null);
      } catch (LinkageError err) {
        linked = Linkage.keep(5, null, err);
      }
    }
    try {
      // The (int) cast is needed so that invokeExact sees the exact (FeatureGroupInfo)int
      // signature.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable __t) {
      throw Linkage.pass(__t);
    }
  }

private static MethodType describeContentsSiteType() {
    Class<?>[] params = new Class<?>[] { FeatureGroupInfo.class };
    return MethodType.methodType(int.class, params);
  }

/**
 * Cell 6; the lookup type ()int plus the receiver gives (FeatureGroupInfo)int.
 */
private static MethodHandle describeContentsHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (null == linked) {
      try {
        MethodHandle handle =
          MethodHandles
            .lookup()
            .findSpecial(FeatureGroupInfo.class, "$$robo$$android_content_pm_FeatureGroupInfo$describeContents", noArgIntType(), FeatureGroupInfo.class);
        linked = Linkage.keep(6, handle, null);
      } catch (ReflectiveOperationException rope) {
        linked = Linkage.keep(6, null, Linkage.failure(rope));
      } catch (LinkageError err) {
        linked = Linkage.keep(6, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

private static MethodType noArgIntType() {
    Class<?>[] params = new Class<?>[] {  };
    return MethodType.methodType(int.class, params);
  }

/**
 * Cells 7 and 8; the site type (FeatureGroupInfo,Parcel,int)void is the body's (Parcel,int)void
 * with the receiver added.
 */
private static void linkWriteToParcel(FeatureGroupInfo instance, Parcel dest, int flags) {
    Linkage linked = Linkage.cells.get(7);
    if (null == linked) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        linked = Linkage.keep(7, Linkage.site(bootstrap, MethodHandles.lookup(), "writeToParcel", writeToParcelSiteType(), writeToParcelHandle(), 0), null);
      } catch (LinkageError err) {
        linked = Linkage.keep(7, null, err);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, dest, flags);
    } catch (Throwable __t) {
      throw Linkage.pass(__t);
    }
  }

private static MethodType writeToParcelSiteType() {
    Class<?>[] params = new Class<?>[] { FeatureGroupInfo.class, Parcel.class, int.class };
    return MethodType.methodType(void.class, params);
  }

private static MethodHandle writeToParcelHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (null == linked) {
      try {
        MethodHandle handle =
          MethodHandles
            .lookup()
            .findSpecial(FeatureGroupInfo.class, "$$robo$$android_content_pm_FeatureGroupInfo$writeToParcel", writeToParcelType(), FeatureGroupInfo.class);
        linked = Linkage.keep(8, handle, null);
      } catch (ReflectiveOperationException rope) {
        linked = Linkage.keep(8, null, Linkage.failure(rope));
      } catch (LinkageError err) {
        linked = Linkage.keep(8, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

private static MethodType writeToParcelType() {
    Class<?>[] params = new Class<?>[] { Parcel.class, int.class };
    return MethodType.methodType(void.class, params);
  }

/**
 * Links through bootstrapInit with only lookup, name and type, and no implementation handle; the
 * target returns the object stored in __robo_data__.
 */
private static Object linkInitializing(FeatureGroupInfo instance) {
    Linkage linked = Linkage.cells.get(9);
    if (null == linked) {
      try {
        MethodHandle bootstrap = bootstrapInitHandle();
        linked = Linkage.keep(9, Linkage.site(bootstrap, MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError err) {
        linked = Linkage.keep(9, null, err);
      }
    }
    try {
      // The (Object) cast keeps the call's return type exactly Object for invokeExact.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable __t) {
      throw Linkage.pass(__t);
    }
  }

/**
 * Cell 10, separate from cell 1 because bootstrapInit takes three parameters, not five.
 */
private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (null == linked) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(
           InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linked = Linkage.keep(10, handle, null);
      } catch (ReflectiveOperationException rope) {
        linked = Linkage.keep(10, null, Linkage.failure(rope));
      } catch (LinkageError err) {
        linked = Linkage.keep(10, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

private static MethodType bootstrapInitType() {
    Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, params);
  }

private static MethodType initializingType() {
    Class<?>[] params = new Class<?>[] { FeatureGroupInfo.class };
    return MethodType.methodType(Object.class, params);
  }

/**
 * One immutable cell per cached item: 0, 3, 5, 7 and 9 hold call sites; 1 and 10 hold bootstrap
 * handles; 2, 4, 6 and 8 hold body handles.
 */
private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);

    private final Object value;
    private final LinkageError error;

    Linkage(Object value, LinkageError e) {
      this.value = value;
      this.error = e;
    }

    static Linkage keep(int index, Object value, LinkageError e) {
      // If two threads link at once, only the first stored Linkage survives, and both get that
      // same stored cell back.
      cells.compareAndSet(index, null, new Linkage(value, e));
      return cells.get(index);
    }

    Object get() {
      if (null != error) {
        // A stored error is thrown on every call, so a link that failed once never gets retried.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args[2] is always the expected MethodType, because every caller passes lookup, name and
        // type first.
        final Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error __e) {
        throw __e;
      } catch (Throwable __t) {
        throw new BootstrapMethodError(__t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error __e) {
        throw __e;
      } catch (Throwable __t) {
        throw new BootstrapMethodError(__t);
      }
    }

    /**
     * Maps reflective failures to the matching LinkageError. For example, a NoSuchMethodException
     * with no cause becomes a NoSuchMethodError whose cause is that exception; other types fall
     * back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException rope) {
      if (rope.getCause() instanceof LinkageError) {
        return (LinkageError) rope.getCause();
      }

      LinkageError err = new IncompatibleClassChangeError(rope.getMessage());

      if (rope instanceof IllegalAccessException) {
        err = new IllegalAccessError(rope.getMessage());
      }
      if (rope instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(rope.getMessage());
      }
      if (rope instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(rope.getMessage());
      }

      err.initCause(null != rope.getCause() ? rope.getCause() : rope);
      return err;
    }

    /**
     * Casting to the type variable T lets any throwable escape unchecked; the declared return type
     * lets callers write "throw Linkage.pass(t)" so the compiler sees the branch end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
