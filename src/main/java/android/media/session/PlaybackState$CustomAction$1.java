/*
 * Reads PlaybackState.CustomAction objects from a Parcel and creates arrays of them, but each
 * public member reaches its real body only by way of a CallSite. InvokeDynamicSupport.bootstrap
 * receives a handle to the matching private $$robo$$ method and returns a site whose target is
 * then invoked exactly. Per-instance data comes first from a separate bootstrapInit site and is
 * kept in __robo_data__. The nine sites and handles sit in static Linkage cells shared by all
 * instances, are built on first use, and any LinkageError they raise is cached and rethrown.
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

/**
 * Error Prone annotation that flags attempts to mock this creator. Its message lists the
 * alternatives to use instead.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PlaybackState$CustomAction$1 implements Parcelable.Creator<PlaybackState.CustomAction>, ShadowedObject {
      /**
       * Per-instance value obtained from the bootstrapInit site before the constructor body runs,
       * and exposed through $$robo$getData.
       */
      public transient Object __robo_data__;
    private void $$robo$$android_media_session_PlaybackState_CustomAction_1$__constructor__() {}
          private final PlaybackState.CustomAction $$robo$$android_media_session_PlaybackState_CustomAction_1$createFromParcel(
        Parcel in) {
      // Builds the action from the parcel through the two-argument constructor, with null as its
      // second argument.
      return new PlaybackState.CustomAction(in, null);
    }
    /**
     * Target of the newArray site. A size of 0 gives an empty array, and a negative size throws
     * NegativeArraySizeException.
     */
    private final PlaybackState.CustomAction[] $$robo$$android_media_session_PlaybackState_CustomAction_1$newArray(
        int size) {
      return new PlaybackState.CustomAction[size];
    }
    private void __constructor__() {
        $$robo$$android_media_session_PlaybackState_CustomAction_1$__constructor__();
    }
/**
 * Initialization comes first, then the constructor site, whose target is the empty private
 * constructor body.
 */
PlaybackState$CustomAction$1() { $$robo$init(); constructorSite(this); }
/**
 * Delegates to the cell-3 call site. Exceptions thrown by the target reach the caller unchanged
 * through Linkage.pass, checked ones included.
 */
