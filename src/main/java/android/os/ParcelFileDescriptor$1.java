/*
 * Watches a descriptor registered on a MessageQueue and, once it becomes readable or reports an
 * error, turns the event into a status, unregisters and closes the descriptor, and hands the
 * status to the close listener as an IOException. The constructor and onFileDescriptorEvents do
 * not run their private $$robo$$ bodies directly. They go through a CallSite that
 * InvokeDynamicSupport.bootstrap builds from a handle to that body. Linkage caches each site and
 * handle in a slot of an atomic array on first use. Construction stores the fields, fills
 * __robo_data__ through the bootstrapInit site, and then runs the constructor site.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.io.FileDescriptor;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import libcore.io.IoUtils;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. "
        + "Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ParcelFileDescriptor$1 implements MessageQueue.OnFileDescriptorEventListener,  ShadowedObject {
    
    /**
     * Queue that reports events for the descriptor; the descriptor is unregistered from it as soon
     * as a status is known.
     */
    MessageQueue queue;
    /**
     * Receives the status converted by asIOException each time an event yields a non-null status.
     */
    ParcelFileDescriptor.OnCloseListener listener;
    
    private void __constructor__(MessageQueue queue, ParcelFileDescriptor.OnCloseListener listener) {
        $$robo$$android_os_ParcelFileDescriptor_1$__constructor__(queue, listener);
    }
    /**
     * Left empty because the real constructor has already assigned queue and listener before
     * callConstructor reaches this body.
     */
    private void $$robo$$android_os_ParcelFileDescriptor_1$__constructor__(MessageQueue queue, ParcelFileDescriptor.OnCloseListener listener) {
    }
    
    
    /**
     * Dispatch goes through callOnFileDescriptorEvents, so the result is whatever the cached call
     * site's target returns. The private body below is bound through eventsHandle.
     */
    @Override public int onFileDescriptorEvents(FileDescriptor fd, int events) {
        return callOnFileDescriptorEvents(this, fd, events);
    }
    private final int $$robo$$android_os_ParcelFileDescriptor_1$onFileDescriptorEvents(FileDescriptor fd, int events) {
        
        final ParcelFileDescriptor.Status status;
        // Input is checked first, so when both EVENT_INPUT and EVENT_ERROR are set the descriptor
        // is read rather than treated as an error.
        if ((events & MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT) != 0) {
            final byte[] buf = new byte[1024];
            status = ParcelFileDescriptor.readCommStatus(fd, buf);
        } else if ((events & MessageQueue.OnFileDescriptorEventListener.EVENT_ERROR) != 0) {
            // An error without input builds a status with code -2 directly, without reading the
            // descriptor.
            status = new ParcelFileDescriptor.Status(-2);
        } else {
            // Neither bit set means there is nothing to report yet.
            status = null;
        }
        
        // A null status, whether from the else branch or from readCommStatus, keeps the listener
        // registered and skips closing.
        if (status != null) {
            // The descriptor is removed from the queue before it is closed, so the queue never
            // keeps watching a descriptor that is already closed.
            queue.removeOnFileDescriptorEventListener(fd);
            
            IoUtils.closeQuietly(fd);
            listener.onClose(status.asIOException());
            // Returning 0 asks the queue for no more events; returning EVENT_INPUT keeps listening
            // for input.
            return 0;
        } else {
            return MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT;
        }
    }
    
    /**
     * The fields are set before $$robo$init and callConstructor run, so the call site already sees
     * a fully assigned instance.
     */
    ParcelFileDescriptor$1(MessageQueue queue, ParcelFileDescriptor.OnCloseListener listener) {
        this.queue = queue;
        this.listener = listener;
        $$robo$init();
        callConstructor(this, queue, listener);
    }
    
    /**
     * Only __robo_data__ is set here; queue and listener stay null, so an event handled by such an
     * instance that produces a status would fail on the null queue.
     */
    public  ParcelFileDescriptor$1() {
        $$robo$init();
    }
    
    protected void $$robo$init() {
        // The null check makes repeated calls harmless, because data is fetched through the init
        // site only once per instance.
        if (__robo_data__ == null) { __robo_data__ = callInitializing(this); }
    }
    
    public Object $$robo$getData() { return __robo_data__; }
    
    public transient Object __robo_data__;
    
    
    // Lazily links and caches the call sites and method handles used by the instrumented methods.
    private static final class Linkage {
      /**
       * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 events site, 4
       * events handle, 5 init site, 6 init bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

      static Linkage keep(int index, Object value, LinkageError error) {
        // compareAndSet lets the first writer win. Threads racing on the same slot all read back
        // the one stored entry, even if they built their own.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }

      /**
       * A cached error is rethrown on every use, so a failed link is never retried.
       */
      Object get() { if (error != null) { throw error; } return value; }

      static Object site(MethodHandle bootstrap, Object... args) {
        try {
          Object result = bootstrap.invokeWithArguments(args);
          if (!(result instanceof CallSite)) { throw new ClassCastException(); }
          // args[2] is the MethodType passed after the lookup and name. For the events site it is
          // (ParcelFileDescriptor$1, FileDescriptor, int)int, and the site's target must match it
          // exactly.
          if (!((CallSite) result).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return result;
        } catch (Error caught) {
          throw caught;
        } catch (Throwable caught) {
          throw new BootstrapMethodError(caught);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error caught) {
          throw caught;
        } catch (Throwable caught) {
          throw new BootstrapMethodError(caught);
        }
      }

      /**
       * Maps a reflective exception to the matching LinkageError. For example,
       * NoSuchMethodException becomes NoSuchMethodError, and any unlisted kind becomes
       * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException caught) {
        if (caught.getCause() instanceof LinkageError) { return (LinkageError) caught.getCause(); }

        LinkageError translated = new IncompatibleClassChangeError(caught.getMessage());

        if (caught instanceof IllegalAccessException) {
          translated = new IllegalAccessError(caught.getMessage());
        }
        if (caught instanceof NoSuchMethodException) {
          translated = new NoSuchMethodError(caught.getMessage());
        }
        if (caught instanceof NoSuchFieldException) {
          translated = new NoSuchFieldError(caught.getMessage());
        }

        translated.initCause(caught.getCause() == null ? caught : caught.getCause());
        return translated;
      }

      /**
       * The unchecked generic cast rethrows any Throwable, checked ones included, without
       * wrapping. The RuntimeException return type only lets callers write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable caught) throws T { throw (T) caught; }
    }
    
    private static void callConstructor(ParcelFileDescriptor$1 self, MessageQueue queue, ParcelFileDescriptor.OnCloseListener listener) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          // A LinkageError from bootstrapping is cached in slot 0 in place of the site, so later
          // constructions fail the same way.
          try { linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
        }
        // invokeExact needs the static argument and return types to equal constructorType exactly:
        // (ParcelFileDescriptor$1, MessageQueue, OnCloseListener)void.
        try { ((CallSite) linkage.get()).getTarget().invokeExact(self, queue, listener); } catch (Throwable caught) { throw Linkage.<RuntimeException>pass(caught); }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
          try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(1, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() { Class<?>[] $p = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }; return MethodType.methodType(CallSite.class, $p); }
    private static MethodType constructorType() { Class<?>[] $p = {ParcelFileDescriptor$1.class, MessageQueue.class, ParcelFileDescriptor.OnCloseListener.class }; return MethodType.methodType(void.class, $p); }
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
          // findSpecial with this class as the caller binds the private constructor body for a
          // direct, non-virtual call.
          try { linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ParcelFileDescriptor$1.class, "$$robo$$android_os_ParcelFileDescriptor_1$__constructor__", robolectricConstructorType(), ParcelFileDescriptor$1.class), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(2, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(2, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType robolectricConstructorType() { Class<?>[] $p = {MessageQueue.class, ParcelFileDescriptor.OnCloseListener.class }; return MethodType.methodType(void.class, $p); }
    private static int callOnFileDescriptorEvents(ParcelFileDescriptor$1 self, FileDescriptor fd, int events) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try { linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFileDescriptorEvents", eventsSiteType(), eventsHandle(), 0), null); } catch (LinkageError error) { linkage = Linkage.keep(3, null, error); }
        }
        // The (int) cast is part of the exact invocation type; without it invokeExact would see an
        // Object return and throw WrongMethodTypeException.
        try { return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self, fd, events); } catch (Throwable caught) { throw Linkage.<RuntimeException>pass(caught); }
    }
    private static MethodType eventsSiteType() { Class<?>[] $p = {ParcelFileDescriptor$1.class, FileDescriptor.class, int.class }; return MethodType.methodType(int.class, $p); }
    private static MethodHandle eventsHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
          try { linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ParcelFileDescriptor$1.class, "$$robo$$android_os_ParcelFileDescriptor_1$onFileDescriptorEvents", robolectricEventsType(), ParcelFileDescriptor$1.class), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(4, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(4, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType robolectricEventsType() { Class<?>[] $p = {FileDescriptor.class, int.class }; return MethodType.methodType(int.class, $p); }
    private static Object callInitializing(ParcelFileDescriptor$1 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          // This site takes no handle or int argument, which matches the three-parameter
          // initBootstrapType of bootstrapInit.
          try { linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError error) { linkage = Linkage.keep(5, null, error); }
        }
        try { return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self); } catch (Throwable caught) { throw Linkage.<RuntimeException>pass(caught); }
    }
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
          try { linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException caught) { linkage = Linkage.keep(6, null, Linkage.failure(caught)); } catch (LinkageError error) { linkage = Linkage.keep(6, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType initBootstrapType() { Class<?>[] $p = {MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, $p); }
    private static MethodType initSiteType() { Class<?>[] $p = {ParcelFileDescriptor$1.class }; return MethodType.methodType(Object.class, $p); }
    
}
