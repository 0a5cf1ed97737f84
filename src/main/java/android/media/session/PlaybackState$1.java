/*
 * Reads PlaybackState objects from a Parcel and creates arrays of them, but the constructor,
 * createFromParcel and newArray never run their bodies directly. Each goes through a CallSite that
 * InvokeDynamicSupport.bootstrap builds from a handle to the matching private $$robo$$ method.
 * Before the constructor site runs, per-instance data is fetched from a separate bootstrapInit
 * site. All sites and handles are linked on first use into nine static Linkage cells shared by
 * every instance.
 */
package android.media.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PlaybackState$1 implements Parcelable.Creator<PlaybackState>, ShadowedObject {
      /**
       * Holds the result of the bootstrapInit site. $$robo$init writes it only while it is still
       * null, and $$robo$getData returns it.
       */
      public transient Object __robo_data__;
    private void $$robo$$android_media_session_PlaybackState_1$__constructor__() {}
          /**
           * Target of the createFromParcel site: reads the state from the parcel through the
           * two-argument constructor, passing null as the second argument.
           */
          private final PlaybackState $$robo$$android_media_session_PlaybackState_1$createFromParcel(
        Parcel in) {
      return new PlaybackState(in, null);
    }
    private final PlaybackState[] $$robo$$android_media_session_PlaybackState_1$newArray(int size) {
      return new PlaybackState[size];
    }
    private void __constructor__() {
        $$robo$$android_media_session_PlaybackState_1$__constructor__();
    }
/**
 * $$robo$init runs before the constructor site, so __robo_data__ is already set when the private
 * constructor body is dispatched.
 */
PlaybackState$1() { $$robo$init(); constructorSite(this); }
public PlaybackState createFromParcel(Parcel in) { return createFromParcelSite(this, in); }
public PlaybackState[] newArray(int size) { return newArraySite(this, size); }
/**
 * The null check keeps a repeated call from replacing data that is already set. The site behind
 * initSite is linked only once per class.
 */
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } }
@Override public Object $$robo$getData() { return __robo_data__; }
private static void constructorSite(PlaybackState$1 self) {
// Cell 0: on first use the site is built from bootstrap, the name "__constructor__", the site type
// (PlaybackState$1)void, the handle to the private body and the int 0. If another thread filled
// the cell first, keep returns that entry and this one is discarded. A LinkageError, including a
// BootstrapMethodError from site, is stored, so later calls throw the same error without
// relinking.
Linkage _linked = Linkage.cells.get(0); if (_linked == null) { try { _linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError _error) { _linked = Linkage.keep(0, null, _error); } }
try { ((CallSite) _linked.get()).getTarget().invokeExact(self); } catch (Throwable _thrown) { throw Linkage.pass(_thrown); }
}
private static MethodHandle bootstrapHandle() {
// Cell 1 holds the handle for InvokeDynamicSupport.bootstrap, shared by the constructor,
// createFromParcel and newArray sites. A reflective failure is first converted into the matching
// LinkageError and then cached.
Linkage _linked = Linkage.cells.get(1); if (_linked == null) { try { _linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(1, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(1, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType bootstrapType() {
Class<?>[] _args = { MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, MethodHandle.class, int.class };
return java.lang.invoke.MethodType.methodType(CallSite.class, _args); 
}
private static java.lang.invoke.MethodType constructorType() {
Class<?>[] _args = { PlaybackState$1.class };
return java.lang.invoke.MethodType.methodType(void.class, _args); 
}
private static MethodHandle constructorHandle() {
// findSpecial, with this class as caller, binds the private body without virtual dispatch. The
// lookup is created inside the class, which gives it private access.
Linkage _linked = Linkage.cells.get(2); if (_linked == null) { try { _linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PlaybackState$1.class, "$$robo$$android_media_session_PlaybackState_1$__constructor__", noArgsVoidType(), PlaybackState$1.class), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(2, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(2, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType noArgsVoidType() { Class<?>[] _args = {}; return java.lang.invoke.MethodType.methodType(void.class, _args); }
private static PlaybackState createFromParcelSite(PlaybackState$1 self, Parcel in) {
// createFromParcelType leaves out the receiver because findSpecial adds it. The handle from cell 4
// and the site type both end up as (PlaybackState$1, Parcel)PlaybackState, which lets invokeExact
// match on the next line.
Linkage _linked = Linkage.cells.get(3); if (_linked == null) { try { _linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null); } catch (LinkageError _error) { _linked = Linkage.keep(3, null, _error); } }
try { return (PlaybackState) ((CallSite) _linked.get()).getTarget().invokeExact(self, in); } catch (Throwable _thrown) { throw Linkage.pass(_thrown); }
}
private static java.lang.invoke.MethodType createFromParcelSiteType() {
Class<?>[] _args = { PlaybackState$1.class, Parcel.class };
return java.lang.invoke.MethodType.methodType(PlaybackState.class, _args); 
}
private static MethodHandle createFromParcelHandle() {
Linkage _linked = Linkage.cells.get(4); if (_linked == null) { try { _linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PlaybackState$1.class, "$$robo$$android_media_session_PlaybackState_1$createFromParcel", createFromParcelType(), PlaybackState$1.class), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(4, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(4, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType createFromParcelType() {
Class<?>[] _args = { Parcel.class };
return java.lang.invoke.MethodType.methodType(PlaybackState.class, _args); 
}
private static PlaybackState[] newArraySite(PlaybackState$1 self, int size) {
Linkage _linked = Linkage.cells.get(5); if (_linked == null) { try { _linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null); } catch (LinkageError _error) { _linked = Linkage.keep(5, null, _error); } }
try { return (PlaybackState[]) ((CallSite) _linked.get()).getTarget().invokeExact(self, size); } catch (Throwable _thrown) { throw Linkage.pass(_thrown); }
}
private static java.lang.invoke.MethodType newArraySiteType() {
Class<?>[] _args = { PlaybackState$1.class, int.class };
return java.lang.invoke.MethodType.methodType(PlaybackState[].class, _args); 
}
private static MethodHandle newArrayHandle() {
Linkage _linked = Linkage.cells.get(6); if (_linked == null) { try { _linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PlaybackState$1.class, "$$robo$$android_media_session_PlaybackState_1$newArray", newArrayType(), PlaybackState$1.class), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(6, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(6, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType newArrayType() {
Class<?>[] _args = { int.class };
return java.lang.invoke.MethodType.methodType(PlaybackState[].class, _args); 
}
private static Object initSite(PlaybackState$1 self) {
// Cell 7 uses bootstrapInit with only the lookup, the name "initializing" and the type
// (PlaybackState$1)Object, with no target handle or int.
Linkage _linked = Linkage.cells.get(7); if (_linked == null) { try { _linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError _error) { _linked = Linkage.keep(7, null, _error); } }
try { return (Object) ((CallSite) _linked.get()).getTarget().invokeExact(self); } catch (Throwable _thrown) { throw Linkage.pass(_thrown); }
}
private static MethodHandle bootstrapInitHandle() {
Linkage _linked = Linkage.cells.get(8); if (_linked == null) { try { _linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(8, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(8, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType bootstrapInitType() {
Class<?>[] _args = { MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
return java.lang.invoke.MethodType.methodType(CallSite.class, _args); 
}
private static java.lang.invoke.MethodType initSiteType() {
Class<?>[] _args = { PlaybackState$1.class };
return java.lang.invoke.MethodType.methodType(Object.class, _args); 
}
// Lazily linked call sites and handles; a linkage failure is cached and rethrown on every later use.
private static final class Linkage {
final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
final Object value; final LinkageError error;
Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
/**
 * compareAndSet succeeds only on an empty cell, so the first stored entry wins and every caller
 * gets that entry back. For example, a thread whose own attempt failed still returns another
 * thread's stored success.
 */
static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
Object get() { if (error != null) { throw error; } return value; }
/**
 * arguments[2] is the site's MethodType, for example createFromParcelSiteType, and the target's
 * type must equal it. The ClassCastException and WrongMethodTypeException thrown here are not
 * Errors, so the catch wraps them in BootstrapMethodError, which callers store as a LinkageError.
 * Errors raised by the bootstrap itself pass through unwrapped.
 */
static Object site(MethodHandle bootstrap, Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } return made; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
/**
 * A LinkageError already present as the cause is returned as is. Otherwise IllegalAccessException
 * becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
 * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
 * IncompatibleClassChangeError. The new error's cause is the nested cause when there is one, and
 * otherwise the exception itself.
 */
static LinkageError failure(ReflectiveOperationException cause) { if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause(); } LinkageError e = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) { e = new IllegalAccessError(cause.getMessage()); } if (cause instanceof NoSuchMethodException) { e = new NoSuchMethodError(cause.getMessage()); } if (cause instanceof NoSuchFieldException) { e = new NoSuchFieldError(cause.getMessage()); } e.initCause(cause.getCause() != null ? cause.getCause() : cause); return e; }
// Rethrows any throwable unchecked.
@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}
          }
