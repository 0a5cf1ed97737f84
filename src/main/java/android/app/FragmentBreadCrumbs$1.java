/*
 * Handles clicks on breadcrumb views for FragmentBreadCrumbs. It reads the BackStackEntry tagged
 * on the clicked view and then does one of three things: forwards the click to the parent
 * listener, lets a breadcrumb listener consume it, or pops the fragment back stack. Construction
 * and onClick go through Robolectric InvokeDynamicSupport call sites, linked lazily into Linkage
 * cells. Each call site wraps a handle to the private $$robo$$ body.
 */
package android.app;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FragmentBreadCrumbs$1 implements View.OnClickListener , ShadowedObject {
    /**
     * Owning breadcrumbs; supplies the entries, listeners and activity used by the click body.
     */
    FragmentBreadCrumbs this$0;
/**
 * Object returned by the init call site, set once in $$robo$init. The constructor body it pairs
 * with is empty.
 */
public transient java.lang.Object __robo_data__; private void $$robo$$android_app_FragmentBreadCrumbs_1$__constructor__(FragmentBreadCrumbs crumbs){}


 /**
  * Real click body, reached only through the handle cached in cell 4.
  */
 private final void $$robo$$android_app_FragmentBreadCrumbs_1$onClick(View v){
        // A view whose tag is not a BackStackEntry, including a null tag, is ignored.
        if (v.getTag() instanceof FragmentManager.BackStackEntry) {
            FragmentManager.BackStackEntry bse = (FragmentManager.BackStackEntry) v.getTag();
            // Entries are compared by identity, not by equals.
            if (bse == this$0.mParentEntry) {
                if (this$0.mParentClickListener != null) {
                    this$0.mParentClickListener.onClick(v);
                }
            } else {
                if (this$0.mOnBreadCrumbClickListener != null) {
                    // The top entry is reported as null. A true return consumes the click, so no
                    // popping happens.
                    if (this$0.mOnBreadCrumbClickListener.onBreadCrumbClick(bse == this$0.mTopEntry ? null : bse, 0)) {
                        return;
                    }
                }
                // The top entry pops one state. Any other entry pops back to its id; flags 0 keep
                // that entry itself on the stack.
                if (bse == this$0.mTopEntry) {
                    this$0.mActivity.getFragmentManager().popBackStack();
                } else {
                    this$0.mActivity.getFragmentManager().popBackStack(bse.getId(), 0);
                }
            }
        }
 }
private void __constructor__(FragmentBreadCrumbs crumbs){$$robo$$android_app_FragmentBreadCrumbs_1$__constructor__(crumbs);}
/**
 * Sets this$0 before $$robo$init and the constructor call site run, so both see the owner.
 */
FragmentBreadCrumbs$1(FragmentBreadCrumbs crumbs){this$0=crumbs;$$robo$init();invokeConstructor(this,crumbs);}
@Override public void onClick(View view){invokeOnClick(this,view);}
/**
 * Leaves this$0 null and skips the constructor call site.
 */
public FragmentBreadCrumbs$1(){$$robo$init();}
/**
 * Links the init site once; after that, __robo_data__ is non-null and the call does nothing.
 */
protected void $$robo$init(){if(__robo_data__==null){__robo_data__=initSite(this);}}
public java.lang.Object $$robo$getData(){return __robo_data__;}
/**
 * Cell 0: the bootstrap receives lookup, name, call type, target handle and 0. Errors from the
 * target pass through unchanged.
 */
private static void invokeConstructor(FragmentBreadCrumbs$1 instance, FragmentBreadCrumbs crumbs){Linkage linked=Linkage.cells.get(0);if(linked==null){try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);}catch(LinkageError err){linked=Linkage.keep(0,null,err);}}try{((CallSite) linked.get()).getTarget().invokeExact(instance,crumbs);}catch(Throwable $robo$this_throwable){throw Linkage.pass($robo$this_throwable);}}
/**
 * Cell 1: resolves InvokeDynamicSupport.bootstrap, or caches the LinkageError mapped from a
 * reflective failure.
 */
