/*
 * Implements a Parcelable.ClassLoaderCreator that builds Editor.EditOperation values from a
 * Parcel, with every public entry point routed through a lazily linked call site instead of
 * running its body directly. Each public method calls a static link helper, which on first use
 * asks InvokeDynamicSupport for a CallSite whose target must match a fixed MethodType, then
 * invokes that target with the receiver and arguments. The private $$robo$$ methods hold the
 * bodies the call sites are built around. Linked results and linking errors are cached per slot in
 * the shared static Linkage.cells array, so each site is resolved once per class and reused by all
 * instances.
 */
package android.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Editor$EditOperation$1 implements Parcelable.ClassLoaderCreator<Editor.EditOperation>, ShadowedObject {
  /**
   * Per-instance data returned by linkInitializing, set once by $$robo$init and read back through
   * $$robo$getData; transient, so default Java serialization skips it.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_widget_Editor_EditOperation_1$__constructor__() {
   }


  /**
   * Body behind the one-argument createFromParcel site; it passes a null class loader, so the
   * EditOperation constructor gets the same two arguments as in the loader overload.
   */
  private final Editor.EditOperation $$robo$$android_widget_Editor_EditOperation_1$createFromParcel(Parcel in) {
      return new Editor.EditOperation(in, null);
  }

  /**
   * Body behind the two-argument site; the loader is handed on unchanged, null included.
   */
  private final Editor.EditOperation $$robo$$android_widget_Editor_EditOperation_1$createFromParcel(Parcel in, ClassLoader loader) {
      return new Editor.EditOperation(in, loader);
  }

  /**
   * Body behind the newArray site; a negative size makes the array creation throw
   * NegativeArraySizeException, and size 0 gives an empty array.
   */
  private final Editor.EditOperation[] $$robo$$android_widget_Editor_EditOperation_1$newArray(int size) {
      return new Editor.EditOperation[size];
  }

  private void __constructor__() {
      $$robo$$android_widget_Editor_EditOperation_1$__constructor__();
  }

  /**
   * Order matters: $$robo$init fills __robo_data__ first, so the instance already has its data
   * when the linked constructor site runs.
   */
  Editor$EditOperation$1() {
      this.$$robo$init();
      linkConstructor(this);
   }

  @Override
   public Editor.EditOperation createFromParcel(Parcel parcel) {
      // Delegates to the cached call site in cell 3 rather than calling the private body, so the
      // site's target decides what actually runs.
      return linkCreateFromParcel(this, parcel);
   }

  @Override
   public Editor.EditOperation createFromParcel(Parcel parcel, ClassLoader classLoader) {
      return linkCreateFromParcelWithLoader(this, parcel, classLoader);
   }

  @Override
   public Editor.EditOperation[] newArray(int i) {
      return linkNewArray(this, i);
   }

   /**
    * Only stores when the field is still null, so the first non-null result is kept; if
    * linkInitializing returns null, the next call tries again.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = linkInitializing(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links the constructor site on first use, caching it in cell 0, then invokes its target with
    * this instance. Any LinkageError while building the site, including a cached error rethrown by
    * bootstrapHandle or constructorHandle, is stored in cell 0, so later constructions throw the
    * same error without relinking.
    */
   private static void linkConstructor(Editor$EditOperation$1 self) {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(0);
      if (linked == null) {
            try {
               // Site arguments follow bootstrapType: lookup, name, the expected site type, the
               // target handle and the int 0; site checks the returned target against
               // constructorType, its third argument.
               linked = Editor$EditOperation$1.Linkage.keep(0, Editor$EditOperation$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
               linked = Editor$EditOperation$1.Linkage.keep(0, null, error);
            }
         }

         // invokeExact needs the call's static types to equal the target type exactly, here
         // (Editor$EditOperation$1)void.
         try {
            ((CallSite)linked.get()).getTarget().invokeExact(self);
         } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked ones included; the throw
            // keyword only satisfies the compiler, because pass never returns.
            throw Editor$EditOperation$1.Linkage.<RuntimeException>pass(thrown);
         }
   }

   /**
    * Resolves InvokeDynamicSupport.bootstrap once into cell 1; the constructor, createFromParcel
    * and newArray sites all share this handle.
    */
   private static MethodHandle bootstrapHandle() {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(1);
      if (linked == null) {
            try {
               linked = Editor$EditOperation$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
               // A reflective failure is turned into the matching LinkageError before caching, so
               // get() can rethrow it as an unchecked error.
               linked = Editor$EditOperation$1.Linkage.keep(1, null, Editor$EditOperation$1.Linkage.failure(error));
            } catch (LinkageError error) {
               linked = Editor$EditOperation$1.Linkage.keep(1, null, error);
            }
         }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = new Class<?>[]{Editor$EditOperation$1.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle constructorHandle() {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(2);
      if (linked == null) {
            try {
               // findSpecial with this class as the special caller binds the private body without
               // virtual dispatch and adds the receiver as first parameter: noArgsType ()void
               // becomes (Editor$EditOperation$1)void, which equals constructorType, so site
               // accepts it.
               linked = Editor$EditOperation$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(Editor$EditOperation$1.class, "$$robo$$android_widget_Editor_EditOperation_1$__constructor__", noArgsType(), Editor$EditOperation$1.class), null);
            } catch (ReflectiveOperationException error) {
               linked = Editor$EditOperation$1.Linkage.keep(2, null, Editor$EditOperation$1.Linkage.failure(error));
            } catch (LinkageError error) {
               linked = Editor$EditOperation$1.Linkage.keep(2, null, error);
            }
         }

      return (MethodHandle)linked.get();
   }

   private static MethodType noArgsType() {
      Class<?>[] parameters = new Class<?>[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static Editor.EditOperation linkCreateFromParcel(Editor$EditOperation$1 self, Parcel parcel) {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Editor$EditOperation$1.Linkage.keep(3, Editor$EditOperation$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Editor$EditOperation$1.Linkage.keep(3, null, error);
         }
      }

      try {
         // The cast fixes the return type seen by invokeExact; without it the call type would
         // return Object and would not match the target's Editor.EditOperation.
         return (Editor.EditOperation)((CallSite)linked.get()).getTarget().invokeExact(self, parcel);
      } catch (Throwable thrown) {
         throw Editor$EditOperation$1.Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType createFromParcelSiteType() {
      Class<?>[] parameters = new Class<?>[]{Editor$EditOperation$1.class, Parcel.class};
      return MethodType.methodType(Editor.EditOperation.class, parameters);
   }

   private static MethodHandle createFromParcelHandle() {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(4);
      if (linked == null) {
            try {
               // Worked type: createFromParcelType (Parcel)EditOperation gains the receiver and
               // becomes (Editor$EditOperation$1, Parcel)EditOperation, equal to
               // createFromParcelSiteType.
               linked = Editor$EditOperation$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(Editor$EditOperation$1.class, "$$robo$$android_widget_Editor_EditOperation_1$createFromParcel", createFromParcelType(), Editor$EditOperation$1.class), null);
            } catch (ReflectiveOperationException error) {
               linked = Editor$EditOperation$1.Linkage.keep(4, null, Editor$EditOperation$1.Linkage.failure(error));
            } catch (LinkageError error) {
               linked = Editor$EditOperation$1.Linkage.keep(4, null, error);
            }
         }

      return (MethodHandle)linked.get();
   }

   private static MethodType createFromParcelType() {
      Class<?>[] parameters = new Class<?>[]{Parcel.class};
      return MethodType.methodType(Editor.EditOperation.class, parameters);
   }

   /**
    * Same pattern as linkCreateFromParcel, but through cell 5 with the class loader passed to the
    * target as a third argument.
    */
   private static Editor.EditOperation linkCreateFromParcelWithLoader(Editor$EditOperation$1 self, Parcel parcel, ClassLoader classLoader) {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Editor$EditOperation$1.Linkage.keep(5, Editor$EditOperation$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelWithLoaderSiteType(), createFromParcelWithLoaderHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Editor$EditOperation$1.Linkage.keep(5, null, error);
         }
      }

      try {
         return (Editor.EditOperation)((CallSite)linked.get()).getTarget().invokeExact(self, parcel, classLoader);
      } catch (Throwable thrown) {
         throw Editor$EditOperation$1.Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType createFromParcelWithLoaderSiteType() {
      Class<?>[] parameters = new Class<?>[]{Editor$EditOperation$1.class, Parcel.class, ClassLoader.class};
      return MethodType.methodType(Editor.EditOperation.class, parameters);
   }

   private static MethodHandle createFromParcelWithLoaderHandle() {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(6);
      if (linked == null) {
            try {
               // Looks up the same method name as cell 4; the two-parameter MethodType selects the
               // loader overload.
               linked = Editor$EditOperation$1.Linkage.keep(6, MethodHandles.lookup().findSpecial(Editor$EditOperation$1.class, "$$robo$$android_widget_Editor_EditOperation_1$createFromParcel", createFromParcelWithLoaderType(), Editor$EditOperation$1.class), null);
            } catch (ReflectiveOperationException error) {
               linked = Editor$EditOperation$1.Linkage.keep(6, null, Editor$EditOperation$1.Linkage.failure(error));
            } catch (LinkageError error) {
               linked = Editor$EditOperation$1.Linkage.keep(6, null, error);
            }
         }

      return (MethodHandle)linked.get();
   }

   private static MethodType createFromParcelWithLoaderType() {
      Class<?>[] parameters = new Class<?>[]{Parcel.class, ClassLoader.class};
      return MethodType.methodType(Editor.EditOperation.class, parameters);
   }

   /**
    * Cell 7; the int size stays a primitive all the way to the target, matching Integer.TYPE in
    * newArraySiteType.
    */
   private static Editor.EditOperation[] linkNewArray(Editor$EditOperation$1 self, int i) {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Editor$EditOperation$1.Linkage.keep(7, Editor$EditOperation$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Editor$EditOperation$1.Linkage.keep(7, null, error);
         }
      }

      try {
         return (Editor.EditOperation[])((CallSite)linked.get()).getTarget().invokeExact(self, i);
      } catch (Throwable thrown) {
         throw Editor$EditOperation$1.Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType newArraySiteType() {
      Class<?>[] parameters = new Class<?>[]{Editor$EditOperation$1.class, Integer.TYPE};
      return MethodType.methodType(Editor.EditOperation[].class, parameters);
   }

   private static MethodHandle newArrayHandle() {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(8);
      if (linked == null) {
            try {
               linked = Editor$EditOperation$1.Linkage.keep(8, MethodHandles.lookup().findSpecial(Editor$EditOperation$1.class, "$$robo$$android_widget_Editor_EditOperation_1$newArray", newArrayType(), Editor$EditOperation$1.class), null);
            } catch (ReflectiveOperationException error) {
               linked = Editor$EditOperation$1.Linkage.keep(8, null, Editor$EditOperation$1.Linkage.failure(error));
            } catch (LinkageError error) {
               linked = Editor$EditOperation$1.Linkage.keep(8, null, error);
            }
         }

      return (MethodHandle)linked.get();
   }

   private static MethodType newArrayType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE};
      return MethodType.methodType(Editor.EditOperation[].class, parameters);
   }

   /**
    * Links through the separate bootstrapInit handle in cell 10, with only lookup, name and type
    * as arguments and no target handle, and returns whatever the target yields for this instance.
    */
   private static Object linkInitializing(Editor$EditOperation$1 self) {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(9);
      if (linked == null) {
            try {
               linked = Editor$EditOperation$1.Linkage.keep(9, Editor$EditOperation$1.Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
               linked = Editor$EditOperation$1.Linkage.keep(9, null, error);
            }
         }

         try {
            // The (Object) cast keeps the invokeExact return type equal to initializingType's
            // Object.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
         } catch (Throwable thrown) {
            throw Editor$EditOperation$1.Linkage.<RuntimeException>pass(thrown);
         }
   }

   private static MethodHandle initializingBootstrapHandle() {
      Editor$EditOperation$1.Linkage linked = Editor$EditOperation$1.Linkage.cells.get(10);
      if (linked == null) {
            try {
               linked = Editor$EditOperation$1.Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
               linked = Editor$EditOperation$1.Linkage.keep(10, null, Editor$EditOperation$1.Linkage.failure(error));
            } catch (LinkageError error) {
               linked = Editor$EditOperation$1.Linkage.keep(10, null, error);
            }
         }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInitType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initializingType() {
      Class<?>[] parameters = new Class<?>[]{Editor$EditOperation$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked call site or handle, or the error hit while linking it, once per cell.
   private static final class Linkage {
      /**
       * Eleven slots, indices 0 to 10, one per cached site or handle above; a slot holds null
       * until its first link attempt.
       */
      static final AtomicReferenceArray<Editor$EditOperation$1.Linkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only fills an empty slot, and the method returns what the slot holds
       * afterwards, so when two threads link at once both use the first stored entry and the other
       * is dropped.
       */
      static Editor$EditOperation$1.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Editor$EditOperation$1.Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on every call, so a slot that failed once never retries
       * linking.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with args, whose index 2 is the expected MethodType. Example: for the
       * constructor site args[2] is (Editor$EditOperation$1)void, and a CallSite whose target has
       * another type raises WrongMethodTypeException, wrapped below.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors, including LinkageErrors from the bootstrap, pass through unwrapped; the
            // callers catch LinkageError to cache them.
            throw error;
         } catch (Throwable thrown) {
            // Everything else, such as the ClassCastException or WrongMethodTypeException raised
            // above, becomes a BootstrapMethodError, which is a LinkageError and so gets cached by
            // the caller.
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * If the reflective exception wraps a LinkageError, that error is returned as is. Otherwise
       * the default IncompatibleClassChangeError is replaced by the closer subtype; for example a
       * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
       * exception.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      // Rethrows any throwable without the compiler requiring it to be declared.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         // The cast to T is unchecked and erased, so any throwable, checked or not, leaves here
         // unchanged.
         throw (T) t;
      }
   }
}
