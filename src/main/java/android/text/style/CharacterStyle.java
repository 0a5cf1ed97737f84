/*
 * Defines an abstract character style whose public constructor, wrap and getUnderlying do not run
 * their bodies directly. Each one calls a static link method that builds a call site once, using
 * an InvokeDynamicSupport bootstrap method and a handle to the private $$robo$$ body, and then
 * invokes that site's target. Linkage keeps each built site or handle, or the LinkageError raised
 * while building it, in a fixed slot of one shared array, so later calls reuse it. Passthrough is
 * a delegating wrapper linked the same way in its own slots. Every instance fills its
 * __robo_data__ through an "initializing" site before its constructor site runs.
 */
package android.text.style;

import android.text.TextPaint;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class CharacterStyle implements ShadowedObject {
    /**
     * Holds the per-instance value returned by the "initializing" call site. $$robo$init sets it
     * at most once per instance, and $$robo$getData returns it.
     */
    public transient Object __robo_data__;

    /**
     * Empty constructor body, reached only through the handle looked up by name in
     * constructorHandle, so that name string must change with it.
     */
    private void $$robo$$android_text_style_CharacterStyle$__constructor__() {}

    /**
     * Subclasses apply their styling to the given paint; Passthrough forwards the paint to the
     * wrapped style.
     */
    public abstract void updateDrawState(TextPaint tp);

    /**
     * Body of wrap: a MetricAffectingSpan goes into MetricAffectingSpan.Passthrough and any other
     * style into this class's Passthrough, so the wrapper keeps the argument's span kind. A null
     * argument fails the instanceof test and takes the Passthrough branch.
     */
    private static final CharacterStyle $$robo$$android_text_style_CharacterStyle$wrap(CharacterStyle cs) {
        if (cs instanceof MetricAffectingSpan) {
            return new MetricAffectingSpan.Passthrough((MetricAffectingSpan) cs);
        }
        return new Passthrough(cs);
    }

    /**
     * Body of getUnderlying: a plain style is its own underlying style, while Passthrough's body
     * delegates instead.
     */
    private final CharacterStyle $$robo$$android_text_style_CharacterStyle$getUnderlying() {
        return this;
    }

    private void __constructor__() {
        $$robo$$android_text_style_CharacterStyle$__constructor__();
    }

    /**
     * Per-instance data is set before the constructor call site is invoked, so its target already
     * sees __robo_data__. $$robo$init is virtual, so a Passthrough under construction runs its own
     * override here.
     */
    public CharacterStyle() {
        $$robo$init();
        linkConstructor( this );
    }
    /**
     * Routed through the static call site in slot 3; its target receives cs and returns the
     * wrapper.
     */
    public static CharacterStyle wrap(CharacterStyle cs) {
        return linkWrap( cs );
    }
    /**
     * Routed through the instance call site in slot 6 with this as receiver.
     */
    public CharacterStyle getUnderlying() {
        return linkGetUnderlying( this );
    }

    protected void $$robo$init() {
        // The null check makes repeated calls no-ops, so when a subclass constructor calls
        // $$robo$init again, the "initializing" target is not invoked a second time.
        if (__robo_data__ == null) __robo_data__ = linkInitializing( this );
    }

    public Object $$robo$getData() { return __robo_data__; }

    /**
     * Slot 0 holds the constructor site, built once from the slot 1 bootstrap, the name
     * "__constructor__", type (CharacterStyle)void, the slot 2 body handle and the int 0.
     */
    private static void linkConstructor(CharacterStyle receiver) {
            Linkage linked = Linkage.cells.get( 0 );
            // A LinkageError raised while building is cached in slot 0, including one rethrown
            // from slots 1 or 2, so every later construction throws that same error instead of
            // retrying.
            if ( linked == null ) try { linked = Linkage.keep( 0, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0 ), null ); } catch ( LinkageError e ) { linked = Linkage.keep( 0, null, e ); }
            // invokeExact needs this exact (CharacterStyle)void shape, which Linkage.site
            // verified. Anything the target throws, checked or not, propagates unchanged through
            // pass.
            try { ( (CallSite) linked.get() ).getTarget().invokeExact( receiver ); } catch(Throwable t) { throw Linkage.<RuntimeException> pass( t ); }
        }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
     * getUnderlying sites. A lookup failure is converted by Linkage.failure and cached just like a
     * success.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get( 1 );
        if ( linked == null ) try { linked = Linkage.keep( 1, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrap", bootstrapType() ), null ); }
            catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 1, null, Linkage.failure( e ) ); }
            catch ( LinkageError e ) { linked = Linkage.keep( 1, null, e ); }
        return (MethodHandle) linked.get();
        }
    /**
     * Bootstrap signature: lookup, method name, call-site type, body handle and an int, returning
     * the CallSite.
     */
    private static MethodType bootstrapType() { return MethodType.methodType( CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class } ); }

    private static MethodType constructorType() { return MethodType.methodType( void.class, new Class<?>[]{ CharacterStyle.class } ); }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get( 2 );
        // findSpecial with this class as caller gives a handle to the private body, and the
        // receiver becomes its first parameter, making it (CharacterStyle)void to match
        // constructorType.
        if ( linked == null ) try { linked = Linkage.keep( 2, MethodHandles.lookup().findSpecial(CharacterStyle.class, "$$robo$$android_text_style_CharacterStyle$__constructor__", noArgsVoidType(), CharacterStyle.class), null ); }
            catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 2, null, Linkage.failure( e ) ); }
            catch ( LinkageError e ) { linked = Linkage.keep( 2, null, e ); }
        return (MethodHandle) linked.get();
        }
    private static MethodType noArgsVoidType() { return MethodType.methodType( void.class, new Class<?>[]{} ); }

    /**
     * Slot 3. Unlike the instance sites, it is built with bootstrapStatic from slot 4, and its
     * type has no receiver.
     */
    private static CharacterStyle linkWrap(CharacterStyle cs) {
            Linkage linked = Linkage.cells.get( 3 );
            if ( linked == null ) try { linked = Linkage.keep( 3, Linkage.site( wrapBootstrapHandle(), MethodHandles.lookup(), "wrap", wrapType(), wrapHandle(), 0 ), null ); } catch ( LinkageError e ) { linked = Linkage.keep( 3, null, e ); }
            try { return (CharacterStyle) ( (CallSite) linked.get() ).getTarget().invokeExact( cs ); } catch(Throwable t) { throw Linkage.<RuntimeException> pass( t ); }
        }

    private static MethodHandle wrapBootstrapHandle() {
        Linkage linked = Linkage.cells.get( 4 );
        if ( linked == null ) try { linked = Linkage.keep( 4, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType() ), null ); }
            catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 4, null, Linkage.failure( e ) ); }
            catch ( LinkageError e ) { linked = Linkage.keep( 4, null, e ); }
        return (MethodHandle) linked.get();
        }

    /**
     * Also serves as the getUnderlying site type, because a receiver-first
     * (CharacterStyle)CharacterStyle shape equals wrap's argument-and-result shape.
     */
    private static MethodType wrapType() { return MethodType.methodType( CharacterStyle.class, new Class<?>[]{ CharacterStyle.class } ); }

    private static MethodHandle wrapHandle() {
            Linkage linked = Linkage.cells.get( 5 );
            // Slot 5 holds a static handle to the wrap body; a static handle gains no receiver, so
            // its type is exactly wrapType.
            if ( linked == null ) try { linked = Linkage.keep( 5, MethodHandles.lookup().findStatic( CharacterStyle.class, "$$robo$$android_text_style_CharacterStyle$wrap", wrapType() ), null ); }
                catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 5, null, Linkage.failure( e ) ); }
                catch ( LinkageError e ) { linked = Linkage.keep( 5, null, e ); }
            return (MethodHandle) linked.get();
            }
    /**
     * Slot 6 is built with the instance bootstrap from slot 1 and the slot 7 body handle. That
     * handle's ()CharacterStyle type plus the receiver gives (CharacterStyle)CharacterStyle.
     */
    private static CharacterStyle linkGetUnderlying(CharacterStyle receiver) {
            Linkage linked = Linkage.cells.get( 6 );
            if ( linked == null ) try { linked = Linkage.keep( 6, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "getUnderlying", wrapType(), getUnderlyingHandle(), 0 ), null ); } catch ( LinkageError e ) { linked = Linkage.keep( 6, null, e ); }
            try { return (CharacterStyle) ( (CallSite) linked.get() ).getTarget().invokeExact( receiver ); } catch(Throwable t) { throw Linkage.<RuntimeException> pass( t ); }
        }

    private static MethodHandle getUnderlyingHandle() {
            Linkage linked = Linkage.cells.get( 7 );
            if ( linked == null ) try { linked = Linkage.keep( 7, MethodHandles.lookup().findSpecial( CharacterStyle.class, "$$robo$$android_text_style_CharacterStyle$getUnderlying", getUnderlyingType(), CharacterStyle.class ), null ); }
                catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 7, null, Linkage.failure( e ) ); }
                catch ( LinkageError e ) { linked = Linkage.keep( 7, null, e ); }
            return (MethodHandle) linked.get();
            }

    private static MethodType getUnderlyingType() { return MethodType.methodType( CharacterStyle.class, new Class<?>[]{} ); }

    /**
     * Slot 8. bootstrapInit takes only lookup, name and type, so no body handle or int is passed.
     * The target maps the instance to the value kept in __robo_data__.
     */
    private static Object linkInitializing(CharacterStyle target) {
            Linkage linked = Linkage.cells.get( 8 );
            if ( linked == null ) try { linked = Linkage.keep( 8, Linkage.site( initHandle(), MethodHandles.lookup(), "initializing", initType() ), null ); } catch ( LinkageError e ) { linked = Linkage.keep( 8, null, e ); }
            try { return (Object) ( (CallSite) linked.get() ).getTarget().invokeExact( target ); } catch(Throwable t) { throw Linkage.<RuntimeException> pass( t ); }
        }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get( 9 );
        // Slot 9 holds the bootstrapInit handle, looked up with the three-argument signature from
        // initBootstrapType.
        if ( linked == null ) try { linked = Linkage.keep( 9, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType() ), null ); }
            catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 9, null, Linkage.failure( e ) ); }
            catch ( LinkageError e ) { linked = Linkage.keep( 9, null, e ); }
        return (MethodHandle) linked.get();
        }

    private static MethodType initBootstrapType() { return MethodType.methodType( CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class } ); }

    private static MethodType initType() { return MethodType.methodType( Object.class, new Class<?>[]{ CharacterStyle.class } ); }

 // Lazily linked call sites and method handles, one cell each, shared with Passthrough.
 private static final class Linkage {
        /**
         * Slots 0 to 9 belong to CharacterStyle and 10 to 18 to Passthrough, so the length of 19
         * must grow with any new slot. Entries start null and, once set, are never replaced.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 19 );

        /**
         * The built CallSite or MethodHandle, or null when error is set.
         */
        final Object value;

        /**
         * Non-null when linking this slot failed; get rethrows it.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a slot is kept. If two threads link one slot at once,
         * the loser's object is dropped and both return what the slot holds, so all callers share
         * one site or one error.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
                cells.compareAndSet( slot, null,
                    new Linkage( value, error ) );
                return cells.get( slot );
            }

        /**
         * A failed link rethrows the same cached error object on every call rather than linking
         * again.
         */
        Object get() {
            if (error != null) throw error;
                return value;
        }

        /**
         * args are the lookup, name and call-site type, optionally followed by the body handle and
         * the int. The site's target type must equal the requested type args[2]; a target of
         * (Object)void for a requested (CharacterStyle)void is rejected, so the later invokeExact
         * cannot fail on type.
         */
        static Object site(MethodHandle handle, Object... args) {
                try {
                    Object callSite = handle.invokeWithArguments(args);
                    if (!(callSite instanceof CallSite)) throw new ClassCastException();
                    if ( !((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                    return callSite;
                } catch ( Error e ) { throw e;
                } catch(Throwable t) { throw new BootstrapMethodError( t ); }
            }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if ( handle.type().parameterCount()<2 ||
                     handle.type().parameterType(0) != MethodHandles.Lookup.class
                ) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch ( Error e ) { throw e;
            } catch(Throwable t) { throw new BootstrapMethodError( t ); }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A cause that already is one is
         * returned as is. A NoSuchMethodException with no cause becomes a NoSuchMethodError with
         * the same message and that exception as cause. IllegalAccessException gives
         * IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, and other kinds give
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if ( e.getCause() instanceof LinkageError ) {
                return (LinkageError) e.getCause();
            }
            else {
                LinkageError error = new IncompatibleClassChangeError( e.getMessage() );
                if ( e instanceof IllegalAccessException        ) error = new IllegalAccessError( e.getMessage() );
                if ( e instanceof NoSuchMethodException         ) error = new NoSuchMethodError( e.getMessage() );
                if ( e instanceof NoSuchFieldException          ) error = new NoSuchFieldError( e.getMessage() );
                // A non-LinkageError cause, when present, is attached in place of the exception
                // itself.
                error.initCause( e.getCause() == null ? e : e.getCause() );
                return error;
            }
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Delegating wrapper whose updateDrawState and getUnderlying forward to the wrapped style. Its
     * links use slots 10 to 18 with their own copies of the bootstrap and body handles, so they
     * never overwrite CharacterStyle's slots.
     */
    private static class Passthrough extends CharacterStyle implements ShadowedObject {
    /**
     * Hides the superclass field of the same name. CharacterStyle's constructor calls the
     * overriding $$robo$init, so this field is filled before Passthrough's constructor body runs,
     * and the superclass field is left null.
     */
    public transient Object __robo_data__;
    /**
     * Set only by the constructor body; both forwarding bodies dereference it.
     */
    private CharacterStyle mStyle;

    private void $$robo$$android_text_style_CharacterStyle_Passthrough$__constructor__(CharacterStyle cs) {
        mStyle = cs;
    }

    private final void $$robo$$android_text_style_CharacterStyle_Passthrough$updateDrawState(TextPaint tp) {
        mStyle.updateDrawState(tp);
    }

    /**
     * Unwraps recursively: wrap(wrap(s)) yields s when each level dispatches to these bodies and
     * s's own getUnderlying returns itself.
     */
    private final CharacterStyle $$robo$$android_text_style_CharacterStyle_Passthrough$getUnderlying() {
        return mStyle.getUnderlying();
    }

    private void __constructor__(CharacterStyle style) {
        $$robo$$android_text_style_CharacterStyle_Passthrough$__constructor__(style);
    }

    /**
     * super() already filled __robo_data__ and invoked the CharacterStyle constructor site with
     * this, so the $$robo$init call here finds the field set and does nothing. The slot 10 site
     * then receives the wrapped style.
     */
    public Passthrough(CharacterStyle style) {
        $$robo$init();
        linkConstructor( this, style );
    }
    public @Override void updateDrawState(TextPaint tp) {
        linkUpdateDrawState( this, tp );
    }
    public @Override CharacterStyle getUnderlying() {
        return linkGetUnderlying( this );
    }

    /**
     * Only initializes per-instance data; no constructor site receives a style, so mStyle stays
     * unset.
     */
    public Passthrough() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
    if (__robo_data__ == null) __robo_data__ = linkInitializing( this );
    }

    @Override
    public Object $$robo$getData() { return __robo_data__; }

    /**
     * Slot 10 has type (Passthrough,CharacterStyle)void, with its body handle in slot 12.
     */
    private static void linkConstructor(Passthrough receiver, CharacterStyle style) {
            Linkage linked = Linkage.cells.get( 10 );
            if ( linked == null ) try { linked = Linkage.keep( 10, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0 ), null ); } catch ( LinkageError e ) { linked = Linkage.keep( 10, null, e ); }
            try { ( (CallSite) linked.get() ).getTarget().invokeExact( receiver, style ); } catch(Throwable t) { throw Linkage.<RuntimeException> pass( t ); }
        }

    /**
     * Slot 11 holds a separate copy of the bootstrap handle, looked up again through this class's
     * lookup.
     */
    private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get( 11 );
    if ( linked == null ) try { linked = Linkage.keep( 11, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrap", bootstrapType() ), null ); }
    catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 11, null, Linkage.failure( e ) ); }
    catch ( LinkageError e ) { linked = Linkage.keep( 11, null, e ); }
    return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() { return MethodType.methodType( CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class } ); }
    private static MethodType constructorType() { return MethodType.methodType( void.class , new Class<?>[]{ Passthrough.class, CharacterStyle.class } ); }

    private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get( 12 );
    // findSpecial with Passthrough as caller. The body's single CharacterStyle parameter plus the
    // receiver gives (Passthrough,CharacterStyle)void, matching constructorType.
    if ( linked == null ) try { linked = Linkage.keep( 12, MethodHandles.lookup().findSpecial(Passthrough.class, "$$robo$$android_text_style_CharacterStyle_Passthrough$__constructor__", superConstructorType(), Passthrough.class), null ); }
    catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 12, null, Linkage.failure( e ) ); }
    catch ( LinkageError e ) { linked = Linkage.keep( 12, null, e ); }
    return (MethodHandle) linked.get();
    }
    private static MethodType superConstructorType() { return MethodType.methodType( void.class , new Class<?>[]{ CharacterStyle.class } ); }

    /**
     * Slot 13 has type (Passthrough,TextPaint)void, which must equal the slot 14 handle, paintType
     * plus receiver.
     */
    private static void linkUpdateDrawState(Passthrough receiver, TextPaint tp) {
                Linkage linked = Linkage.cells.get( 13 );
                if ( linked == null ) try { linked = Linkage.keep( 13, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "updateDrawState", updateDrawStateType(), updateDrawStateHandle(), 0 ), null ); } catch ( LinkageError e ) { linked = Linkage.keep( 13, null, e ); }
                try { ( (CallSite) linked.get() ).getTarget().invokeExact( receiver, tp ); } catch(Throwable t) { throw Linkage.<RuntimeException> pass( t ); }
            }

    private static MethodType updateDrawStateType() { return MethodType.methodType( void.class , new Class<?>[]{ Passthrough.class, TextPaint.class } ); }

    private static MethodHandle updateDrawStateHandle() {
    Linkage linked = Linkage.cells.get( 14 );
    if ( linked == null ) try { linked = Linkage.keep( 14, MethodHandles.lookup().findSpecial(Passthrough.class, "$$robo$$android_text_style_CharacterStyle_Passthrough$updateDrawState", paintType(), Passthrough.class), null ); }
    catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 14, null, Linkage.failure( e ) ); }
    catch ( LinkageError e ) { linked = Linkage.keep( 14, null, e ); }
    return (MethodHandle) linked.get();
    }

    private static MethodType paintType() { return MethodType.methodType( void.class , new Class<?>[]{ TextPaint.class } ); }

    /**
     * Slot 15 has type (Passthrough)CharacterStyle, with its body handle in slot 16.
     */
    private static CharacterStyle linkGetUnderlying(Passthrough receiver) {
                    Linkage linked = Linkage.cells.get( 15 );
                    if ( linked == null ) try { linked = Linkage.keep( 15, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "getUnderlying", passthroughGetType(), getUnderlyingHandle(), 0 ), null ); }
                    catch ( LinkageError e ) { linked = Linkage.keep( 15, null, e ); }
                    try { return (CharacterStyle) ( (CallSite) linked.get() ).getTarget().invokeExact( receiver ); }
                    catch(Throwable t) { throw Linkage.<RuntimeException> pass( t ); }
                }

    private static MethodType passthroughGetType() { return MethodType.methodType( CharacterStyle.class, new Class<?>[]{ Passthrough.class } ); }

    private static MethodHandle getUnderlyingHandle() {
    Linkage linked = Linkage.cells.get( 16 );
    if ( linked == null ) try { linked = Linkage.keep( 16, MethodHandles.lookup().findSpecial(Passthrough.class, "$$robo$$android_text_style_CharacterStyle_Passthrough$getUnderlying", noArgsCharacterStyleType(), Passthrough.class), null ); }
    catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 16, null, Linkage.failure( e ) ); }
    catch ( LinkageError e ) { linked = Linkage.keep( 16, null, e ); }
    return (MethodHandle) linked.get();
    }
    private static MethodType noArgsCharacterStyleType() { return MethodType.methodType( CharacterStyle.class, new Class<?>[]{} ); }

    /**
     * Slot 17 uses the bootstrapInit handle from slot 18 with type (Passthrough)Object, a site
     * separate from CharacterStyle's slot 8.
     */
    private static Object linkInitializing(Passthrough target) {
                    Linkage linked = Linkage.cells.get( 17 );
                    if ( linked == null ) try { linked = Linkage.keep( 17, Linkage.site( initHandle(), MethodHandles.lookup(), "initializing", passthroughInitType() ), null ); }
                    catch ( LinkageError e ) { linked = Linkage.keep( 17, null, e ); }
                    try { return (Object) ( (CallSite) linked.get()).getTarget().invokeExact( target ); } catch(Throwable t) {
                        throw Linkage.<RuntimeException> pass( t );
                    }
                }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get( 18 );
        if ( linked == null ) try { linked = Linkage.keep( 18, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType() ), null ); }
        catch ( ReflectiveOperationException e ) { linked = Linkage.keep( 18, null, Linkage.failure( e ) ); }
        catch ( LinkageError e ) { linked = Linkage.keep( 18, null, e ); }
        return (MethodHandle) linked.get();
        }

    private static MethodType initBootstrapType() { return MethodType.methodType( CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class } ); }

    private static MethodType passthroughInitType() { return MethodType.methodType( Object.class, new Class<?>[]{ Passthrough.class } ); }
}
}
