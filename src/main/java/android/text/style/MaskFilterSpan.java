/*
 * Gives a text span a mask filter that it puts on the paint used to draw the covered text, with
 * each public entry point going through a cached call site instead of calling its private body
 * directly. Each call site is built once by a Robolectric InvokeDynamicSupport bootstrap method.
 * Its target is a special handle to the matching private method. Results and link failures are
 * kept in a shared nine-slot Linkage table, so linking happens at most once per slot. The public
 * constructor first fills the per-instance data through the initializer site and then runs the
 * constructor body through its own site.
 */
package android.text.style;

import android.graphics.MaskFilter;
import android.text.TextPaint;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A span that applies a {@link MaskFilter} to the text it covers.
 */
public class MaskFilterSpan extends CharacterStyle implements UpdateAppearance, ShadowedObject {

    /**
     * Per-instance object returned by callInitializing and exposed by $$robo$getData; $$robo$init
     * fills it at most once, and transient keeps it out of serialized state.
     */
    public transient Object __robo_data__;
    /**
     * Written only by the private constructor body; read by the getter and put on the paint by
     * updateDrawState.
     */
    private MaskFilter mFilter;

    /**
     * Real constructor body, reached only through the call site linked in callConstructor, never
     * called directly.
     */
    private void $$robo$$android_text_style_MaskFilterSpan$__constructor__(MaskFilter filter) {
        mFilter = filter;
    }

    private void __constructor__(MaskFilter filter) {
        $$robo$$android_text_style_MaskFilterSpan$__constructor__(filter);
    }

    /**
     * Constructor
     *
     * @param filter The mask filter to use.
     */
    public MaskFilterSpan(MaskFilter filter) {
        // Per-instance data is set up before the constructor body is sent through its call site.
        $$robo$init();
        callConstructor(this, filter);
    }

    private final MaskFilter $$robo$$android_text_style_MaskFilterSpan$getMaskFilter() {
        return mFilter;
    }

    public MaskFilter getMaskFilter() {
        // Goes through cached call site 3 to the private getter body instead of reading mFilter
        // here.
        return callGetMaskFilter(this);
    }

    private final void $$robo$$android_text_style_MaskFilterSpan$updateDrawState(TextPaint ds) {
        // The paint gets whatever mFilter holds, null included, since no check is made.
        ds.setMaskFilter(mFilter);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Dispatches through call site 5 to the private body that sets the paint's mask filter.
        callUpdateDrawState(this, paint);
    }

public MaskFilterSpan() {
    // Only sets up per-instance data; no constructor body runs, so mFilter keeps its default null.
    $$robo$init();
}

@Override
protected void $$robo$init() {
    // The null check makes repeat calls do nothing once the data is set.
    if (__robo_data__ == null) {
        __robo_data__ = callInitializing(this);
    }
}

@Override
public Object $$robo$getData() {
    return __robo_data__;
}
private static void callConstructor(MaskFilterSpan receiver, MaskFilter filter) {
    // Link the constructor call site once and cache it.
    Linkage linked = Linkage.cells.get(0);
    // Cell 0 is empty only until the first call; a link failure is stored too, so later calls
    // rethrow that same LinkageError instead of retrying.
    if (linked == null) {
        try {
            // Lookup, name, type, target handle and 0 match, in order, the five parameters that
            // bootstrapType declares for the bootstrap method.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    try {
        CallSite callSite = (CallSite) linked.get();
        MethodHandle target = callSite.getTarget();
        // invokeExact needs the exact (MaskFilterSpan, MaskFilter)void type, which Linkage.site
        // has already checked against constructorType.
        target.invokeExact(receiver, filter);
    } catch (Throwable thrown) {
        // Rethrows any throwable from the target unchanged, checked ones included, without
        // wrapping.
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the static bootstrap handle; reflective lookup failures become LinkageErrors
    // through failure, so they can be stored like any other link error.
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
        try {
            link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            link = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            link = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle) link.get();
}

private static MethodType bootstrapType() {
    Class[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, args);
}

private static MethodType constructorType() {
    Class[] args = new Class[]{MaskFilterSpan.class, MaskFilter.class};
    return MethodType.methodType(void.class, args);
}

private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
        try {
            // findSpecial with MaskFilterSpan as caller binds this class's private body with no
            // virtual dispatch, and the handle gains a leading receiver, giving (MaskFilterSpan,
            // MaskFilter)void, equal to constructorType.
            link = Linkage.keep(2, MethodHandles.lookup().findSpecial(MaskFilterSpan.class, "$$robo$$android_text_style_MaskFilterSpan$__constructor__", constructorSpecialType(), MaskFilterSpan.class), null);
        } catch (ReflectiveOperationException error) {
            link = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
            link = Linkage.keep(2, null, error);
        }
    }
    return (MethodHandle) link.get();
}

private static MethodType constructorSpecialType() {
    // The receiver is left out here because findSpecial adds it to the handle type.
    Class[] args = new Class[]{MaskFilter.class};
    return MethodType.methodType(void.class, args);
}

private static MaskFilter callGetMaskFilter(MaskFilterSpan receiver) {
    // Link the getter call site once and cache it.
    Linkage linked = Linkage.cells.get(3);
    // Same once-only linking as the constructor, but in cell 3, with the handle from cell 4.
    if (linked == null) {
        try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMaskFilter", getMaskFilterType(), getMaskFilterHandle(), 0), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
        }
    }
    try {
        CallSite callSite = (CallSite) linked.get();
        MethodHandle target = callSite.getTarget();
        return (MaskFilter) target.invokeExact(receiver);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodType getMaskFilterType() {
    Class[] args = new Class[]{MaskFilterSpan.class};
    return MethodType.methodType(MaskFilter.class, args);
}

private static MethodHandle getMaskFilterHandle() {
    // Cell 4 caches the getter handle, typed (MaskFilterSpan)MaskFilter once findSpecial adds the
    // receiver.
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
        try {
            link = Linkage.keep(4, MethodHandles.lookup().findSpecial(MaskFilterSpan.class, "$$robo$$android_text_style_MaskFilterSpan$getMaskFilter", noArgMaskFilterType(), MaskFilterSpan.class), null);
        } catch (ReflectiveOperationException error) {
            link = Linkage.keep(4, null, Linkage.failure(error));
        } catch (LinkageError error) {
            link = Linkage.keep(4, null, error);
        }
    }
    return (MethodHandle) link.get();
}

private static MethodType noArgMaskFilterType() {
    Class[] args = new Class[]{};
    return MethodType.methodType(MaskFilter.class, args);
}

private static void callUpdateDrawState(MaskFilterSpan receiver, TextPaint paint) {
    // Link the draw-state call site once and cache it.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
        try {
            // Cell 5 holds the draw-state site, and cell 6 its target handle.
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "updateDrawState", updateDrawStateSiteType(), updateDrawStateHandle(), 0), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
        }
    }
    try {
        CallSite callSite = (CallSite) linked.get();
        MethodHandle target = callSite.getTarget();
        target.invokeExact(receiver, paint);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodType updateDrawStateSiteType() {
    Class[] args = new Class[]{MaskFilterSpan.class, TextPaint.class};
    return MethodType.methodType(void.class, args);
}

private static MethodHandle updateDrawStateHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
        try {
            link = Linkage.keep(6, MethodHandles.lookup().findSpecial(MaskFilterSpan.class, "$$robo$$android_text_style_MaskFilterSpan$updateDrawState", textPaintType(), MaskFilterSpan.class), null);
        } catch (ReflectiveOperationException error) {
            link = Linkage.keep(6, null, Linkage.failure(error));
        } catch (LinkageError error) {
            link = Linkage.keep(6, null, error);
        }
    }
    return (MethodHandle) link.get();
}

