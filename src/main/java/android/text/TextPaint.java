/*
 * A text paint that adds density, link and background colours, baseline shift, drawable state, and
 * underline colour and thickness to Paint. Each public constructor, set and setUnderlineText
 * forwards through a lazily linked CallSite instead of running its body directly. On first use, a
 * forwarder fills a slot in Linkage.cells with a site built by a bootstrap method in Robolectric's
 * InvokeDynamicSupport, using a findSpecial handle to the private $$robo$$ body as the target.
 * Constructors call $$robo$init before their site, so __robo_data__ exists first. A cached link
 * failure is rethrown on every later call.
 */
package android.text;

import android.graphics.Paint;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.ShadowedObject;

public class TextPaint extends Paint implements ShadowedObject {

      public float    density;
      public int      linkColor;
      public int      baselineShift;
      public int      bgColor;
      public int[]    drawableState;
      public int      underlineColor;
      public float    underlineThickness;
      /**
       * Sets density to 1.0 and underlineColor to 0; every other field keeps its Java default of
       * 0, 0.0 or null.
       */
      private void $$robo$$android_text_TextPaint$__constructor__() {
        density = 1.0f;
        underlineColor = 0;
        }

      /**
       * Same defaults as the no-arg body; the flags reach Paint through super(flags) in the public
       * constructor, not here.
       */
      private void $$robo$$android_text_TextPaint$__constructor__(int flags) {
        density = 1.0f;
        underlineColor = 0;
        }

      /**
       * Only sets the same defaults; p reaches Paint through super(p) in the public constructor.
       */
      private void $$robo$$android_text_TextPaint$__constructor__(Paint p) {
        density = 1.0f;
        underlineColor = 0;
        }

      /**
       * Copies Paint's state through super.set, then each TextPaint field in turn. drawableState
       * is copied by reference, so both paints share one array afterwards.
       */
      private final void $$robo$$android_text_TextPaint$set(TextPaint src) {
        super.set(src);
        bgColor = src.bgColor;
        baselineShift = src.baselineShift;
        linkColor = src.linkColor;
        drawableState = src.drawableState;
        density = src.density;
        underlineColor = src.underlineColor;
        underlineThickness = src.underlineThickness;
        }
      /**
       * These __constructor__ overloads only delegate to the matching $$robo$$ bodies.
       */
      private void __constructor__() {
        $$robo$$android_text_TextPaint$__constructor__();
        }
      /**
       * $$robo$init runs before callConstructor, so the data object is in place before the body is
       * dispatched through slot 0.
       */
      public TextPaint() { $$robo$init(); callConstructor(this); }
      private void __constructor__(int flags) {
        $$robo$$android_text_TextPaint$__constructor__(flags);
        }
      /**
       * Paint is built with flags first, then the int body is dispatched through slot 3.
       */
      public TextPaint(int flags) { super(flags); $$robo$init(); siteIntConstructor(this, flags); }
      private void __constructor__(Paint p) {
        $$robo$$android_text_TextPaint$__constructor__(p);
        }
      /**
       * Paint copies p first, then the Paint body is dispatched through slot 5.
       */
      public TextPaint(Paint p) { super(p); $$robo$init(); sitePaintConstructor(this, p); }

        /**
         * Dispatches through slot 7; the linked target is the private $$robo$$ set body.
         */
        public void set(TextPaint src) { siteSet(this, src); }

    /**
     * Stores both underline values without checking their range.
     */
    private final void $$robo$$android_text_TextPaint$setUnderlineText(int color, float thickness) {
        underlineColor = color;
        underlineThickness = thickness;
        }

    public void setUnderlineText(int color, float thickness) { siteSetUnderlineText(this, color, thickness); }

