/*
 * Implements Parcelable.Creator for WorkSource, but neither createFromParcel nor newArray runs its
 * body directly. Each one goes through a CallSite built by InvokeDynamicSupport.bootstrap, which
 * is handed a findSpecial handle to the matching private $$robo$$ method. The constructor first
 * fills __robo_data__ through a separate bootstrapInit site, then runs its own body through a
 * site. Handles, sites and resolution failures are cached in the nested Linkage's nine-slot array,
 * so each slot is resolved at most once per class, and a failure is rethrown on every later use.
 * Slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3/4 createFromParcel site/target,
 * 5/6 newArray site/target, 7 init site, 8 init bootstrap.
 */
package android.os;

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
 * Implementing ShadowedObject exposes the per-instance data through $$robo$getData; apart from
 * that field the creator holds no state of its own.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WorkSource$1 implements android.os.Parcelable.Creator<WorkSource>, ShadowedObject {
  /**
   * Set by $$robo$init from the init call site and null until then; transient, so Java
   * serialization leaves it out.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Forwards this creator and the parcel through the slot 3 call site; whatever that site's target
   * returns is the result.
   */
  @Override
  public android.os.WorkSource createFromParcel(android.os.Parcel in) {
    return invokeCreateFromParcel(this, in);
  }

  /**
   * Goes through the slot 5 call site; the body it is linked to would give a 3-element array of
   * nulls for size 3, and NegativeArraySizeException for a negative size.
   */
  @Override
  public android.os.WorkSource[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  /**
   * The null check keeps the first non-null value across repeated calls; if the init site returns
   * null, the field stays null and the next call runs the site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Empty body that the slot 2 handle points at, so the constructor site has a target.
   */
  private void $$robo$$android_os_WorkSource_1$__constructor__() {
  }

  /**
   * Target of the slot 6 handle.
   */
  private final android.os.WorkSource[] $$robo$$android_os_WorkSource_1$newArray(int size) {
    return new WorkSource[size];
  }

  /**
   * Target of the slot 4 handle.
   */
  private final android.os.WorkSource $$robo$$android_os_WorkSource_1$createFromParcel(android.os.Parcel in) {
    return new WorkSource(in);
  }

  private void __constructor__() {
    $$robo$$android_os_WorkSource_1$__constructor__();
  }

  /**
   * Init runs before the constructor site, so __robo_data__ is already set when the constructor
   * target is invoked.
   */
  WorkSource$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  private static void invokeConstructor(WorkSource$1 instance) {
    // A null cell means no thread has tried to link this site yet; after the first attempt the
    // cell holds either the site or the error.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The bootstrap receives the lookup, the name, the site type (WorkSource$1)void, the slot
        // 2 target handle and 0; a LinkageError is cached in the same slot, so later calls rethrow
        // it without retrying.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      // get throws a cached linkage error; pass rethrows any throwable from the target unchanged,
      // checked ones included, rather than wrapping it.
      CallSite target = (CallSite) linkage.get();
      target.getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 1 is shared by the constructor, createFromParcel and newArray sites; reflective lookup
   * failures are turned into the matching LinkageError by failure.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // The five parameter types match, in order, the arguments passed after the handle to
    // Linkage.site: lookup, name, site type, target handle, int.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    // The receiver appears as an explicit first parameter because the findSpecial handle takes the
    // instance first, and Linkage.site compares the site's target type against this exact type.
    return MethodType.methodType(void.class, new Class<?>[] {WorkSource$1.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with WorkSource$1 as the special caller binds the private method without
        // virtual dispatch; the handle's type becomes (WorkSource$1)void, the receiver prepended
        // to noArgType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WorkSource$1.class, "$$robo$$android_os_WorkSource_1$__constructor__", noArgType(), WorkSource$1.class), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static WorkSource invokeCreateFromParcel(WorkSource$1 instance, Parcel in) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      CallSite target = (CallSite) linkage.get();
      // invokeExact needs the call descriptor to be exactly (WorkSource$1, Parcel)WorkSource,
      // which the cast and the argument types give; a different cast would raise
      // WrongMethodTypeException.
      return (WorkSource) target.getTarget().invokeExact(instance, in);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(WorkSource.class, new Class<?>[] {WorkSource$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WorkSource$1.class, "$$robo$$android_os_WorkSource_1$createFromParcel", createFromParcelType(), WorkSource$1.class), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    // The type carries no receiver; findSpecial adds WorkSource$1 in front, which makes it equal
    // to createFromParcelSiteType.
    return MethodType.methodType(WorkSource.class, new Class<?>[] {Parcel.class});
  }

  private static WorkSource[] invokeNewArray(WorkSource$1 instance, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      CallSite target = (CallSite) linkage.get();
      // The int is passed unboxed, matching the descriptor (WorkSource$1, int)WorkSource[] that
      // invokeExact requires.
      return (WorkSource[]) target.getTarget().invokeExact(instance, size);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(WorkSource[].class, new Class<?>[] {WorkSource$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(WorkSource$1.class, "$$robo$$android_os_WorkSource_1$newArray", newArrayType(), WorkSource$1.class), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(WorkSource[].class, new Class<?>[] {int.class});
  }

  private static Object invokeInit(WorkSource$1 instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        // Unlike the other sites, this one goes through bootstrapInit with only the lookup, name
        // and type, with no target handle or int.
        linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      CallSite target = (CallSite) linkage.get();
      // The returned object becomes __robo_data__ through $$robo$init.
      return (Object) target.getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        // Slot 8 holds the three-argument bootstrapInit, kept apart from slot 1's five-argument
        // bootstrap.
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {WorkSource$1.class});
  }

  /**
   * Per-class cache of linked handles and sites, one cell for each of indices 0 to 8; every cell
   * is written at most once.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    /**
     * Holds the handle or site, and is null when error is set.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first writer wins; a thread that loses the race gets the winner's Linkage, so all
     * callers share one handle or one error even if two threads resolved at the same time.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the {@code bootstrap} handle and checks that it yields a {@link CallSite} whose
     * target has the type given as the third bootstrap argument.
     *
     * @param bootstrap The handle that, when invoked, returns the site
     * @param arguments The bootstrap arguments: the lookup, the invocation name and type, and
     *     any further static arguments
     * @return The site, as a {@link CallSite}
     * @throws LinkageError If the handle does not produce a compatible site
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // invokeWithArguments spreads lookup, name, type and any further arguments into the
        // bootstrap's parameters.
        Object candidate = bootstrap.invokeWithArguments(arguments);
        if (!(candidate instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType; a site whose target has another type, such as
        // (Object)Object for a (WorkSource$1)void request, is rejected here instead of failing
        // later in invokeExact.
        if (!((CallSite) candidate).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return candidate;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Invokes a bootstrap handle that takes a lookup as its first parameter and converts its
     * result to the type given as the third bootstrap argument.
     *
     * @param bootstrap The handle that, when invoked, returns the value
     * @param arguments The bootstrap arguments, beginning with the lookup, the name and the
     *     expected type
     * @return The result of the bootstrap method
     * @throws LinkageError If the handle does not produce a compatible value
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Adapts a reflective resolution failure to the matching {@link LinkageError}.
     */
    static LinkageError failure(ReflectiveOperationException roe) {
      // A cause that is already a LinkageError is returned as it is.
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }
      // IncompatibleClassChangeError is the default, and the checks below replace it; for example,
      // NoSuchMethodException becomes NoSuchMethodError with the same message.
      LinkageError throwable = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) {
        throwable = new IllegalAccessError(roe.getMessage());
      }
      if (roe instanceof NoSuchMethodException) {
        throwable = new NoSuchMethodError(roe.getMessage());
      }
      if (roe instanceof NoSuchFieldException) {
        throwable = new NoSuchFieldError(roe.getMessage());
      }
      // The cause of the reflective exception is kept, or the exception itself when it has no
      // cause.
      throwable.initCause(roe.getCause() == null ? roe : roe.getCause());
      return throwable;
    }

    /**
     * Rethrows any throwable without declaring it.
     *
     * @param thrown The cause to throw
     * @return The exception that is never returned
     * @param <T> The exception type
     * @throws T Anything
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Because the cast to T is erased, no checked-exception rule applies; the RuntimeException
      // return type lets callers write throw pass(t) so the compiler sees the branch end.
      throw (T) thrown;
    }
  }
}
