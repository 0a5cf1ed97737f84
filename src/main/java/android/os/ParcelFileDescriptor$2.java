/*
 * Rebuilds ParcelFileDescriptor objects from a Parcel and allocates typed arrays of them. It reads
 * a flag int, a raw descriptor, and a second raw descriptor only when the flag is nonzero. The
 * constructor, createFromParcel and newArray each run through a CallSite built by
 * InvokeDynamicSupport.bootstrap from a handle to the matching private $$robo$$ body.
 * __robo_data__ comes from a separate bootstrapInit site. Linkage caches every site and handle in
 * an atomic array slot on first use and reuses it, failures included.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.io.FileDescriptor;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. "
        + "Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ParcelFileDescriptor$2 implements Parcelable.Creator<ParcelFileDescriptor>,  ShadowedObject {
    
    private void __constructor__() {
        $$robo$$android_os_ParcelFileDescriptor_2$__constructor__();
    }
    /**
     * Empty because the class has no fields to assign; construction only has to run through the
     * call site.
     */
    private void $$robo$$android_os_ParcelFileDescriptor_2$__constructor__() {
    }
    
    
    /**
     * Dispatch goes through callCreateFromParcel, so the cached call site's target decides what
     * runs. The private body below is bound by createFromParcelHandle.
     */
    @Override public ParcelFileDescriptor createFromParcel(Parcel in) {
        return callCreateFromParcel(this, in);
    }
    private final ParcelFileDescriptor $$robo$$android_os_ParcelFileDescriptor_2$createFromParcel(Parcel in) {
        
            // The reads must stay in this order: flag, main descriptor, then the optional channel.
            // Reading them out of order would take the wrong values from the parcel stream.
            int hasCommChannel = in.readInt();
            FileDescriptor fd = in.readRawFileDescriptor();
            FileDescriptor commChannel = null;
            // Any nonzero flag counts as present. For example, 1 reads a second descriptor, while
            // 0 leaves commChannel null and reads nothing more.
            if (hasCommChannel != 0) {
                commChannel = in.readRawFileDescriptor();
            }
            // The main descriptor is read unconditionally, so a parcel that lacks it fails inside
            // readRawFileDescriptor.
            return new ParcelFileDescriptor(fd, commChannel);
    }
    
    @Override public ParcelFileDescriptor[] newArray(int size) {
        return callNewArray(this, size);
    }
    private final ParcelFileDescriptor[] $$robo$$android_os_ParcelFileDescriptor_2$newArray(int size) {
        
            // Returns an array of nulls. A negative size throws NegativeArraySizeException.
            return new ParcelFileDescriptor[size];
    }
    
    /**
     * $$robo$init runs before callConstructor, so __robo_data__ is already set when the
     * constructor site is invoked.
     */
    ParcelFileDescriptor$2() {
        $$robo$init();
        callConstructor(this);
    }
    
    protected void $$robo$init() {
        // Guarded by a null check, so the init site is consulted at most once per instance once it
        // returns non-null.
        if (__robo_data__ == null) { __robo_data__ = callInitializing(this); }
    }
    
    public Object $$robo$getData() { return __robo_data__; }
    
    public transient Object __robo_data__;
    
    
    // Lazily links and caches the call sites and method handles used by the instrumented methods.
    private static final class Linkage {
      /**
       * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createFromParcel
       * site, 4 its handle, 5 newArray site, 6 its handle, 7 init site, 8 init bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

      static Linkage keep(int index, Object value, LinkageError error) {
        // Only the first compareAndSet on an empty slot stores; every caller then returns that
        // stored entry, so racing threads share one linkage.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }

      /**
       * A stored error is rethrown on every later call, so a failed link is never retried.
       */
      Object get() { if (error != null) { throw error; } return value; }

      static Object site(MethodHandle bootstrap, Object... args) {
        try {
          Object result = bootstrap.invokeWithArguments(args);
          if (!(result instanceof CallSite)) { throw new ClassCastException(); }
          // args[2] is the expected MethodType. For createFromParcel it is
          // (ParcelFileDescriptor$2, Parcel)ParcelFileDescriptor, and a site whose target differs
          // is rejected with WrongMethodTypeException.
          if (!((CallSite) result).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return result;
        } catch (Error caught) {
          throw caught;
        } catch (Throwable caught) {
          // Errors pass through unchanged, while any other throwable from the bootstrap is wrapped
          // in BootstrapMethodError.
          throw new BootstrapMethodError(caught);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error caught) {
          throw caught;
        } catch (Throwable caught) {
          throw new BootstrapMethodError(caught);
        }
      }

      static LinkageError failure(ReflectiveOperationException caught) {
        // An existing LinkageError cause is returned as is. Otherwise the most specific error type
        // wins: IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
        // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
        // IncompatibleClassChangeError.
        if (caught.getCause() instanceof LinkageError) { return (LinkageError) caught.getCause(); }

        LinkageError translated = new IncompatibleClassChangeError(caught.getMessage());

        if (caught instanceof IllegalAccessException) {
          translated = new IllegalAccessError(caught.getMessage());
        }
        if (caught instanceof NoSuchMethodException) {
          translated = new NoSuchMethodError(caught.getMessage());
        }
        if (caught instanceof NoSuchFieldException) {
          translated = new NoSuchFieldError(caught.getMessage());
        }

        // The cause is kept for diagnosis, preferring the reflective exception's own cause when it
        // has one.
        translated.initCause(caught.getCause() == null ? caught : caught.getCause());
        return translated;
      }

      /**
       * The unchecked generic cast rethrows checked throwables without wrapping, so callers' catch
       * blocks propagate exceptions from the target unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable caught) throws T { throw (T) caught; }
    }
    
    private static void callConstructor(ParcelFileDescriptor$2 self) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          // Linking needs bootstrapHandle and constructorHandle first. A LinkageError from either
          // one or from site is stored in slot 0.
          try { linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
        }
        // The exact invocation type must be (ParcelFileDescriptor$2)void to match constructorType.
        try { ((CallSite) linkage.get()).getTarget().invokeExact(self); } catch (Throwable caught) { throw Linkage.<RuntimeException>pass(caught); }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
          try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(1, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() { Class<?>[] $p = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }; return MethodType.methodType(CallSite.class, $p); }
    private static MethodType constructorType() { Class<?>[] $p = {ParcelFileDescriptor$2.class }; return MethodType.methodType(void.class, $p); }
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
          // findSpecial with this class as the caller binds the private no-argument body for a
          // direct, non-virtual call.
          try { linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ParcelFileDescriptor$2.class, "$$robo$$android_os_ParcelFileDescriptor_2$__constructor__", robolectricConstructorType(), ParcelFileDescriptor$2.class), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(2, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(2, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType robolectricConstructorType() { Class<?>[] $p = {}; return MethodType.methodType(void.class, $p); }
    private static ParcelFileDescriptor callCreateFromParcel(ParcelFileDescriptor$2 self, Parcel in) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try { linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null); } catch (LinkageError error) { linkage = Linkage.keep(3, null, error); }
        }
        // The cast to ParcelFileDescriptor fixes the return type that invokeExact checks. A
        // mismatch would throw WrongMethodTypeException.
        try { return (ParcelFileDescriptor) ((CallSite) linkage.get()).getTarget().invokeExact(self, in); } catch (Throwable caught) { throw Linkage.<RuntimeException>pass(caught); }
    }
    private static MethodType createFromParcelSiteType() { Class<?>[] $p = {ParcelFileDescriptor$2.class, Parcel.class }; return MethodType.methodType(ParcelFileDescriptor.class, $p); }
    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
          try { linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ParcelFileDescriptor$2.class, "$$robo$$android_os_ParcelFileDescriptor_2$createFromParcel", robolectricCreateFromParcelType(), ParcelFileDescriptor$2.class), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(4, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(4, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType robolectricCreateFromParcelType() { Class<?>[] $p = {Parcel.class }; return MethodType.methodType(ParcelFileDescriptor.class, $p); }
    private static ParcelFileDescriptor[] callNewArray(ParcelFileDescriptor$2 self, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try { linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null); } catch (LinkageError error) { linkage = Linkage.keep(5, null, error); }
        }
        // size is passed as a primitive int to keep the exact type (ParcelFileDescriptor$2,
        // int)ParcelFileDescriptor[].
        try { return (ParcelFileDescriptor[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size); } catch (Throwable caught) { throw Linkage.<RuntimeException>pass(caught); }
    }
    private static MethodType newArraySiteType() { Class<?>[] $p = {ParcelFileDescriptor$2.class, int.class }; return MethodType.methodType(ParcelFileDescriptor[].class, $p); }
    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
          try { linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ParcelFileDescriptor$2.class, "$$robo$$android_os_ParcelFileDescriptor_2$newArray", robolectricNewArrayType(), ParcelFileDescriptor$2.class), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(6, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(6, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType robolectricNewArrayType() { Class<?>[] $p = {int.class }; return MethodType.methodType(ParcelFileDescriptor[].class, $p); }
    private static Object callInitializing(ParcelFileDescriptor$2 self) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
          // The init site uses bootstrapInit and passes only lookup, name and type, with no target
          // handle.
          try { linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError error) { linkage = Linkage.keep(7, null, error); }
        }
        try { return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self); } catch (Throwable caught) { throw Linkage.<RuntimeException>pass(caught); }
    }
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
          try { linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(8, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(8, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType initBootstrapType() { Class<?>[] $p = {MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, $p); }
    private static MethodType initSiteType() { Class<?>[] $p = {ParcelFileDescriptor$2.class }; return MethodType.methodType(Object.class, $p); }
    
}
