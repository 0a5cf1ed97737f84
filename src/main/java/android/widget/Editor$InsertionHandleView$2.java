/*
 * A Runnable that, when run, calls hide() on the InsertionHandleView it was built with. Its
 * constructor and run() do not run their bodies directly: each calls a static bind method. The
 * bind method links a call site through Robolectric's InvokeDynamicSupport bootstrap, passing a
 * direct handle to the matching $$robo$$ body, then invokes that call site with invokeExact.
 * Linked call sites, handles and link failures are cached in a static cell array shared by all
 * instances, and only the first stored result per cell is kept. Per-instance data from a separate
 * init call site is stored in __robo_data__.
 */
package android.widget;

public class Editor$InsertionHandleView$2 implements Runnable, org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Filled by $$robo$init only while still null and returned by $$robo$getData; it holds
     * whatever the init call site produced.
     */
    public transient java.lang.Object __robo_data__;
/**
 * Assigned by the one-argument constructor before any linking, and read by the run body.
 */
android.widget.Editor.InsertionHandleView owner;
/**
 * The body of run(). It is reached from run() via bindRun, which hands a handle to this method to
 * the bootstrap.
 */
private final void $$robo$$android_widget_Editor_InsertionHandleView_2$run()
    {
        owner.hide();
    }

/**
 * Constructor body handed to the bootstrap by constructorHandle. It has no statements because the
 * constructor assigns owner itself.
 */
private void $$robo$$android_widget_Editor_InsertionHandleView_2$__constructor__(android.widget.Editor.InsertionHandleView owner)
    {
    }

private void __constructor__(android.widget.Editor.InsertionHandleView owner)
    {
$$robo$$android_widget_Editor_InsertionHandleView_2$__constructor__(owner);    }

Editor$InsertionHandleView$2(android.widget.Editor.InsertionHandleView owner)
    {
// The owner is assigned before any dispatch so that run() can call owner.hide(). That call fails
// if owner was null.
this.owner=owner;
// Init comes before bindConstructor, so __robo_data__ is already set when the constructor call
// site runs.
$$robo$init();
bindConstructor(this,owner);    }

@java.lang.Override()
	public void run()
    {
// No work happens here; the call site cached in cell 3 decides what runs.
bindRun(this);    }

public Editor$InsertionHandleView$2()
    {
// Only the init step runs here; no constructor call site is invoked.
$$robo$init();    }

protected void $$robo$init()
    {
// The null check means init takes effect once per instance, even if $$robo$init is called again.
if (__robo_data__==null) {
__robo_data__=bindInit(this);}    }

public java.lang.Object $$robo$getData()
    {
return __robo_data__;    }

/**
 * Links the constructor call site into cell 0 on first use, then invokes it with this instance and
 * owner. The bootstrap receives the lookup, the name "__constructor__", the constructor type, the
 * direct body handle and the int 0.
 */
private static void bindConstructor(Editor$InsertionHandleView$2 realInstance,android.widget.Editor.InsertionHandleView owner) {
HasLinker linked=HasLinker.cells.get(0);
if(linked==null) try {
linked=HasLinker.keep(0,HasLinker.callSite(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);
} catch(LinkageError e) {
// BootstrapMethodError is a LinkageError, so a failed link is cached in cell 0 and thrown again by
// get() on each later call.
linked=HasLinker.keep(0,null,e);
}
// invokeExact requires the static argument types to match the call-site type exactly; both
// parameters are declared with exactly those types.
try
{
((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(realInstance,owner);
}
catch(Throwable $throwable)
{
// Anything the target throws, checked or not, leaves unchanged through pass instead of being
// wrapped.
throw HasLinker.pass($throwable);
}    }

/**
 * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which both the constructor and run
 * call sites use.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
HasLinker linked=HasLinker.cells.get(1);
if(linked==null) try {
linked=HasLinker.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
} catch(ReflectiveOperationException e) {
// The reflective exception is turned into a LinkageError so it can be cached and thrown like any
// other link failure.
linked=HasLinker.keep(1,null,HasLinker.failure(e));
} catch(LinkageError e) {
linked=HasLinker.keep(1,null,e);
}return (java.lang.invoke.MethodHandle)linked.get();    }

/**
 * Matches the five bootstrap arguments passed by bindConstructor and bindRun: Lookup, String,
 * MethodType, MethodHandle and int, returning CallSite.
 */
private static java.lang.invoke.MethodType bootstrapType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[5];
$parameterArray__0[0]=java.lang.invoke.MethodHandles.Lookup.class;
$parameterArray__0[1]=java.lang.String.class;
$parameterArray__0[2]=java.lang.invoke.MethodType.class;
$parameterArray__0[3]=java.lang.invoke.MethodHandle.class;
$parameterArray__0[4]=int.class;
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, $parameterArray__0);    }

/**
 * The receiver followed by the owner, returning void. callSite checks the linked target against
 * this type.
 */
private static java.lang.invoke.MethodType constructorType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[2];
$parameterArray__0[0]=android.widget.Editor$InsertionHandleView$2.class;
$parameterArray__0[1]=android.widget.Editor.InsertionHandleView.class;
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, $parameterArray__0);    }

