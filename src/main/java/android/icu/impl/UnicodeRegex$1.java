/*
 * Orders objects by their toString text: longer strings come first, and strings of equal length
 * follow String.compareTo. The constructor and compare are dispatched through call sites made by
 * InvokeDynamicSupport.bootstrap, whose targets are the private $$robo$$ methods bound by
 * findSpecial. Linkage.cells caches each handle, call site or LinkageError in one of seven slots,
 * keeping the first entry stored, so lookups are not repeated and a failure recurs on each call.
 * __robo_data__ is filled through InvokeDynamicSupport.bootstrapInit before the constructor call
 * is dispatched.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Longest first; equal lengths in natural string order.
 */
public class UnicodeRegex$1 implements Comparator<Object>, ShadowedObject
{
    /**
     * Stores regex in outer and fills __robo_data__ before dispatching the constructor call, so
     * the call-site target sees both.
     */
    UnicodeRegex$1(UnicodeRegex regex) {this.outer = regex; $$robo$init(); invokeConstructor(this, regex); }
    /**
     * Delegates to invokeCompare. Exceptions from the private compare body, such as a
     * NullPointerException, reach the caller unwrapped.
     */
    public int compare(Object first, Object second){return invokeCompare(this, first, second); }

    /**
     * Neither sets outer nor dispatches the constructor call; only the data field is filled.
     */
    public UnicodeRegex$1() {$$robo$init(); }

    protected void $$robo$init()
    {
        // Fills the field only while it is null, so repeated calls keep the first value.
        if (__robo_data__ == null)__robo_data__ = initData(this);
    }

    /**
     * Target of the constructor call site. It has an empty body because the public constructor
     * already set outer.
     */
    private void $$robo$$android_icu_impl_UnicodeRegex_1$__constructor__(UnicodeRegex regex)
    {
    }

    private final int $$robo$$android_icu_impl_UnicodeRegex_1$compare(Object first, Object second)
    {
        // A null argument throws NullPointerException here. Only the toString text counts, so two
        // distinct objects with equal text compare as 0.
        String s0 = first.toString();
        String s1 = second.toString();
        int length0 = s0.length();
        int length1 = s1.length();
        // Example: "abc" against "ab" gives 2 - 3 = -1, so "abc" sorts first. Both lengths are
        // non-negative ints, so the difference cannot overflow.
        if(length0 != length1)return length1 - length0;
        // Example: "ab" against "ac" have equal lengths and give 'b' - 'c' = -1, so "ab" sorts
        // first.
        return s0.compareTo(s1);
    }

		

	public Object $$robo$getData()   
	  {
	 	return __robo_data__;     
	  }

