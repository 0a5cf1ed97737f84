package android.icu.text;

import android.icu.impl.ICULocaleService;
import android.icu.impl.ICUService;
import android.icu.util.ULocale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CollatorServiceShim$1CFactory extends ICULocaleService.LocaleKeyFactory implements ShadowedObject {
  Collator.CollatorFactory delegate;
  CollatorServiceShim shim;

  private void $$robo$$android_icu_text_CollatorServiceShim_1CFactory$__constructor__(CollatorServiceShim paramCollatorServiceShim, Collator.CollatorFactory paramCollatorFactory) {
    this.delegate = paramCollatorFactory;
  }
  
  private final Object $$robo$$android_icu_text_CollatorServiceShim_1CFactory$handleCreate(ULocale loc, int kind, ICUService srvc)
  {
    // kind and srvc are not used. Creation depends only on the locale passed to the delegate.
    Object coll = this.delegate.createCollator(loc);
    return coll;
  }
  
  private final String $$robo$$android_icu_text_CollatorServiceShim_1CFactory$getDisplayName(String id, ULocale displayLocale)
  {
    // The service hands over a string ID, but the delegate expects a ULocale, so the ID is parsed
    // first.
    ULocale objectLocale = new ULocale(id);
    return this.delegate.getDisplayName(objectLocale, displayLocale);
  }
  
  private final Set<String> $$robo$$android_icu_text_CollatorServiceShim_1CFactory$getSupportedIDs()
  {
    return this.delegate.getSupportedLocaleIDs();
  }
    
  /**
   * The parent is built with the delegate's visibility. shim is assigned here directly, while
   * delegate is assigned only by the constructor body reached through constructorSite, so delegate
   * stays null if that call fails.
   */
  CollatorServiceShim$1CFactory(CollatorServiceShim paramCollatorServiceShim, Collator.CollatorFactory paramCollatorFactory) {
    super(paramCollatorFactory.visible());
    this.shim = paramCollatorServiceShim;
    // Runs before constructorSite so __robo_data__ is in place before the constructor body
    // executes.
    $$robo$init();
    constructorSite(this, paramCollatorServiceShim, paramCollatorFactory);
  }
  
  @Override
  public Object handleCreate(ULocale loc, int kind, ICUService srvc) {
    return handleCreateSite(this, loc, kind, srvc);
  }
  
  @Override
  public String getDisplayName(String id, ULocale displayLocale) {
    return getDisplayNameSite(this, id, displayLocale);
  }
  
  @Override
  public Set<String> getSupportedIDs() {
    return getSupportedIDsSite(this);
  }
  public transient Object __robo_data__;
  public CollatorServiceShim$1CFactory() {
    $$robo$init();
  }
  
  private void __constructor__(CollatorServiceShim paramCollatorServiceShim, Collator.CollatorFactory paramCollatorFactory) {
    $$robo$$android_icu_text_CollatorServiceShim_1CFactory$__constructor__(paramCollatorServiceShim, paramCollatorFactory);
  }
  
  @Override
  protected void $$robo$init()
  {
    // The null check makes initialization happen once, even though both constructors and possibly
    // a parent constructor call this method.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializingSite(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  private static void constructorSite(CollatorServiceShim$1CFactory paramCollatorServiceShim$1CFactory, CollatorServiceShim paramCollatorServiceShim, Collator.CollatorFactory paramCollatorFactory)
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(0);
    if (localLinkage == null) {
      try
      {
        // The trailing 0 fills the int parameter that bootstrapType declares after the
        // MethodHandle.
        localLinkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(0, null, localLinkageError);
      }
    }
    // Reading the linkage rethrows a cached LinkageError before any invocation is tried.
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(paramCollatorServiceShim$1CFactory, paramCollatorServiceShim, paramCollatorFactory);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(1);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        // Reflective lookup failures are converted so that the cell only ever holds a
        // LinkageError.
        localLinkage = Linkage.keep(1, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(1, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }
  
  private static MethodType bootstrapType()
  {
    Class[] arrayOfClass = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
    MethodType localMethodType = MethodType.methodType(CallSite.class, arrayOfClass);
    return localMethodType;
  }
  
  private static MethodType constructorType()
  {
    Class[] arrayOfClass = { CollatorServiceShim$1CFactory.class, CollatorServiceShim.class, Collator.CollatorFactory.class };
    MethodType localMethodType = MethodType.methodType(Void.TYPE, arrayOfClass);
    return localMethodType;
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(2);
    if (localLinkage == null) {
      try
      {
        // findSpecial with this class as the caller binds the private body directly, with no
        // virtual dispatch. The handle gains the receiver as its first parameter, which is why
        // constructorType lists this class ahead of constructorImplType's parameters.
        localLinkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CollatorServiceShim$1CFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_1CFactory$__constructor__", constructorImplType(), CollatorServiceShim$1CFactory.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(2, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(2, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }
  
  private static MethodType constructorImplType()
  {
    Class[] arrayOfClass = { CollatorServiceShim.class, Collator.CollatorFactory.class };
    MethodType localMethodType = MethodType.methodType(Void.TYPE, arrayOfClass);
    return localMethodType;
  }
  
  private static Object handleCreateSite(CollatorServiceShim$1CFactory paramCollatorServiceShim$1CFactory, ULocale paramULocale, int paramInt, ICUService paramICUService)
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(3);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleCreate", handleCreateSiteType(), handleCreateHandle(), 0), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(3, null, localLinkageError);
      }
    }
    try
    {
      // invokeExact needs the static types to match handleCreateSiteType exactly: an Object return
      // and an int, not an Integer.
      return ((CallSite)localLinkage.get()).getTarget().invokeExact(paramCollatorServiceShim$1CFactory, paramULocale, paramInt, paramICUService);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }
  
  private static MethodType handleCreateSiteType()
  {
    Class[] arrayOfClass = { CollatorServiceShim$1CFactory.class, ULocale.class, Integer.TYPE, ICUService.class };
    MethodType localMethodType = MethodType.methodType(Object.class, arrayOfClass);
    return localMethodType;
  }
  
  private static MethodHandle handleCreateHandle()
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(4);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(CollatorServiceShim$1CFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_1CFactory$handleCreate", handleCreateImplType(), CollatorServiceShim$1CFactory.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(4, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(4, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }
  
  private static MethodType handleCreateImplType()
  {
    Class[] arrayOfClass = { ULocale.class, Integer.TYPE, ICUService.class };
    MethodType localMethodType = MethodType.methodType(Object.class, arrayOfClass);
    return localMethodType;
  }
  
  private static String getDisplayNameSite(CollatorServiceShim$1CFactory paramCollatorServiceShim$1CFactory, String paramString, ULocale paramULocale)
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(5);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getDisplayName", getDisplayNameSiteType(), getDisplayNameHandle(), 0), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(5, null, localLinkageError);
      }
    }
    try
    {
      return (String)((CallSite)localLinkage.get()).getTarget().invokeExact(paramCollatorServiceShim$1CFactory, paramString, paramULocale);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }
  
  private static MethodType getDisplayNameSiteType()
  {
    Class[] arrayOfClass = { CollatorServiceShim$1CFactory.class, String.class, ULocale.class };
    MethodType localMethodType = MethodType.methodType(String.class, arrayOfClass);
    return localMethodType;
  }
  
  private static MethodHandle getDisplayNameHandle()
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(6);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(CollatorServiceShim$1CFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_1CFactory$getDisplayName", getDisplayNameImplType(), CollatorServiceShim$1CFactory.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(6, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(6, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }
  
  private static MethodType getDisplayNameImplType()
  {
    Class[] arrayOfClass = { String.class, ULocale.class };
    MethodType localMethodType = MethodType.methodType(String.class, arrayOfClass);
    return localMethodType;
  }
  
  private static Set getSupportedIDsSite(CollatorServiceShim$1CFactory paramCollatorServiceShim$1CFactory)
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(7);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSupportedIDs", getSupportedIDsSiteType(), getSupportedIDsHandle(), 0), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(7, null, localLinkageError);
      }
    }
    try
    {
      // The raw Set cast matches the Set.class return type of getSupportedIDsSiteType, which
      // invokeExact requires.
      return (Set)((CallSite)localLinkage.get()).getTarget().invokeExact(paramCollatorServiceShim$1CFactory);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }
  
  private static MethodType getSupportedIDsSiteType()
  {
    Class[] arrayOfClass = { CollatorServiceShim$1CFactory.class };
    MethodType localMethodType = MethodType.methodType(Set.class, arrayOfClass);
    return localMethodType;
  }
  
  private static MethodHandle getSupportedIDsHandle()
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(8);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(CollatorServiceShim$1CFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_1CFactory$getSupportedIDs", getSupportedIDsImplType(), CollatorServiceShim$1CFactory.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(8, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(8, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }
  
  private static MethodType getSupportedIDsImplType()
  {
    Class[] arrayOfClass = new Class[0];
    MethodType localMethodType = MethodType.methodType(Set.class, arrayOfClass);
    return localMethodType;
  }
  
  private static Object initializingSite(CollatorServiceShim$1CFactory paramCollatorServiceShim$1CFactory)
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(9);
    if (localLinkage == null) {
      try
      {
        // Uses the three-argument init bootstrap, so unlike the other sites no implementation
        // handle or int argument is passed.
        localLinkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(9, null, localLinkageError);
      }
    }
    try
    {
      return ((CallSite)localLinkage.get()).getTarget().invokeExact(paramCollatorServiceShim$1CFactory);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }
  
  private static MethodHandle bootstrapInitHandle()
  {
    Linkage localLinkage = (Linkage)Linkage.cells.get(10);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(10, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(10, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }
  
  private static MethodType bootstrapInitType()
  {
    Class[] arrayOfClass = { MethodHandles.Lookup.class, String.class, MethodType.class };
    MethodType localMethodType = MethodType.methodType(CallSite.class, arrayOfClass);
    return localMethodType;
  }
  
  private static MethodType initializingSiteType()
  {
    Class[] arrayOfClass = { CollatorServiceShim$1CFactory.class };
    MethodType localMethodType = MethodType.methodType(Object.class, arrayOfClass);
    return localMethodType;
  }
  
  // Caches each linked call site or handle, or the error from linking it, by cell index.
  private static final class Linkage
  {
    /**
     * Holds 11 cells, one for each index 0 to 10 used by the site and handle methods above. A new
     * index must stay below this size or get and keep will throw IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(11);
    final Object value;
    final LinkageError error;
    
    Linkage(Object paramObject, LinkageError paramLinkageError)
    {
      this.value = paramObject;
      this.error = paramLinkageError;
    }
    
    static Linkage keep(int paramInt, Object paramObject, LinkageError paramLinkageError)
    {
      // First writer wins: compareAndSet stores only into an empty cell, and the stored entry is
      // read back, so threads racing to link the same index all end up with one shared Linkage. A
      // cached error stays too, so a failed link is rethrown on every later call instead of being
      // retried.
      cells.compareAndSet(paramInt, null, new Linkage(paramObject, paramLinkageError));
      return (Linkage)cells.get(paramInt);
    }
    
    Object get()
    {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        Object localObject = paramMethodHandle.invokeWithArguments(paramVarArgs);
        if (!(localObject instanceof CallSite)) {
          throw new ClassCastException();
        }
        // paramVarArgs[2] is the MethodType argument, after the Lookup and the name. A call site
        // whose target type differs would make the invokeExact callers fail, so the mismatch is
        // reported here at link time.
        if (!((CallSite)localObject).getTarget().type().equals(paramVarArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return localObject;
      }
      catch (Error localError)
      {
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        throw new BootstrapMethodError(localThrowable);
      }
    }
    
    static Object constant(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        // Accepts only a bootstrap handle whose first parameter is a Lookup. identity on
        // paramVarArgs[2] then casts the bootstrap result to the requested class.
        if ((paramMethodHandle.type().parameterCount() < 2) || (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)paramVarArgs[2]).invoke(paramMethodHandle.invokeWithArguments(paramVarArgs));
      }
      catch (Error localError)
      {
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        throw new BootstrapMethodError(localThrowable);
      }
    }
    
    /**
     * Turns a reflective failure into the matching LinkageError so it fits the error field. A
     * cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException
     * becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
     * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException)
    {
      if ((paramReflectiveOperationException.getCause() instanceof LinkageError)) {
        return (LinkageError)paramReflectiveOperationException.getCause();
      }
      LinkageError localLinkageError = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof IllegalAccessException)) {
        localLinkageError = new IllegalAccessError(paramReflectiveOperationException.getMessage());
      }
      if ((paramReflectiveOperationException instanceof NoSuchMethodException)) {
        localLinkageError = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
      }
      if ((paramReflectiveOperationException instanceof NoSuchFieldException)) {
        localLinkageError = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
      }
      localLinkageError.initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
      return localLinkageError;
    }
    
    // Rethrows any throwable unchecked; never actually returns.
    static <T extends Throwable> RuntimeException pass(Throwable paramThrowable)
      throws T
    {
      throw (T)paramThrowable;
    }
  }
}
