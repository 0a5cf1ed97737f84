/*
 * Represents the time units from SECOND to YEAR as a MeasureUnit subclass. The constructor body,
 * values, writeReplace and readResolve each forward through a call site obtained from
 * Robolectric's InvokeDynamicSupport bootstrap methods. Each call site targets a private $$robo$$
 * method that holds the actual body: resetting index, building the unit array, substituting a
 * MeasureUnitProxy, or mapping index back to a unit. Call sites, bootstrap handles and target
 * handles are resolved on first use and cached in twelve Linkage cells, and failures are cached
 * and rethrown. $$robo$init fills the per-object data slot through a further call site from
 * bootstrapInit.
 */
package android.icu.util;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Specify a duration in terms of days, hours, minutes, seconds, etc.
 */
public class TimeUnit extends MeasureUnit implements ShadowedObject {

  public transient java.lang.Object __robo_data__;
  private static long serialVersionUID = -2839973855554750484L;
  /**
   * Chooses the unit that readResolve returns: 0 gives YEAR, 6 gives SECOND, and any other value
   * fails deserialization.
   */
  private int index;

  private void $$robo$$android_icu_util_TimeUnit$__constructor__(String type, String code) {
    index = 0;
  }

  private static final TimeUnit[] $$robo$$android_icu_util_TimeUnit$values() {
    return new TimeUnit[] {SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR};
  }

  private final Object $$robo$$android_icu_util_TimeUnit$writeReplace() throws ObjectStreamException {
    // Serialization writes a MeasureUnitProxy that carries type and subType, not the TimeUnit
    // itself.
    return new MeasureUnitProxy(type, subType);
  }
private final Object $$robo$$android_icu_util_TimeUnit$readResolve() throws ObjectStreamException { 
    // For example, index 3 resolves to DAY, while index 7 throws InvalidObjectException("Bad
    // index: 7").
    switch (index) {
    case 0:
      return YEAR;
    case 1:
      return MONTH;
    case 2:
      return WEEK;
    case 3:
      return DAY;
    case 4:
      return HOUR;
    case 5:
      return MINUTE;
    case 6:
      return SECOND;
    default:
      throw new InvalidObjectException("Bad index: " + index);
    }
  }

  private void __constructor__(String type, String code) {
    $$robo$$android_icu_util_TimeUnit$__constructor__(type, code);
  }

  /**
   * Constructor. Supply those two fields from the MeasureUnit constructor.
   * 
   * @param type
   * @param code
   */
  TimeUnit(String type, String code) {
    super(type, code);
    // The superclass runs first, then the data slot is filled, and only then does the redirected
    // constructor body run with the same arguments.
    $$robo$init();
    constructSite(this, type, code);
  }

  /**
   * Returns an array of all time units, from SECOND to YEAR.
   *
   * @return an array containing the time units
   */
  public static TimeUnit[] values() {

    // The array comes from $$robo$$android_icu_util_TimeUnit$values through the static call site
    // in cell 3.
    return valuesSite();

  }

  private Object writeReplace() throws ObjectStreamException {

    // Java serialization finds writeReplace and readResolve by name and signature, so these
    // private methods must keep their shape. They only forward to the cached call sites.
    return writeReplaceSite(this);

  }

