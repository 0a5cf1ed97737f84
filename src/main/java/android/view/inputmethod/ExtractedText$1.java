/*
 * Rebuilds ExtractedText objects from a Parcel and allocates arrays of them, serving as the
 * Parcelable.Creator for that type. Each public entry point (the constructor, createFromParcel and
 * newArray) does not run its body directly. Instead it resolves a CallSite through
 * InvokeDynamicSupport.bootstrap, passing a MethodHandle to the matching private $$robo$$ method,
 * and invokes that call site's target. Resolved handles, call sites and any LinkageError are
 * cached once per index in the shared Linkage.cells array, so later calls skip the lookup.
 * Construction first fills __robo_data__ through the initializing call site and then runs the
 * constructor call site.
 */
package android.view.inputmethod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Parcelable creator for {@link ExtractedText}.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a "
    + "Robolectric Shadow for it")
public class ExtractedText$1 implements Parcelable.Creator<ExtractedText>, ShadowedObject {
    /**
     * Per-instance value returned by the initializing call site; it is set once by $$robo$init and
     * read back through $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Fills __robo_data__ first, then dispatches the constructor through the call site cached at
     * index 0.
     */
    ExtractedText$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    private void $$robo$$android_view_inputmethod_ExtractedText_1$__constructor__() {
    }

    @Override
    public ExtractedText createFromParcel(Parcel source) {
        return invokeCreateFromParcel(this, source);
    }

    /**
     * Reads in exactly the order ExtractedText's writeToParcel body writes: the text through
     * TextUtils.CHAR_SEQUENCE_CREATOR, then six ints for startOffset, partialStartOffset,
     * partialEndOffset, selectionStart, selectionEnd and flags. Changing the order on one side
     * only would assign each int to the wrong field.
     */
    private final ExtractedText $$robo$$android_view_inputmethod_ExtractedText_1$createFromParcel(Parcel source) {
        final ExtractedText res = new ExtractedText();
        res.text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        res.startOffset = source.readInt();
        res.partialStartOffset = source.readInt();
        res.partialEndOffset = source.readInt();
        res.selectionStart = source.readInt();
        res.selectionEnd = source.readInt();
        res.flags = source.readInt();
        return res;
    }

    @Override
    public ExtractedText[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * Returns an array of the given length with every slot null; a negative size throws
     * NegativeArraySizeException, as the language requires.
     */
    private final ExtractedText[] $$robo$$android_view_inputmethod_ExtractedText_1$newArray(int size) {
        return new ExtractedText[size];
    }

    /**
     * Assigns only while __robo_data__ is null, so repeated calls keep the first value.
     */
    protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = invokeInitializing(this);
      }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Call-site types take the receiver as an explicit first parameter. The *ImplType methods
     * below omit it because findSpecial adds the receiver type itself. Linkage.callSite requires
     * the bootstrapped target to match these types exactly.
     */
    private static final MethodType CTOR_DESC = MethodType.methodType(Void.TYPE, ExtractedText$1.class);
    private static final MethodType CREATEFROMPARCEL_DESC = MethodType.methodType(ExtractedText.class, ExtractedText$1.class, Parcel.class);
    private static final MethodType NEWARRAY_DESC = MethodType.methodType(ExtractedText[].class, ExtractedText$1.class, Integer.TYPE);
    private static final MethodType INITIALIZING_DESC = MethodType.methodType(Object.class, ExtractedText$1.class);

