/*
 * Implements the Parcelable creator for TextInfo so that its constructor, createFromParcel and
 * newArray each run through a CallSite linked by Robolectric's InvokeDynamicSupport instead of
 * calling their bodies directly. Each public method calls a static invoke helper. The helper links
 * its site once, caches it in the shared Linkage slot table and calls the site's target with
 * invokeExact. The private $$robo$$ methods that hold the bodies reach the bootstrap as direct
 * handles. Construction runs $$robo$init before the constructor site, so __robo_data__ is set
 * first, and any linkage failure is cached per slot and rethrown on each later call.
 */
package android.view.textservice;

import android.os.Parcelable;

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
 * Error Prone's DoNotMock marks the type as one tests should not mock; the value is the message
 * reported, which points to the real class, a builder or a shadow instead.
 */
@DoNotMock(
        value =
                "This class is final. Consider either:\n"
                        + "1. Using the real class.\n"
                        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class TextInfo$1 implements Parcelable.Creator<TextInfo>, ShadowedObject {public transient java.lang.Object __robo_data__;private void __constructor__() {
      $$robo$$android_view_textservice_TextInfo_1$__constructor__();
    }

  /**
   * Empty because the creator keeps no state; constructorHandle binds this body as the handle
   * passed to the bootstrap for slot 0.
   */
  private void $$robo$$android_view_textservice_TextInfo_1$__constructor__() {}

  /**
   * Order matters: $$robo$init fills __robo_data__ from the slot 7 site before invokeConstructor
   * runs the slot 0 site, so the data exists by the time the constructor target is called.
   */
  TextInfo$1() {
    $$robo$init();
    invokeConstructor(this);
    
    
    
}
  
	
    /**
     * Delegates to invokeCreateFromParcel, which goes through the slot 3 call site; the body that
     * reads the parcel is the private method below.
     */
    @Override public TextInfo createFromParcel(android.os.Parcel in) { return invokeCreateFromParcel(this, in); };
	

  private final TextInfo $$robo$$android_view_textservice_TextInfo_1$createFromParcel(android.os.Parcel in) {
      // Each call returns a fresh TextInfo built by TextInfo's Parcel constructor.
      return new android.view.textservice.TextInfo(in);
    }

	
    /**
     * Goes through the slot 5 call site; with the body below, newArray(3) yields a TextInfo[3]
     * holding three nulls.
     */
    @Override public TextInfo[] newArray(int size) { return invokeNewArray(this, size); };
	

  private final TextInfo[] $$robo$$android_view_textservice_TextInfo_1$newArray(int size) {
      // A negative size throws NegativeArraySizeException here, and invokeNewArray's catch
      // rethrows any throwable through pass.
      return new android.view.textservice.TextInfo[size];
    }

/**
 * Only calls through the slot 7 site while __robo_data__ is null, so once a non-null value is
 * stored, later calls keep it.
 */
protected void $$robo$init() {
        if (__robo_data__ == null) {
          __robo_data__ = initializeRobolectricData(this);
        }
      }

  /**
   * Returns the per-instance data filled by $$robo$init, or null if that has not run or produced
   * null.
   */
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }private static void invokeConstructor(TextInfo$1 textInfoCreator) {
  MethodHandle methodHandle;
  // Slot 0 holds the constructor call site; a null cell means it is not linked yet, so this thread
  // builds it.
  Linkage linkage = Linkage.cells.get(0);
  if(linkage == null) {
    try {
      // The bootstrap gets the lookup, the name, the site type (TextInfo$1)void, the direct handle
      // to the private body and 0. If bootstrapHandle or constructorHandle throws its cached
      // LinkageError, the catch below stores that error in slot 0 too.
      CallSite callSite = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
  // keep may lose a race with another thread; it returns whichever Linkage was stored first, so
  // every caller uses the same site.
  linkage = Linkage.keep(0, callSite, null);} catch (LinkageError error) {
    linkage = Linkage.keep(0, null, error);
  }}
  try {
    // get throws the cached LinkageError if linking failed, which lands in the catch below.
    CallSite callSite = (CallSite)linkage.get();
    methodHandle = callSite.getTarget();
    // Needs the exact type (TextInfo$1)void from constructorType, or invokeExact throws
    // WrongMethodTypeException.
    methodHandle.invokeExact(textInfoCreator);
  } catch(Throwable thrown) {
    // Errors from linking or from the target reach the caller without wrapping; the throw keyword
    // only satisfies the compiler, since pass never returns.
    throw Linkage.pass(thrown);
  }
  }
  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1, shared by the
   * constructor, createFromParcel and newArray sites.
   */
  private static MethodHandle bootstrapHandle(){
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findStatic(
          InvokeDynamicSupport.class,
          "bootstrap",
          bootstrapType()
        );
        linkage = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        // failure turns a reflective lookup failure into the matching LinkageError, so it can be
        // stored and rethrown like other linkage errors.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    // After a failed lookup, this throws the cached error on every call, not only the first.
    return (MethodHandle) linkage.get();
  }
  /**
   * Must match bootstrap's parameters in order (lookup, name, site type, target handle, int), or
   * findStatic throws NoSuchMethodException; the trailing 0 in each site call fills the int.
   */
  private static MethodType bootstrapType(){
    Class[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }

/**
 * The receiver is the only parameter, matching the handle findSpecial yields for the no-argument
 * private body.
 */
private static MethodType constructorType(){Class[] types = {TextInfo$1.class};return MethodType.methodType(void.class, types);}

  private static MethodHandle constructorHandle(){
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
        try {
          MethodHandles.Lookup lookup = MethodHandles.lookup();
          // findSpecial with this class as caller binds the private body directly, with no virtual
          // dispatch. Its type gains the receiver first: ()void becomes (TextInfo$1)void.
          MethodHandle methodHandle = lookup.findSpecial(
          TextInfo$1.class,
          "$$robo$$android_view_textservice_TextInfo_1$__constructor__",
          noArgsVoidType(),
          TextInfo$1.class
        );
          linkage = Linkage.keep(2, methodHandle, null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(2, null, Linkage.failure(roe));
        } catch (LinkageError error) {
          linkage = Linkage.keep(2, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }
	/**
	 * noArgsVoidType is the ()void lookup type for the private constructor body;
	 * invokeCreateFromParcel then links slot 3 the same way invokeConstructor links slot 0.
	 */
	private static MethodType noArgsVoidType(){Class[] types = {};return MethodType.methodType(void.class, types);}private static TextInfo invokeCreateFromParcel(TextInfo$1 textInfoCreator, android.os.Parcel parcel) {
  MethodHandle methodHandle;
  Linkage linkage = Linkage.cells.get(3);
  if(linkage == null) {
    try {
      // The site's target must have the type (TextInfo$1, Parcel)TextInfo, which is
      // parcelToTextInfoType with the receiver added.
      CallSite callSite = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0);
  linkage = Linkage.keep(3, callSite, null);} catch (LinkageError error) {
    linkage = Linkage.keep(3, null, error);
  }}
  try {
    CallSite callSite = (CallSite)linkage.get();
    methodHandle = callSite.getTarget();
    // The cast to TextInfo is part of the exact call type; without it invokeExact would expect an
    // Object return and the call type would not match the target.
    return (TextInfo) methodHandle.invokeExact(textInfoCreator, parcel);
  } catch(Throwable thrown) {
    throw Linkage.pass(thrown);
  }
  }
  /**
   * Used both as the bootstrap's site type and, inside site, as the type the returned target is
   * compared against.
   */
  private static MethodType createFromParcelType(){
      Class[] types = {TextInfo$1.class, android.os.Parcel.class};
      return MethodType.methodType(TextInfo.class, types);
    }

  private static MethodHandle createFromParcelHandle(){
    // Slot 4 caches the direct handle to the private createFromParcel body, passed to the
    // bootstrap as its target argument.
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findSpecial(
          TextInfo$1.class,
          "$$robo$$android_view_textservice_TextInfo_1$createFromParcel",
          parcelToTextInfoType(),
          TextInfo$1.class
        );
        linkage = Linkage.keep(4, methodHandle, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Declares no receiver, because findSpecial adds TextInfo$1 in front.
   */
  private static MethodType parcelToTextInfoType() {
    Class<?>[] types = {android.os.Parcel.class};
    return MethodType.methodType(TextInfo.class, types);
  }

  private static TextInfo[] invokeNewArray(TextInfo$1 textInfoCreator, int i) {
  MethodHandle methodHandle;
  // Slot 5 caches the newArray site, linked with the same steps and failure caching as the other
  // sites.
  Linkage linkage = Linkage.cells.get(5);
  if(linkage == null) {
    try {
      CallSite callSite = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0);
  linkage = Linkage.keep(5, callSite, null);} catch (LinkageError error) {
    linkage = Linkage.keep(5, null, error);
  }}
  try {
    CallSite callSite = (CallSite)linkage.get();
    methodHandle = callSite.getTarget();
    // The exact call type is (TextInfo$1, int)TextInfo[], matching newArrayType, with the int kept
    // primitive.
    return (TextInfo[]) methodHandle.invokeExact(textInfoCreator, i);
  } catch(Throwable thrown) {
    throw Linkage.pass(thrown);
  }
  }
  private static MethodType newArrayType(){
    Class[] types = {TextInfo$1.class, int.class};
    return MethodType.methodType(TextInfo[].class, types);
  }

  private static MethodHandle newArrayHandle(){
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findSpecial(
          TextInfo$1.class,
          "$$robo$$android_view_textservice_TextInfo_1$newArray",
          intToArrayType(),
          TextInfo$1.class
        );
        linkage = Linkage.keep(6, methodHandle, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * No receiver here: findSpecial prepends TextInfo$1, which gives newArrayType's (TextInfo$1,
   * int)TextInfo[].
   */
  private static MethodType intToArrayType() {
    Class<?>[] types = {int.class};
    return MethodType.methodType(TextInfo[].class, types);
  }
  private static java.lang.Object initializeRobolectricData(TextInfo$1 textInfoCreator) {
  // Slot 7 links an initializing site through bootstrapInit; unlike the method sites it passes no
  // target handle or int, matching the three-parameter bootstrapInitType.
  Linkage linkage = Linkage.cells.get(7);
  if(linkage == null) {
    try {
      CallSite callSite = (CallSite) Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType());
  linkage = Linkage.keep(7, callSite, null);} catch (LinkageError error) {
    linkage = Linkage.keep(7, null, error);
  }}
  try {
    CallSite callSite = (CallSite)linkage.get();
    MethodHandle methodHandle = callSite.getTarget();
    // Whatever the site's target returns for this instance is what $$robo$init stores as
    // __robo_data__.
    return (java.lang.Object) methodHandle.invokeExact(textInfoCreator);
  } catch(Throwable thrown) {
    throw Linkage.pass(thrown);
  }
  }
  private static MethodHandle bootstrapInitHandle() {
    // Slot 8 caches bootstrapInit apart from bootstrap in slot 1, since the two have different
    // parameter lists.
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findStatic(
          InvokeDynamicSupport.class,
          "bootstrapInit",
          bootstrapInitType()
        );
        linkage = Linkage.keep(8, methodHandle, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initType() {
    Class<?>[] types = {TextInfo$1.class};
    return MethodType.methodType(java.lang.Object.class, types);
  }
  // Caches each linked call site or handle, or the linkage error, once per slot.
  private static final class Linkage {
    /**
     * Nine slots, one per site or handle above, indexed 0 to 8; once set, a slot never changes,
     * because keep only writes over null.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    static Linkage keep(int i, Object res, LinkageError error) {
    cells.compareAndSet(i, null, new Linkage(res, error));
    return cells.get(i);
    }
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    /**
     * A failed slot throws the same LinkageError instance every time, so a linkage failure stays
     * permanent for the class.
     */
    Object get() {
        if (error == null) {
            return this.value;
        } else {
            throw this.error;
        }
    }
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            // args[0] is the lookup, args[1] the name and args[2] the site MethodType, which the
            // check below compares against.
            Object res = bootstrap.invokeWithArguments(args);
            if (!(res instanceof CallSite)) {
                throw new ClassCastException();
            }
            final CallSite site = (CallSite) res;
            // Example: for createFromParcel, a target typed (TextInfo$1, Parcel)Object would fail
            // this equality and raise WrongMethodTypeException.
            if (!site.getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return res;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            // Errors, including LinkageErrors, pass through unchanged; other throwables become
            // BootstrapMethodError, itself a LinkageError, so the callers' LinkageError catch
            // caches both.
            throw new BootstrapMethodError(e);
        }
      }
      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }
    /**
     * A LinkageError cause is returned as is; otherwise the last matching check picks the error
     * class, defaulting to IncompatibleClassChangeError, so NoSuchMethodException becomes
     * NoSuchMethodError with e's message.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
        }
        LinkageError res = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            res = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            res = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            res = new NoSuchFieldError(e.getMessage());
        }
        // The new error's cause is e's own cause when present, else e itself.
        res.initCause(e.getCause() == null ? e : e.getCause());
        return res;
      }
      // Rethrows any throwable unchanged, checked or not.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        throw (T) e;
    }
    
    }}
