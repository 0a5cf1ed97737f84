/*
 * Provides a binary character property that accepts a code point when its general category is
 * space separator or when UCharacterProperty.isgraphPOSIX accepts it. The constructor and contains
 * do not run their bodies directly. Each call goes through a CallSite made by
 * InvokeDynamicSupport.bootstrap, whose target is the matching private $$robo$$ method bound with
 * findSpecial. Method handles, call sites and linkage errors are cached in the seven slots of
 * Linkage.cells, and only the first entry stored in a slot is kept. Per-instance data from
 * InvokeDynamicSupport.bootstrapInit is put in __robo_data__ before the constructor call is
 * dispatched.
 */
package android.icu.impl;

import android.icu.lang.UCharacter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends the inner BinaryProperty, so every instance needs an enclosing UCharacterProperty.
 */
public class UCharacterProperty$9 extends UCharacterProperty.BinaryProperty implements ShadowedObject
{
    /**
     * Uses property as the enclosing instance and keeps it in outer. It fills __robo_data__ and
     * only then dispatches the constructor call; index goes to the BinaryProperty constructor
     * unchanged.
     */
    UCharacterProperty$9(UCharacterProperty property, int index) {property.super(index); outer = property; $$robo$init(); invokeConstructor(this, property, index); }
    /**
     * Delegates to invokeContains, whose call-site target is the private contains body below. Any
     * exception from that target reaches the caller unwrapped through Linkage.pass.
     */
    boolean contains(int codePoint){return invokeContains(this, codePoint); }

    /**
     * Falls back to UCharacterProperty.INSTANCE and SRC_NONE. It never dispatches the constructor
     * call and leaves outer null.
     */
    public UCharacterProperty$9() {UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE); $$robo$init(); }

    @Override
    protected void $$robo$init()
    {
        // Runs initData only while the field is null, so calling this again keeps the first value.
        if (__robo_data__ == null)__robo_data__ = initData(this);
    }

    /**
     * Target of the constructor call site. It is empty, so all field setup happens in the public
     * constructor before dispatch.
     */
    private void $$robo$$android_icu_impl_UCharacterProperty_9$__constructor__(UCharacterProperty property, int index)
    {
    }

    private final boolean $$robo$$android_icu_impl_UCharacterProperty_9$contains(int codePoint)
    {
        // Example: U+0020 SPACE has category SPACE_SEPARATOR, so it is accepted and isgraphPOSIX
        // is never called, because || skips the second test whenever the first holds.
        return UCharacter.getType(codePoint) == android.icu.lang.UCharacterCategory.SPACE_SEPARATOR || UCharacterProperty.isgraphPOSIX(codePoint);
    }

		

	public Object $$robo$getData()   
	  {
	 	return __robo_data__;     
	  }

	/**
	 * Transient, so Java serialization does not write it. It starts null and is filled lazily by
	 * $$robo$init.
	 */
	public transient Object __robo_data__; 
	UCharacterProperty outer;
	
/**
 * Slot 0 caches the call site. On first use it is built from the bootstrap handle, the name
 * __constructor__, the (UCharacterProperty$9, UCharacterProperty, int)void type and the private
 * constructor handle. A LinkageError from this step is stored, so later calls rethrow it.
 */
private static void invokeConstructor(UCharacterProperty$9 caller, UCharacterProperty property, int index) {
    Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
      try {
        linked = Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0,null,error);
      }
    }
    // invokeExact needs the argument types to match constructorType exactly. Linkage.pass rethrows
    // any throwable, checked ones included, without wrapping.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(caller,property,index);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
   * contains sites. Lookup failures are turned into LinkageErrors by Linkage.failure and cached.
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
    return MethodType.methodType(void.class,UCharacterProperty$9.class,UCharacterProperty.class,int.class);
  }

  /**
   * Slot 2: findSpecial with this class as special caller binds the private constructor body
   * without virtual dispatch. It adds the receiver as the first parameter, so the handle's type
   * equals constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
      try {
        linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(UCharacterProperty$9.class,"$$robo$$android_icu_impl_UCharacterProperty_9$__constructor__",superConstructorType(),UCharacterProperty$9.class),null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(2,null,Linkage.failure(thrown));
      } catch (LinkageError error) {
        linked = Linkage.keep(2,null,error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType superConstructorType() {
    return MethodType.methodType(void.class,UCharacterProperty.class,int.class);
  }

  /**
   * Follows the same path as invokeConstructor, using slots 3 and 4. The site's target must have
   * type (UCharacterProperty$9, int)boolean, or Linkage.site rejects it.
   */
  private static boolean invokeContains(UCharacterProperty$9 caller, int codePoint) {
    Linkage linked = Linkage.cells.get(3);
    if(linked == null) {
      try {
        linked = Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"contains",containsType(),containsHandle(),0),null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3,null,error);
      }
    }
    try {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(caller,codePoint);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType containsType() {
    return MethodType.methodType(boolean.class,UCharacterProperty$9.class,int.class);
  }

  private static MethodHandle containsHandle() {
    Linkage linked = Linkage.cells.get(4);
    if(linked == null) {
      try {
        linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(UCharacterProperty$9.class,"$$robo$$android_icu_impl_UCharacterProperty_9$contains",superContainsType(),UCharacterProperty$9.class),null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(4,null,Linkage.failure(thrown));
      } catch (LinkageError error) {
        linked = Linkage.keep(4,null,error);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Leaves out the receiver; findSpecial adds it, giving the containsType shape that Linkage.site
   * checks.
   */
  private static MethodType superContainsType() {
    return MethodType.methodType(boolean.class,int.class);
  }

  /**
   * Slot 5 caches a call site from InvokeDynamicSupport.bootstrapInit under the name initializing.
   * Its target maps the instance to its data object.
   */
  private static Object initData(UCharacterProperty$9 caller) {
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
    return MethodType.methodType(Object.class,UCharacterProperty$9.class);
  }

  /**
   * Holds either one resolved value or one LinkageError per slot. Slots 0 to 6 hold: constructor
   * site, bootstrap handle, constructor handle, contains site, contains handle, init site and init
   * bootstrap handle.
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
      // compareAndSet lets the first stored Linkage win when threads race. Reading the slot back
      // hands every caller that same object rather than its own.
      cells.compareAndSet(cell,null,new Linkage(value,error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown as the same error object on every call, so linkage is never
      // retried.
      if(error != null)throw error;
      return value;
    }

    static Object site(MethodHandle method,Object ... arguments) {
      try {
        Object made = method.invokeWithArguments(arguments);
        if(!(made instanceof CallSite))throw new ClassCastException();
        // arguments[2] is the requested MethodType, following the lookup and the name; a target of
        // any other type is rejected.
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
     * Returns a LinkageError cause directly. Otherwise it picks the error matching the exception
     * type, so NoSuchMethodException becomes NoSuchMethodError, with IncompatibleClassChangeError
     * as the default. It attaches the cause, or the exception itself if there is none.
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
     * The cast to T is erased, so any throwable is rethrown as it is without a throws clause. The
     * RuntimeException return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