private static MethodType textPaintType() {
    Class[] args = new Class[]{TextPaint.class};
    return MethodType.methodType(void.class, args);
}

private static Object callInitializing(MaskFilterSpan receiver) {
    // Link the initializer call site once and cache it.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
        try {
            // The initializer site uses the three-argument bootstrapInit, with no target handle or
            // int, so it calls site with only lookup, name and type.
            linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
        }
    }
    try {
        CallSite callSite = (CallSite) linked.get();
        MethodHandle target = callSite.getTarget();
        // The cast keeps the call type exactly (MaskFilterSpan)Object, as invokeExact requires.
        return (Object) target.invokeExact(receiver);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle bootstrapInitHandle() {
    Linkage link = Linkage.cells.get(8);
    if (link == null) {
        try {
            link = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
        } catch (ReflectiveOperationException error) {
            link = Linkage.keep(8, null, Linkage.failure(error));
        } catch (LinkageError error) {
            link = Linkage.keep(8, null, error);
        }
    }
    return (MethodHandle) link.get();
}

private static MethodType bootstrapInitType() {
    Class[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, args);
}

private static MethodType initializingType() {
    Class[] args = new Class[]{MaskFilterSpan.class};
    return MethodType.methodType(Object.class, args);
}

/**
 * Holds either a resolved value or the LinkageError from resolving it; the static cells array,
 * indexed 0 to 8, is shared by every instance of the span.
 */
private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    
    static Linkage keep(int index, Object value, LinkageError error) {
        // compareAndSet stores only into an empty cell, so when two threads race, the second
        // Linkage is dropped and both read back the first one stored.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
    }
    
    Object get() {
        // A stored error is thrown again on every call rather than returned.
        if (error != null) {
            throw error;
        }
        return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
            // arguments[0] is the Lookup, [1] the name and [2] the expected MethodType, followed
            // by any extra bootstrap arguments.
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            CallSite site = (CallSite) result;
            // A call site whose target type differs from the requested type is rejected, because
            // the callers' invokeExact would fail on it anyway.
            if (!site.getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            // Validate the Lookup-prefixed bootstrap shape before invoking it.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            Object result = bootstrap.invokeWithArguments(arguments);
            // Identity adaptation checks the result against the expected type.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown) {
        // A LinkageError cause is returned as it is; otherwise the exception type is mapped, for
        // example NoSuchMethodException becomes NoSuchMethodError and anything unlisted becomes
        // IncompatibleClassChangeError.
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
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
        // The new error's cause is the original cause if there is one, otherwise the reflective
        // exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }
    
    /**
     * The cast to T is erased at run time, so the original throwable leaves unchanged; the
     * RuntimeException return type lets callers write throw, although the method never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
}
