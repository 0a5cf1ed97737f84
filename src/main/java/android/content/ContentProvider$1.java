/*
 * Runs a ContentProvider.PipeDataWriter as AsyncTask background work. writeDataToPipe receives the
 * descriptor fds[1] together with the uri, MIME type, options and args stored at construction, and
 * that descriptor is closed afterwards. The seven-argument constructor stores its values in fields
 * first, then fills __robo_data__ through the initializing site and runs the constructor site.
 * doInBackground likewise goes through a lazily linked site whose target handle points to the
 * private $$robo$$ body. The nested Linkage class holds seven linked handles, sites or errors,
 * shared by all instances.
 */
package android.content;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Only doInBackground is overridden; scheduling, threading and result delivery come from
 * AsyncTask.
 */
public class ContentProvider$1 extends AsyncTask<Object, Object, Object> implements ShadowedObject {
   /**
    * Empty constructor body reached through the constructor site; the fields are already assigned
    * by then.
    */
   private void $$robo$$android_content_ContentProvider_1$__constructor__(ContentProvider provider, ContentProvider.PipeDataWriter writer, ParcelFileDescriptor[] descriptors, Uri uri, String mimeType, Bundle opts, Object args) {
   }

   /**
    * params is ignored and the result is always null. An IOException from closing fds[1] is logged
    * as a warning under the tag ContentProvider and not rethrown.
    */
   private final Object $$robo$$android_content_ContentProvider_1$doInBackground(Object... params) {
      this.func.writeDataToPipe(this.fds[1], this.uri, this.mimeType, this.opts, this.args);

      try {
         this.fds[1].close();
      } catch (IOException e) {
         Log.w("ContentProvider", "Failure closing pipe", e);
      }

      return null;
   }

   public transient Object __robo_data__;
   /**
    * Values captured by the seven-argument constructor; doInBackground reads every one of them
    * except contentProvider.
    */
   ContentProvider contentProvider;
   ContentProvider.PipeDataWriter func;
   /**
    * Only index 1 is used, so the array needs at least two elements or doInBackground throws
    * ArrayIndexOutOfBoundsException.
    */
   ParcelFileDescriptor[] fds;
   Uri uri;
   String mimeType;
   Bundle opts;
   Object args;

   private void __constructor__(ContentProvider provider, ContentProvider.PipeDataWriter writer, ParcelFileDescriptor[] descriptors, Uri uri, String mimeType, Bundle opts, Object args) {
      this.$$robo$$android_content_ContentProvider_1$__constructor__(provider, writer, descriptors, uri, mimeType, opts, args);
   }

   ContentProvider$1(ContentProvider provider, ContentProvider.PipeDataWriter writer, ParcelFileDescriptor[] descriptors, Uri uri, String mimeType, Bundle opts, Object args) {
      // Fields are assigned before $$robo$init and the constructor site, so they are in place when
      // either target runs.
      this.contentProvider = provider;
      this.func = writer;
      this.fds = descriptors;
      this.uri = uri;
      this.mimeType = mimeType;
      this.opts = opts;
      this.args = args;
      this.$$robo$init();
      __constructor__(this, provider, writer, descriptors, uri, mimeType, opts, args);
   }

   @Override
   protected Object doInBackground(Object... params) {
      // The varargs array reaches the target as the same Object[].
      return doInBackground(this, params);
   }

   public ContentProvider$1() {
      // Sets up __robo_data__ only and does not run the constructor site, so every field stays
      // null.
      this.$$robo$init();
   }

