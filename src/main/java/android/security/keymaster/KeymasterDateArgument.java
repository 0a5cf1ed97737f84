/*
 * Holds a keymaster argument whose value is a java.util.Date, and sends it through a Parcel as one
 * long of milliseconds. Both constructors and writeValue go through static site$N helpers. Each
 * helper links a call site via Robolectric's InvokeDynamicSupport once and caches it, or its
 * linkage error, in Linkage.cells. The site is then invoked with the target handle pointing at the
 * private $$robo$$ body. $$robo$init fills __robo_data__ before a constructor dispatches its body,
 * and writeValue writes the same long the Parcel constructor reads.
 */
package android.security.keymaster;

import android.os.Parcel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class KeymasterDateArgument
  extends KeymasterArgument
  implements ShadowedObject
{
  /**
   * Data from the "initializing" call site; $$robo$init sets it only while null, and transient
   * keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * May be null after the tag constructor if the caller passes null; writeValue calls getTime on
   * it, which then throws NullPointerException.
   */
  public Date date;
  
  /**
   * Stores the given Date reference itself, without copying, and only when the tag type is
   * KM_DATE. Any other tag throws IllegalArgumentException and leaves date null.
   */
  private void $$robo$$android_security_keymaster_KeymasterDateArgument$__constructor__(int tag, Date date)
  {
    switch (KeymasterDefs.getTagType(tag))
    {
    case KeymasterDefs.KM_DATE: 
      this.date = date;
      return;
    default: 
      throw new IllegalArgumentException("Bad date tag " + tag);
    }
  }
  
  /**
   * Reads one long as milliseconds since the epoch, with no tag check; for example, 1000 gives a
   * Date one second past the epoch.
   */
  private void $$robo$$android_security_keymaster_KeymasterDateArgument$__constructor__(int tag, Parcel in)
  {
    this.date = new Date(in.readLong());
  }
  
  /**
   * Writes date.getTime(), so writing a value and reading it back through the Parcel constructor
   * gives the same millisecond value.
   */
  private final void $$robo$$android_security_keymaster_KeymasterDateArgument$writeValue(Parcel out)
  {
    out.writeLong(this.date.getTime());
  }
  
  private void __constructor__(int tag, Date date)
  {
    $$robo$$android_security_keymaster_KeymasterDateArgument$__constructor__(tag, date);
  }
  
  /**
   * super(tag) runs first, then $$robo$init, then site$0 with the tag-checking body, so a wrong
   * tag fails after the superclass is built.
   */
  public KeymasterDateArgument(int tag, Date date)
  {
    super(tag);
    $$robo$init();
    site$0(this, tag, date);
  }
  
  private void __constructor__(int tag, Parcel in)
  {
    $$robo$$android_security_keymaster_KeymasterDateArgument$__constructor__(tag, in);
  }
  
  public KeymasterDateArgument(int tag, Parcel in)
  {
    // Same order as the Date constructor, but the Parcel body reads the date and checks no tag.
    super(tag);
    $$robo$init();
    site$1(this, tag, in);
  }
  
  @Override
  public void writeValue(Parcel out)
  {
    // Dispatches through site$2 to the body that writes the long.
    site$2(this, out);
  }
  
  public KeymasterDateArgument()
  {
    // No body runs here, so date stays null and writeValue on this instance would throw.
    $$robo$init();
  }
  
  @Override
  protected void $$robo$init()
  {
    // A null result from site$3 leaves the field null, so the site is asked again on the next
    // call.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = site$3(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  // Each site$N dispatches through a lazily bootstrapped call site cached in Linkage.cells.
  private static void site$0(KeymasterDateArgument target, int tag, Date date)
  {
    // On first use cell 0 is linked by handle$0's bootstrap with lookup, "__constructor__", type$1
    // (receiver, int, Date), handle$1 and 0. Racing threads may each link, but only the first
    // stored Linkage is used.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(0, Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      }
      catch (LinkageError error)
      {
        // The error is cached, so later calls rethrow it from get() without linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(target, tag, date);
    }
    catch (Throwable thrown)
    {
      // Exceptions from the body, such as IllegalArgumentException for a bad tag, are rethrown
      // unchanged.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle handle$0()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        // Cell 1 holds the shared InvokeDynamicSupport.bootstrap handle used by cells 0, 3 and 5.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // failure maps the reflective exception to the matching LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType type$0()
  {
    // lookup, name, call-site type, target handle and int, returning CallSite.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType type$1()
  {
    // Linkage.site compares the bootstrapped target's type to exactly this (receiver, int, Date)
    // returning void.
    Class<?>[] parameters = { KeymasterDateArgument.class, int.class, Date.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle handle$1()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        // findSpecial binds the private (int, Date) body with no virtual dispatch and prepends the
        // receiver, which is why type$2 has no receiver.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeymasterDateArgument.class, "$$robo$$android_security_keymaster_KeymasterDateArgument$__constructor__", type$2(), KeymasterDateArgument.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType type$2()
  {
    Class<?>[] parameters = { int.class, Date.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static void site$1(KeymasterDateArgument target, int tag, Parcel in)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        // Cell 3 is linked like cell 0, using type$3 and handle$2 for the Parcel body.
        linked = Linkage.keep(3, Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$3(), handle$2(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(target, tag, in);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType type$3()
  {
    Class<?>[] parameters = { KeymasterDateArgument.class, int.class, Parcel.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle handle$2()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        // type$4's (int, Parcel) selects the Parcel overload of the body.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeymasterDateArgument.class, "$$robo$$android_security_keymaster_KeymasterDateArgument$__constructor__", type$4(), KeymasterDateArgument.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType type$4()
  {
    Class<?>[] parameters = { int.class, Parcel.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static void site$2(KeymasterDateArgument target, Parcel out)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try
      {
        // Cell 5 links the "writeValue" site with type$5 (receiver, Parcel) and handle$3.
        linked = Linkage.keep(5, Linkage.site(handle$0(), MethodHandles.lookup(), "writeValue", type$5(), handle$3(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(target, out);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType type$5()
  {
    Class<?>[] parameters = { KeymasterDateArgument.class, Parcel.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle handle$3()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeymasterDateArgument.class, "$$robo$$android_security_keymaster_KeymasterDateArgument$writeValue", type$6(), KeymasterDateArgument.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType type$6()
  {
    Class<?>[] parameters = { Parcel.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static Object site$3(KeymasterDateArgument target)
  {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try
      {
        // Cell 7 is linked through bootstrapInit, which gets only lookup, "initializing" and
        // type$8, with no target handle.
        linked = Linkage.keep(7, Linkage.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(7, null, error);
      }
    }
    try
    {
      // invokeExact needs the Object cast to match type$8's return type.
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle handle$4()
  {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try
      {
        // Cell 8 caches the bootstrapInit handle typed by type$7.
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType type$7()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType type$8()
  {
    Class<?>[] parameters = { KeymasterDateArgument.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static final class Linkage
  {
    /**
     * Sites sit in cells 0, 3, 5 and 7, and handles in 1, 2, 4, 6 and 8; compareAndSet from null
     * keeps the first entry in each cell.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    /**
     * keep receives either a value with a null error, or an error with a null value.
     */
    final LinkageError error;
    final Object value;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    // The first result stored in a cell wins; later callers get that one.
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      if (this.error != null) {
        // The same cached error instance is thrown on every call.
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the call-site MethodType, following the lookup and the name.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors propagate unchanged. Other throwables, including WrongMethodTypeException and
        // ClassCastException, become BootstrapMethodError, which callers cache as a LinkageError.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Checks that the bootstrap has at least two parameters with a Lookup first. It then
        // passes the bootstrap result through an identity handle of the class in arguments[2].
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        Object made = MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as it is.
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      // IncompatibleClassChangeError unless a later check matches. IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException become IllegalAccessError,
      // NoSuchMethodError and NoSuchFieldError.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the exception's cause if present, else the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast to T is erased, so it never fails at runtime and lets checked exceptions through.
      throw (T)thrown;
    }
  }
}
