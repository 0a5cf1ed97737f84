/*
 * Holds a snapshot of an editor's text, offsets, selection and flag bits, and writes it to a
 * Parcel. writeToParcel writes the text through TextUtils and then six ints in a fixed order,
 * which ExtractedText$1 reads back in the same order; __staticInitializer__ installs that class as
 * CREATOR. The static block only reports class initialization to RobolectricInternals, and within
 * this class CREATOR is assigned only by __staticInitializer__. The constructor, writeToParcel and
 * describeContents each dispatch through a CallSite from InvokeDynamicSupport.bootstrap bound to a
 * private $$robo$$ method, with handles, call sites and LinkageErrors cached in Linkage.cells.
 */
package android.view.inputmethod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Information about text that is currently shown to the user by a text view.
 */
public class ExtractedText implements Parcelable, ShadowedObject {
    /**
     * The text that has been extracted.
     */
    public CharSequence text;
    
    /**
     * Offset of {@link #text} within the overall contents of the view.
     */
    public int startOffset;
    
    /**
     * If partial text, this is where the region starts in the overall text.
     */
    public int partialStartOffset;
    
    /**
     * If partial text, this is where the region ends in the overall text.
     */
    public int partialEndOffset;

    /**
     * Current selection start.
     */
    public int selectionStart;
    
    /**
     * Current selection end.
     */
    public int selectionEnd;
    
    /**
     * Bit in {@link #flags} marking a selecting editor.
     */
    public static int FLAG_SELECTING = 0x0002;
    
    /**
     * Bit in {@link #flags} marking single-line text.
     */
    public static int FLAG_SINGLE_LINE = 0x0001;
    
    /**
     * Bit-mask of additional information about the text.
     */
    public int flags;
    
    /**
     * Per-instance value produced by the initializing call site; it stays non-null once
     * $$robo$init has stored it.
     */
    public transient Object __robo_data__;

    /**
     * Used to make this class parcelable.
     */
    public static Parcelable.Creator<ExtractedText> CREATOR;

    static {
        // Runs when the class initializes; it does not assign CREATOR, which stays null until
        // __staticInitializer__ runs.
        RobolectricInternals.classInitializing(ExtractedText.class);
    }

    /**
     * Sets __robo_data__ before dispatching through call-site slot 0, so the value exists before
     * the constructor target runs.
     */
    public ExtractedText() {
        $$robo$init();
        invokeConstructor(this);
    }

    private void $$robo$$android_view_inputmethod_ExtractedText$__constructor__() {
    }

    /**
     * Forwards the receiver, the parcel and the parcelable flags unchanged to the call site in
     * slot 3.
     */
    @Override
    public void writeToParcel ( Parcel dest, int flags) {
        invokeWriteToParcel(this, dest, flags);
    }

    /**
     * The parameter flags shadows the field, so this.flags is required to write the field's bits.
     * The parameter goes only to TextUtils.writeToParcel. The seven writes must stay in the order
     * ExtractedText$1 reads them.
     */
    private final void $$robo$$android_view_inputmethod_ExtractedText$writeToParcel ( Parcel dest, int flags) {
        TextUtils.writeToParcel(text, dest, flags);
        dest.writeInt(startOffset);
        dest.writeInt(partialStartOffset);
        dest.writeInt(partialEndOffset);
        dest.writeInt(selectionStart);
        dest.writeInt(selectionEnd);
        dest.writeInt(this.flags);
    }

