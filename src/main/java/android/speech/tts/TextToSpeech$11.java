/*
 * Implements a TextToSpeech action that asks a text-to-speech service for its voices and returns
 * the distinct locales they use, or an empty set when the service reports no list. The public run
 * and the one-argument constructor do not execute their bodies directly. Each forwards through a
 * call site built by InvokeDynamicSupport.bootstrap, whose target is the matching private $$robo$$
 * method. Every constructor first calls $$robo$init, which fetches the instance's shadow data
 * through a call site from bootstrapInit. Call sites and handles are linked on first use and
 * cached per class in Linkage.cells, so later calls skip the lookup and a failed link is rethrown
 * each time.
 */
package android.speech.tts;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$11 implements TextToSpeech.Action<Set<Locale>>, ShadowedObject
{
      /**
       * Adds the locale of each listed voice to a HashSet, so voices sharing a locale appear once;
       * for example, voices in en_US, en_US and fr_FR give {en_US, fr_FR}. A RemoteException from
       * getVoices propagates to the caller unchanged.
       */
      private final Set<Locale> $$robo$$android_speech_tts_TextToSpeech_11$run(ITextToSpeechService service) throws RemoteException
      {
        List<Voice> voices;
        HashSet<Locale> locales;
        Iterator<Voice> iterator;

        voices = service.getVoices();
        // A null list from the service yields an empty set rather than null, so callers can
        // iterate the result without checking.
        if ( voices == null ) {

            return new HashSet<Locale>();
        }
        locales = new HashSet<Locale>();
        iterator = voices.iterator();
        while ( iterator.hasNext() ) {
            locales.add(iterator.next().getLocale());
        }

        return locales;
      }

      /**
       * Set only by the one-argument constructor, before any linking; the public no-argument
       * constructor leaves it null.
       */
      TextToSpeech owner;
      /**
       * Filled once by $$robo$init and returned by $$robo$getData; being transient, it is left out
       * of Java serialization.
       */
      public transient Object __robo_data__;

      /**
       * Target of the constructor call site reached from linkConstructor; its body is empty, so
       * constructing sets nothing beyond owner and the shadow data.
       */
      private void $$robo$$android_speech_tts_TextToSpeech_11$__constructor__(TextToSpeech speech) {}

      private void __constructor__(TextToSpeech speech){
          $$robo$$android_speech_tts_TextToSpeech_11$__constructor__(speech);}
      /**
       * The order matters: owner is assigned first, $$robo$init then creates the shadow data, and
       * only afterwards is the constructor call site invoked on the already initialized instance.
       */
      TextToSpeech$11(TextToSpeech speech) {
          owner = speech;
          $$robo$init();
          linkConstructor(this, speech);}


      @Override
      public Set<Locale> run(ITextToSpeechService service) throws RemoteException{

              // Reaches $$robo$$android_speech_tts_TextToSpeech_11$run only through the call site
              // target that InvokeDynamicSupport supplies, never by a direct call.
              return linkRun(this, service);}

      public TextToSpeech$11() {
           $$robo$init();
      }
      protected void $$robo$init() {
          // The null check makes this idempotent: the data is fetched once per instance even when
          // several constructors or callers run it.
          if (__robo_data__ == null) { __robo_data__ = linkInitializing(this); }
      }
      public Object $$robo$getData() { return __robo_data__; }

      // Dispatches the constructor through a lazily bootstrapped call site.
      private static void linkConstructor(TextToSpeech$11 receiver, TextToSpeech speech) {
          // Slot 0 holds the constructor call site; a null cell means it has not yet been linked
          // in this class.
          Linkage linked = Linkage.cells.get(0);
          if (linked == null) {
              try {
                  // The bootstrap receives the lookup, the name, the expected type, the private
                  // handle and 0, matching the five parameters of bootstrapType.
                  linked = Linkage.keep(0,
                          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                          null);
              } catch (LinkageError error) {
                  // A LinkageError from bootstrapping is stored rather than thrown here, so this
                  // call and every later one rethrows it through get().
                  linked = Linkage.keep(0, null, error);
              }
          }
          try {
              ((CallSite) linked.get()).getTarget().invokeExact(receiver, speech);
          } catch (Throwable thrown) {
              // pass rethrows any Throwable from the target unwrapped, including checked ones,
              // without this method declaring them.
              throw Linkage.pass(thrown);
          }
      }

          private static MethodHandle bootstrapHandle() {
              // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which both the
              // constructor and the run call sites use.
              Linkage linked = Linkage.cells.get(1);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(1,
                              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                  } catch (ReflectiveOperationException error) {
                      // failure converts a lookup exception into the matching LinkageError, so
                      // every cached failure has one type.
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
          		TextToSpeech$11.class,
          		TextToSpeech.class
          	});
          }

          private static MethodHandle constructorHandle() {
              // findSpecial prepends the receiver, so the (TextToSpeech)void handle type becomes
              // (TextToSpeech$11, TextToSpeech)void, equal to constructorType as site requires.
              Linkage linked = Linkage.cells.get(2);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(2,
                              MethodHandles.lookup().findSpecial(TextToSpeech$11.class,
                              "$$robo$$android_speech_tts_TextToSpeech_11$__constructor__", constructorHandleType(), TextToSpeech$11.class),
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
      private static Set linkRun(TextToSpeech$11 receiver, ITextToSpeechService service) {
          // Slot 3 caches the run call site; slot 4 caches its target handle.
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
              // The (Set) cast makes the invokeExact call type (TextToSpeech$11,
              // ITextToSpeechService)Set, which must equal runType exactly or the call fails with
              // WrongMethodTypeException.
              return (Set) ((CallSite) linked.get()).getTarget().invokeExact(receiver, service);
          } catch (Throwable thrown) {
              throw Linkage.pass(thrown);
          }
      }

          private static MethodType runType() {
          	return MethodType.methodType(Set.class, new Class<?>[] {
          		TextToSpeech$11.class,
          		ITextToSpeechService.class
          	});
          }

          private static MethodHandle runHandle() {
              Linkage linked = Linkage.cells.get(4);
              if (linked == null) {
                  try {
                      linked = Linkage.keep(4,
                              MethodHandles.lookup().findSpecial(TextToSpeech$11.class,
                              "$$robo$$android_speech_tts_TextToSpeech_11$run", runHandleType(), TextToSpeech$11.class),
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
      private static Object linkInitializing(TextToSpeech$11 receiver) {
          // Slot 5 caches the initializing call site; it uses bootstrapInit from slot 6, which
          // takes only the lookup, the name and the type.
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
              // The (Object) cast keeps the call type equal to initType, (TextToSpeech$11)Object,
              // as invokeExact demands.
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
          		TextToSpeech$11.class
          	});
          }

    // Per-slot cache of linked call sites and handles; a link failure is kept and rethrown on every use.
    private static final class Linkage {
	    /**
	     * Seven slots, indices 0 to 6, one for each call site or handle this class links.
	     */
	    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

	    final Object value;
	    final LinkageError error;

	    Linkage(Object value, LinkageError error) {
	        this.value = value;
	        this.error = error;
	    }

	    static Linkage keep(int index, Object value, LinkageError error) {
	        // compareAndSet lets only the first thread store a Linkage; the others read back the
	        // winner's, so concurrent first calls all share the same call site or error.
	        cells.compareAndSet(index, null, new Linkage(value, error));
	        return cells.get(index);
	    }

	    Object get() {
	        if (error != null) {
	            // A cached error is thrown again on every access, so a failed link is never
	            // retried.
	            throw error;
	        }
	        return value;
	    }

	    static Object site(MethodHandle handle, Object... arguments) {
	        try {
	            // invokeWithArguments spreads the array over the bootstrap's parameters.
	            Object result = handle.invokeWithArguments(arguments);
	            if (!(result instanceof CallSite)) {
	                throw new ClassCastException();
	            }
	            // arguments[2] is the requested MethodType, so this rejects a call site whose
	            // target signature differs from what the caller will pass to invokeExact.
	            if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
	                throw new WrongMethodTypeException();
	            }
	            return result;
	        } catch (Error e) {
	            // Errors such as LinkageError pass through unchanged; any other throwable is
	            // wrapped in BootstrapMethodError, so callers only need to catch LinkageError.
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
	        // A cause that is already a LinkageError is returned as it is, without wrapping.
	        if (e.getCause() instanceof LinkageError) {
	            return (LinkageError) e.getCause();
	        }
	        // Defaults to IncompatibleClassChangeError; the checks below replace it for
	        // IllegalAccessException, NoSuchMethodException and NoSuchFieldException, so a missing
	        // method yields a NoSuchMethodError with the same message.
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
	        // The cause is the exception's own cause when present, otherwise the exception itself,
	        // so the trace of the failed lookup is kept.
	        t.initCause(e.getCause() == null ? e : e.getCause());
	        return t;
	    }

	    @SuppressWarnings("unchecked")
	    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
	        // The cast to a type variable erases to Throwable, so any throwable, checked or not,
	        // escapes; the RuntimeException return type only lets callers write throw.
	        throw (T) t;
	    }
	}
}
