/*
 * Implements a TextToSpeech action that returns the service's voices as a HashSet, which is empty
 * when the service gives no list. The public run and the one-argument constructor each forward
 * through a call site from InvokeDynamicSupport.bootstrap, whose target is the private $$robo$$
 * method of the same role. Before that, every constructor obtains shadow data through a separate
 * call site from bootstrapInit. Linked call sites and handles live in the static Linkage.cells
 * array. Each slot is filled once, on first use. A failed link stays cached and is rethrown on
 * each later attempt.
 */
package android.speech.tts;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Returns the set of voices reported by the service.
 */
public class TextToSpeech$12 implements TextToSpeech.Action<Set<Voice>>, ShadowedObject
{
      /**
       * Copies the list into a new HashSet, so voices equal under equals collapse to one: three
       * listed voices, two of them equal, give a set of two. Later changes to the returned set
       * leave the service's list untouched.
       */
      private final Set<Voice> $$robo$$android_speech_tts_TextToSpeech_12$run(ITextToSpeechService service) throws RemoteException
      {
        List<Voice> voices;

        voices = service.getVoices();
        // When getVoices returns null, the else branch still returns a fresh empty set, never
        // null.
        if ( voices != null ) {
            return new HashSet<Voice>(voices);
        } else {
            return new HashSet<Voice>();
        }
      }

      /**
       * Assigned only by the one-argument constructor; an instance made with the no-argument
       * constructor keeps it null.
       */
      TextToSpeech owner;
      /**
       * Holds the shadow data created by $$robo$init and exposed through $$robo$getData; transient
       * keeps it out of serialized form.
       */
      public transient Object __robo_data__;

      /**
       * Empty target of the constructor call site, so invoking it changes no state.
       */
      private void $$robo$$android_speech_tts_TextToSpeech_12$__constructor__(TextToSpeech speech) {}

      private void __constructor__(TextToSpeech speech){
          $$robo$$android_speech_tts_TextToSpeech_12$__constructor__(speech);}
      /**
       * owner is set before $$robo$init, and linking the constructor call site comes last, once
       * the shadow data exists.
       */
      TextToSpeech$12(TextToSpeech speech) {
          owner = speech;
          $$robo$init();
          linkConstructor(this, speech);}


      @Override
      public Set<Voice> run(ITextToSpeechService service) throws RemoteException{

              // Forwards through linkRun; the private run body executes only as the target of the
              // linked call site.
              return linkRun(this, service);}

      public TextToSpeech$12() {
           $$robo$init();
      }
      protected void $$robo$init() {
          // The data is fetched only while the field is null, so repeated calls never replace it.
          if (__robo_data__ == null) { __robo_data__ = linkInitializing(this); }
      }
      public Object $$robo$getData() { return __robo_data__; }

      // Dispatches the constructor through a lazily bootstrapped call site.
      private static void linkConstructor(TextToSpeech$12 receiver, TextToSpeech speech) {
          // Cell 0 is null until the constructor call site has been linked.
          Linkage linked = Linkage.cells.get(0);
          if (linked == null) {
              try {
                  // site checks that the returned call site's target type equals constructorType
                  // before it is cached.
                  linked = Linkage.keep(0,
                          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                          null);
              } catch (LinkageError error) {
                  // The error is cached in cell 0, so later constructions fail the same way
                  // instead of relinking.
                  linked = Linkage.keep(0, null, error);
              }
          }
          try {
              ((CallSite) linked.get()).getTarget().invokeExact(receiver, speech);
          } catch (Throwable thrown) {
              // Any throwable from the target, including checked ones, is rethrown as it is,
              // without wrapping.
              throw Linkage.pass(thrown);
          }
      }

