/*
 * Routes FullBackupAgent's constructor, onBackup and onRestore through method-handle call sites
 * obtained from Robolectric's InvokeDynamicSupport bootstrap methods, so whatever target the
 * returned CallSite carries runs in place of a direct call. Each public entry calls a static link
 * method. On first use, that method builds its CallSite from a shared bootstrap handle and a
 * findSpecial handle to the matching private $$robo$$ method, then invokes the site's current
 * target. Linked sites, handles and linking errors are stored in the static Linkage cell array,
 * one slot per item, and reused by all instances. Construction runs $$robo$init first, which fills
 * the per-instance __robo_data__ through a separate bootstrapInit site.
 */
package android.app.backup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.ShadowedObject;

public class FullBackupAgent extends BackupAgent implements ShadowedObject {

    private void __constructor__() {
        $$robo$$android_app_backup_FullBackupAgent$__constructor__();
    }
    /**
     * Direct target handed to the constructor bootstrap; findSpecial prepends the receiver, so its
     * handle type is (FullBackupAgent)void, matching constructorType.
     */
    private void $$robo$$android_app_backup_FullBackupAgent$__constructor__() {
    }

    /**
     * Direct target for the onBackup site; its three parameters plus the receiver give exactly
     * onBackupType.
     */
    private final void $$robo$$android_app_backup_FullBackupAgent$onBackup(android.os.ParcelFileDescriptor oldState, android.app.backup.BackupDataOutput data, android.os.ParcelFileDescriptor newState) throws java.io.IOException {
    }

    private final void $$robo$$android_app_backup_FullBackupAgent$onRestore(android.app.backup.BackupDataInput data, int appVersionCode, android.os.ParcelFileDescriptor newState) throws java.io.IOException {
    }

  /**
   * Per-instance value returned by the init call site, stored by $$robo$init and exposed by
   * $$robo$getData; transient keeps it out of Java serialization.
   */
  transient public Object __robo_data__;

    /**
     * $$robo$init runs before linkConstructor, so __robo_data__ is already set when the
     * constructor site's target runs.
     */
    public FullBackupAgent() { $$robo$init(); linkConstructor(this); }
    /**
     * Arguments pass through unchanged; an IOException thrown by the site's target reaches the
     * caller unwrapped via Linkage.pass.
     */
    @Override public void onBackup(final android.os.ParcelFileDescriptor oldState, final android.app.backup.BackupDataOutput data, final android.os.ParcelFileDescriptor newState) throws java.io.IOException { linkOnBackup(this, oldState, data, newState); }
    @Override public void onRestore(final android.app.backup.BackupDataInput data, final int appVersionCode, final android.os.ParcelFileDescriptor newState) throws java.io.IOException { linkOnRestore(this, data, appVersionCode, newState); }

