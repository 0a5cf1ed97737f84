/*
 * A Runnable that, when run, calls hide() on the SpanController passed to its constructor. It
 * follows the same dispatch scheme as the insertion-handle runnable: the constructor, run() and
 * per-instance init each go through a call site linked on first use via InvokeDynamicSupport. The
 * call sites are cached in seven static cells. Each cell ends up holding either a linked value or
 * the LinkageError that linking raised, and later calls reuse that result.
 */
package android.widget;

public class Editor$SpanController$1 implements Runnable, org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Per-instance result of the init call site. It is written once, while still null, and exposed
     * by $$robo$getData.
     */
    public transient java.lang.Object __robo_data__;
/**
 * The SpanController hidden by the run body; it stays null unless the one-argument constructor
 * sets it.
 */
android.widget.Editor.SpanController owner;
/**
 * The real run body. bindRun passes a direct handle to it into the bootstrap as the call site's
 * fallback target.
 */
private final void $$robo$$android_widget_Editor_SpanController_1$run()
    {
        owner.hide();
    }

/**
 * Empty constructor body used as the target handle for the constructor call site; the owner
 * assignment happens in the constructor itself.
 */
private void $$robo$$android_widget_Editor_SpanController_1$__constructor__(android.widget.Editor.SpanController owner)
    {
    }

private void __constructor__(android.widget.Editor.SpanController owner)
    {
$$robo$$android_widget_Editor_SpanController_1$__constructor__(owner);    }

Editor$SpanController$1(android.widget.Editor.SpanController owner)
    {
// Set before init and linking so the run body can reach it whatever target the call site uses.
this.owner=owner;
// Init must precede bindConstructor so the instance data exists before the constructor call site
// runs.
$$robo$init();
bindConstructor(this,owner);    }

@java.lang.Override()
	public void run()
    {
// Delegates entirely to the call site in cell 3.
bindRun(this);    }

public Editor$SpanController$1()
    {
// This constructor performs init only; it never links or invokes the constructor call site.
$$robo$init();    }

protected void $$robo$init()
    {
// Guarding on null keeps a second $$robo$init call from replacing existing data.
if (__robo_data__==null) {
__robo_data__=bindInit(this);}    }

public java.lang.Object $$robo$getData()
    {
return __robo_data__;    }

/**
 * First use links cell 0 by invoking the bootstrap with lookup, "__constructor__",
 * constructorType, the empty body handle and 0. Later uses read the cached entry, which is either
 * the call site or the error to throw.
 */
private static void bindConstructor(Editor$SpanController$1 realInstance,android.widget.Editor.SpanController owner) {
HasLinker linked=HasLinker.cells.get(0);
if(linked==null) try {
linked=HasLinker.keep(0,HasLinker.callSite(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);
} catch(LinkageError e) {
// Any LinkageError from linking, including the BootstrapMethodError produced by callSite, is
// stored so every later construction fails the same way.
linked=HasLinker.keep(0,null,e);
}
// The argument types (this class, SpanController) equal constructorType exactly, as invokeExact
// requires.
try
{
((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(realInstance,owner);
}
catch(Throwable $throwable)
{
// Throwables from the target are rethrown as they are, without wrapping or a checked declaration.
throw HasLinker.pass($throwable);
}    }

/**
 * Cell 1 holds the shared bootstrap handle, looked up once as a static method of
 * InvokeDynamicSupport.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
HasLinker linked=HasLinker.cells.get(1);
if(linked==null) try {
linked=HasLinker.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
} catch(ReflectiveOperationException e) {
// A failed lookup becomes the matching LinkageError through failure and is cached like any other.
linked=HasLinker.keep(1,null,HasLinker.failure(e));
} catch(LinkageError e) {
linked=HasLinker.keep(1,null,e);
}return (java.lang.invoke.MethodHandle)linked.get();    }

/**
 * Five parameters, matching the bootstrap arguments passed by bindConstructor and bindRun.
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
 * Call-site type for construction: receiver, then SpanController, returning void.
 */
private static java.lang.invoke.MethodType constructorType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[2];
$parameterArray__0[0]=android.widget.Editor$SpanController$1.class;
$parameterArray__0[1]=android.widget.Editor.SpanController.class;
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, $parameterArray__0);    }

/**
 * Cell 2 holds the findSpecial handle to the private constructor body. The receiver becomes its
 * first parameter, so its type matches constructorType.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
HasLinker linked=HasLinker.cells.get(2);
if(linked==null) try {
linked=HasLinker.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(android.widget.Editor$SpanController$1.class,"$$robo$$android_widget_Editor_SpanController_1$__constructor__",ownerType(),android.widget.Editor$SpanController$1.class),null);
} catch(ReflectiveOperationException e) {
linked=HasLinker.keep(2,null,HasLinker.failure(e));
} catch(LinkageError e) {
linked=HasLinker.keep(2,null,e);
}return (java.lang.invoke.MethodHandle)linked.get();    }

/**
 * The receiver is omitted here; findSpecial adds it to give (instance, SpanController)void.
 */
private static java.lang.invoke.MethodType ownerType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[1];
$parameterArray__0[0]=android.widget.Editor.SpanController.class;
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, $parameterArray__0);    }

