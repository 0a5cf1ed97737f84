/*
 * Holds a table from Layout.Alignment ordinals to small case numbers and gives each instance a
 * per-object data slot filled during construction. The static block hands class setup to
 * RobolectricInternals.classInitializing, and __staticInitializer__ is what fills the table. The
 * constructor calls $$robo$init, which asks initializeData for the data. On first use
 * initializeData links a call site through InvokeDynamicSupport.bootstrapInit. It caches that site
 * in Linkage cell 0, or the linking error in its place, and it keeps the bootstrap handle in cell
 * 1, so all later instances reuse both.
 */
package android.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Layout$1 implements ShadowedObject{
public transient Object __robo_data__;
/**
 * Indexed by Alignment ordinal: the ALIGN_LEFT slot holds 1, the ALIGN_NORMAL slot holds 2, and
 * the slots of all other constants stay 0.
 */
static int[] $SwitchMap$android$text$Layout$Alignment;
static{RobolectricInternals.classInitializing(Layout$1.class)
;}
/**
 * Sizing by values().length gives one slot per constant present at run time. If a named constant
 * is missing at run time, its NoSuchFieldError is swallowed and only that one assignment is
 * skipped.
 */
static void __staticInitializer__() {
$SwitchMap$android$text$Layout$Alignment = new int[Layout.Alignment.values().length];
try {$SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_LEFT.ordinal()] = 1;}
catch (NoSuchFieldError robo$missing) {}
try {$SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_NORMAL.ordinal()] = 2;}
catch (NoSuchFieldError robo$missing) {}
}
public Layout$1() {
$$robo$init();
}

protected void $$robo$init(){
if (__robo_data__ == null)  __robo_data__ = initializeData(this);
}
public Object $$robo$getData() {
return __robo_data__;
}

private static Object initializeData(Layout$1 robo$instance) {
Linkage robo$cell;
robo$cell = Linkage.cells.get(0);
// The first call links the site named initializing with type (Layout$1)Object and stores it in
// cell 0. A LinkageError is stored instead, and get then rethrows it on this call and on every
// later one.
if (robo$cell == null) try {robo$cell = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);}
catch (LinkageError robo$bootstrap) {robo$cell = Linkage.keep(0, null, robo$bootstrap);}
// invokeExact needs the target's type to be exactly (Layout$1)Object, which site has already
// checked. Any throwable from the target is rethrown unchanged through pass.
try {return (Object)((CallSite)robo$cell.get()).getTarget().invokeExact(robo$instance);}
catch (Throwable robo$failure) {throw Linkage.pass(robo$failure);}
}
private static MethodHandle bootstrapInitHandle() {
Linkage robo$cell;
robo$cell = Linkage.cells.get(1);
// Resolves the static bootstrapInit with type (Lookup, String, MethodType)CallSite. A reflective
// failure is turned into the matching LinkageError and cached, just like a successful handle.
if (robo$cell == null) try {robo$cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);}
catch (ReflectiveOperationException robo$cause) {robo$cell = Linkage.keep(1, null, Linkage.failure(robo$cause));}
catch (LinkageError robo$failure) {robo$cell = Linkage.keep(1, null, robo$failure);}
return (MethodHandle)robo$cell.get();
}
private static MethodType bootstrapInitType() {
Class<?>[] robo$arguments;
robo$arguments = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, robo$arguments);
}
private static MethodType initializeType() {
Class<?>[] robo$arguments;
robo$arguments = new Class<?>[] {Layout$1.class};
return MethodType.methodType(Object.class, robo$arguments);
}
// Caches each linked call site or handle, or the error from linking it, once per cell.
private static final class Linkage {
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
final Object value;
final LinkageError error;
Linkage(Object value,LinkageError error) {
this.value = value;
this.error = error;
}
static Linkage keep(int i,Object value,LinkageError error) {
cells.compareAndSet(i, null, new Linkage(value, error));
return cells.get(i);
}
Object get() {
if (error != null) throw error;
return value;
}
static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object robo$site = bootstrap.invokeWithArguments(arguments);
if (!(robo$site instanceof CallSite)) throw new ClassCastException();
// arguments[2] is the MethodType the caller passed. Both checks throw ordinary exceptions, which
// the catch below wraps in BootstrapMethodError, while an Error from the bootstrap passes through
// as it is.
if (!((CallSite)robo$site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
return robo$site;
} catch (Error robo$failure) {
throw robo$failure;
} catch (Throwable robo$failure) {
throw new BootstrapMethodError(robo$failure);
}
}
static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (Error robo$failure) {
throw robo$failure;
} catch (Throwable robo$failure) {
throw new BootstrapMethodError(robo$failure);
}
}
static LinkageError failure(ReflectiveOperationException robo$cause) {
if (robo$cause.getCause() instanceof LinkageError) return (LinkageError)robo$cause.getCause();
LinkageError robo$link = new IncompatibleClassChangeError(robo$cause.getMessage());
if (robo$cause instanceof IllegalAccessException) robo$link = new IllegalAccessError(robo$cause.getMessage());
if (robo$cause instanceof NoSuchMethodException) robo$link = new NoSuchMethodError(robo$cause.getMessage());
if (robo$cause instanceof NoSuchFieldException) robo$link = new NoSuchFieldError(robo$cause.getMessage());
robo$link.initCause(robo$cause.getCause() != null ? robo$cause.getCause() : robo$cause);
return robo$link;
}
// Rethrows any throwable, checked or not, without wrapping it.
@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable robo$cause) throws T {
throw (T)robo$cause;
}
}
}
