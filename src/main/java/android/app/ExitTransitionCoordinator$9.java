/*
 * Handles the end of an exit transition for an ExitTransitionCoordinator. Construction and
 * onTransitionEnd do not run their bodies directly: each goes through a CallSite built by
 * Robolectric's InvokeDynamicSupport, and the target that call site returns decides what runs.
 * Each static invoke helper links its call site on first use, caches it in a Linkage cell and
 * invokes it exactly. The call site wraps a handle to the private $$robo$$ method that holds the
 * real body. A linking error is cached in the same way, so every later call rethrows it.
 */
package android.app;

import android.transition.Transition;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ExitTransitionCoordinator$9 extends android.app.ActivityTransitionCoordinator.ContinueTransitionListener implements ShadowedObject {
    /**
     * Outer coordinator whose state the transition-end body reads and whose methods it calls.
     */
    ExitTransitionCoordinator this$0;
    /**
     * Views captured at construction; when null, the body never re-shows anything.
     */
    ArrayList val$transitioningViews;
/**
 * Holds the object returned by the init call site. It is set once by $$robo$init. The $$robo$$
 * constructor body is empty, so the constructor call site adds only what its bootstrap target
 * does.
 */
public transient java.lang.Object __robo_data__; private void $$robo$$android_app_ExitTransitionCoordinator_9$__constructor__(ExitTransitionCoordinator coordinator, ArrayList transitioningViews){}


 /**
  * Real transition-end body, reached only through the handle cached in cell 4.
  */
 private final void $$robo$$android_app_ExitTransitionCoordinator_9$onTransitionEnd(Transition transition){
            // Detaches first, so this transition stops notifying this listener.
            transition.removeListener(this);
            this$0.viewsTransitionComplete();
            // mIsHidden is read after viewsTransitionComplete, so it reflects any change that call
            // made.
            final boolean isHidden = this$0.mIsHidden;
            // Views are shown again only when the coordinator is hidden and a list was captured.
            if (isHidden && val$transitioningViews != null) {
                this$0.showViews(val$transitioningViews, true);
            }
            // A cancel is scheduled only when a shared-element bundle exists.
            if (this$0.mSharedElementBundle != null) {
                this$0.delayCancel();
            }
            // The parent listener's handling runs last, after the coordinator has been updated.
            super.onTransitionEnd(transition);
 }
private void __constructor__(ExitTransitionCoordinator coordinator,ArrayList transitioningViews){$$robo$$android_app_ExitTransitionCoordinator_9$__constructor__(coordinator,transitioningViews);}
/**
 * The order matters: the outer instance and fields are set before $$robo$init and the constructor
 * call site, so any intercepting target sees them populated.
 */
ExitTransitionCoordinator$9(ExitTransitionCoordinator coordinator,ArrayList transitioningViews){coordinator.super();this$0=coordinator;val$transitioningViews=transitioningViews;$$robo$init();invokeConstructor(this,coordinator,transitioningViews);}
@Override public void onTransitionEnd(Transition transition){invokeOnTransitionEnd(this,transition);}
/**
 * Builds a fresh ExitTransitionCoordinator as the outer instance but leaves this$0 and the views
 * list null, and skips the constructor call site.
 */
public ExitTransitionCoordinator$9(){new ExitTransitionCoordinator().super();$$robo$init();}
/**
 * Links the init site only on the first call; a non-null __robo_data__ makes later calls no-ops.
 */
@Override protected void $$robo$init(){if(__robo_data__==null){__robo_data__=initSite(this);}}
@Override public java.lang.Object $$robo$getData(){return __robo_data__;}
/**
 * Cell 0: the bootstrap is called with lookup, name, call type, target handle and 0. Whatever the
 * linked target throws is rethrown unchanged through pass.
 */
private static void invokeConstructor(ExitTransitionCoordinator$9 instance, ExitTransitionCoordinator coordinator, ArrayList transitioningViews){Linkage linked=Linkage.cells.get(0);if(linked==null){try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);}catch(LinkageError err){linked=Linkage.keep(0,null,err);}}try{((CallSite) linked.get()).getTarget().invokeExact(instance,coordinator,transitioningViews);}catch(Throwable $robo$this_throwable){throw Linkage.pass($robo$this_throwable);}}
/**
 * Cell 1: resolves the static InvokeDynamicSupport.bootstrap. A reflective failure is turned into
 * a LinkageError by failure and cached.
 */
private static MethodHandle bootstrapHandle(){Linkage linked=Linkage.cells.get(1);if(linked==null){try{linked=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException burp){linked=Linkage.keep(1,null,Linkage.failure(burp));}catch(LinkageError err){linked=Linkage.keep(1,null,err);}}return (MethodHandle) linked.get();}
private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});}
private static MethodType constructorType(){return MethodType.methodType(void.class, new Class<?>[]{ExitTransitionCoordinator$9.class, ExitTransitionCoordinator.class, ArrayList.class});}
/**
 * Cell 2: findSpecial with this class as caller gives access to the private constructor body
 * without virtual dispatch.
 */
private static MethodHandle constructorHandle(){Linkage linked=Linkage.cells.get(2);if(linked==null){try{linked=Linkage.keep(2,MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$9.class,"$$robo$$android_app_ExitTransitionCoordinator_9$__constructor__",constructorImplType(),ExitTransitionCoordinator$9.class),null);}catch(ReflectiveOperationException burp){linked=Linkage.keep(2,null,Linkage.failure(burp));}catch(LinkageError err){linked=Linkage.keep(2,null,err);}}return (MethodHandle) linked.get();}
private static MethodType constructorImplType(){return MethodType.methodType(void.class, new Class<?>[]{ExitTransitionCoordinator.class, ArrayList.class});}
/**
 * Cell 3: links onTransitionEnd with the receiver as the first parameter, matching
 * onTransitionEndType.
 */