/**
 * Cell 2 caches a handle to the private constructor body. findSpecial, with this class as caller,
 * binds it without virtual dispatch and takes the receiver as its first argument.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
HasLinker linked=HasLinker.cells.get(2);
if(linked==null) try {
linked=HasLinker.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(android.widget.Editor$InsertionHandleView$2.class,"$$robo$$android_widget_Editor_InsertionHandleView_2$__constructor__",ownerType(),android.widget.Editor$InsertionHandleView$2.class),null);
} catch(ReflectiveOperationException e) {
linked=HasLinker.keep(2,null,HasLinker.failure(e));
} catch(LinkageError e) {
linked=HasLinker.keep(2,null,e);
}return (java.lang.invoke.MethodHandle)linked.get();    }

/**
 * The receiver is left out because findSpecial prepends it. That yields the (instance, owner)void
 * shape of constructorType.
 */
private static java.lang.invoke.MethodType ownerType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[1];
$parameterArray__0[0]=android.widget.Editor.InsertionHandleView.class;
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, $parameterArray__0);    }

/**
 * Same scheme as bindConstructor, but for run: cell 3 for the call site, cell 4 for the body
 * handle, and only the receiver as argument.
 */
private static void bindRun(Editor$InsertionHandleView$2 realInstance) {
HasLinker linked=HasLinker.cells.get(3);
if(linked==null) try {
linked=HasLinker.keep(3,HasLinker.callSite(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"run",runType(),runHandle(),0),null);
} catch(LinkageError e) {
linked=HasLinker.keep(3,null,e);
}
try
{
((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(realInstance);
}
catch(Throwable $throwable)
{
throw HasLinker.pass($throwable);
}    }

private static java.lang.invoke.MethodType runType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[1];
$parameterArray__0[0]=android.widget.Editor$InsertionHandleView$2.class;
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, $parameterArray__0);    }

/**
 * Cell 4 caches the direct handle to the run body. Once findSpecial adds the receiver, its type
 * equals runType.
 */
private static java.lang.invoke.MethodHandle runHandle() {
HasLinker linked=HasLinker.cells.get(4);
if(linked==null) try {
linked=HasLinker.keep(4,java.lang.invoke.MethodHandles.lookup().findSpecial(android.widget.Editor$InsertionHandleView$2.class,"$$robo$$android_widget_Editor_InsertionHandleView_2$run",noArgVoidType(),android.widget.Editor$InsertionHandleView$2.class),null);
} catch(ReflectiveOperationException e) {
linked=HasLinker.keep(4,null,HasLinker.failure(e));
} catch(LinkageError e) {
linked=HasLinker.keep(4,null,e);
}return (java.lang.invoke.MethodHandle)linked.get();    }

private static java.lang.invoke.MethodType noArgVoidType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[0];
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, $parameterArray__0);    }

/**
 * Cell 5 holds the init call site. Unlike the other two, it links through bootstrapInit with only
 * the lookup, the name "initializing" and the type, with no body handle.
 */