    /**
     * Transient, so Java serialization skips it; $$robo$init fills it once per instance.
     */
    public transient Object __robo_data__;

    
/**
 * The null check makes this idempotent: only the first call asks the init site, through siteInit,
 * for the data object.
 */
@Override
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__=siteInit(this); } }
        @Override
        public Object $$robo$getData() {

                      return __robo_data__;

          }
        /**
         * If slot 0 is filled, its site is invoked; otherwise the site is linked, stored, and the
         * loop runs again. Looping instead of using the local result lets a thread that lost the
         * store race run whatever value another thread stored.
         */
        private static void callConstructor(TextPaint self){
while (true) {
  Linkage linkage;
  linkage = Linkage.cells.get(0);
  if (linkage != null) {
    try {
      // get throws the cached LinkageError if linking failed earlier, so one failed link fails
      // every later construction the same way.
      CallSite site = (CallSite) linkage.get();
      MethodHandle target = site.getTarget();
      try {
        // invokeExact needs the call type (TextPaint)void exactly; Linkage.site has already
        // checked the target against textPaintVoidType.
        target.invokeExact(self);
        return;
      } catch (Throwable e) {
        // pass rethrows the target's exception unchanged, including checked ones, without wrapping
        // it.
        throw Linkage.pass(e);
      }
    } catch (LinkageError e) {
      throw e;
    }
  }
  try {
    // The bootstrap gets the lookup, the name, the call type, the body handle and an int 0,
    // matching bootstrapType's parameters after the Lookup.
    linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", textPaintVoidType(), constructorHandle(), 0), null);
  } catch (LinkageError e) {
    // The error is cached in slot 0, so the next loop pass throws it from get.
    linkage = Linkage.keep(0, null, e);
  }
}
}
/**
 * Caches in slot 1 a static handle to InvokeDynamicSupport.bootstrap, shared by the sites in slots
 * 0, 3, 5, 7 and 9.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
while (true) {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage != null) {
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  try {
    linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
  } catch (ReflectiveOperationException roe) {
    // failure turns the reflective exception into a LinkageError, so callers only ever see errors.
    linkage = Linkage.keep(1, null, Linkage.failure(roe));
  } catch (LinkageError e) {
    linkage = Linkage.keep(1, null, e);
  }
}
}
/**
 * (Lookup, String, MethodType, MethodHandle, int)CallSite; Linkage.site's varargs must line up
 * with this order.
 */
private static java.lang.invoke.MethodType bootstrapType() {
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
}
private static java.lang.invoke.MethodType textPaintVoidType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{TextPaint.class});
}
/**
 * findSpecial with TextPaint as caller binds non-virtually to the private body. The receiver is
 * prepended, so the no-arg type becomes (TextPaint)void, the site type for slot 0.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
while (true) {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage != null) {
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  try {
    linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.text.TextPaint.class, "$$robo$$android_text_TextPaint$__constructor__", voidNoArgType(), android.text.TextPaint.class), null);
  } catch (ReflectiveOperationException roe) {
    linkage = Linkage.keep(2, null, Linkage.failure(roe));
  } catch (LinkageError e) {
    linkage = Linkage.keep(2, null, e);
  }
}
}
private static java.lang.invoke.MethodType voidNoArgType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{});
}
/**
 * Same link-and-invoke loop as callConstructor, using slot 3 and the int body handle from slot 4.
 */
private static void siteIntConstructor(TextPaint self, int flags){
while (true) {
  Linkage linkage;
  linkage = Linkage.cells.get(3);
  if (linkage != null) {
    try {
      CallSite site = (CallSite) linkage.get();
      MethodHandle target = site.getTarget();
      try {
        target.invokeExact(self, flags);
        return;
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    } catch (LinkageError e) {
      throw e;
    }
  }
  try {
    linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", textPaintIntVoidType(), intConstructorHandle(), 0), null);
  } catch (LinkageError e) {
    linkage = Linkage.keep(3, null, e);
  }
}
}
private static java.lang.invoke.MethodType textPaintIntVoidType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{TextPaint.class, int.class});
}
/**
 * Gives type (TextPaint,int)void once the receiver is prepended to intVoidType.
 */
private static java.lang.invoke.MethodHandle intConstructorHandle() {
while (true) {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage != null) {
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  try {
    linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.text.TextPaint.class, "$$robo$$android_text_TextPaint$__constructor__", intVoidType(), android.text.TextPaint.class), null);
  } catch (ReflectiveOperationException roe) {
    linkage = Linkage.keep(4, null, Linkage.failure(roe));
  } catch (LinkageError e) {
    linkage = Linkage.keep(4, null, e);
  }
}
}
private static java.lang.invoke.MethodType intVoidType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{int.class});
}
/**
 * Same pattern with slot 5; the target is reached through the handle in slot 6.
 */
