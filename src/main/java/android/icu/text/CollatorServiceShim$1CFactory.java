/*
 * Adapts a Collator.CollatorFactory to ICULocaleService's LocaleKeyFactory, so the service can
 * create a collator, name a locale ID and list supported IDs by asking the delegate. Each public
 * entry point calls a static site helper instead of running its body. That helper links a CallSite
 * once through InvokeDynamicSupport.bootstrap, targeting the matching private $$robo$$ method via
 * a special handle, then calls the site's target with invokeExact. Linked sites, handles and link
 * errors are kept in Linkage.cells by fixed index: 0 constructor, 1 bootstrap, 2 constructor
 * handle, 3–4 handleCreate, 5–6 getDisplayName, 7–8 getSupportedIDs, 9–10 initializing. A failed
 * link is therefore rethrown on every later call. Per-instance data comes from the initializing
 * site and is stored in __robo_data__ before the constructor body runs.
 */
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
  /**
   * Set only by the private constructor body reached through constructorSite; all three factory
   * bodies read it.
   */
  Collator.CollatorFactory delegate;
  /**
   * Assigned directly in the public constructor rather than through the call site; none of this
   * class's methods read it.
   */
  CollatorServiceShim shim;

  /**
   * Constructor body run through call site 0; it stores only delegate, since shim is already set
   * by the caller.
   */
  private void $$robo$$android_icu_text_CollatorServiceShim_1CFactory$__constructor__(CollatorServiceShim shim, Collator.CollatorFactory delegate) {
    this.delegate = delegate;
  }
  
  /**
   * kind and srvc are not used, so the collator depends on loc alone and comes from
   * delegate.createCollator.
   */
  private final Object $$robo$$android_icu_text_CollatorServiceShim_1CFactory$handleCreate(ULocale loc, int kind, ICUService srvc)
  {
    Object coll = this.delegate.createCollator(loc);
    return coll;
  }
  
  private final String $$robo$$android_icu_text_CollatorServiceShim_1CFactory$getDisplayName(String id, ULocale displayLocale)
  {
    // The string ID is rebuilt as a ULocale for the delegate, e.g. "fr_CA" becomes the ULocale
    // fr_CA, which is then named in displayLocale.
    ULocale objectLocale = new ULocale(id);
    return this.delegate.getDisplayName(objectLocale, displayLocale);
  }
  
  private final Set<String> $$robo$$android_icu_text_CollatorServiceShim_1CFactory$getSupportedIDs()
  {
    // The delegate's set is returned as is, with no wrapping here.
    return this.delegate.getSupportedLocaleIDs();
  }
    
  CollatorServiceShim$1CFactory(CollatorServiceShim shim, Collator.CollatorFactory delegate) {
    // delegate must be non-null, because visible() is called on it before any field of this object
    // is set.
    super(delegate.visible());
    this.shim = shim;
    // Runs before constructorSite so __robo_data__ is in place before the linked constructor body
    // executes.
    $$robo$init();
    constructorSite(this, shim, delegate);
  }
  
  @Override
  public Object handleCreate(ULocale loc, int kind, ICUService srvc) {
    // Routes through site 3, whose target is the private handleCreate body, and returns its result
    // unchanged.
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
  /**
   * Only sets up __robo_data__; delegate and shim stay null.
   */
  public CollatorServiceShim$1CFactory() {
    $$robo$init();
  }
  
  /**
   * Private path into the constructor body that bypasses the call site.
   */
  private void __constructor__(CollatorServiceShim shim, Collator.CollatorFactory delegate) {
    $$robo$$android_icu_text_CollatorServiceShim_1CFactory$__constructor__(shim, delegate);
  }
  
  @Override
  protected void $$robo$init()
  {
    // The null check makes repeated calls keep the first value, so the initializing site runs at
    // most once per object.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializingSite(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  private static void constructorSite(CollatorServiceShim$1CFactory self, CollatorServiceShim shim, Collator.CollatorFactory delegate)
  {
    // Reads cell 0 first and links only when it is empty. Threads that race may each bootstrap,
    // but keep stores only the first result, and every thread uses that result.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        // Asks for a CallSite typed (instance, shim, delegate)void backed by constructorHandle;
        // the trailing 0 is bootstrap's int argument.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        // The error is cached, so later calls rethrow it from get() without linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, shim, delegate);
    }
    catch (Throwable thrown)
    {
      // pass rethrows the target's throwable unchanged, checked or not; writing throw lets the
      // method end without a return path.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 holds the one bootstrap handle used by all four method sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        // failure turns, e.g., a NoSuchMethodException into a NoSuchMethodError so it can be
        // cached as a LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(e));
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
    // Must match bootstrap's signature (Lookup, name, MethodType, target handle, int) exactly, or
    // findStatic throws.
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorType()
  {
    // The receiver comes first because the site target is called statically with self as its first
    // argument.
    Class[] parameters = { CollatorServiceShim$1CFactory.class, CollatorServiceShim.class, Collator.CollatorFactory.class };
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        // findSpecial with this class as caller binds the private body with no virtual dispatch.
        // It prepends the receiver to constructorImplType, giving exactly constructorType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CollatorServiceShim$1CFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_1CFactory$__constructor__", constructorImplType(), CollatorServiceShim$1CFactory.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType constructorImplType()
  {
    // The receiver is left out here because findSpecial adds it.
    Class[] parameters = { CollatorServiceShim.class, Collator.CollatorFactory.class };
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  private static Object handleCreateSite(CollatorServiceShim$1CFactory self, ULocale loc, int kind, ICUService srvc)
  {
    // Same lazy link-and-cache pattern as constructorSite, using cell 3 for the site and cell 4
    // for its handle.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleCreate", handleCreateSiteType(), handleCreateHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      // invokeExact needs the call's static types to equal handleCreateSiteType, including the
      // Object return; site() already checked the target's type against it.
      return ((CallSite)linked.get()).getTarget().invokeExact(self, loc, kind, srvc);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType handleCreateSiteType()
  {
    Class[] parameters = { CollatorServiceShim$1CFactory.class, ULocale.class, Integer.TYPE, ICUService.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodHandle handleCreateHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CollatorServiceShim$1CFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_1CFactory$handleCreate", handleCreateImplType(), CollatorServiceShim$1CFactory.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType handleCreateImplType()
  {
    Class[] parameters = { ULocale.class, Integer.TYPE, ICUService.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static String getDisplayNameSite(CollatorServiceShim$1CFactory self, String id, ULocale displayLocale)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getDisplayName", getDisplayNameSiteType(), getDisplayNameHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      // The String cast fixes the symbolic return type of invokeExact, matching
      // getDisplayNameSiteType; without it the call would be typed as Object and fail.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(self, id, displayLocale);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType getDisplayNameSiteType()
  {
    Class[] parameters = { CollatorServiceShim$1CFactory.class, String.class, ULocale.class };
    return MethodType.methodType(String.class, parameters);
  }
  
  private static MethodHandle getDisplayNameHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(CollatorServiceShim$1CFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_1CFactory$getDisplayName", getDisplayNameImplType(), CollatorServiceShim$1CFactory.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType getDisplayNameImplType()
  {
    Class[] parameters = { String.class, ULocale.class };
    return MethodType.methodType(String.class, parameters);
  }
  
  private static Set getSupportedIDsSite(CollatorServiceShim$1CFactory self)
  {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSupportedIDs", getSupportedIDsSiteType(), getSupportedIDsHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(7, null, error);
      }
    }
    try
    {
      // The Set cast matches getSupportedIDsSiteType's Set return in the same way.
      return (Set)((CallSite)linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType getSupportedIDsSiteType()
  {
    Class[] parameters = { CollatorServiceShim$1CFactory.class };
    return MethodType.methodType(Set.class, parameters);
  }
  
  private static MethodHandle getSupportedIDsHandle()
  {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(CollatorServiceShim$1CFactory.class, "$$robo$$android_icu_text_CollatorServiceShim_1CFactory$getSupportedIDs", getSupportedIDsImplType(), CollatorServiceShim$1CFactory.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType getSupportedIDsImplType()
  {
    // Empty list: getSupportedIDs takes nothing beyond the receiver that findSpecial prepends.
    Class[] parameters = new Class[0];
    return MethodType.methodType(Set.class, parameters);
  }
  
  private static Object initializingSite(CollatorServiceShim$1CFactory self)
  {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try
      {
        // Uses bootstrapInit with only Lookup, name and type, with no target handle or int.
        // args[2] is still the type that site() checks.
        linked = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(9, null, error);
      }
    }
    try
    {
      // The returned Object becomes __robo_data__ in $$robo$init.
      return ((CallSite)linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapInitHandle()
  {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(10, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapInitType()
  {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initializingSiteType()
  {
    Class[] parameters = { CollatorServiceShim$1CFactory.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Caches each linked call site or handle, or the error from linking it, by cell index.
  private static final class Linkage
  {
    /**
     * Eleven cells, for indices 0 through 10; each is written at most once, by keep.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(11);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int index, Object value, LinkageError error)
    {
      // compareAndSet succeeds only on an empty cell, so the first stored Linkage wins. The
      // returned value may be another thread's entry rather than the one built here.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    
    Object get()
    {
      // A stored error takes precedence; in that case value is null.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... args)
    {
      try
      {
        // invokeWithArguments spreads args as bootstrap's parameters: Lookup, name and type, plus
        // handle and 0 for the method sites.
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the MethodType argument, after the Lookup and the name. A call site
        // whose target type differs would make the invokeExact callers fail, so the mismatch is
        // reported here at link time.
        if (!((CallSite)site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      }
      catch (Error e)
      {
        // Errors pass through unchanged. Anything else is wrapped in BootstrapMethodError, a
        // LinkageError, which is why the site helpers catch only LinkageError.
        throw e;
      }
      catch (Throwable cause)
      {
        throw new BootstrapMethodError(cause);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... args)
    {
      try
      {
        // Accepts only a bootstrap handle whose first parameter is a Lookup. identity on
        // args[2] then casts the bootstrap result to the requested class.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable cause)
      {
        throw new BootstrapMethodError(cause);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException original)
    {
      // A cause that is already a LinkageError is reused as is.
      if ((original.getCause() instanceof LinkageError)) {
        return (LinkageError)original.getCause();
      }
      // Starts as IncompatibleClassChangeError; the three checks below replace it for access,
      // method and field lookups, keeping the same message.
      LinkageError converted = new IncompatibleClassChangeError(original.getMessage());
      if ((original instanceof IllegalAccessException)) {
        converted = new IllegalAccessError(original.getMessage());
      }
      if ((original instanceof NoSuchMethodException)) {
        converted = new NoSuchMethodError(original.getMessage());
      }
      if ((original instanceof NoSuchFieldException)) {
        converted = new NoSuchFieldError(original.getMessage());
      }
      // The cause chain points to the original's cause when there is one, otherwise to the
      // original itself.
      converted.initCause(original.getCause() == null ? original : original.getCause());
      return converted;
    }
    
    // Rethrows any throwable unchecked; never actually returns.
    static <T extends Throwable> RuntimeException pass(Throwable cause)
      throws T
    {
      // The cast to T is unchecked, so any Throwable leaves here without being declared; callers
      // write throw pass(...), so control never continues past the call.
      throw (T)cause;
    }
  }
}
