/*
 * A string type in android.text whose three constructors and its valueOf, setSpan, removeSpan and
 * subSequence methods do not run their bodies directly. Each of these hands its arguments to a
 * helper that links a CallSite through a Robolectric InvokeDynamicSupport bootstrap method and
 * then invokes the site's target. The private $$robo$$-prefixed methods hold the actual behavior
 * and are passed to the bootstraps as method handles. Linked sites, bootstrap handles and linking
 * errors are cached per class in the sixteen cells of Linkage, so linking happens on first use and
 * a failure is rethrown on each later call. Each constructor calls $$robo$init, which fills a
 * per-object data value, before any constructor body is dispatched.
 */
package android.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SpannableString extends SpannableStringInternal
  implements CharSequence, GetChars, Spannable, ShadowedObject
{
  /**
   * Per-instance value returned by $$robo$getData. $$robo$init sets it from the initializing call
   * site only while it is null. Being transient, Java serialization does not write it.
   */
  public transient Object __robo_data__;

  /**
   * Empty because the superclass constructor has already received the sequence with the range 0 to
   * its length.
   */
  private void $$robo$$android_text_SpannableString$__constructor__(CharSequence source)
  {
  }

  /**
   * Empty for the same reason: the range was already passed to the superclass constructor.
   */
  private void $$robo$$android_text_SpannableString$__constructor__(CharSequence source, int start, int end)
  {
  }

  /**
   * Returns the argument itself when it is already a SpannableString, so valueOf(s) == s. Any
   * other CharSequence is copied through the public constructor. A null argument fails there with
   * a NullPointerException from sequence.length().
   */
  private static final SpannableString $$robo$$android_text_SpannableString$valueOf(CharSequence source)
  {
    if ((source instanceof SpannableString))
      return (SpannableString)source;
    return new SpannableString(source);
  }

  private final void $$robo$$android_text_SpannableString$setSpan(Object what, int start, int end, int flags)
  {
    // Plain delegation to the superclass, reached through the setSpan call site rather than
    // directly.
    super.setSpan(what, start, end, flags);
  }

  private final void $$robo$$android_text_SpannableString$removeSpan(Object what)
  {
    super.removeSpan(what);
  }

  private final CharSequence $$robo$$android_text_SpannableString$subSequence(int start, int end)
  {
    // The range is passed unchanged to the superclass constructor, and the new instance goes
    // through its own range call site in cell 3.
    return new SpannableString(this, start, end);
  }

  private void __constructor__(CharSequence sequence)
  {
    // Calls the empty private body directly, without going through a call site.
    $$robo$$android_text_SpannableString$__constructor__(sequence);
  }

  public SpannableString(CharSequence sequence)
  {
    // sequence.length() runs first, so a null sequence throws NullPointerException here. For "abc"
    // the superclass receives the range 0 to 3.
    super(sequence, 0, sequence.length());
    // Fills __robo_data__ before the constructor body is dispatched.
    $$robo$init();
    // Dispatches through cell 0; the first construction does the linking.
    invokeConstructor(this, sequence);
  }

  private SpannableString(CharSequence sequence, int start, int end)
  {
    super(sequence, start, end);
    $$robo$init();
    invokeRangeConstructor(this, sequence, start, end);
  }

  private void __constructor__(CharSequence sequence, int start, int end)
  {
    $$robo$$android_text_SpannableString$__constructor__(sequence, start, end);
  }

  public static SpannableString valueOf(CharSequence sequence)
  {
    // Static, so it links through bootstrapStatic in cell 6 rather than the instance bootstrap.
    return invokeValueOf(sequence);
  }

  @Override
  public void setSpan(Object what, int start, int end, int flags)
  {
    // Routes through cell 8. Throwables from the target, checked or not, reach the caller
    // unchanged via Linkage.pass.
    invokeSetSpan(this, what, start, end, flags);
  }

  @Override
  public void removeSpan(Object what)
  {
    invokeRemoveSpan(this, what);
  }

  @Override
  public CharSequence subSequence(int start, int end)
  {
    return invokeSubSequence(this, start, end);
  }

  @Override
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  /**
   * Implicitly calls the superclass no-argument constructor and, unlike the other constructors,
   * dispatches no constructor body.
   */
  public SpannableString()
  {
    $$robo$init();
  }

  @Override
  protected void $$robo$init()
  {
    // The null check makes repeated calls keep the first value, so the initializing site runs once
    // per instance unless it returned null.
    if (this.__robo_data__ == null)
      this.__robo_data__ = invokeInitializing(this);
  }

  /**
   * Reads the cell, links on a miss, then calls the target with invokeExact. The static types of
   * self and sequence must match the site type exactly, or invokeExact throws
   * WrongMethodTypeException.
   */
  private static void invokeConstructor(SpannableString self, CharSequence sequence)
  {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // Linking needs the bootstrap handle from cell 1 and the target handle from cell 2. If
        // either of those cells holds an error, its get() throws it here, and this cell stores the
        // same error.
        linked = Linkage.keep(0,
            Linkage.site(InvokeDynamicSupport_bootstrap(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
            null);
      }
      catch (LinkageError error)
      {
        // Storing the error makes later constructions rethrow it without trying to link again.
        // Errors that are not LinkageErrors are not caught and leave the cell empty.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, sequence);
    }
    catch (Throwable thrown)
    {
      // pass never returns; the throw keyword only lets this statement end the block under Java's
      // flow rules.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Finds the static bootstrap with the type from bootstrapType and caches it in cell 1. The
   * instance sites in cells 0, 3, 8, 10 and 12 share it.
   */
  private static MethodHandle InvokeDynamicSupport_bootstrap()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // A reflective failure is turned into the matching LinkageError, so it is cached and
        // rethrown like any other linking error.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType()
  {
    // The lookup, name and type lead, followed by a handle and an int. This matches the five
    // arguments each helper gives Linkage.site after the bootstrap.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType()
  {
    // Includes the receiver first, unlike constructorType, because the site is invoked with self
    // as an ordinary first argument.
    Class<?>[] parameters = {SpannableString.class, CharSequence.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        // findSpecial with SpannableString as caller binds this exact private method without
        // virtual dispatch and prepends the receiver. The type (CharSequence)void becomes
        // (SpannableString, CharSequence)void, which equals constructorSiteType.
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(SpannableString.class, "$$robo$$android_text_SpannableString$__constructor__",
                constructorType(), SpannableString.class), null);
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

  private static MethodType constructorType()
  {
    Class<?>[] parameters = {CharSequence.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the handle.
   */
  private static void invokeRangeConstructor(SpannableString self, CharSequence sequence, int start, int end)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(3,
            Linkage.site(InvokeDynamicSupport_bootstrap(), MethodHandles.lookup(), "__constructor__", rangeConstructorSiteType(), rangeConstructorHandle(), 0),
            null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, sequence, start, end);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType rangeConstructorSiteType()
  {
    Class<?>[] parameters = {SpannableString.class, CharSequence.class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle rangeConstructorHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        // The three-parameter list in rangeConstructorType is what selects this overload of the
        // shared private name.
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(SpannableString.class, "$$robo$$android_text_SpannableString$__constructor__",
                rangeConstructorType(), SpannableString.class), null);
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

  private static MethodType rangeConstructorType()
  {
    Class<?>[] parameters = {CharSequence.class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * The cast on the invokeExact result sets SpannableString as the expected return type. Without
   * it, the call would be typed to return Object and would not match the site.
   */
  private static SpannableString invokeValueOf(CharSequence sequence)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
    {
      try
      {
        // Uses bootstrapStatic and a findStatic handle, since the target has no receiver.
        linked = Linkage.keep(5,
            Linkage.site(InvokeDynamicSupport_bootstrapStatic(), MethodHandles.lookup(), "valueOf", valueOfType(), valueOfHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      return (SpannableString)((CallSite)linked.get()).getTarget().invokeExact(sequence);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle InvokeDynamicSupport_bootstrapStatic()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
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

  private static MethodType valueOfType()
  {
    Class<?>[] parameters = {CharSequence.class};
    // Serves as both the site type and the target's lookup type, because with no receiver the two
    // are identical.
    return MethodType.methodType(SpannableString.class, parameters);
  }

  private static MethodHandle valueOfHandle()
  {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(7,
            MethodHandles.lookup().findStatic(SpannableString.class, "$$robo$$android_text_SpannableString$valueOf", valueOfType()),
            null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(7, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(7, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Receiver, span object, start, end and flags, matching setSpanSiteType; uses cells 8 and 9.
   */
  private static void invokeSetSpan(SpannableString self, Object what, int start, int end, int flags)
  {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(8,
            Linkage.site(InvokeDynamicSupport_bootstrap(), MethodHandles.lookup(), "setSpan", setSpanSiteType(), setSpanHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(8, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, what, start, end, flags);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType setSpanSiteType()
  {
    Class<?>[] parameters = {SpannableString.class, Object.class, int.class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle setSpanHandle()
  {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null)
    {
      try
      {
        // setSpanType omits the receiver; findSpecial adds it, giving (SpannableString, Object,
        // int, int, int)void.
        linked = Linkage.keep(9,
            MethodHandles.lookup().findSpecial(SpannableString.class, "$$robo$$android_text_SpannableString$setSpan", setSpanType(),
                SpannableString.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(9, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(9, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType setSpanType()
  {
    Class<?>[] parameters = {Object.class, int.class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cells 10 and 11, same pattern with only the receiver and span object.
   */
  private static void invokeRemoveSpan(SpannableString self, Object what)
  {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(10,
            Linkage.site(InvokeDynamicSupport_bootstrap(), MethodHandles.lookup(), "removeSpan", removeSpanSiteType(), removeSpanHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(10, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, what);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType removeSpanSiteType()
  {
    Class<?>[] parameters = {SpannableString.class, Object.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle removeSpanHandle()
  {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(11,
            MethodHandles.lookup().findSpecial(SpannableString.class, "$$robo$$android_text_SpannableString$removeSpan", removeSpanType(),
                SpannableString.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(11, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(11, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType removeSpanType()
  {
    Class<?>[] parameters = {Object.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cells 12 and 13. The CharSequence cast gives invokeExact the return type declared in
   * subSequenceSiteType.
   */
  private static CharSequence invokeSubSequence(SpannableString self, int start, int end)
  {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(12,
            Linkage.site(InvokeDynamicSupport_bootstrap(), MethodHandles.lookup(), "subSequence", subSequenceSiteType(), subSequenceHandle(), 0),
            null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(12, null, error);
      }
    }
    try
    {
      return (CharSequence)((CallSite)linked.get()).getTarget().invokeExact(self, start, end);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType subSequenceSiteType()
  {
    Class<?>[] parameters = {SpannableString.class, int.class, int.class};
    return MethodType.methodType(CharSequence.class, parameters);
  }

  private static MethodHandle subSequenceHandle()
  {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(13,
            MethodHandles.lookup().findSpecial(SpannableString.class, "$$robo$$android_text_SpannableString$subSequence",
                subSequenceType(), SpannableString.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(13, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(13, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType subSequenceType()
  {
    Class<?>[] parameters = {int.class, int.class};
    return MethodType.methodType(CharSequence.class, parameters);
  }

  /**
   * Links through bootstrapInit with only a lookup, name and type and no target handle. The site
   * takes the instance and returns the value stored in __robo_data__.
   */
  private static Object invokeInitializing(SpannableString self)
  {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null)
    {
      try
      {
        // Here arguments[2] for Linkage.site is initializingType, so the site's target must be
        // exactly (SpannableString)Object.
        linked = Linkage.keep(14, Linkage.site(InvokeDynamicSupport_bootstrapInit(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(14, null, error);
      }
    }
    try
    {
      // The Object cast fixes the symbolic return type that invokeExact checks against the target.
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 15, the last of the sixteen cells.
   */
  private static MethodHandle InvokeDynamicSupport_bootstrapInit()
  {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(15,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(15, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(15, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapInitType()
  {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType()
  {
    Class<?>[] parameters = {SpannableString.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or method handle, or the error met while linking it, in a fixed cell.
  private static final class Linkage
  {
    /**
     * Sixteen slots, indexed 0 to 15 by the helpers above; a null slot means not yet linked.
     * Atomic access lets threads link concurrently without locks, and keep decides which result
     * wins.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
    /**
     * Non-null when linking failed, in which case the helpers store a null value.
     */
    final LinkageError error;
    final Object value;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A cause that is already a LinkageError is returned as is.
      if ((thrown.getCause() instanceof LinkageError))
        return (LinkageError)thrown.getCause();
      // Defaults to IncompatibleClassChangeError, then narrows by exception type. A
      // NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message and
      // that exception as its cause.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException))
        error = new NoSuchFieldError(thrown.getMessage());
      // initCause works here because each error above was built from a message only, which leaves
      // its cause unset.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // A bootstrap must take at least two parameters with Lookup first; anything else fails
        // before it is called.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        // arguments[2] is read as the expected Class. invoke on an identity handle of that class
        // converts the bootstrap result to it, so a result of the wrong type throws and is wrapped
        // as BootstrapMethodError.
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        // Errors pass through unwrapped, including the BootstrapMethodError from the check above.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    // Only the first stored entry for a cell is kept; later callers get that one.
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // A cached failure is kept as firmly as a success, so a cell whose linking failed never
      // links again. When two threads race, both may run the bootstrap, but both get back the
      // single stored result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The arguments begin with lookup, name and type, so arguments[2] is the MethodType the
        // site must have.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        // Exact type equality lets each caller use invokeExact on the target without conversion.
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        // Other throwables, including the ClassCastException and WrongMethodTypeException above,
        // are wrapped. They then become LinkageErrors that the helpers catch and cache.
        throw new BootstrapMethodError(thrown);
      }
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // Erasure makes the cast unchecked, so the throwable leaves unchanged. The RuntimeException
      // return type lets callers write throw Linkage.pass(...).
      throw (T)thrown;
    }

    Object get()
    {
      // The same error instance is rethrown on each call, so its stack trace stays the one
      // recorded when it was created.
      if (this.error != null)
        throw this.error;
      return this.value;
    }
  }
}