private static void sitePaintConstructor(TextPaint self, Paint p){
while (true) {
  Linkage linkage;
  linkage = Linkage.cells.get(5);
  if (linkage != null) {
    try {
      CallSite site = (CallSite) linkage.get();
      MethodHandle target = site.getTarget();
      try {
        target.invokeExact(self, p);
        return;
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    } catch (LinkageError e) {
      throw e;
    }
  }
  try {
    linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", textPaintPaintType(), paintConstructorHandle(), 0), null);
  } catch (LinkageError e) {
    linkage = Linkage.keep(5, null, e);
  }
}
}
private static java.lang.invoke.MethodType textPaintPaintType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{TextPaint.class, android.graphics.Paint.class});
}
/**
 * Receiver plus paintVoidType gives (TextPaint,Paint)void, which equals textPaintPaintType.
 */
private static java.lang.invoke.MethodHandle paintConstructorHandle() {
while (true) {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage != null) {
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  try {
    linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(android.text.TextPaint.class, "$$robo$$android_text_TextPaint$__constructor__", paintVoidType(), android.text.TextPaint.class), null);
  } catch (ReflectiveOperationException roe) {
    linkage = Linkage.keep(6, null, Linkage.failure(roe));
  } catch (LinkageError e) {
    linkage = Linkage.keep(6, null, e);
  }
}
}
private static java.lang.invoke.MethodType paintVoidType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{android.graphics.Paint.class});
}
/**
 * Same pattern with slot 7 for set; the body handle is cached in slot 8.
 */
private static void siteSet(TextPaint self, TextPaint src){
while (true) {
  Linkage linkage;
  linkage = Linkage.cells.get(7);
  if (linkage != null) {
    try {
      CallSite site = (CallSite) linkage.get();
      MethodHandle target = site.getTarget();
      try {
        target.invokeExact(self, src);
        return;
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    } catch (LinkageError e) {
      throw e;
    }
  }
  try {
    linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "set", textPaintPairType(), setHandle(), 0), null);
  } catch (LinkageError e) {
    linkage = Linkage.keep(7, null, e);
  }
}
}
private static java.lang.invoke.MethodType textPaintPairType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{TextPaint.class, TextPaint.class});
}
private static java.lang.invoke.MethodHandle setHandle() {
while (true) {
  Linkage linkage = Linkage.cells.get(8);
  if (linkage != null) {
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  try {
    // textPaintVoidType is the parameter list here. With the receiver prepended, (TextPaint)void
    // becomes (TextPaint,TextPaint)void, matching textPaintPairType.
    linkage = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(android.text.TextPaint.class, "$$robo$$android_text_TextPaint$set", textPaintVoidType(), android.text.TextPaint.class), null);
  } catch (ReflectiveOperationException roe) {
    linkage = Linkage.keep(8, null, Linkage.failure(roe));
  } catch (LinkageError e) {
    linkage = Linkage.keep(8, null, e);
  }
}
}
/**
 * Slot 9 holds the site and slot 10 the body handle; color and thickness are passed as primitives
 * to keep the exact type.
 */
private static void siteSetUnderlineText(TextPaint self, int color, float thickness){
while (true) {
  Linkage linkage;
  linkage = Linkage.cells.get(9);
  if (linkage != null) {
    try {
      CallSite site = (CallSite) linkage.get();
      MethodHandle target = site.getTarget();
      try {
        target.invokeExact(self, color, thickness);
        return;
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    } catch (LinkageError e) {
      throw e;
    }
  }
  try {
    linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setUnderlineText", underlineType(), underlineHandle(), 0), null);
  } catch (LinkageError e) {
    linkage = Linkage.keep(9, null, e);
  }
}
}
private static java.lang.invoke.MethodType underlineType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{TextPaint.class, int.class, float.class});
}
private static java.lang.invoke.MethodHandle underlineHandle() {
while (true) {
  Linkage linkage = Linkage.cells.get(10);
  if (linkage != null) {
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  try {
    // The receiver plus (int,float)void gives (TextPaint,int,float)void, the type underlineType
    // asks Linkage.site to verify.
    linkage = Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findSpecial(android.text.TextPaint.class, "$$robo$$android_text_TextPaint$setUnderlineText", intFloatVoidType(), android.text.TextPaint.class), null);
  } catch (ReflectiveOperationException roe) {
    linkage = Linkage.keep(10, null, Linkage.failure(roe));
  } catch (LinkageError e) {
    linkage = Linkage.keep(10, null, e);
  }
}
}
private static java.lang.invoke.MethodType intFloatVoidType() {
return java.lang.invoke.MethodType.methodType(void.class, new Class[]{int.class, float.class});
}
/**
 * Unlike the other sites, this one returns a value: the object that $$robo$init stores in
 * __robo_data__.
 */