    @Override
    public int describeContents() {
        return invokeDescribeContents(this);
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    private final int $$robo$$android_view_inputmethod_ExtractedText$describeContents() {
        return 0;
    }

    /**
     * Creates the creator whose createFromParcel reverses writeToParcel.
     */
    static void __staticInitializer__() {
      CREATOR = new ExtractedText$1();
    }

    /**
     * Assigns only while __robo_data__ is null, so a second call keeps the first value.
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
     * If building the call site throws a LinkageError, slot 0 keeps that error and every later
     * construction rethrows it without retrying.
     */
    private static void invokeConstructor(final ExtractedText instance) {
      Linkage site = Linkage.cells.get(0);
      if (site == null) {
        try {
          site = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch(final LinkageError e) {
          site = Linkage.keep(0, null, e);
        }
      }
      try {
        ((CallSite)site.get()).getTarget().invokeExact(instance);
      } catch(final Throwable e) {
        throw Linkage.<RuntimeException>rethrow(e);
      }
    }
    private void __constructor__() {
      $$robo$$android_view_inputmethod_ExtractedText$__constructor__();
    }
    /**
     * Slot 1 holds the handle to the five-argument bootstrap shared by the constructor,
     * writeToParcel and describeContents; reflective failures become LinkageErrors through
     * failure.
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
      return MethodType.methodType(Void.TYPE, ExtractedText.class);
    }
    /**
     * findSpecial with ExtractedText as the caller gives a non-virtual handle to the private body,
     * typed (ExtractedText)void to match constructorType.
     */
    private static MethodHandle constructorHandle() {
      Linkage site = Linkage.cells.get(2);
      if (site == null) {
        try {
          site = Linkage.keep(2, MethodHandles.lookup().findSpecial(ExtractedText.class, "$$robo$$android_view_inputmethod_ExtractedText$__constructor__", constructorImplType(), ExtractedText.class), null);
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
     * Each entry stores either a value or the LinkageError met while resolving it; the nine cells,
     * indices 0 to 8, belong to this class alone.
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
       * If another thread filled the slot first, its entry wins and is returned, so every caller
       * sees a single result per index.
       */
      static Linkage keep(final int idx, final Object value, final LinkageError error) {
        Linkage.cells.compareAndSet(idx, null, new Linkage(value, error));
        return Linkage.cells.get(idx);
      }
      Object get() {
        if (error != null) throw error;
        else return value;
      }
      /**
       * args[2] holds the expected type, for example (ExtractedText,Parcel,int)void for
       * writeToParcel. Any mismatch, and any non-Error throwable from the bootstrap, ends as a
       * BootstrapMethodError.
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
       * Rejects bootstraps with fewer than two parameters or without a leading Lookup, then
       * converts the result to the Class in args[2].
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
       * The new error's cause is the original cause when there is one, otherwise the reflective
       * exception itself.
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
       * Lets checked exceptions from invokeExact propagate unwrapped; callers write throw only to
       * satisfy the compiler.
       */
      static <T extends Throwable> RuntimeException rethrow(final Throwable err) throws T {
        throw (T)err;
      }
    }
    /**
     * Call site in slot 3 and handle in slot 4. invokeExact needs the int flags unboxed to match
     * writeToParcelType exactly.
     */
    private static void invokeWriteToParcel(final ExtractedText instance, final Parcel dest, final int flags) {
      Linkage site = Linkage.cells.get(3);
      if (site == null) {
        try {
          site = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", writeToParcelType(), writeToParcelHandle(), 0), null);
        } catch(final LinkageError e) {
          site = Linkage.keep(3, null, e);
        }
      }
      try {
        ((CallSite)site.get()).getTarget().invokeExact(instance, dest, flags);
      } catch(final Throwable e) {
        throw Linkage.<RuntimeException>rethrow(e);
      }
    }
    private static MethodType writeToParcelType() {
      return MethodType.methodType(Void.TYPE, ExtractedText.class, Parcel.class, Integer.TYPE);
    }
    private static MethodHandle writeToParcelHandle() {
      Linkage site = Linkage.cells.get(4);
      if (site == null) {
        try {
          site = Linkage.keep(4, MethodHandles.lookup().findSpecial(ExtractedText.class, "$$robo$$android_view_inputmethod_ExtractedText$writeToParcel", writeToParcelImplType(), ExtractedText.class), null);
        } catch(final ReflectiveOperationException e) {
          site = Linkage.keep(4, null, Linkage.failure(e));
        } catch(final LinkageError e) {
          site = Linkage.keep(4, null, e);
        }
      }
      return (MethodHandle)site.get();
    }
    private static MethodType writeToParcelImplType() {
      return MethodType.methodType(Void.TYPE, Parcel.class, Integer.TYPE);
    }

    /**
     * Call site in slot 5 and handle in slot 6.
     */
    private static int invokeDescribeContents(final ExtractedText instance) {
      Linkage site = Linkage.cells.get(5);
      if (site == null) {
        try {
          site = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "describeContents", describeContentsType(), describeContentsHandle(), 0), null);
        } catch(final LinkageError e) {
          site = Linkage.keep(5, null, e);
        }
      }
      try {
        // The (int) cast fixes the invokeExact return type to int; a different cast would not
        // match describeContentsType and would throw WrongMethodTypeException.
        return (int)((CallSite)site.get()).getTarget().invokeExact(instance);
      } catch(final Throwable e) {
        throw Linkage.<RuntimeException>rethrow(e);
      }
    }
    private static MethodType describeContentsType() {
      return MethodType.methodType(Integer.TYPE, ExtractedText.class);
    }
    private static MethodHandle describeContentsHandle() {
      Linkage site = Linkage.cells.get(6);
      if (site == null) {
        try {
          site = Linkage.keep(6, MethodHandles.lookup().findSpecial(ExtractedText.class, "$$robo$$android_view_inputmethod_ExtractedText$describeContents", describeContentsImplType(), ExtractedText.class), null);
        } catch(final ReflectiveOperationException e) {
          site = Linkage.keep(6, null, Linkage.failure(e));
        } catch(final LinkageError e) {
          site = Linkage.keep(6, null, e);
        }
      }
      return (MethodHandle)site.get();
    }
    private static MethodType describeContentsImplType() {
      return MethodType.methodType(Integer.TYPE);
    }

    /**
     * Slot 7 is built by bootstrapInit from only a name and a type, with no target handle supplied
     * by this class.
     */
    private static Object invokeInitializing(final ExtractedText instance) {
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
     * Slot 8 holds the handle to bootstrapInit, typed by initBootstrapType as
     * (Lookup,String,MethodType)CallSite.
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
      return MethodType.methodType(Object.class, ExtractedText.class);
    }
}