/**
 * Links and invokes the run call site in cell 3, passing lookup, "run", runType, the body handle
 * from cell 4 and 0 to the bootstrap.
 */
private static void bindRun(Editor$SpanController$1 realInstance) {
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
$parameterArray__0[0]=android.widget.Editor$SpanController$1.class;
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, $parameterArray__0);    }

/**
 * Cell 4 holds the direct handle to the run body. noArgVoidType plus the receiver equals runType.
 */
private static java.lang.invoke.MethodHandle runHandle() {
HasLinker linked=HasLinker.cells.get(4);
if(linked==null) try {
linked=HasLinker.keep(4,java.lang.invoke.MethodHandles.lookup().findSpecial(android.widget.Editor$SpanController$1.class,"$$robo$$android_widget_Editor_SpanController_1$run",noArgVoidType(),android.widget.Editor$SpanController$1.class),null);
} catch(ReflectiveOperationException e) {
linked=HasLinker.keep(4,null,HasLinker.failure(e));
} catch(LinkageError e) {
linked=HasLinker.keep(4,null,e);
}return (java.lang.invoke.MethodHandle)linked.get();    }

private static java.lang.invoke.MethodType noArgVoidType() {
java.lang.Class[] $parameterArray__0=new java.lang.Class[0];
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, $parameterArray__0);    }

/**
 * Cell 5 holds the init call site, linked via bootstrapInit with just lookup, "initializing" and
 * initType; no body handle is involved.
 */
private static java.lang.Object bindInit(Editor$SpanController$1 realInstance) {
HasLinker linked=HasLinker.cells.get(5);
if(linked==null) try {
linked=HasLinker.keep(5,HasLinker.callSite(initBootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"initializing",initType()),null);
} catch(LinkageError e) {
linked=HasLinker.keep(5,null,e);
}
try
{
// The Object cast keeps the invokeExact signature equal to initType, (instance)Object.
return (java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(realInstance);
}
catch(Throwable $throwable)
{
throw HasLinker.pass($throwable);
}    }

/**
 * Cell 6 holds the bootstrapInit handle, used only by bindInit.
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
$parameterArray__0[0]=android.widget.Editor$SpanController$1.class;
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, $parameterArray__0);    }

// Each cell holds, once linked, either a call site or handle, or the linkage error to rethrow.
private static final class HasLinker {
/**
 * Indices 0 to 6 match the seven cached values. Entries are never cleared, so a link made or
 * failed once stays for the life of the class.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<android.widget.Editor$SpanController$1.HasLinker> cells=new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
final java.lang.Object value;
final java.lang.LinkageError error;
HasLinker(java.lang.Object value,java.lang.LinkageError error)
        {
this.value=value;this.error=error;        }

static android.widget.Editor$SpanController$1.HasLinker keep(int cell,java.lang.Object value,java.lang.LinkageError error)
        {
// Only the first entry stored in a cell survives. Concurrent linkers may both run the bootstrap,
// but all of them return the same stored entry.
cells.compareAndSet(cell,null,new android.widget.Editor$SpanController$1.HasLinker(value,error));return cells.get(cell);        }

java.lang.Object get()
        {
// Failures are kept, not retried; each get throws the stored error again.
if(error!=null)
        {
throw error;        }return value;        }

static java.lang.Object callSite(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args)
        {
java.lang.Object   result;
try
        {
// The result is rejected unless it is a CallSite whose target type equals args[2]. That keeps
// the later invokeExact calls consistent with the requested type.
result=bootstrap.invokeWithArguments(args);if(!(result instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();if(!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();return result;        }
catch(java.lang.Error e)
        {
throw e;        }
catch(java.lang.Throwable t)
        {
// Checked and runtime exceptions, including the two type checks above, are wrapped in
// BootstrapMethodError. Errors pass through as they are.
throw new java.lang.BootstrapMethodError(t);        }        }

/**
 * Produces a constant by invoking a bootstrap with lookup, name and a Class in args[2]; any
 * non-Error failure becomes a BootstrapMethodError.
 */
static java.lang.Object constantValue(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... args)
        {
try
        {
// The bootstrap needs a leading Lookup and at least two parameters. Its result is cast through
// identity on the class in args[2].
if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();return java.lang.invoke.MethodHandles.identity((java.lang.Class)args[2]).invoke(bootstrap.invokeWithArguments(args));        }
catch(java.lang.Error e)
        {
throw e;        }
catch(java.lang.Throwable t)
        {
throw new java.lang.BootstrapMethodError(t);        }        }

static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e)
        {
// If reflection already failed with a LinkageError as cause, that error is reused.
if(e.getCause() instanceof LinkageError) {
return (LinkageError) e.getCause();            } else {
// IncompatibleClassChangeError is the fallback. IllegalAccessException, NoSuchMethodException and
// NoSuchFieldException map to their same-named Error types and keep the message.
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
// The cause chain points at the original cause when one exists, otherwise at the reflective
// exception.
error.initCause(e.getCause()==null?e:e.getCause());return error;            }        }

// Rethrows any throwable without declaring it.
static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t)
        throws T        {
// Always throws. The RuntimeException return type exists only so callers can write throw pass(t).
throw (T)t;        }
    }

}