  private Object readResolve() throws ObjectStreamException { 

    return readResolveSite(this);

  }

/**
 * This constructor only fills the data slot and never reaches constructSite, so index keeps its
 * default.
 */
public TimeUnit() {
    $$robo$init();
  }
@Override
protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }
@Override
public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructSite(TimeUnit instance, String type, String code) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives the lookup, the name "__constructor__", the expected type
        // (TimeUnit,String,String)void, the target handle and a trailing 0. A call site with any
        // other target type is rejected.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(0, null, err);
      }
    }

    try {
      CallSite callsite = ((CallSite) linked.get());
      // The target returns void, so nothing is read back. The argument types must match
      // constructorType exactly.
      callsite.getTarget().invokeExact(instance, type, code);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 is shared by the constructor, writeReplace and readResolve sites, which all use
    // InvokeDynamicSupport.bootstrap.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(1, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {

    // This layout is shared by bootstrap and bootstrapStatic: lookup, name, type, target handle
    // and a trailing int.
    Class<?>[] args =
    new Class<?>[] { MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class };
    MethodType type = MethodType.methodType(CallSite.class, args);
    return type;
  }

  private static MethodType constructorType() {
  
    Class<?>[] args =
    new Class<?>[] { TimeUnit.class,
        String.class,
        String.class };
    MethodType type = MethodType.methodType(Void.TYPE, args);
    return type;
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with TimeUnit as the caller binds the private method directly. The handle
        // takes the receiver as an extra first argument, so its type becomes
        // (TimeUnit,String,String)void, which matches constructorType.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
            .findSpecial(TimeUnit.class, "$$robo$$android_icu_util_TimeUnit$__constructor__",
            robolectricConstructorType(),
            TimeUnit.class),
            null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(2, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType robolectricConstructorType() {

    Class<?>[] args = new Class<?>[] { String.class, String.class };
    MethodType type = MethodType.methodType(Void.TYPE, args);
    return type;
  }

  private static TimeUnit[] valuesSite() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // values is static, so it links through bootstrapStatic (cell 4) rather than bootstrap,
        // and its target handle is in cell 5.
        linked = Linkage.keep(3,
            Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "values",
                valuesType(), valuesHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(3, null, err);
      }
    }

    try {
      CallSite callsite = ((CallSite) linked.get());
      // The cast lets invokeExact see the exact TimeUnit[] return type.
      return (TimeUnit[]) callsite.getTarget().invokeExact();
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  } 
  
  private static MethodHandle bootstrapStaticHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(4, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType valuesType() {

    Class<?>[] args = new Class<?>[0];
    MethodType type = MethodType.methodType(TimeUnit[].class, args);
    return type;
  }

  private static MethodHandle valuesHandle() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            MethodHandles.lookup()
            .findStatic(TimeUnit.class, "$$robo$$android_icu_util_TimeUnit$values",
            valuesType()),
            null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(5, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(5, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object writeReplaceSite(TimeUnit instance) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        // Cell 6 caches the writeReplace site, whose type is (TimeUnit)Object, and cell 7 caches
        // its target handle.
        linked = Linkage.keep(6,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeReplace",
                objectFromTimeUnitType(), writeReplaceHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(6, null, err);
      }
    }

    try {
      CallSite callsite = ((CallSite) linked.get());
      return (Object) callsite.getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectFromTimeUnitType() {

    Class<?>[] args = new Class<?>[] { TimeUnit.class };
    MethodType type = MethodType.methodType(Object.class, args);
    return type;
  }

  private static MethodHandle writeReplaceHandle() {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // The target type ()Object gains the receiver as its first argument and becomes
        // (TimeUnit)Object, matching objectFromTimeUnitType.
        linked = Linkage.keep(7,
            MethodHandles.lookup()
            .findSpecial(TimeUnit.class, "$$robo$$android_icu_util_TimeUnit$writeReplace",
            noArgObjectType(),
            TimeUnit.class),
            null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(7, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(7, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgObjectType() {

    Class<?>[] args = new Class<?>[0];
    MethodType type = MethodType.methodType(Object.class, args);
    return type;
  }

  private static Object readResolveSite(TimeUnit instance) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        // Cell 8 caches the readResolve site and cell 9 its target handle. The readResolve site
        // has the same shape as writeReplace.
        linked = Linkage.keep(8,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "readResolve",
                objectFromTimeUnitType(), readResolveHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(8, null, err);
      }
    }

    try {
      CallSite callsite = ((CallSite) linked.get());
      return (Object) callsite.getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle readResolveHandle() {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            MethodHandles.lookup()
            .findSpecial(TimeUnit.class, "$$robo$$android_icu_util_TimeUnit$readResolve",
            noArgObjectType(),
            TimeUnit.class),
            null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(9, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(9, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object initializingSite(TimeUnit instance) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        // bootstrapInit receives only the lookup, the name and the type, with no target handle or
        // int. Its site is cached in cell 10 and its handle in cell 11.
        linked = Linkage.keep(10,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                objectFromTimeUnitType()),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(10, null, err);
      }
    }

    try {
      CallSite callsite = ((CallSite) linked.get());
      return (Object) callsite.getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(11, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(11, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {

    Class<?>[] args =
    new Class<?>[] { MethodHandles.Lookup.class,
        String.class,
        MethodType.class };
    MethodType type = MethodType.methodType(CallSite.class, args);
    return type;
  }

  // Caches each resolved call site or method handle, or the error raised while resolving it.
  private static final class Linkage {

    /**
     * One slot for each lazily resolved site or handle, numbered 0 to 11 as used by the methods
     * above.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(12);

      static
      Linkage keep(int index, Object value, LinkageError error) {
          // The first entry stored wins, so racing threads all receive the same cached result.
          cells.compareAndSet(index, null, new Linkage(value, error));
          return cells.get(index);
      }

    final Object value;
    final LinkageError error;

    Linkage(Object value,
            LinkageError error) {
      this.value = value;
      this.error = error;
    }

      Object get() {
      // A cached failure is thrown on every use, so a link that failed once is never retried.
      if (error != null) {
        throw error;
      }
      return value;
      }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // The result must be a CallSite whose target type equals args[2]. Errors pass through
        // unchanged, and any other throwable is wrapped in BootstrapMethodError.
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return value;
        }

      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least two parameters, with Lookup first. Its result is passed
        // through identity on the class in args[2], which checks it against that type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          Class<?> type = (Class<?>) args[2];
          Object value = MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
          return value;
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError)cause.getCause();
      } else {
        // IncompatibleClassChangeError is the fallback. For example, a NoSuchMethodException from
        // findSpecial becomes a NoSuchMethodError with the same message.
        LinkageError le = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          le = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          le = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          le = new NoSuchFieldError(cause.getMessage());
        }
        le.initCause(cause.getCause() == null ? cause : cause.getCause());

          return le;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable t)
        throws T {
      // The cast is erased, so t is thrown as it is, whether checked or unchecked.
      throw (T) t;
    }
  }
}