private static void invokeOnTransitionEnd(ExitTransitionCoordinator$9 instance, Transition transition){Linkage linked=Linkage.cells.get(3);if(linked==null){try{linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onTransitionEnd",onTransitionEndType(),onTransitionEndHandle(),0),null);}catch(LinkageError err){linked=Linkage.keep(3,null,err);}}try{((CallSite) linked.get()).getTarget().invokeExact(instance,transition);}catch(Throwable $robo$this_throwable){throw Linkage.pass($robo$this_throwable);}}
private static MethodType onTransitionEndType(){return MethodType.methodType(void.class, new Class<?>[]{ExitTransitionCoordinator$9.class, Transition.class});}
private static MethodHandle onTransitionEndHandle(){Linkage linked=Linkage.cells.get(4);if(linked==null){try{linked=Linkage.keep(4,MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$9.class,"$$robo$$android_app_ExitTransitionCoordinator_9$onTransitionEnd",onTransitionEndImplType(),ExitTransitionCoordinator$9.class),null);}catch(ReflectiveOperationException burp){linked=Linkage.keep(4,null,Linkage.failure(burp));}catch(LinkageError err){linked=Linkage.keep(4,null,err);}}return (MethodHandle) linked.get();}
private static MethodType onTransitionEndImplType(){return MethodType.methodType(void.class, new Class<?>[]{Transition.class});}
/**
 * Cell 5: uses the three-argument bootstrapInit. The object it returns becomes __robo_data__.
 */
private static Object initSite(ExitTransitionCoordinator$9 instance){Linkage linked=Linkage.cells.get(5);if(linked==null){try{linked=Linkage.keep(5,Linkage.site(initHandle(),MethodHandles.lookup(),"initializing",initType()),null);}catch(LinkageError err){linked=Linkage.keep(5,null,err);}}try{return (Object)((CallSite) linked.get()).getTarget().invokeExact(instance);}catch(Throwable $robo$this_throwable){throw Linkage.pass($robo$this_throwable);}}
private static MethodHandle initHandle(){Linkage linked=Linkage.cells.get(6);if(linked==null){try{linked=Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);}catch(ReflectiveOperationException burp){linked=Linkage.keep(6,null,Linkage.failure(burp));}catch(LinkageError err){linked=Linkage.keep(6,null,err);}}return (MethodHandle) linked.get();}
private static MethodType initBootstrapType(){return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});}
private static MethodType initType(){return MethodType.methodType(Object.class, new Class<?>[]{ExitTransitionCoordinator$9.class});}

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {

        /**
         * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 transition-end
         * site, 4 its handle, 5 init site, 6 init handle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        /**
         * The unchecked cast lets checked throwables escape without wrapping. It never returns;
         * the return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable $robo$this_throwable) throws T {
            throw (T) $robo$this_throwable;
        }

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins. If two threads race on cell 3, both get back the single stored
         * Linkage and the loser's result is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals args[2], the
         * requested MethodType. Errors pass through as they are; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle $robo$this_handle, Object... $robo$this_args) {
            try {
                Object $robo$this_value = $robo$this_handle.invokeWithArguments($robo$this_args);
                if (!($robo$this_value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)$robo$this_value).getTarget().type().equals($robo$this_args[2])) {
                    throw new WrongMethodTypeException();
                }
                return $robo$this_value;
            } catch (Error $robo$this_throwable) {
                throw $robo$this_throwable;
            } catch (Throwable $robo$this_throwable) {
                throw new BootstrapMethodError($robo$this_throwable);
            }
        }

        static Object constant(MethodHandle $robo$this_handle, Object... $robo$this_args) {
            try {
                if (($robo$this_handle.type().parameterCount() < 2) || ($robo$this_handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.<Object>identity((Class<?>)$robo$this_args[2]).invoke($robo$this_handle.invokeWithArguments($robo$this_args));
            } catch (Error $robo$this_throwable) {
                throw $robo$this_throwable;
            } catch (Throwable $robo$this_throwable) {
                throw new BootstrapMethodError($robo$this_throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is.
         * Otherwise, for example, a NoSuchMethodException becomes a NoSuchMethodError with the
         * same message, and its cause is the exception itself when that has no cause.
         */
        static LinkageError failure(ReflectiveOperationException $robo$this_exception) {
            if ($robo$this_exception.getCause() instanceof LinkageError) {
                return (LinkageError)$robo$this_exception.getCause();
            }
            LinkageError $robo$this_err = new IncompatibleClassChangeError($robo$this_exception.getMessage());
            if ($robo$this_exception instanceof IllegalAccessException) {
                $robo$this_err = new IllegalAccessError($robo$this_exception.getMessage());
            }
            if ($robo$this_exception instanceof NoSuchMethodException) {
                $robo$this_err = new NoSuchMethodError($robo$this_exception.getMessage());
            }
            if ($robo$this_exception instanceof NoSuchFieldException) {
                $robo$this_err = new NoSuchFieldError($robo$this_exception.getMessage());
            }
            $robo$this_err.initCause(($robo$this_exception.getCause() == null ? $robo$this_exception : $robo$this_exception.getCause()));
            return $robo$this_err;
        }
    }

}
