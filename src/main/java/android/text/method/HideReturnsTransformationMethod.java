/*
 * Provides a text transformation that shows each carriage return as the single character U+FEFF,
 * handing the shared base class a one-character ORIGINAL array and a matching REPLACEMENT array.
 * The constructor, getOriginal, getReplacement and getInstance do not run their bodies directly:
 * each goes through an invoke helper that builds a CallSite once, using a Robolectric
 * InvokeDynamicSupport bootstrap method, and then calls that call site's target. The nested
 * Linkage class stores each built call site, method handle or linkage error in a fixed slot of a
 * shared array. Later calls reuse the slot, so a failed link keeps failing the same way.
 */
package android.text.method;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class HideReturnsTransformationMethod extends ReplacementTransformationMethod implements ShadowedObject{

    /**
     * Filled once by $$robo$init from the "initializing" call site and returned by $$robo$getData;
     * transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    private void $$robo$$android_text_method_HideReturnsTransformationMethod$__constructor__() {
}

    /**
     * Returns the static array itself, so a caller that writes into it changes what every later
     * call sees.
     */
    private final char[] $$robo$$android_text_method_HideReturnsTransformationMethod$getOriginal() {
return ORIGINAL;
}

    private final char[] $$robo$$android_text_method_HideReturnsTransformationMethod$getReplacement() {
return REPLACEMENT;
}

    /**
     * Creates the instance on the first call and hands back that same static instance on every
     * later call.
     */
    private static final HideReturnsTransformationMethod $$robo$$android_text_method_HideReturnsTransformationMethod$getInstance() {
if (sInstance != null)
            return sInstance;

        sInstance = new HideReturnsTransformationMethod();
        return sInstance;
}

    @Override
    protected char[] getOriginal() {
        // Goes through the call site in slot 3, so the result is whatever that call site's target
        // returns, not necessarily the private body above.
        return invokeGetOriginal(this);
    }

    @Override
    protected char[] getReplacement() {
        return invokeGetReplacement(this);
    }
    
    public static HideReturnsTransformationMethod getInstance() {
        return invokeGetInstance();
    }

    @Override
    protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = invokeInitializing(this);
      }
    }

    @Override
    public Object $$robo$getData(){
      return this.__robo_data__;
    }

    private void __constructor__(){
    $$robo$$android_text_method_HideReturnsTransformationMethod$__constructor__();
    }
    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is already set when the
     * constructor body is reached through slot 0.
     */
    public HideReturnsTransformationMethod(){
    $$robo$init();
    invokeConstructor(this);
    }

    /**
     * Sets the two one-character arrays; until this runs, ORIGINAL and REPLACEMENT are null.
     */
    static void __staticInitializer__(){
       ORIGINAL = new char[]{ '\r' };
       REPLACEMENT = new char[]{ '\ufeff' };
    }

    private static void invokeConstructor(HideReturnsTransformationMethod instance){
      // Slot 0 holds the constructor call site. It is built on first use from the bootstrap handle
      // (slot 1) and the private constructor body handle (slot 2). A LinkageError from building is
      // stored instead, so later calls rethrow it without trying again.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(),"__constructor__", constructorType(), constructorHandle(),0),null);
        }
        catch (LinkageError e){
          linked = Linkage.keep(0,null, e);
        }
      }
        try {
          ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle(){
      // Finds InvokeDynamicSupport.bootstrap once. ReflectiveOperationException is turned into a
      // LinkageError by failure, so both lookup failures are stored the same way.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
          linked = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),null);
        }
        catch (ReflectiveOperationException e){
          linked = Linkage.keep(1, null, Linkage.failure(e));
        }
        catch (LinkageError e){
          linked = Linkage.keep(1, null, e);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType(){
      // Matches the arguments that createCallSite passes: lookup, method name, call type, target
      // handle and an int flag.
      return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType constructorType(){
      return MethodType.methodType(Void.TYPE, new Class<?>[]{HideReturnsTransformationMethod.class});
    }

    private static MethodHandle constructorHandle(){
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
          // findSpecial with this class as caller binds the private method without virtual
          // dispatch.
          linked = Linkage.keep(2, (lookup.findSpecial(HideReturnsTransformationMethod.class,"$$robo$$android_text_method_HideReturnsTransformationMethod$__constructor__", noArgsVoidType(), HideReturnsTransformationMethod.class)),null);
        }
        catch (ReflectiveOperationException e){
          linked = Linkage.keep(2, null, Linkage.failure(e));
        }
        catch (LinkageError e){
          linked = Linkage.keep(2, null, e);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType noArgsVoidType(){
      return MethodType.methodType(Void.TYPE, new Class<?>[]{});
    }

    private static char[] invokeGetOriginal(HideReturnsTransformationMethod instance){
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          // charArrayReceiverType becomes args[2], and createCallSite checks it against the
          // target's type.
          linked = Linkage.keep(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(),"getOriginal", charArrayReceiverType(), getOriginalHandle(),0),null);
        }
        catch (LinkageError e){
          linked = Linkage.keep(3,null, e);
        }
      }
        try {
          // The cast and invokeExact both depend on the call site type being
          // (HideReturnsTransformationMethod)char[].
          return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
    }

    private static MethodType charArrayReceiverType(){
      return MethodType.methodType(char[].class, new Class<?>[]{HideReturnsTransformationMethod.class});
    }

    private static MethodHandle getOriginalHandle(){
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
          linked = Linkage.keep(4, (lookup.findSpecial(HideReturnsTransformationMethod.class,"$$robo$$android_text_method_HideReturnsTransformationMethod$getOriginal", noArgsCharArrayType(), HideReturnsTransformationMethod.class)),null);
        }
        catch (ReflectiveOperationException e){
          linked = Linkage.keep(4, null, Linkage.failure(e));
        }
        catch (LinkageError e){
          linked = Linkage.keep(4, null, e);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType noArgsCharArrayType(){
      return MethodType.methodType(char[].class, new Class<?>[]{});
    }

    private static char[] invokeGetReplacement(HideReturnsTransformationMethod instance){
      // Same pattern as invokeGetOriginal, using slots 5 and 6.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(),"getReplacement", charArrayReceiverType(), getReplacementHandle(),0),null);
        }
        catch (LinkageError e){
          linked = Linkage.keep(5,null, e);
        }
      }
        try {
          return (char[]) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
    }

    private static MethodHandle getReplacementHandle(){
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
          linked = Linkage.keep(6, (lookup.findSpecial(HideReturnsTransformationMethod.class,"$$robo$$android_text_method_HideReturnsTransformationMethod$getReplacement", noArgsCharArrayType(), HideReturnsTransformationMethod.class)),null);
        }
        catch (ReflectiveOperationException e){
          linked = Linkage.keep(6, null, Linkage.failure(e));
        }
        catch (LinkageError e){
          linked = Linkage.keep(6, null, e);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static HideReturnsTransformationMethod invokeGetInstance(){
      // Has no receiver, so it uses the static bootstrap (slot 8) and a findStatic handle (slot
      // 9), and invokeExact takes no arguments.
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          linked = Linkage.keep(7, Linkage.createCallSite(staticBootstrapHandle(), MethodHandles.lookup(),"getInstance", getInstanceType(), getInstanceHandle(),0),null);
        }
        catch (LinkageError e){
          linked = Linkage.keep(7,null, e);
        }
      }
        try {
          return (HideReturnsTransformationMethod) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
    }

    private static MethodHandle staticBootstrapHandle(){
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
          linked = Linkage.keep(8, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()),null);
        }
        catch (ReflectiveOperationException e){
          linked = Linkage.keep(8, null, Linkage.failure(e));
        }
        catch (LinkageError e){
          linked = Linkage.keep(8, null, e);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType getInstanceType(){
      return MethodType.methodType(HideReturnsTransformationMethod.class, new Class<?>[]{});
    }

    private static MethodHandle getInstanceHandle(){
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
          linked = Linkage.keep(9, (lookup.findStatic(HideReturnsTransformationMethod.class,"$$robo$$android_text_method_HideReturnsTransformationMethod$getInstance", getInstanceType())),null);
        }
        catch (ReflectiveOperationException e){
          linked = Linkage.keep(9, null, Linkage.failure(e));
        }
        catch (LinkageError e){
          linked = Linkage.keep(9, null, e);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static Object invokeInitializing(HideReturnsTransformationMethod instance){
      // Built with only three bootstrap arguments and no target handle, so it needs bootstrapInit
      // and its shorter initBootstrapType.
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
        try {
          linked = Linkage.keep(10, Linkage.createCallSite(initBootstrapHandle(), MethodHandles.lookup(),"initializing", initializingType()),null);
        }
        catch (LinkageError e){
          linked = Linkage.keep(10,null, e);
        }
      }
        try {
          return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
    }

    private static MethodHandle initBootstrapHandle(){
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
          linked = Linkage.keep(11, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),null);
        }
        catch (ReflectiveOperationException e){
          linked = Linkage.keep(11, null, Linkage.failure(e));
        }
        catch (LinkageError e){
          linked = Linkage.keep(11, null, e);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType(){
      return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType(){
      return MethodType.methodType(Object.class, new Class<?>[]{HideReturnsTransformationMethod.class});
    }

    static {
      // Runs when the class is initialized, before any call site in this class can be built.
      RobolectricInternals.classInitializing(HideReturnsTransformationMethod.class);
    }

    /**
     * Each slot is written at most once and then only read, so all threads end up sharing the same
     * linkage result for a slot.
     */
    static private final class Linkage {

      /**
       * Twelve slots, indexes 0 to 11. Each invoke helper and each handle getter owns one fixed
       * index.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(12);

      final LinkageError error;

      final Object value;

      private Linkage(Object value,LinkageError error){
        this.value = value;
        this.error = error;
      }

      /**
       * Rethrows the stored error on every call, so a slot that failed to link fails the same way
       * each time.
       */
      Object get(){
        if (error != null) {
          throw error;
        }
        return value;
      }

      static Object createCallSite(MethodHandle bootstrap, Object... args){
        try {
          // args[0] is the lookup, args[1] the name and args[2] the expected MethodType. For
          // example, getOriginal passes the lookup, "getOriginal",
          // (HideReturnsTransformationMethod)char[], the handle and 0.
          Object callsite = bootstrap.invokeWithArguments(args);
          if (callsite instanceof CallSite) {
            // A type mismatch or a non-CallSite result throws a RuntimeException, which the
            // Throwable catch wraps in BootstrapMethodError. Errors pass through unwrapped.
            if (!((CallSite) callsite).getTarget().type().equals(args[2])) {
              throw new WrongMethodTypeException();
            }
            return callsite;
          }
          throw new ClassCastException();
        }
        catch (Error e){
          throw e;
        }
        catch (Throwable e){
          throw new BootstrapMethodError(e);
        }
      }

      static Object createConstant(MethodHandle bootstrap, Object... args){
        try {
          // Rejects a bootstrap method whose first parameter is not a Lookup or that takes fewer
          // than two parameters.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          // Passing the bootstrap result through identity for the class in args[2] converts it to
          // that class, failing with an exception that is wrapped as BootstrapMethodError.
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        }
        catch (Error e){
          throw e;
        }
        catch (Throwable e){
          throw new BootstrapMethodError(e);
        }
      }

      static LinkageError failure(ReflectiveOperationException cause){
        // A LinkageError already held as the cause is returned as is. Otherwise the exception type
        // picks the error: NoSuchMethodException becomes NoSuchMethodError, and any type not
        // listed becomes IncompatibleClassChangeError.
        if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
        LinkageError linked = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) linked = new IllegalAccessError(cause.getMessage());
        if (cause instanceof NoSuchMethodException) linked = new NoSuchMethodError(cause.getMessage());
        if (cause instanceof NoSuchFieldException) linked = new NoSuchFieldError(cause.getMessage());
        // Uses the original exception as the cause when it has none of its own, so the cause chain
        // always reaches the reflective failure.
        linked.initCause(cause.getCause() == null ? cause : cause.getCause());
        return linked;
      }

      /**
       * The cast to E is erased, so the original Throwable, checked or not, is thrown unchanged.
       * The RuntimeException return type only lets callers write "throw Linkage.pass(e)".
       */
      static <E extends Throwable> RuntimeException pass(Throwable error) throws E{
        throw (E) error;
      }

      static Linkage keep(int index,Object value,LinkageError error){
        // compareAndSet only writes into an empty slot. When two threads race, the loser's entry
        // is dropped and reading back the slot gives both threads the winner's entry.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }

    }

    /**
     * Assigned only in __staticInitializer__ and read by the private getOriginal and
     * getReplacement bodies.
     */
    private static char[] ORIGINAL;
    private static char[] REPLACEMENT;
    /**
     * Lazily set by the private getInstance body and never cleared.
     */
    private static HideReturnsTransformationMethod sInstance;

}