    @Override
  protected void $$robo$init() {
    // Only a null field triggers linking, so a stored value is never replaced; if the init site
    // returns null, the next call runs it again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override @SuppressWarnings({"WeakerAccess"})
  public Object $$robo$getData() {
      // Returns null until $$robo$init has stored a non-null result.
      return __robo_data__;
  }

  private static void linkConstructor(FullBackupAgent receiver) {
    // Cell 0 holds the constructor CallSite, built with bootstrap arguments (lookup,
    // "__constructor__", (FullBackupAgent)void, constructorHandle, 0). A LinkageError from
    // bootstrapHandle or constructorHandle is also stored here, so every later construction
    // rethrows it without retrying.
    Linkage cached = Linkage.cells.get(0); if (cached == null) { try { MethodHandle bootstrap = bootstrapHandle(); Object owner = Linkage.<java.lang.invoke.CallSite>site(bootstrap,MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0); cached = Linkage.keep(0, owner,null); } catch (LinkageError failure) { cached = Linkage.keep(0, null,failure); } }
    // invokeExact needs the call type to be exactly (FullBackupAgent)void; any Throwable, checked
    // or not, is rethrown as is.
    try { CallSite site = (CallSite) cached.get(); site.getTarget().invokeExact(receiver); } catch (Throwable failure) { throw Linkage.<RuntimeException>pass(failure); }
  }
  /**
   * Cell 1 is shared by the constructor, onBackup and onRestore sites. A
   * ReflectiveOperationException from the lookup is turned into a LinkageError by Linkage.failure
   * before being stored.
   */
  private static MethodHandle bootstrapHandle() { Linkage cached = Linkage.cells.get(1); if (cached == null) { try { MethodType type = bootstrapType(); MethodHandle owner = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrap",type); cached = Linkage.keep(1, owner,null); } catch (ReflectiveOperationException failure) { cached = Linkage.keep(1, null,Linkage.<java.lang.LinkageError>failure(failure)); } catch (LinkageError failure) { cached = Linkage.keep(1, null,failure); } } return (MethodHandle) cached.get(); }
  private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class); }
  private static MethodType constructorType() { return MethodType.methodType(void.class,FullBackupAgent.class); }
  /**
   * Cell 2; findSpecial with FullBackupAgent as special caller binds the private method directly,
   * with no virtual dispatch to subclasses.
   */
  private static MethodHandle constructorHandle() { Linkage cached = Linkage.cells.get(2); if (cached == null) { try { MethodType linkage = noArgsVoidType(); MethodHandle owner = java.lang.invoke.MethodHandles.lookup().findSpecial(FullBackupAgent.class,"$$robo$$android_app_backup_FullBackupAgent$__constructor__",linkage,FullBackupAgent.class); cached = Linkage.keep(2, owner,null); } catch (ReflectiveOperationException failure) { cached = Linkage.keep(2, null,Linkage.<java.lang.LinkageError>failure(failure)); } catch (LinkageError failure) { cached = Linkage.keep(2, null,failure); } } return (MethodHandle) cached.get(); }
  private static MethodType noArgsVoidType() { return MethodType.methodType(void.class); }
  /**
   * Same steps as linkConstructor, using cell 3 for the site and cell 4 for its target handle.
   */
  private static void linkOnBackup(FullBackupAgent receiver, android.os.ParcelFileDescriptor oldState, android.app.backup.BackupDataOutput data, android.os.ParcelFileDescriptor newState) { Linkage cached = Linkage.cells.get(3); if (cached == null) { try { MethodHandle bootstrap = bootstrapHandle(); Object owner = Linkage.<java.lang.invoke.CallSite>site(bootstrap,MethodHandles.lookup(),"onBackup",onBackupType(),onBackupHandle(),0); cached = Linkage.keep(3, owner,null); } catch (LinkageError failure) { cached = Linkage.keep(3, null,failure); } }
    try { CallSite site = (CallSite) cached.get(); site.getTarget().invokeExact(receiver, oldState, data, newState); } catch (Throwable failure) { throw Linkage.<RuntimeException>pass(failure); }
  }
  private static MethodType onBackupType() { return MethodType.methodType(void.class,FullBackupAgent.class,android.os.ParcelFileDescriptor.class,android.app.backup.BackupDataOutput.class,android.os.ParcelFileDescriptor.class); }
  /**
   * The resulting handle type (FullBackupAgent, ParcelFileDescriptor, BackupDataOutput,
   * ParcelFileDescriptor)void must equal onBackupType, because Linkage.site compares the target
   * type against that argument.
   */
  private static MethodHandle onBackupHandle() { Linkage cached = Linkage.cells.get(4); if (cached == null) { try { MethodType linkage = onBackupImplType(); MethodHandle owner = java.lang.invoke.MethodHandles.lookup().findSpecial(FullBackupAgent.class,"$$robo$$android_app_backup_FullBackupAgent$onBackup",linkage,FullBackupAgent.class); cached = Linkage.keep(4, owner,null); } catch (ReflectiveOperationException failure) { cached = Linkage.keep(4, null,Linkage.<java.lang.LinkageError>failure(failure)); } catch (LinkageError failure) { cached = Linkage.keep(4, null,failure); } } return (MethodHandle) cached.get(); }
  private static MethodType onBackupImplType() { return MethodType.methodType(void.class,android.os.ParcelFileDescriptor.class,android.app.backup.BackupDataOutput.class,android.os.ParcelFileDescriptor.class); }
  /**
   * Cell 5 holds the site and cell 6 its target handle; appVersionCode stays a primitive int all
   * the way, matching onRestoreType.
   */
  private static void linkOnRestore(FullBackupAgent receiver, android.app.backup.BackupDataInput data, int appVersionCode, android.os.ParcelFileDescriptor newState) { Linkage cached = Linkage.cells.get(5); if (cached == null) { try { MethodHandle bootstrap = bootstrapHandle(); Object owner = Linkage.<java.lang.invoke.CallSite>site(bootstrap,MethodHandles.lookup(),"onRestore",onRestoreType(),onRestoreHandle(),0); cached = Linkage.keep(5, owner,null); } catch (LinkageError failure) { cached = Linkage.keep(5, null,failure); } }
    try { CallSite site = (CallSite) cached.get(); site.getTarget().invokeExact(receiver, data, appVersionCode, newState); } catch (Throwable failure) { throw Linkage.<RuntimeException>pass(failure); }
  }
  private static MethodType onRestoreType() { return MethodType.methodType(void.class,FullBackupAgent.class,android.app.backup.BackupDataInput.class,int.class,android.os.ParcelFileDescriptor.class); }
  private static MethodHandle onRestoreHandle() { Linkage cached = Linkage.cells.get(6); if (cached == null) { try { MethodType linkage = onRestoreImplType(); MethodHandle owner = java.lang.invoke.MethodHandles.lookup().findSpecial(FullBackupAgent.class,"$$robo$$android_app_backup_FullBackupAgent$onRestore",linkage,FullBackupAgent.class); cached = Linkage.keep(6, owner,null); } catch (ReflectiveOperationException failure) { cached = Linkage.keep(6, null,Linkage.<java.lang.LinkageError>failure(failure)); } catch (LinkageError failure) { cached = Linkage.keep(6, null,failure); } } return (MethodHandle) cached.get(); }
  private static MethodType onRestoreImplType() { return MethodType.methodType(void.class,android.app.backup.BackupDataInput.class,int.class,android.os.ParcelFileDescriptor.class); }
  /**
   * Unlike the other sites, this uses bootstrapInit with only (lookup, "initializing",
   * (FullBackupAgent)Object), and no target handle or trailing 0. The site goes in cell 7 and its
   * bootstrap handle in cell 8.
   */
  private static Object linkInit(FullBackupAgent receiver) { Linkage cached = Linkage.cells.get(7); if (cached == null) { try { MethodHandle bootstrap = initHandle(); Object owner = Linkage.<java.lang.invoke.CallSite>site(bootstrap,MethodHandles.lookup(),"initializing",initType()); cached = Linkage.keep(7, owner,null); } catch (LinkageError failure) { cached = Linkage.keep(7, null,failure); } }
    // The (Object) cast makes the invokeExact call type (FullBackupAgent)Object, the same as
    // initType; without it the exact type check would fail.
    try { CallSite site = (CallSite) cached.get(); return (Object) site.getTarget().invokeExact(receiver); } catch (Throwable failure) { throw Linkage.<RuntimeException>pass(failure); }
  }
  private static MethodHandle initHandle() { Linkage cached = Linkage.cells.get(8); if (cached == null) { try { MethodType type = initBootstrapType(); MethodHandle owner = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrapInit",type); cached = Linkage.keep(8, owner,null); } catch (ReflectiveOperationException failure) { cached = Linkage.keep(8, null,Linkage.<java.lang.LinkageError>failure(failure)); } catch (LinkageError failure) { cached = Linkage.keep(8, null,failure); } } return (MethodHandle) cached.get(); }
  private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class); }
  private static MethodType initType() { return MethodType.methodType(Object.class,FullBackupAgent.class); }

  // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on every use.
  private final static class Linkage {
    /**
     * Nine slots: 0 constructor site, 1 shared bootstrap, 2 constructor handle, 3 and 4 onBackup,
     * 5 and 6 onRestore, 7 init site, 8 init bootstrap.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

    final Object value; final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value=value; this.error=error; }
    /**
     * compareAndSet only fills an empty slot. Racing threads may both link, but the loser drops
     * its own result and returns the winner's, so each slot yields one value or one failure for
     * everyone.
     */
    static Linkage keep(final int at, final Object value, final LinkageError error) { cells.compareAndSet(at,null,new Linkage(value,error)); return cells.get(at); }
    /**
     * A stored error takes precedence, so a failed slot throws the same LinkageError instance on
     * every use.
     */
    Object get() { if (error != null) { throw error; } return value; }

    /**
     * args[2] is the requested MethodType. A non-CallSite result or a target of another type is
     * rejected, and since those exceptions are not Errors, both surface wrapped in
     * BootstrapMethodError. Errors from the bootstrap pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... args) { try { Object made = bootstrap.invokeWithArguments(args); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) made).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return made; } catch (Error failure) { throw failure; } catch (Throwable failure) { throw new BootstrapMethodError(failure); } }
    static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 ||bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error failure) { throw failure; } catch (Throwable failure) { throw new BootstrapMethodError(failure); } }
    /**
     * Maps reflection failures to linkage errors. A wrapped LinkageError cause is returned as is;
     * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError. The new error's cause is the inner cause, or the exception
     * itself when there is none.
     */
    static LinkageError failure(ReflectiveOperationException cause) { if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause(); } LinkageError out = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) { out = new IllegalAccessError(cause.getMessage()); } if (cause instanceof NoSuchMethodException) { out = new NoSuchMethodError(cause.getMessage()); } if (cause instanceof NoSuchFieldException) { out = new NoSuchFieldError(cause.getMessage()); } out.initCause(cause.getCause() == null ? cause : cause.getCause()); return out; }
    /**
     * The cast to T is erased, so the original Throwable is thrown unchanged. The declared
     * RuntimeException return only lets callers write throw; the method never returns.
     */
    @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable cause) throws T { throw (T) cause; } } }