          private static MethodHandle bootstrapHandle() {
              // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the
              // constructor and run call sites.
              Linkage linked = Linkage.cells.get(1);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(1,
                              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                  } catch (ReflectiveOperationException error) {
                      // Reflective lookup failures are converted to a LinkageError before being
                      // cached.
                      linked = Linkage.keep(1, null, Linkage.failure(error));
                  } catch (LinkageError error) {
                      linked = Linkage.keep(1, null, error);
                  }
              }
              return (MethodHandle) linked.get();
          }

          private static MethodType bootstrapType() {
          	return MethodType.methodType(CallSite.class, new Class<?>[] {
          		MethodHandles.Lookup.class,
          		String.class,
          		MethodType.class,
          		MethodHandle.class,
          		int.class
          	});
          }

          private static MethodType constructorType() {
          	return MethodType.methodType(void.class, new Class<?>[] {
          		TextToSpeech$12.class,
          		TextToSpeech.class
          	});
          }

          private static MethodHandle constructorHandle() {
              // With TextToSpeech$12 as special caller, findSpecial binds the private method
              // without virtual dispatch and prepends the receiver to its (TextToSpeech)void type.
              Linkage linked = Linkage.cells.get(2);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(2,
                              MethodHandles.lookup().findSpecial(TextToSpeech$12.class,
                              "$$robo$$android_speech_tts_TextToSpeech_12$__constructor__", constructorHandleType(), TextToSpeech$12.class),
                              null);
                  } catch (ReflectiveOperationException error) {
                      linked = Linkage.keep(2, null, Linkage.failure(error));
                  } catch (LinkageError error) {
                      linked = Linkage.keep(2, null, error);
                  }
              }
              return (MethodHandle) linked.get();
          }

          private static MethodType constructorHandleType() {
          	return MethodType.methodType(void.class, new Class<?>[] {
          		TextToSpeech.class
          	});
          }

      // Dispatches run through a lazily bootstrapped call site.
      private static Set linkRun(TextToSpeech$12 receiver, ITextToSpeechService service) {
          // Cell 3 caches the run call site, built from the bootstrap handle in cell 1 and the
          // target handle in cell 4.
          Linkage linked = Linkage.cells.get(3);
          if (linked == null) {
              try {
                  linked = Linkage.keep(3,
                          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
              } catch (LinkageError error) {
                  linked = Linkage.keep(3, null, error);
              }
          }
          try {
              // invokeExact needs the call type (TextToSpeech$12, ITextToSpeechService)Set,
              // exactly runType, which is why the result is cast to Set.
              return (Set) ((CallSite) linked.get()).getTarget().invokeExact(receiver, service);
          } catch (Throwable thrown) {
              throw Linkage.pass(thrown);
          }
      }

          private static MethodType runType() {
          	return MethodType.methodType(Set.class, new Class<?>[] {
          		TextToSpeech$12.class,
          		ITextToSpeechService.class
          	});
          }

          private static MethodHandle runHandle() {
              Linkage linked = Linkage.cells.get(4);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(4,
                              MethodHandles.lookup().findSpecial(TextToSpeech$12.class,
                              "$$robo$$android_speech_tts_TextToSpeech_12$run", runHandleType(), TextToSpeech$12.class),
                              null);
                  } catch (ReflectiveOperationException error) {
                      linked = Linkage.keep(4, null, Linkage.failure(error));
                  } catch (LinkageError error) {
                      linked = Linkage.keep(4, null, error);
                  }
              }
              return (MethodHandle) linked.get();
          }

          private static MethodType runHandleType() {
          	return MethodType.methodType(Set.class, new Class<?>[] {
          		ITextToSpeechService.class
          	});
          }

      // Obtains the shadow data object through the "initializing" call site.
      private static Object linkInitializing(TextToSpeech$12 receiver) {
          // Cell 5 holds the initializing call site, whose bootstrap from cell 6 takes three
          // arguments and no target handle.
          Linkage linked = Linkage.cells.get(5);
          if (linked == null) {
              try {
                  linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                          null);
              } catch (LinkageError error) {
                  linked = Linkage.keep(5, null, error);
              }
          }
          try {
              // Casting to Object keeps the call type identical to initType, as invokeExact
              // requires.
              return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
          } catch (Throwable thrown) {
              throw Linkage.pass(thrown);
          }
      }

          private static MethodHandle initBootstrapHandle() {
              Linkage linked = Linkage.cells.get(6);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(6,
                              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
                  } catch (ReflectiveOperationException error) {
                      linked = Linkage.keep(6, null, Linkage.failure(error));
                  } catch (LinkageError error) {
                      linked = Linkage.keep(6, null, error);
                  }
              }
              return (MethodHandle) linked.get();
          }

          private static MethodType initBootstrapType() {
          	return MethodType.methodType(CallSite.class, new Class<?>[] {
          		MethodHandles.Lookup.class,
          		String.class,
          		MethodType.class
          	});
          }

          private static MethodType initType() {
          	return MethodType.methodType(Object.class, new Class<?>[] {
          		TextToSpeech$12.class
          	});
          }

    // Per-slot cache of linked call sites and handles; a link failure is kept and rethrown on every use.
    private static final class Linkage {
	    /**
	     * Indices 0 to 6 cover the three call sites, the two bootstrap handles and the two target
	     * handles.
	     */
	    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

	    final Object value;
	    final LinkageError error;

	    Linkage(Object value, LinkageError error) {
	        this.value = value;
	        this.error = error;
	    }

	    static Linkage keep(int index, Object value, LinkageError error) {
	        // Only the first Linkage stored for an index survives; a racing thread gets back the
	        // stored one, not its own.
	        cells.compareAndSet(index, null, new Linkage(value, error));
	        return cells.get(index);
	    }

	    Object get() {
	        if (error != null) {
	            // Rethrowing the cached error means a failed link is never attempted a second
	            // time.
	            throw error;
	        }
	        return value;
	    }

	    static Object site(MethodHandle handle, Object... arguments) {
	        try {
	            // The bootstrap is invoked with the array spread as its parameters.
	            Object result = handle.invokeWithArguments(arguments);
	            if (!(result instanceof CallSite)) {
	                throw new ClassCastException();
	            }
	            // Index 2 is the requested MethodType; a mismatch would make the later invokeExact
	            // fail, so it is rejected here at link time.
	            if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
	                throw new WrongMethodTypeException();
	            }
	            return result;
	        } catch (Error e) {
	            // Errors are rethrown untouched; other throwables become BootstrapMethodError, a
	            // LinkageError, so the callers' catch clauses cache them.
	            throw e;
	        } catch (Throwable e) {
	            throw new BootstrapMethodError(e);
	        }
	    }

	    /**
	     * Constant bootstrapper.
	     */
	    static Object constant(MethodHandle bootstrap, Object... arguments) {
	        try {
	            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
	                throw new BootstrapMethodError();
	            }
	            MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
	            return identity.invoke(bootstrap.invokeWithArguments(arguments));
	        } catch (Error e) {
	            throw e;
	        } catch (Throwable e) {
	            throw new BootstrapMethodError(e);
	        }
	    }

	    static LinkageError failure(ReflectiveOperationException e) {
	        // An existing LinkageError cause is reused directly.
	        if (e.getCause() instanceof LinkageError) {
	            return (LinkageError) e.getCause();
	        }
	        // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
	        // matching errors below; anything else stays an IncompatibleClassChangeError.
	        LinkageError t = new IncompatibleClassChangeError(e.getMessage());
	        if (e instanceof IllegalAccessException) {
	            t = new IllegalAccessError(e.getMessage());
	        }
	        if (e instanceof NoSuchMethodException) {
	            t = new NoSuchMethodError(e.getMessage());
	        }
	        if (e instanceof NoSuchFieldException) {
	            t = new NoSuchFieldError(e.getMessage());
	        }
	        // The new error's cause is set to the exception's cause if present, otherwise to the
	        // exception itself.
	        t.initCause(e.getCause() == null ? e : e.getCause());
	        return t;
	    }

	    @SuppressWarnings("unchecked")
	    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
	        // Erasure turns this cast into a cast to Throwable, so checked throwables pass out
	        // undeclared.
	        throw (T) t;
	    }
	}
}