	/**
	 * Transient, so Java serialization skips it. It is null until $$robo$init runs.
	 */
	public transient Object __robo_data__; 
	UnicodeRegex outer;
	
/**
 * Slot 0 caches the constructor call site, built once from the bootstrap handle, the name
 * __constructor__, the (UnicodeRegex$1, UnicodeRegex)void type and the private constructor handle.
 * A LinkageError here is cached and rethrown on later calls.
 */
private static void invokeConstructor(UnicodeRegex$1 caller, UnicodeRegex regex) {
    Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
      try {
        linked = Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0,null,error);
      }
    }
    // invokeExact needs argument types exactly matching constructorType. Linkage.pass rethrows
    // checked throwables unwrapped.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(caller,regex);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Slot 1: the InvokeDynamicSupport.bootstrap handle used by both the constructor and compare
   * sites. Reflective failures become LinkageErrors through Linkage.failure.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if(linked == null) {
      try {
        linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(1,null,Linkage.failure(thrown));
      } catch (LinkageError error) {
        linked = Linkage.keep(1,null,error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class,UnicodeRegex$1.class,UnicodeRegex.class);
  }

  /**
   * Slot 2: findSpecial binds the private constructor body with no virtual dispatch. It prepends
   * the receiver, so the handle type matches constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
      try {
        linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(UnicodeRegex$1.class,"$$robo$$android_icu_impl_UnicodeRegex_1$__constructor__",superConstructorType(),UnicodeRegex$1.class),null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(2,null,Linkage.failure(thrown));
      } catch (LinkageError error) {
        linked = Linkage.keep(2,null,error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType superConstructorType() {
    return MethodType.methodType(void.class,UnicodeRegex.class);
  }

  /**
   * Uses slots 3 and 4 the same way invokeConstructor uses 0 and 2. The target must have type
   * (UnicodeRegex$1, Object, Object)int.
   */
  private static int invokeCompare(UnicodeRegex$1 caller, Object first, Object second) {
    Linkage linked = Linkage.cells.get(3);
    if(linked == null) {
      try {
        linked = Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"compare",compareType(),compareHandle(),0),null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3,null,error);
      }
    }
    try {
      return (int)((CallSite)linked.get()).getTarget().invokeExact(caller,first,second);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType compareType() {
    return MethodType.methodType(int.class,UnicodeRegex$1.class,Object.class,Object.class);
  }

  private static MethodHandle compareHandle() {
    Linkage linked = Linkage.cells.get(4);
    if(linked == null) {
      try {
        linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(UnicodeRegex$1.class,"$$robo$$android_icu_impl_UnicodeRegex_1$compare",superCompareType(),UnicodeRegex$1.class),null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(4,null,Linkage.failure(thrown));
      } catch (LinkageError error) {
        linked = Linkage.keep(4,null,error);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Lacks the receiver, which findSpecial adds to form compareType.
   */
  private static MethodType superCompareType() {
    return MethodType.methodType(int.class,Object.class,Object.class);
  }

  /**
   * Slot 5 caches the site from InvokeDynamicSupport.bootstrapInit named initializing. Its target
   * turns the instance into its data object.
   */
  private static Object initData(UnicodeRegex$1 caller) {
    Linkage linked = Linkage.cells.get(5);
    if(linked == null) {
      try {
        linked = Linkage.keep(5,Linkage.site(initHandle(),MethodHandles.lookup(),"initializing",initType()),null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5,null,error);
      }
    }
    try {
      return (Object) ((CallSite)linked.get()).getTarget().invokeExact(caller);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(6);
    if(linked == null) {
      try {
        linked = Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(6,null,Linkage.failure(thrown));
      } catch (LinkageError error) {
        linked = Linkage.keep(6,null,error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class);
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class,UnicodeRegex$1.class);
  }

  /**
   * One cached value or LinkageError per slot. Indexes 0 to 6 are: constructor site, bootstrap
   * handle, constructor handle, compare site, compare handle, init site, init bootstrap handle.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value,LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell,Object value,LinkageError error) {
      // Only the first Linkage stored in a slot survives a race, and every caller gets that one
      // back.
      cells.compareAndSet(cell,null,new Linkage(value,error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown again on each use instead of retrying the lookup.
      if(error != null)throw error;
      return value;
    }

    static Object site(MethodHandle method,Object ... arguments) {
      try {
        Object made = method.invokeWithArguments(arguments);
        if(!(made instanceof CallSite))throw new ClassCastException();
        // arguments[2] is the requested MethodType that follows the lookup and name. A site whose
        // target has another type is refused.
        if(!(((CallSite)made).getTarget().type().equals(arguments[2])))throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }

    static Object constant(MethodHandle method,Object ... arguments) {
      try {
        if(method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class)throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(method.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }

    /**
     * Reuses a LinkageError cause if present. Otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to the matching error, defaulting to
     * IncompatibleClassChangeError, and attaches the cause or the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if(thrown.getCause() instanceof LinkageError)return (LinkageError)thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if(thrown instanceof IllegalAccessException)error = new IllegalAccessError(thrown.getMessage());
      if(thrown instanceof NoSuchMethodException)error = new NoSuchMethodError(thrown.getMessage());
      if(thrown instanceof NoSuchFieldException)error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Erasure makes the cast to T a no-op, so the throwable escapes as it is even if checked. The
     * return type exists only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