private static MethodHandle bootstrapHandle(){Linkage linked=Linkage.cells.get(1);if(linked==null){try{linked=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException burp){linked=Linkage.keep(1,null,Linkage.failure(burp));}catch(LinkageError err){linked=Linkage.keep(1,null,err);}}return (MethodHandle) linked.get();}
private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});}
private static MethodType constructorType(){return MethodType.methodType(void.class, new Class<?>[]{FragmentBreadCrumbs$1.class, FragmentBreadCrumbs.class});}
/**
 * Cell 2: findSpecial with this class as caller reaches the private constructor body.
 */
private static MethodHandle constructorHandle(){Linkage linked=Linkage.cells.get(2);if(linked==null){try{linked=Linkage.keep(2,MethodHandles.lookup().findSpecial(FragmentBreadCrumbs$1.class,"$$robo$$android_app_FragmentBreadCrumbs_1$__constructor__",constructorImplType(),FragmentBreadCrumbs$1.class),null);}catch(ReflectiveOperationException burp){linked=Linkage.keep(2,null,Linkage.failure(burp));}catch(LinkageError err){linked=Linkage.keep(2,null,err);}}return (MethodHandle) linked.get();}
private static MethodType constructorImplType(){return MethodType.methodType(void.class, new Class<?>[]{FragmentBreadCrumbs.class});}
/**
 * Cell 3: the receiver is passed first, matching onClickType.
 */
private static void invokeOnClick(FragmentBreadCrumbs$1 instance, View view){Linkage linked=Linkage.cells.get(3);if(linked==null){try{linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onClick",onClickType(),onClickHandle(),0),null);}catch(LinkageError err){linked=Linkage.keep(3,null,err);}}try{((CallSite) linked.get()).getTarget().invokeExact(instance,view);}catch(Throwable $robo$this_throwable){throw Linkage.pass($robo$this_throwable);}}
private static MethodType onClickType(){return MethodType.methodType(void.class, new Class<?>[]{FragmentBreadCrumbs$1.class, View.class});}
private static MethodHandle onClickHandle(){Linkage linked=Linkage.cells.get(4);if(linked==null){try{linked=Linkage.keep(4,MethodHandles.lookup().findSpecial(FragmentBreadCrumbs$1.class,"$$robo$$android_app_FragmentBreadCrumbs_1$onClick",onClickImplType(),FragmentBreadCrumbs$1.class),null);}catch(ReflectiveOperationException burp){linked=Linkage.keep(4,null,Linkage.failure(burp));}catch(LinkageError err){linked=Linkage.keep(4,null,err);}}return (MethodHandle) linked.get();}
private static MethodType onClickImplType(){return MethodType.methodType(void.class, new Class<?>[]{View.class});}
/**
 * Cell 5: links through bootstrapInit; the result is stored in __robo_data__.
 */
private static Object initSite(FragmentBreadCrumbs$1 instance){Linkage linked=Linkage.cells.get(5);if(linked==null){try{linked=Linkage.keep(5,Linkage.site(initHandle(),MethodHandles.lookup(),"initializing",initType()),null);}catch(LinkageError err){linked=Linkage.keep(5,null,err);}}try{return (Object)((CallSite) linked.get()).getTarget().invokeExact(instance);}catch(Throwable $robo$this_throwable){throw Linkage.pass($robo$this_throwable);}}
private static MethodHandle initHandle(){Linkage linked=Linkage.cells.get(6);if(linked==null){try{linked=Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);}catch(ReflectiveOperationException burp){linked=Linkage.keep(6,null,Linkage.failure(burp));}catch(LinkageError err){linked=Linkage.keep(6,null,err);}}return (MethodHandle) linked.get();}
private static MethodType initBootstrapType(){return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});}
private static MethodType initType(){return MethodType.methodType(Object.class, new Class<?>[]{FragmentBreadCrumbs$1.class});}

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {

        /**
         * Seven slots, indexed 0 to 6 by the helpers above; any other index would throw
         * IndexOutOfBoundsException.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        /**
         * The unchecked cast rethrows checked throwables unwrapped. The method never actually
         * returns.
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
         * Only the first Linkage stored in a cell is kept. Racing callers all receive that stored
         * one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, so linking is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a CallSite whose target type equals args[2]. Errors propagate as they are;
         * other throwables become BootstrapMethodError.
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
         * A LinkageError cause is returned directly. Otherwise the exception type picks the error,
         * for example an IllegalAccessException becomes an IllegalAccessError, and the original
         * exception is attached as the cause when it has none.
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