private static Object siteInit(TextPaint self){
while (true) {
  Linkage linkage;
  linkage = Linkage.cells.get(11);
  if (linkage != null) {
    try {
      CallSite site = (CallSite) linkage.get();
      MethodHandle target = site.getTarget();
      try {
        return (Object) target.invokeExact(self);
      } catch (Throwable e) {
        throw Linkage.pass(e);
      }
    } catch (LinkageError e) {
      throw e;
    }
  }
  try {
    // bootstrapInit takes only lookup, name and type, so no body handle or int is passed.
    linkage = Linkage.keep(11, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
  } catch (LinkageError e) {
    linkage = Linkage.keep(11, null, e);
  }
}
}
/**
 * Slot 12 caches the handle to bootstrapInit, looked up with the three-parameter
 * initBootstrapType.
 */
private static java.lang.invoke.MethodHandle initBootstrapHandle() {
while (true) {
  Linkage linkage = Linkage.cells.get(12);
  if (linkage != null) {
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  try {
    linkage = Linkage.keep(12, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
  } catch (ReflectiveOperationException roe) {
    linkage = Linkage.keep(12, null, Linkage.failure(roe));
  } catch (LinkageError e) {
    linkage = Linkage.keep(12, null, e);
  }
}
}
private static java.lang.invoke.MethodType initBootstrapType() {
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
}
private static java.lang.invoke.MethodType initType() {
return java.lang.invoke.MethodType.methodType(Object.class, new Class[]{TextPaint.class});
}
// Per-slot cache of linked call sites and handles; a linkage failure is cached as well.
private static final class Linkage {

/**
 * Thirteen slots, indexed 0 to 12 by the methods above; an empty slot means not yet linked.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);

/**
 * compareAndSet writes only into an empty slot, so the first writer wins a race. The returned
 * value is whatever the slot holds, which may be another thread's result.
 */
static Linkage keep(int i, Object value, LinkageError error) {
  cells.compareAndSet(i, null, new Linkage(value, error));
  return cells.get(i);
}

final Object value;

Linkage(Object value, LinkageError error) {
  this.value = value;
  this.error = error;
}

/**
 * A stored error wins over the value, so a failed slot never returns a null value.
 */
Object get() {
  if (error != null) {
    throw error;
  } else {
    return value;
  }
}

final LinkageError error;

/**
 * args[2] is the requested MethodType, since args is lookup, name, type and then extras. The site
 * must be a CallSite whose target has exactly that type. Errors pass through; any other throwable
 * becomes a BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object... args) {
  try {
    Object site = bootstrap.invokeWithArguments(args);
    if (!(site instanceof CallSite)) {
      throw new ClassCastException();
    }
    if (!((CallSite) site).getTarget().type().equals(args[2])) {
      throw new WrongMethodTypeException();
    }
    return site;
  } catch (Error e) {
    throw e;
  } catch (Throwable e) {
    throw new BootstrapMethodError(e);
  }
}

/**
 * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is passed
 * through an identity handle for the class in args[2], which converts it to that type.
 */
static Object constant(MethodHandle bootstrap, Object... args) {
  try {
    if (bootstrap.type().parameterCount() < 2
        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
      throw new BootstrapMethodError();
    }
    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
  } catch (Error e) {
    throw e;
  } catch (Throwable e) {
    throw new BootstrapMethodError(e);
  }
}

/**
 * A cause that is already a LinkageError is returned as is. Otherwise later checks override the
 * IncompatibleClassChangeError default; for example, NoSuchMethodException becomes
 * NoSuchMethodError, with the original cause or the exception itself as its cause.
 */
static LinkageError failure(ReflectiveOperationException roe) {
  if (roe.getCause() instanceof LinkageError) {
    return (LinkageError) roe.getCause();
  } else {
    LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
    if (roe instanceof IllegalAccessException) {
      le = new IllegalAccessError(roe.getMessage());
    }
    if (roe instanceof NoSuchMethodException) {
      le = new NoSuchMethodError(roe.getMessage());
    }
    if (roe instanceof NoSuchFieldException) {
      le = new NoSuchFieldError(roe.getMessage());
    }
    le.initCause(roe.getCause() == null ? roe : roe.getCause());
    return le;
  }
}

/**
 * The unchecked cast erases to Throwable, so any throwable, checked or not, is thrown as is. The
 * RuntimeException return type only lets callers write throw Linkage.pass(e).
 */
static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
  throw (T) e;
}

}

}