public PlaybackState.CustomAction createFromParcel(Parcel in) { return createFromParcelSite(this, in); }
public PlaybackState.CustomAction[] newArray(int size) { return newArraySite(this, size); }
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } }
@Override public Object $$robo$getData() { return __robo_data__; }
private static void constructorSite(PlaybackState$CustomAction$1 self) {
// Cell 0 links the constructor site on first use. A LinkageError raised while building it is
// stored in the cell, so every later construction throws that same error.
Linkage _linked = Linkage.cells.get(0); if (_linked == null) { try { _linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError _error) { _linked = Linkage.keep(0, null, _error); } }
// invokeExact requires the target type to be exactly (PlaybackState$CustomAction$1)void. site has
// already compared it with constructorType.
try { ((CallSite) _linked.get()).getTarget().invokeExact(self); } catch (Throwable _thrown) { throw Linkage.pass(_thrown); }
}
private static MethodHandle bootstrapHandle() {
// Cell 1 caches the single bootstrap handle reused by cells 0, 3 and 5.
Linkage _linked = Linkage.cells.get(1); if (_linked == null) { try { _linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(1, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(1, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType bootstrapType() {
// The bootstrap must accept a lookup, site name, site type, target handle and an int, and must
// return a CallSite.
Class<?>[] _args = { MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, MethodHandle.class, int.class };
return java.lang.invoke.MethodType.methodType(CallSite.class, _args); 
}
private static java.lang.invoke.MethodType constructorType() {
Class<?>[] _args = { PlaybackState$CustomAction$1.class };
return java.lang.invoke.MethodType.methodType(void.class, _args); 
}
private static MethodHandle constructorHandle() {
// Cell 2: findSpecial adds the receiver, so the handle's type becomes
// (PlaybackState$CustomAction$1)void and matches constructorType.
Linkage _linked = Linkage.cells.get(2); if (_linked == null) { try { _linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PlaybackState$CustomAction$1.class, "$$robo$$android_media_session_PlaybackState_CustomAction_1$__constructor__", noArgsVoidType(), PlaybackState$CustomAction$1.class), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(2, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(2, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType noArgsVoidType() { Class<?>[] _args = {}; return java.lang.invoke.MethodType.methodType(void.class, _args); }
private static PlaybackState.CustomAction createFromParcelSite(PlaybackState$CustomAction$1 self, Parcel in) {
// Cell 3 links createFromParcel, with the handle from cell 4 as target and the int 0 as the last
// bootstrap argument.
Linkage _linked = Linkage.cells.get(3); if (_linked == null) { try { _linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null); } catch (LinkageError _error) { _linked = Linkage.keep(3, null, _error); } }
try { return (PlaybackState.CustomAction) ((CallSite) _linked.get()).getTarget().invokeExact(self, in); } catch (Throwable _thrown) { throw Linkage.pass(_thrown); }
}
private static java.lang.invoke.MethodType createFromParcelSiteType() {
Class<?>[] _args = { PlaybackState$CustomAction$1.class, Parcel.class };
return java.lang.invoke.MethodType.methodType(PlaybackState.CustomAction.class, _args); 
}
private static MethodHandle createFromParcelHandle() {
Linkage _linked = Linkage.cells.get(4); if (_linked == null) { try { _linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PlaybackState$CustomAction$1.class, "$$robo$$android_media_session_PlaybackState_CustomAction_1$createFromParcel", createFromParcelType(), PlaybackState$CustomAction$1.class), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(4, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(4, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType createFromParcelType() {
Class<?>[] _args = { Parcel.class };
return java.lang.invoke.MethodType.methodType(PlaybackState.CustomAction.class, _args); 
}
private static PlaybackState.CustomAction[] newArraySite(PlaybackState$CustomAction$1 self, int size) {
// Cell 5 links newArray. size stays a primitive int, so invokeExact sees
// (PlaybackState$CustomAction$1, int)PlaybackState.CustomAction[] with no boxing.
Linkage _linked = Linkage.cells.get(5); if (_linked == null) { try { _linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null); } catch (LinkageError _error) { _linked = Linkage.keep(5, null, _error); } }
try { return (PlaybackState.CustomAction[]) ((CallSite) _linked.get()).getTarget().invokeExact(self, size); } catch (Throwable _thrown) { throw Linkage.pass(_thrown); }
}
private static java.lang.invoke.MethodType newArraySiteType() {
Class<?>[] _args = { PlaybackState$CustomAction$1.class, int.class };
return java.lang.invoke.MethodType.methodType(PlaybackState.CustomAction[].class, _args); 
}
private static MethodHandle newArrayHandle() {
Linkage _linked = Linkage.cells.get(6); if (_linked == null) { try { _linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PlaybackState$CustomAction$1.class, "$$robo$$android_media_session_PlaybackState_CustomAction_1$newArray", newArrayType(), PlaybackState$CustomAction$1.class), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(6, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(6, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType newArrayType() {
Class<?>[] _args = { int.class };
return java.lang.invoke.MethodType.methodType(PlaybackState.CustomAction[].class, _args); 
}
private static Object initSite(PlaybackState$CustomAction$1 self) {
// The init site takes only the receiver and returns Object, which $$robo$init stores in
// __robo_data__.
Linkage _linked = Linkage.cells.get(7); if (_linked == null) { try { _linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError _error) { _linked = Linkage.keep(7, null, _error); } }
try { return (Object) ((CallSite) _linked.get()).getTarget().invokeExact(self); } catch (Throwable _thrown) { throw Linkage.pass(_thrown); }
}
private static MethodHandle bootstrapInitHandle() {
// Cell 8 holds bootstrapInit, a method separate from bootstrap, whose three-parameter type is
// built below.
Linkage _linked = Linkage.cells.get(8); if (_linked == null) { try { _linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException _error) { _linked = Linkage.keep(8, null, Linkage.failure(_error)); } catch (LinkageError _error) { _linked = Linkage.keep(8, null, _error); } }
return (MethodHandle) _linked.get(); 
}
private static java.lang.invoke.MethodType bootstrapInitType() {
Class<?>[] _args = { MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
return java.lang.invoke.MethodType.methodType(CallSite.class, _args); 
}
private static java.lang.invoke.MethodType initSiteType() {
Class<?>[] _args = { PlaybackState$CustomAction$1.class };
return java.lang.invoke.MethodType.methodType(Object.class, _args); 
}
// Lazily linked call sites and handles; a linkage failure is cached and rethrown on every later use.
private static final class Linkage {
/**
 * Cells 0 to 8 are assigned by the methods above. Each is filled once and never cleared, so a
 * failure stays permanent for the class.
 */
final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
final Object value; final LinkageError error;
Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
/**
 * Only an empty cell is written. Every racing caller returns whatever entry ended up in the cell,
 * not necessarily the one it built.
 */
static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
/**
 * Each entry holds either a value or an error. get throws the stored error on every call instead
 * of relinking.
 */
Object get() { if (error != null) { throw error; } return value; }
/**
 * Rejects a result that is not a CallSite, or whose target type differs from the requested site
 * type in arguments[2]. Both cases surface as BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } return made; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
/**
 * Converts reflection failures into LinkageError subclasses so that callers can cache them in the
 * same way as other linkage errors.
 */
static LinkageError failure(ReflectiveOperationException cause) { if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause(); } LinkageError e = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) { e = new IllegalAccessError(cause.getMessage()); } if (cause instanceof NoSuchMethodException) { e = new NoSuchMethodError(cause.getMessage()); } if (cause instanceof NoSuchFieldException) { e = new NoSuchFieldError(cause.getMessage()); } e.initCause(cause.getCause() != null ? cause.getCause() : cause); return e; }
// Rethrows any throwable unchecked.
@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}
          }