   @Override
   protected void $$robo$init() {
      // Repeated calls keep the first non-null value instead of linking and initializing again.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = initializing(this);
      }

   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   // Calls into the instrumented constructor through a lazily linked call site.
   private static void __constructor__(ContentProvider$1 target, ContentProvider provider, ContentProvider.PipeDataWriter writer, ParcelFileDescriptor[] descriptors, Uri uri, String mimeType, Bundle opts, Object args) {
      // Cell 0 holds the constructor site; only the first entry stored by keep survives a race.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructor(), constructorHandle(), 0), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(0, null, e);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target, provider, writer, descriptors, uri, mimeType, opts, args);
      } catch (Throwable e) {
         // Rethrows the original Throwable unchanged; pass never returns.
         throw (RuntimeException)Linkage.pass(e);
      }
   }

   private static java.lang.invoke.MethodHandle bootstrap() {
      // Cell 1, shared by the constructor and doInBackground site helpers; reflective failures are
      // cached as LinkageErrors.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
            "bootstrap",
            bootstrapType()),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(1, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType bootstrapType() {
      // Order follows the arguments that Linkage.site passes: lookup, name, site type, target
      // handle, int.
      Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, args);
   }

   private static java.lang.invoke.MethodType constructor() {
      // Receiver first, then the seven constructor parameters, returning void.
      Class<?>[] args = new Class[]{ContentProvider$1.class, ContentProvider.class, ContentProvider.PipeDataWriter.class,
         ParcelFileDescriptor[].class, Uri.class, String.class, Bundle.class, Object.class};
      return MethodType.methodType(Void.TYPE, args);
   }

   /**
    * Cell 2; findSpecial prepends the receiver to handlerType's seven parameters, giving exactly
    * the type from constructor().
    */
   private static java.lang.invoke.MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(ContentProvider$1.class,
            "$$robo$$android_content_ContentProvider_1$__constructor__",
            handlerType(),
            ContentProvider$1.class),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(2, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(2, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType handlerType() {
      // Parameter types of the private constructor body, without the receiver.
      Class<?>[] args = new Class[]{ContentProvider.class, ContentProvider.PipeDataWriter.class,
         ParcelFileDescriptor[].class, Uri.class, String.class, Bundle.class, Object.class};
      return MethodType.methodType(Void.TYPE, args);
   }

   private static Object doInBackground(ContentProvider$1 target, Object[] params) {
      // Cells 3 and 4 hold this site and its target handle.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "doInBackground", doInBackground(), doInBackgroundHandle(), 0), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(3, null, e);
         }
      }

      try {
         // No cast is needed, because the site's return type is already Object.
         return ((CallSite)linked.get()).getTarget().invokeExact(target, params);
      } catch (Throwable e) {
         throw (RuntimeException)Linkage.pass(e);
      }
   }

   private static java.lang.invoke.MethodType doInBackground() {
      // A varargs parameter appears as a plain Object[] in the method type.
      Class<?>[] args = new Class[]{ContentProvider$1.class, Object[].class};
      return MethodType.methodType(Object.class, args);
   }

   private static java.lang.invoke.MethodHandle doInBackgroundHandle() {
      // With the prepended receiver, (Object[])Object becomes (ContentProvider$1, Object[])Object.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(ContentProvider$1.class,
            "$$robo$$android_content_ContentProvider_1$doInBackground",
            varargsMethodType(),
            ContentProvider$1.class),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(4, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(4, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType varargsMethodType() {
      Class<?>[] args = new Class[]{Object[].class};
      return MethodType.methodType(Object.class, args);
   }

   private static Object initializing(ContentProvider$1 target) {
      // Cell 5; bootstrapInit gets no target handle, and the returned Object becomes
      // __robo_data__.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initializing()), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(5, null, e);
         }
      }

      try {
         return ((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable e) {
         throw (RuntimeException)Linkage.pass(e);
      }
   }

   private static java.lang.invoke.MethodHandle bootstrapInit() {
      // Cell 6, looked up with the three-argument signature from initializingType.
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
            "bootstrapInit",
            initializingType()),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(6, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(6, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType initializingType() {
      Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, args);
   }

   private static java.lang.invoke.MethodType initializing() {
      // Site type (ContentProvider$1)Object.
      Class<?>[] args = new Class[]{ContentProvider$1.class};
      return MethodType.methodType(Object.class, args);
   }

   // Caches each linked call site or method handle, or the error raised while linking it.
   private static final class Linkage {
      /**
       * Seven cells: 0, 3 and 5 hold sites, 1 and 6 hold bootstrap handles, and 2 and 4 hold
       * target handles.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError throwable) {
         this.value = value;
         this.error = throwable;
      }

      static Linkage keep(int cell, Object value, LinkageError throwable) {
         // compareAndSet fills only an empty cell, and the read-back returns whichever entry won.
         cells.compareAndSet(cell, null, new Linkage(value, throwable));
         return cells.get(cell);
      }

      public Object get() {
         // A stored error is rethrown on each access instead of relinking.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Returns the bootstrap's CallSite only if its target type equals arguments[2]; any
       * non-Error failure is wrapped in BootstrapMethodError, which callers cache as a
       * LinkageError.
       */
      static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
         try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return site;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Converts the bootstrap result to the class in arguments[2] through an identity handle; it
       * requires a bootstrap whose first of at least two parameters is Lookup.
       */
      static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Reuses a LinkageError cause, and otherwise picks IllegalAccessError, NoSuchMethodError,
       * NoSuchFieldError or IncompatibleClassChangeError by exception kind, with the cause or the
       * exception itself attached.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         LinkageError error;
         if (exception.getCause() instanceof LinkageError) {
            error = (LinkageError)exception.getCause();
         } else {
            error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
         }

         return error;
      }

      /**
       * The unchecked cast lets a checked Throwable escape callers that do not declare it.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         throw (T) exception;
      }
   }
}
