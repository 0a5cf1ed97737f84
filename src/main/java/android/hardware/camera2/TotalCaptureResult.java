/*
 * Builds a capture's final result together with its partial results and session id, and sends each
 * constructor body and getter through a lazily linked method-handle call site instead of running
 * the body directly. A public constructor runs the superclass constructor, then $$robo$init to set
 * __robo_data__ once, then a static helper that links a call site on first use and invokes it with
 * the same arguments. Each call site comes from InvokeDynamicSupport.bootstrap, given a lookup, a
 * name, a method type and a findSpecial handle to the matching private $$robo$$ method that holds
 * the field logic. Sites, handles and linkage errors are kept in the eleven shared Linkage cells,
 * numbered 0 to 10, where the first stored value wins and later calls reuse it.
 */
package android.hardware.camera2;

import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.CaptureResultExtras;

import com.google.errorprone.annotations.DoNotMock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The assembled result of a single capture, together with the partial results that were
 * delivered for it and the id of the session that produced it.
 *
 * <p>If no partial results are given, the list of partial results is empty rather than null.
 *
 * @see CaptureResult#get
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class TotalCaptureResult extends CaptureResult implements ShadowedObject {

    /**
     * Per-instance data from callInitializing, assigned by $$robo$init only while still null, so a
     * second init call keeps the first value; being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Set to a non-null list by both five- and two-argument body methods; the five-argument body
     * may store the caller's own list object.
     */
    private List<CaptureResult> mPartialResults;
    /**
     * Holds -1 after the metadata-and-sequence constructor, otherwise whatever sessionId was
     * passed in.
     */
    private int mSessionId;

    /**
     * Reached through the handle in cell 2; results, parent and extras are used only by the super
     * constructor, and this body ignores them.
     */
    private void $$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__(android.hardware.camera2.impl.CameraMetadataNative results, android.hardware.camera2.CaptureRequest parent, android.hardware.camera2.impl.CaptureResultExtras extras, java.util.List<android.hardware.camera2.CaptureResult> partials, int sessionId) {
        // Use empty list instead null for partialResults
        if (partials == null) {
            mPartialResults = new ArrayList<>();
        } else {
            // The caller's list is kept as is, so the read-only view from getPartialResults still
            // shows edits the caller makes to it later.
            mPartialResults = partials;
        }
        // Stored without any range check, so any int, negative included, is accepted.
        mSessionId = sessionId;
    }

    /**
     * Reached through the handle in cell 4; results and sequenceId are consumed only by
     * super(results, sequenceId).
     */
    private void $$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__(android.hardware.camera2.impl.CameraMetadataNative results, int sequenceId) {
        // No partial results exist on this path, so an empty list keeps getPartialResults from
        // ever wrapping null.
        mPartialResults = new ArrayList<>();
        // -1 marks that no session id was supplied.
        mSessionId = -1;
    }

    private final java.util.List<android.hardware.camera2.CaptureResult> $$robo$$android_hardware_camera2_TotalCaptureResult$getPartialResults() {
        // A new unmodifiable view is made on every call; add or remove on it throws
        // UnsupportedOperationException, while reads pass through to mPartialResults.
        return Collections.unmodifiableList(mPartialResults);
    }

    /**
     * Reached through the handle in cell 8.
     */
    private final int $$robo$$android_hardware_camera2_TotalCaptureResult$getSessionId() {
        return mSessionId;
    }

    /**
     * Same name and parameters as the call site that constructFull links; forwards everything
     * unchanged to the five-argument body.
     */
    private void __constructor__(CameraMetadataNative results, CaptureRequest parent, CaptureResultExtras extras, List<CaptureResult> partials, int sessionId) {
        $$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__(results, parent, extras, partials, sessionId);
    }

    /**
     * Order matters: Java requires super first, and $$robo$init must fill __robo_data__ before
     * constructFull invokes the linked site that runs the body.
     */
    public TotalCaptureResult(android.hardware.camera2.impl.CameraMetadataNative results, android.hardware.camera2.CaptureRequest parent, android.hardware.camera2.impl.CaptureResultExtras extras, java.util.List<android.hardware.camera2.CaptureResult> partials, int sessionId) { super(results, parent, extras); $$robo$init(); constructFull(this, results, parent, extras, partials, sessionId); }

    /**
     * Same name and parameters as the call site that constructSimple links; forwards unchanged to
     * the two-argument body.
     */
    private void __constructor__(CameraMetadataNative results, int sequenceId) {
        $$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__(results, sequenceId);
    }

    /**
     * Same order as the five-argument constructor, but links through cells 3 and 4 and ends with
     * mSessionId -1 and an empty list.
     */
    public TotalCaptureResult(android.hardware.camera2.impl.CameraMetadataNative results, int sequenceId) { super(results, sequenceId); $$robo$init(); constructSimple(this, results, sequenceId); }

    /**
     * The value comes from the call site in cell 5, whose handle calls the private getter that
     * returns a read-only view.
     */
    public java.util.List<android.hardware.camera2.CaptureResult> getPartialResults() { return callGetPartialResults(this); }

    /**
     * The value comes from the call site in cell 7, built around the private getter in cell 8.
     */
    public int getSessionId() { return callGetSessionId(this); }

    /**
     * Runs neither body, so on this path the fields keep their defaults: mPartialResults null and
     * mSessionId 0.
     */
    public TotalCaptureResult() { $$robo$init(); }

    /**
     * The null check makes repeated calls harmless; only the first call fetches data from the call
     * site in cell 9.
     */
    @Override protected void $$robo$init() { if (__robo_data__ == null) __robo_data__ = callInitializing(this); }
    /**
     * Returns null if $$robo$init has not run yet.
     */
    @Override public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Cell 0 holds the linked CallSite named "__constructor__"; a LinkageError thrown while
     * linking is stored there too, so every later call rethrows that same error rather than
     * linking again.
     */
    private static void constructFull(final android.hardware.camera2.TotalCaptureResult instance, final android.hardware.camera2.impl.CameraMetadataNative results, final android.hardware.camera2.CaptureRequest parent, final android.hardware.camera2.impl.CaptureResultExtras extras, final java.util.List partials, final int sessionId) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          try {
            // site passes lookup, name, fullConstructorType, the body handle and 0 to the
            // bootstrap, matching bootstrapType's five parameters, and args[2] is the type the
            // returned target must equal.
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", fullConstructorType(), fullConstructorHandle(), 0), null);
          } catch (LinkageError ex) {
            linkage = Linkage.keep(0, null, ex);
          }
        }
        // invokeExact needs the call's types to match exactly: void return and
        // (TotalCaptureResult, CameraMetadataNative, CaptureRequest, CaptureResultExtras, List,
        // int), which site already checked against the target.
        try {
          ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, results, parent, extras, partials, sessionId);
        } catch (Throwable e) {
          // pass rethrows e unchanged, checked or not; the throw keyword only ends the block for
          // Java's flow rules.
          throw Linkage.pass(e);
        }
      }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap shared by constructFull,
     * constructSimple, callGetPartialResults and callGetSessionId.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
          } catch (java.lang.ReflectiveOperationException e) {
            // failure turns the reflective exception into a LinkageError so that get can rethrow
            // it without a checked-exception declaration.
            linkage = Linkage.keep(1, null, Linkage.failure(e));
          } catch (LinkageError err) {
            linkage = Linkage.keep(1, null, err);
          }
        }
        // get throws the stored error if lookup failed, on this and every later call.
        return (java.lang.invoke.MethodHandle) linkage.get();
      }

    private static java.lang.invoke.MethodType bootstrapType() {
        // These five types are exactly the values Linkage.site passes: lookup, name, call type,
        // target handle and the int 0.
        Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
      }

    private static java.lang.invoke.MethodType fullConstructorType() {
        // The instance comes first because a findSpecial handle takes its receiver as the leading
        // parameter.
        Class<?>[] types = {android.hardware.camera2.TotalCaptureResult.class, android.hardware.camera2.impl.CameraMetadataNative.class, android.hardware.camera2.CaptureRequest.class, android.hardware.camera2.impl.CaptureResultExtras.class, java.util.List.class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, types);
      }

    /**
     * findSpecial with TotalCaptureResult as special caller gives a non-virtual handle to the
     * private body, which needs this class's own lookup for private access.
     */
    private static java.lang.invoke.MethodHandle fullConstructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(TotalCaptureResult.class, "$$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__", fullSuperConstructorType(), TotalCaptureResult.class), null);
          } catch (java.lang.ReflectiveOperationException e) {
            linkage = Linkage.keep(2, null, Linkage.failure(e));
          } catch (LinkageError err) {
            linkage = Linkage.keep(2, null, err);
          }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
      }

    /**
     * Leaves out the receiver; findSpecial prepends it, producing the same type as
     * fullConstructorType.
     */
    private static java.lang.invoke.MethodType fullSuperConstructorType() {
        Class<?>[] types = {android.hardware.camera2.impl.CameraMetadataNative.class, android.hardware.camera2.CaptureRequest.class, android.hardware.camera2.impl.CaptureResultExtras.class, java.util.List.class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, types);
      }

    /**
     * Works like constructFull for the two-argument constructor, using cell 3 for the site and
     * cell 4 for the body handle.
     */
    private static void constructSimple(final android.hardware.camera2.TotalCaptureResult instance, final android.hardware.camera2.impl.CameraMetadataNative results, final int sequenceId) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", simpleConstructorType(), simpleConstructorHandle(), 0), null);
          } catch (LinkageError ex) {
            linkage = Linkage.keep(3, null, ex);
          }
        }
        try {
          ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, results, sequenceId);
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
      }

    private static java.lang.invoke.MethodType simpleConstructorType() {
        // Receiver first, then metadata and sequence id, matching what findSpecial yields for
        // simpleSuperConstructorType.
        Class<?>[] types = {android.hardware.camera2.TotalCaptureResult.class, android.hardware.camera2.impl.CameraMetadataNative.class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, types);
      }

    private static java.lang.invoke.MethodHandle simpleConstructorHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
          try {
            // Picks the two-argument overload of the body by its type, since both bodies share one
            // name.
            linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(TotalCaptureResult.class, "$$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__", simpleSuperConstructorType(), TotalCaptureResult.class), null);
          } catch (java.lang.ReflectiveOperationException e) {
            linkage = Linkage.keep(4, null, Linkage.failure(e));
          } catch (LinkageError err) {
            linkage = Linkage.keep(4, null, err);
          }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
      }

    private static java.lang.invoke.MethodType simpleSuperConstructorType() {
        Class<?>[] types = {android.hardware.camera2.impl.CameraMetadataNative.class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, types);
      }

    /**
     * Cell 5 holds the site; the (List) cast makes the call's return type List, as invokeExact
     * requires to match partialResultsType.
     */
    private static java.util.List callGetPartialResults(final android.hardware.camera2.TotalCaptureResult instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getPartialResults", partialResultsType(), partialResultsHandle(), 0), null);
          } catch (LinkageError ex) {
            linkage = Linkage.keep(5, null, ex);
          }
        }
        try {
          return (java.util.List) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
      }

    private static java.lang.invoke.MethodType partialResultsType() {
        Class<?>[] types = {android.hardware.camera2.TotalCaptureResult.class};
        return java.lang.invoke.MethodType.methodType(java.util.List.class, types);
      }

    /**
     * Cell 6 holds the non-virtual handle to the private getter.
     */
    private static java.lang.invoke.MethodHandle partialResultsHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(TotalCaptureResult.class, "$$robo$$android_hardware_camera2_TotalCaptureResult$getPartialResults", noArgListType(), TotalCaptureResult.class), null);
          } catch (java.lang.ReflectiveOperationException e) {
            linkage = Linkage.keep(6, null, Linkage.failure(e));
          } catch (LinkageError err) {
            linkage = Linkage.keep(6, null, err);
          }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
      }

    private static java.lang.invoke.MethodType noArgListType() {
        Class<?>[] types = {};
        return java.lang.invoke.MethodType.methodType(java.util.List.class, types);
      }

    /**
     * Cell 7 holds the site; the (int) cast sets the call's return type to int to match
     * sessionIdType.
     */
    private static int callGetSessionId(final android.hardware.camera2.TotalCaptureResult instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getSessionId", sessionIdType(), sessionIdHandle(), 0), null);
          } catch (LinkageError ex) {
            linkage = Linkage.keep(7, null, ex);
          }
        }
        try {
          return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
      }

    private static java.lang.invoke.MethodType sessionIdType() {
        Class<?>[] types = {android.hardware.camera2.TotalCaptureResult.class};
        return java.lang.invoke.MethodType.methodType(int.class, types);
      }

    /**
     * Cell 8 holds the non-virtual handle to the private session-id getter.
     */
    private static java.lang.invoke.MethodHandle sessionIdHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(TotalCaptureResult.class, "$$robo$$android_hardware_camera2_TotalCaptureResult$getSessionId", noArgIntType(), TotalCaptureResult.class), null);
          } catch (java.lang.ReflectiveOperationException e) {
            linkage = Linkage.keep(8, null, Linkage.failure(e));
          } catch (LinkageError err) {
            linkage = Linkage.keep(8, null, err);
          }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
      }

    private static java.lang.invoke.MethodType noArgIntType() {
        Class<?>[] types = {};
        return java.lang.invoke.MethodType.methodType(int.class, types);
      }

    /**
     * Cell 9 holds a site named "initializing", linked from only three bootstrap arguments and no
     * target handle; its result becomes __robo_data__.
     */
    private static java.lang.Object callInitializing(final android.hardware.camera2.TotalCaptureResult instance) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(9, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
          } catch (LinkageError ex) {
            linkage = Linkage.keep(9, null, ex);
          }
        }
        try {
          return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable e) {
          throw Linkage.pass(e);
        }
      }

    /**
     * Cell 10 holds InvokeDynamicSupport.bootstrapInit, which takes three parameters instead of
     * bootstrap's five.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
          } catch (java.lang.ReflectiveOperationException e) {
            linkage = Linkage.keep(10, null, Linkage.failure(e));
          } catch (LinkageError err) {
            linkage = Linkage.keep(10, null, err);
          }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
      }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
      }

    private static java.lang.invoke.MethodType initType() {
        Class<?>[] types = {android.hardware.camera2.TotalCaptureResult.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
      }

    // Lazily linked call sites and handles, one cell per slot; a linkage failure is kept and rethrown on each use.
    private static final class Linkage {
        /**
         * Eleven cells cover indices 0 to 10; the atomic array makes a cell written by one thread
         * visible to the others.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(11);
        /**
         * Exactly one of value and error is meaningful: keep is always called with either a target
         * and null or null and an error.
         */
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError e) {
          this.value = value;
          this.error = e;
        }
        /**
         * compareAndSet stores only into an empty cell and then reads it back, so if two threads
         * link at once both use whichever Linkage landed first and the other result is dropped.
         */
        static Linkage keep(final int cell, final Object target, final LinkageError e) {
          cells.compareAndSet(cell, null, new Linkage(target, e));
          return cells.get(cell);
        }
        Object get() {
          if (error != null) throw error;
          return value;
        }
        /**
         * bootstrap.invokeWithArguments receives args as its parameters; a result that is not a
         * CallSite, or whose target type differs from args[2], raises an exception that the
         * Throwable branch wraps in BootstrapMethodError, while any Error passes through
         * unwrapped.
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
          try {
            Object cs = bootstrap.invokeWithArguments(args);
            if (!(cs instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
            if (!((java.lang.invoke.CallSite) cs).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
            return cs;
          } catch (Error e) {
            throw e;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }
        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
          try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
          } catch (Error e) {
            throw e;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }
        /**
         * A LinkageError cause is returned as is; otherwise, for example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception, and types not
         * listed map to IncompatibleClassChangeError.
         */
        static LinkageError failure(final java.lang.ReflectiveOperationException e) {
          if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
          LinkageError out = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
          if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
          if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
          // The fresh error has no cause yet, so initCause succeeds exactly once here.
          out.initCause(e.getCause() == null ? e : e.getCause());
          return out;
        }
        /**
         * The cast to T is erased, so t is thrown with its own runtime type and no wrapping; the
         * RuntimeException return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
          throw (T) t;
        }
      }
}