    /**
     * Slot 0 caches the constructor call site. If bootstrapping throws a LinkageError, that error
     * is cached instead, so every later construction rethrows the same error rather than retrying.
     */
    private static void invokeConstructor(final ExtractedText$1 instance) {
      Linkage site = Linkage.cells.get(0);
      if (site == null) {
        try {
          site = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch(final LinkageError e) {
          site = Linkage.keep(0, null, e);
        }
      }
      // Any Throwable from the target, checked or not, is passed through unchanged by rethrow
      // rather than wrapped.
      try {
        ((CallSite)site.get()).getTarget().invokeExact(instance);
      } catch(final Throwable e) {
        throw Linkage.<RuntimeException>rethrow(e);
      }
    }
    private void __constructor__() {
      $$robo$$android_view_inputmethod_ExtractedText_1$__constructor__();
    }
    /**
     * Slot 1 caches the handle to the five-argument bootstrap method; a reflective lookup failure
     * is converted to a LinkageError by failure and cached like any other error.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage site = Linkage.cells.get(1);
      if (site == null) {
        try {
          site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch(final ReflectiveOperationException e) {
          site = Linkage.keep(1, null, Linkage.failure(e));
        } catch(final LinkageError e) {
          site = Linkage.keep(1, null, e);
        }
      }
      return (MethodHandle)site.get();
    }
    private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }
    private static MethodType constructorType() {
      return CTOR_DESC;
    }
    /**
     * findSpecial with this class as the caller binds the private method without virtual dispatch.
     * The resulting handle has type (ExtractedText$1)void, which matches CTOR_DESC.
     */
    private static MethodHandle constructorHandle() {
      Linkage site = Linkage.cells.get(2);
      if (site == null) {
        try {
          site = Linkage.keep(2, MethodHandles.lookup().findSpecial(ExtractedText$1.class, "$$robo$$android_view_inputmethod_ExtractedText_1$__constructor__", constructorImplType(), ExtractedText$1.class), null);
        } catch(final ReflectiveOperationException e) {
          site = Linkage.keep(2, null, Linkage.failure(e));
        } catch(final LinkageError e) {
          site = Linkage.keep(2, null, e);
        }
      }
      return (MethodHandle)site.get();
    }
    private static MethodType constructorImplType() {
      return MethodType.methodType(Void.TYPE);
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it. cells has nine
     * slots, indices 0 to 8, one for each handle or call site in this class.
     */
    private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;
      Linkage(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
      }
      /**
       * compareAndSet installs the new entry only if the slot is still null. When two threads
       * race, both read back the winner's entry, so all callers share one result.
       */
      static Linkage keep(final int idx, final Object value, final LinkageError error) {
        Linkage.cells.compareAndSet(idx, null, new Linkage(value, error));
        return Linkage.cells.get(idx);
      }
      /**
       * Throws the stored error on every call, so a failed slot never yields null.
       */
      Object get() {
        if (error != null) throw error;
        else return value;
      }
      /**
       * args[2] is the MethodType passed by the caller, for example CREATEFROMPARCEL_DESC. A
       * non-CallSite result or a target of any other type raises an exception that, not being an
       * Error, is wrapped in BootstrapMethodError; Errors pass through as they are.
       */
      static Object callSite(final MethodHandle bootstrap, final Object...args) {
        try {
          final Object ret = bootstrap.invokeWithArguments(args);
          if (!(ret instanceof CallSite)) throw new ClassCastException();
          if (!((CallSite)ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
          return ret;
        } catch(final Error e) {
          throw e;
        } catch(final Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      /**
       * Requires a bootstrap of at least two parameters with Lookup first, then casts its result
       * to the Class given in args[2] through an identity handle.
       */
      static Object constant(final MethodHandle bootstrap, final Object...args) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch(final Error e) {
          throw e;
        } catch(final Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }
      /**
       * Maps reflective failures to matching LinkageErrors: IllegalAccessException to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
       * already a LinkageError is returned unchanged.
       */
      static LinkageError failure(final ReflectiveOperationException cause) {
        if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
        LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
        if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
        if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
        return error;
      }
      /**
       * The unchecked cast lets a checked Throwable escape with T inferred as RuntimeException;
       * the return type exists only so callers can write throw.
       */
      static <T extends Throwable> RuntimeException rethrow(final Throwable err) throws T {
        throw (T)err;
      }
    }
    /**
     * Uses slot 3 for the call site and slot 4 for its target handle, following the same
     * cache-or-rethrow pattern as invokeConstructor.
     */
    private static ExtractedText invokeCreateFromParcel(final ExtractedText$1 instance, final Parcel source) {
      Linkage site = Linkage.cells.get(3);
      if (site == null) {
        try {
          site = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
        } catch(final LinkageError e) {
          site = Linkage.keep(3, null, e);
        }
      }
      try {
        return (ExtractedText)((CallSite)site.get()).getTarget().invokeExact(instance, source);
      } catch(final Throwable e) {
        throw Linkage.<RuntimeException>rethrow(e);
      }
    }
    private static MethodType createFromParcelType() {
      return CREATEFROMPARCEL_DESC;
    }
    private static MethodHandle createFromParcelHandle() {
      Linkage site = Linkage.cells.get(4);
      if (site == null) {
        try {
          site = Linkage.keep(4, MethodHandles.lookup().findSpecial(ExtractedText$1.class, "$$robo$$android_view_inputmethod_ExtractedText_1$createFromParcel", createFromParcelImplType(), ExtractedText$1.class), null);
        } catch(final ReflectiveOperationException e) {
          site = Linkage.keep(4, null, Linkage.failure(e));
        } catch(final LinkageError e) {
          site = Linkage.keep(4, null, e);
        }
      }
      return (MethodHandle)site.get();
    }
    private static MethodType createFromParcelImplType() {
      return MethodType.methodType(ExtractedText.class, Parcel.class);
    }

    /**
     * Uses slot 5 for the call site and slot 6 for the handle; size is passed as a primitive int
     * to match NEWARRAY_DESC.
     */
    private static ExtractedText[] invokeNewArray(final ExtractedText$1 instance, final int size) {
      Linkage site = Linkage.cells.get(5);
      if (site == null) {
        try {
          site = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
        } catch(final LinkageError e) {
          site = Linkage.keep(5, null, e);
        }
      }
      try {
        return (ExtractedText[])((CallSite)site.get()).getTarget().invokeExact(instance, size);
      } catch(final Throwable e) {
        throw Linkage.<RuntimeException>rethrow(e);
      }
    }
    private static MethodType newArrayType() {
      return NEWARRAY_DESC;
    }
    private static MethodHandle newArrayHandle() {
      Linkage site = Linkage.cells.get(6);
      if (site == null) {
        try {
          site = Linkage.keep(6, MethodHandles.lookup().findSpecial(ExtractedText$1.class, "$$robo$$android_view_inputmethod_ExtractedText_1$newArray", newArrayImplType(), ExtractedText$1.class), null);
        } catch(final ReflectiveOperationException e) {
          site = Linkage.keep(6, null, Linkage.failure(e));
        } catch(final LinkageError e) {
          site = Linkage.keep(6, null, e);
        }
      }
      return (MethodHandle)site.get();
    }
    private static MethodType newArrayImplType() {
      return MethodType.methodType(ExtractedText[].class, Integer.TYPE);
    }

    /**
     * Slot 7 is bootstrapped by bootstrapInit with only a name and a type and no target handle, so
     * its target is whatever bootstrapInit builds, checked against INITIALIZING_DESC.
     */
    private static Object invokeInitializing(final ExtractedText$1 instance) {
      Linkage site = Linkage.cells.get(7);
      if (site == null) {
        try {
          site = Linkage.keep(7, Linkage.callSite(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
        } catch(final LinkageError e) {
          site = Linkage.keep(7, null, e);
        }
      }
      try {
        return (Object)((CallSite)site.get()).getTarget().invokeExact(instance);
      } catch(final Throwable e) {
        throw Linkage.<RuntimeException>rethrow(e);
      }
    }
    /**
     * Slot 8 caches the three-argument bootstrapInit handle, whose shape is given by
     * initBootstrapType.
     */
    private static MethodHandle initializingBootstrapHandle() {
      Linkage site = Linkage.cells.get(8);
      if (site == null) {
        try {
          site = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch(final ReflectiveOperationException e) {
          site = Linkage.keep(8, null, Linkage.failure(e));
        } catch(final LinkageError e) {
          site = Linkage.keep(8, null, e);
        }
      }
      return (MethodHandle)site.get();
    }
    private static MethodType initBootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    private static MethodType initializingType() {
      return INITIALIZING_DESC;
    }
}
