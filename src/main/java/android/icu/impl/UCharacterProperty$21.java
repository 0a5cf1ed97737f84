/*
 * Supplies a combining-class integer property whose value for a code point is the high byte of the
 * NFC normalizer's getFCD16 result. Like the other property classes, the constructor body and
 * getValue do not run their logic directly. Each goes through a CallSite built by Robolectric's
 * InvokeDynamicSupport.bootstrap, whose target is the private $$robo$$ method of the same name,
 * found with findSpecial. Call sites, handles and linkage failures are cached per slot in
 * Linkage.cells, and each instance gets its data object from a separate initializing call site. No
 * getMaxValue override is shown here, so that value comes from CombiningClassIntProperty.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

    public class UCharacterProperty$21 extends UCharacterProperty.CombiningClassIntProperty implements ShadowedObject  {
    /**
     * Per-instance object from the initializing call site. It is transient, and $$robo$init writes
     * it only while it is null.
     */
    public transient Object __robo_data__;
    UCharacterProperty this$0;
    
    /**
     * Target of the constructor call site. The empty body means construction adds nothing beyond
     * the real constructor's steps.
     */
    private void $$robo$$android_icu_impl_UCharacterProperty_21$__constructor__(UCharacterProperty property, int column) {}
    
    /**
     * The arithmetic shift drops the low byte. For example, 0x1234 becomes 0x12.
     */
    private final int $$robo$$android_icu_impl_UCharacterProperty_21$getValue(int c) {
    // the lead combining class sits in the high byte of the FCD value
    return Norm2AllModes.getNFCInstance().impl.getFCD16(c) >> 8;
    }
    
    private void __constructor__(UCharacterProperty property, int column) {
    $$robo$$android_icu_impl_UCharacterProperty_21$__constructor__(property, column);
    }
    
    UCharacterProperty$21(UCharacterProperty property, int column) {
    // The qualified super call sets property as the enclosing instance of the
    // CombiningClassIntProperty part and passes column.
    property.super(column);
    this$0 = property;
    // Data is initialised before the constructor call site runs, so its target already sees
    // __robo_data__.
    $$robo$init();
    callConstructor(this, property, column);
    }
    
    @Override
    int getValue(int c) {
    // Every call goes through the slot-3 call site. A cached linkage failure is rethrown here each
    // time.
    return callGetValue(this, c);
    }
    
    /**
     * Binds to the shared INSTANCE with SRC_NONE and runs only data initialisation, skipping the
     * constructor call site.
     */
    public UCharacterProperty$21() {
    UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
    $$robo$init();
    }
    
    @Override
    protected void $$robo$init() {
    // Only the first call with no data reaches the initializing call site. Later calls keep that
    // object.
    if (__robo_data__ == null) {
    __robo_data__ = callInitializing(this);
    }
    }
    
    @Override
    public Object $$robo$getData() {
    return __robo_data__;
    }
    
    private static void callConstructor(UCharacterProperty$21 self, UCharacterProperty outer, int column) {
    // The first use links slot 0. If threads race, keep retains the first result and every caller
    // uses it.
    Linkage cell = Linkage.cells.get(0);
    if (cell == null) {
    try {
    // The handle and trailing 0 fill bootstrap's last two parameters. Site then requires the
    // target to have constructorType.
    cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError e) {
    // Caching the failure makes each later construction rethrow the same error.
    cell = Linkage.keep(0, null, e);
    }
    }
    try {
    ((CallSite) cell.get()).getTarget().invokeExact(self, outer, column);
    } catch (Throwable t) {
    // The target's throwable propagates unchanged, even a checked one.
    throw Linkage.<RuntimeException>pass(t);
    }
    }
    
    private static MethodHandle bootstrapHandle() {
    Linkage cell = Linkage.cells.get(1);
    if (cell == null) {
    try {
    // Finds the static bootstrap with exactly the bootstrapType signature.
    cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
    // Converted to a LinkageError so it is cached and rethrown like other linkage failures.
    cell = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
    cell = Linkage.keep(1, null, e);
    }
    }
    return (MethodHandle) cell.get();
    }
    
    private static MethodType bootstrapType() {
    // (Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = int.class;
    return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType constructorType() {
    // (Landroid/icu/impl/UCharacterProperty$21;Landroid/icu/impl/UCharacterProperty;I)V
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = UCharacterProperty$21.class;
    parameters[1] = UCharacterProperty.class;
    parameters[2] = int.class;
    return MethodType.methodType(void.class, parameters);
    }
    
    private static MethodHandle constructorHandle() {
    Linkage cell = Linkage.cells.get(2);
    if (cell == null) {
    try {
    // findSpecial reaches the private body directly. Prepending the receiver turns
    // (UCharacterProperty, int)void into constructorType.
    cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(UCharacterProperty$21.class, "$$robo$$android_icu_impl_UCharacterProperty_21$__constructor__", constructorSpecialType(), UCharacterProperty$21.class), null);
    } catch (ReflectiveOperationException e) {
    cell = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
    cell = Linkage.keep(2, null, e);
    }
    }
    return (MethodHandle) cell.get();
    }
    
    private static MethodType constructorSpecialType() {
    // (Landroid/icu/impl/UCharacterProperty;I)V
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = UCharacterProperty.class;
    parameters[1] = int.class;
    return MethodType.methodType(void.class, parameters);
    }
    
    private static int callGetValue(UCharacterProperty$21 self, int c) {
    Linkage cell = Linkage.cells.get(3);
    if (cell == null) {
    try {
    // getValueHandle's (int)int plus the receiver gives ($21, int)int, which equals valueType.
    cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", valueType(), getValueHandle(), 0), null);
    } catch (LinkageError e) {
    cell = Linkage.keep(3, null, e);
    }
    }
    try {
    // invokeExact needs the (int) cast so that the call's type matches the site type exactly.
    return (int) ((CallSite) cell.get()).getTarget().invokeExact(self, c);
    } catch (Throwable t) {
    throw Linkage.<RuntimeException>pass(t);
    }
    }
    
    private static MethodType valueType() {
    // (Landroid/icu/impl/UCharacterProperty$21;I)I
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = UCharacterProperty$21.class;
    parameters[1] = int.class;
    return MethodType.methodType(int.class, parameters);
    }
    
    private static MethodHandle getValueHandle() {
    Linkage cell = Linkage.cells.get(4);
    if (cell == null) {
    try {
    cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(UCharacterProperty$21.class, "$$robo$$android_icu_impl_UCharacterProperty_21$getValue", intToIntType(), UCharacterProperty$21.class), null);
    } catch (ReflectiveOperationException e) {
    cell = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
    cell = Linkage.keep(4, null, e);
    }
    }
    return (MethodHandle) cell.get();
    }
    
    private static MethodType intToIntType() {
    // (I)I
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = int.class;
    return MethodType.methodType(int.class, parameters);
    }
    
    private static Object callInitializing(UCharacterProperty$21 self) {
    Linkage cell = Linkage.cells.get(5);
    if (cell == null) {
    try {
    // Only lookup, name and initType are passed, matching bootstrapInit's three parameters.
    cell = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
    } catch (LinkageError e) {
    cell = Linkage.keep(5, null, e);
    }
    }
    try {
    // The (Object) cast keeps the return type equal to initType's.
    return (Object) ((CallSite) cell.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
    throw Linkage.<RuntimeException>pass(t);
    }
    }
    
    private static MethodHandle initBootstrapHandle() {
    Linkage cell = Linkage.cells.get(6);
    if (cell == null) {
    try {
    cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
    } catch (ReflectiveOperationException e) {
    cell = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
    cell = Linkage.keep(6, null, e);
    }
    }
    return (MethodHandle) cell.get();
    }
    
    private static MethodType initBootstrapType() {
    // (Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType initType() {
    // (Landroid/icu/impl/UCharacterProperty$21;)Ljava/lang/Object;
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = UCharacterProperty$21.class;
    return MethodType.methodType(Object.class, parameters);
    }
    
    // Caches each resolved call site or method handle, or the linkage error met while resolving it.
    private static final class Linkage {
    /**
     * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 getValue site, 4
     * getValue handle, 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error) {
    // Only a null slot is replaced, so the first outcome stays. The slot's current content is
    // returned.
    cells.compareAndSet(cell, null, new Linkage(value, error));
    return cells.get(cell);
    }
    
    Object get() {
    if (error != null) {
    // A stored error is rethrown on every access, and the slot is never relinked.
    throw error;
    }
    return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
    Object made = bootstrap.invokeWithArguments(arguments);
    if (!(made instanceof CallSite)) {
    throw new ClassCastException();
    }
    // arguments[2] is the requested MethodType. A target of any other type is rejected.
    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
    throw new WrongMethodTypeException();
    }
    return made;
    } catch (Error e) {
    // Errors escape as they are. Other throwables become a BootstrapMethodError.
    throw e;
    } catch (Throwable t) {
    throw new BootstrapMethodError(t);
    }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
    if (bootstrap.type().parameterCount() < 2
    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
    throw new BootstrapMethodError();
    }
    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error e) {
    throw e;
    } catch (Throwable t) {
    throw new BootstrapMethodError(t);
    }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown) {
    if (thrown.getCause() instanceof LinkageError) {
    // A LinkageError cause is reused rather than wrapped.
    return (LinkageError) thrown.getCause();
    }
    // The general error is replaced below by the specific subtype for access, missing-method or
    // missing-field failures.
    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    if (thrown instanceof IllegalAccessException) {
    error = new IllegalAccessError(thrown.getMessage());
    }
    if (thrown instanceof NoSuchMethodException) {
    error = new NoSuchMethodError(thrown.getMessage());
    }
    if (thrown instanceof NoSuchFieldException) {
    error = new NoSuchFieldError(thrown.getMessage());
    }
    // The cause chain keeps the underlying cause, or the reflective exception when it has none.
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
    }
    
    // Rethrows any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
    }
    }
    }