private static java.lang.Object bindInit(Editor$InsertionHandleView$2 realInstance) {
HasLinker linked=HasLinker.cells.get(5);
if(linked==null) try {
linked=HasLinker.keep(5,HasLinker.callSite(initBootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"initializing",initType()),null);
} catch(LinkageError e) {
linked=HasLinker.keep(5,null,e);
}
try
{
// The cast to Object matches the (instance)Object call-site type, which invokeExact demands
// exactly.
return (java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(realInstance);
}
catch(Throwable $throwable)
{
throw HasLinker.pass($throwable);
}    }

/**
 * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, whose three-parameter type
 * matches the arguments in bindInit.
 */
private static java.lang.invoke.MethodHandle initBootstrapHandle() {
HasLinker linked=HasLinker.cells.get(6);
if(linked==null) try {
linked=HasLinker.keep(6,java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);
} catch(ReflectiveOperationException e) {
linked=HasLinker.keep(6,null,HasLinker.failure(e));
} catch(LinkageError e) {
linked=HasLinker.keep(6,null,e);
}return (java.lang.invoke.MethodHandle)linked.get();    }

private static java.lang.invoke.MethodType initBootstrapType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[3];
$parameterArray__0[0]=java.lang.invoke.MethodHandles.Lookup.class;
$parameterArray__0[1]=java.lang.String.class;
$parameterArray__0[2]=java.lang.invoke.MethodType.class;
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, $parameterArray__0);    }

private static java.lang.invoke.MethodType initType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[1];
$parameterArray__0[0]=android.widget.Editor$InsertionHandleView$2.class;
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, $parameterArray__0);    }

// Each cell holds, once linked, either a call site or handle, or the linkage error to rethrow.
private static final class HasLinker {
/**
 * Seven cells, indices 0 to 6, one per cached value above. The array is static, so every instance
 * shares the same links.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<android.widget.Editor$InsertionHandleView$2.HasLinker> cells=new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
final java.lang.Object value;
final java.lang.LinkageError error;
HasLinker(java.lang.Object value,java.lang.LinkageError error)
        {
this.value=value;this.error=error;        }

static android.widget.Editor$InsertionHandleView$2.HasLinker keep(int cell,java.lang.Object value,java.lang.LinkageError error)
        {
// compareAndSet from null keeps only the first entry stored. A thread that loses a race gets the
// winner's entry back, so all callers see one call site or one error.
cells.compareAndSet(cell,null,new android.widget.Editor$InsertionHandleView$2.HasLinker(value,error));return cells.get(cell);        }

java.lang.Object get()
        {
// A cached error is thrown on every get, so a failed link is never retried.
if(error!=null)
        {
throw error;        }return value;        }

static java.lang.Object callSite(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args)
        {
java.lang.Object   result;
try
        {
// The bootstrap result must be a CallSite, and its target type must equal the requested type in
// args[2]. Without this check, the later invokeExact call would fail with a less direct error.
result=bootstrap.invokeWithArguments(args);if(!(result instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();if(!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();return result;        }
catch(java.lang.Error e)
        {
throw e;        }
catch(java.lang.Throwable t)
        {
// Non-Error throwables, including the ClassCastException and WrongMethodTypeException above,
// become a BootstrapMethodError, which the bind methods then cache as a LinkageError.
throw new java.lang.BootstrapMethodError(t);        }        }

/**
 * Resolves a constant value through a bootstrap rather than a call site; args[2] must be the Class
 * of the expected result.
 */
static java.lang.Object constantValue(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args)
        {
try
        {
// The bootstrap must take a Lookup first and at least two parameters. Its result is passed through
// an identity handle of the class in args[2], which casts it to that type.
if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();return java.lang.invoke.MethodHandles.identity((java.lang.Class)args[2]).invoke(bootstrap.invokeWithArguments(args));        }
catch(java.lang.Error e)
        {
throw e;        }
catch(java.lang.Throwable t)
        {
throw new java.lang.BootstrapMethodError(t);        }        }

static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e)
        {
// A cause that is already a LinkageError is returned unchanged.
if(e.getCause() instanceof LinkageError) {
return (LinkageError) e.getCause();            } else {
// Default for other reflective failures. The checks below replace it for three kinds; for example,
// a NoSuchMethodException with message m becomes a NoSuchMethodError with message m.
LinkageError error=new IncompatibleClassChangeError(e.getMessage());
if(e instanceof IllegalAccessException) {
error=new IllegalAccessError(e.getMessage());
            }
if(e instanceof NoSuchMethodException) {
error=new NoSuchMethodError(e.getMessage());
            }
if(e instanceof NoSuchFieldException) {
error=new NoSuchFieldError(e.getMessage());
            }
// The new error's cause is the exception's own cause when it has one, and otherwise the exception
// itself.
error.initCause(e.getCause()==null?e:e.getCause());return error;            }        }

// Rethrows any throwable without declaring it.
static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t)
        throws T        {
// The declared RuntimeException return lets callers write throw pass(t), ending their control
// flow. This method never returns normally.
throw (T)t;        }
    }

}
