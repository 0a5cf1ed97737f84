/*
 * Supplies a Parcelable.Creator for SoundTrigger.KeyphraseSoundModel whose constructor,
 * createFromParcel and newArray do not run their bodies directly but through call sites linked by
 * Robolectric's InvokeDynamicSupport. Each public entry calls a static helper. On first use the
 * helper links a CallSite from a bootstrap handle plus a private handle to the matching $$robo$$
 * body, then invokes the site's target with the creator as receiver. Linked sites, handles and
 * linking errors live in nine static Linkage cells shared by every instance, and each cell keeps
 * the first result stored. A stored failure is rethrown on every later call. The constructor must
 * fill __robo_data__ through the initializing site before it runs the constructor site.
 */
package android.hardware.soundtrigger;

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

/**
 * Creator whose constructor and two Creator methods each hand off to a static call helper. The
 * work itself sits in the private $$robo$$ methods, which are reached only through the linked call
 * sites. The ShadowedObject side exposes the per-instance __robo_data__.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SoundTrigger$KeyphraseSoundModel$1
    implements Parcelable.Creator<SoundTrigger.KeyphraseSoundModel>, ShadowedObject
{

/**
 * Constructor body, empty; callConstructor reaches it through the handle in cell 2 when it invokes
 * the site in cell 0.
 */
private void $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseSoundModel_1$__constructor__() {
}

/**
 * Body of createFromParcel, reached through the handle in cell 4; it returns whatever
 * KeyphraseSoundModel.fromParcel builds from the parcel.
 */
private final android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel
$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseSoundModel_1$createFromParcel(android.os.Parcel in) {
      return SoundTrigger.KeyphraseSoundModel.fromParcel(in);
    
}

/**
 * Body of newArray, reached through cell 6. A zero size gives an empty array. A negative size
 * makes the array creation throw NegativeArraySizeException, which reaches the caller unchanged
 * through Linkage.pass.
 */
private final android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel[]
$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseSoundModel_1$newArray(int size) {
      return new SoundTrigger.KeyphraseSoundModel[size];
    
}


/**
 * Forwards to the empty constructor body; callConstructor links straight to that body rather than
 * to this method.
 */
private void __constructor__() {
  $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseSoundModel_1$__constructor__();
}

  /**
   * Order matters: $$robo$init fills __robo_data__ before callConstructor runs the constructor
   * site, so the data is set before any constructor body runs through the site.
   */
  SoundTrigger$KeyphraseSoundModel$1() {
      $$robo$init();
      callConstructor(SoundTrigger$KeyphraseSoundModel$1.this);
    }

  @Override
  public SoundTrigger.KeyphraseSoundModel createFromParcel(Parcel parcel) {
          // Passes the parcel with this creator as receiver; a linking error or an exception from
          // the body surfaces unchecked from callCreateFromParcel.
          return callCreateFromParcel(SoundTrigger$KeyphraseSoundModel$1.this, parcel);
        }

  @Override
  public SoundTrigger.KeyphraseSoundModel[] newArray(int size) {
          // Same route as createFromParcel, with the size passed to the newArray site.
          return callNewArray(SoundTrigger$KeyphraseSoundModel$1.this, size);
        }

  /**
   * Runs the initializing site only while __robo_data__ is null, so repeated calls keep the first
   * value; if the site returns null, the next call tries again.
   */
  protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = callInitializing(SoundTrigger$KeyphraseSoundModel$1.this);
      }
    }
  /**
   * Per-instance data from the initializing site, read back through $$robo$getData; being
   * transient, Java serialization skips it.
   */
  public transient Object __robo_data__;
  public Object $$robo$getData() {
      return __robo_data__;
    }

  /**
   * Cell 0 holds the constructor site. On first use it is linked from the bootstrap handle, the
   * name __constructor__, the type (creator)void, the private body handle and a trailing 0. A
   * LinkageError while linking is stored too, so Linkage.get rethrows it on this and every later
   * call instead of linking again.
   */
  private static void callConstructor(android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1 creator) {
          Linkage $linkage = Linkage.cells.get(
              0);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      0,
                      Linkage.site(
                          bootstrapHandle(),
                          MethodHandles.lookup(),
                          "__constructor__",
                          constructorType(),
                          constructorHandle(),
                          0),
                      null);
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(0, null, $keepError);
            }
          }
          // invokeExact needs the call's static type to equal the site type (creator)void exactly;
          // any Throwable, checked or not, is rethrown as is through pass.
          try {
            ((CallSite) $linkage.get())
            .getTarget().invokeExact(creator);
          } catch(Throwable $throwable) {
            throw Linkage.<RuntimeException>pass($throwable);
          }

        }

  /**
   * Cell 1 holds a static handle to InvokeDynamicSupport.bootstrap with the five-parameter type
   * from bootstrapType; all three method sites share it. A ReflectiveOperationException from
   * findStatic is turned into a LinkageError by Linkage.failure so that it can be cached in the
   * cell.
   */
  private static MethodHandle bootstrapHandle() {
          Linkage $linkage = Linkage.cells.get(
              1);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      1,
                      MethodHandles.lookup()
                          .findStatic(
                              InvokeDynamicSupport.class,
                              "bootstrap",
                              bootstrapType()),
                      null);
            } catch (ReflectiveOperationException $keepError) {
              $linkage = Linkage.keep(1, null, Linkage.failure($keepError));
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(1, null, $keepError);
            }
          }

          return (MethodHandle)$linkage.get();
        }

  /**
   * Matches the arguments handed to Linkage.site: lookup, name, site type, body handle and an int.
   */
  private static MethodType bootstrapType() {
          return MethodType.methodType(
              java.lang.invoke.CallSite.class,
              new Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.invoke.MethodHandle.class,
                int.class,
              });
        }

  /**
   * Site type for the constructor: the creator as the only argument and no result.
   */
  private static MethodType constructorType() {
          return MethodType.methodType(
              void.class,
              new Class<?>[] {
                android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class,
              });
        }

  /**
   * Cell 2: findSpecial with this class as special caller gives a non-virtual handle to the
   * private constructor body. The handle gains the receiver as its first parameter, so its type
   * becomes (creator)void, matching constructorType, which Linkage.site checks.
   */
  private static MethodHandle constructorHandle() {
          Linkage $linkage = Linkage.cells.get(
              2);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      2,
                      MethodHandles.lookup()
                          .findSpecial(
                              android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class,
                              "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseSoundModel_1$__constructor__",
                              noArgVoidType(),
                              android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class),
                      null);
            } catch (ReflectiveOperationException $keepError) {
              $linkage = Linkage.keep(2, null, Linkage.failure($keepError));
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(2, null, $keepError);
            }
          }

          return (MethodHandle)$linkage.get();
        }

  /**
   * The body's own type, before findSpecial adds the receiver.
   */
  private static MethodType noArgVoidType() {
          return MethodType.methodType(
              void.class,
              new Class<?>[] {
              });
        }

  /**
   * Cell 3 holds the createFromParcel site. It is linked like the constructor site, but with type
   * (creator, Parcel)KeyphraseSoundModel and the handle from cell 4.
   */
  private static android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel callCreateFromParcel(
        android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1 creator,
        android.os.Parcel parcel) {
          Linkage $linkage = Linkage.cells.get(
              3);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      3,
                      Linkage.site(
                          bootstrapHandle(),
                          MethodHandles.lookup(),
                          "createFromParcel",
                          createFromParcelSiteType(),
                          createFromParcelHandle(),
                          0),
                      null);
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(3, null, $keepError);
            }
          }
          try {
            // The cast on the result is part of the exact call type; without it invokeExact would
            // see an Object result and throw WrongMethodTypeException.
            return (android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel)((CallSite) $linkage.get())
            .getTarget().invokeExact(creator, parcel);
          } catch(Throwable $throwable) {
            throw Linkage.<RuntimeException>pass($throwable);
          }

        }

  private static MethodType createFromParcelSiteType() {
          return MethodType.methodType(
              android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel.class,
              new Class<?>[] {
                android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class,
                android.os.Parcel.class,
              });
        }

  /**
   * Cell 4: handle to the private createFromParcel body. Adding the receiver turns
   * createFromParcelType into createFromParcelSiteType.
   */
  private static MethodHandle createFromParcelHandle() {
          Linkage $linkage = Linkage.cells.get(
              4);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      4,
                      MethodHandles.lookup()
                          .findSpecial(
                              android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class,
                              "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseSoundModel_1$createFromParcel",
                              createFromParcelType(),
                              android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class),
                      null);
            } catch (ReflectiveOperationException $keepError) {
              $linkage = Linkage.keep(4, null, Linkage.failure($keepError));
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(4, null, $keepError);
            }
          }

          return (MethodHandle)$linkage.get();
        }

  private static MethodType createFromParcelType() {
          return MethodType.methodType(
              android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel.class,
              new Class<?>[] {
                android.os.Parcel.class,
              });
        }

  /**
   * Cell 5 holds the newArray site, built like the others with type (creator,
   * int)KeyphraseSoundModel[] and the cell 6 handle.
   */
  private static android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel[] callNewArray(
        android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1 creator, int size) {
          Linkage $linkage = Linkage.cells.get(
              5);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      5,
                      Linkage.site(
                          bootstrapHandle(),
                          MethodHandles.lookup(),
                          "newArray",
                          newArraySiteType(),
                          newArrayHandle(),
                          0),
                      null);
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(5, null, $keepError);
            }
          }
          try {
            // size goes in as a plain int and the result is cast to the array type, so the call
            // type matches newArraySiteType exactly.
            return (android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel[])((CallSite) $linkage.get())
            .getTarget().invokeExact(creator, size);
          } catch(Throwable $throwable) {
            throw Linkage.<RuntimeException>pass($throwable);
          }

        }

  private static MethodType newArraySiteType() {
          return MethodType.methodType(
              android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel[].class,
              new Class<?>[] {
                android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class,
                int.class,
              });
        }

  /**
   * Cell 6: handle to the private newArray body; its type (int)KeyphraseSoundModel[] gains the
   * receiver to match newArraySiteType.
   */
  private static MethodHandle newArrayHandle() {
          Linkage $linkage = Linkage.cells.get(
              6);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      6,
                      MethodHandles.lookup()
                          .findSpecial(
                              android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class,
                              "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseSoundModel_1$newArray",
                              newArrayType(),
                              android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class),
                      null);
            } catch (ReflectiveOperationException $keepError) {
              $linkage = Linkage.keep(6, null, Linkage.failure($keepError));
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(6, null, $keepError);
            }
          }

          return (MethodHandle)$linkage.get();
        }

  private static MethodType newArrayType() {
          return MethodType.methodType(
              android.hardware.soundtrigger.SoundTrigger.KeyphraseSoundModel[].class,
              new Class<?>[] {
                int.class,
              });
        }

  /**
   * Cell 7 holds the initializing site. Unlike the method sites, it is bootstrapped by
   * InvokeDynamicSupport.bootstrapInit with only lookup, name and type, so no body handle is
   * passed. Its target takes the creator and returns Object.
   */
  private static Object callInitializing(android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1 creator) {
          Linkage $linkage = Linkage.cells.get(
              7);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      7,
                      Linkage.site(
                          initHandle(),
                          MethodHandles.lookup(),
                          "initializing",
                          initSiteType()),
                      null);
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(7, null, $keepError);
            }
          }
          try {
            return (Object)((CallSite) $linkage.get())
            .getTarget().invokeExact(creator);
          } catch(Throwable $throwable) {
            throw Linkage.<RuntimeException>pass($throwable);
          }

        }

  /**
   * Cell 8: static handle to bootstrapInit, with lookup failures mapped and cached as for cell 1.
   */
  private static MethodHandle initHandle() {
          Linkage $linkage = Linkage.cells.get(
              8);
          if ($linkage == null) {
            try {
              $linkage =
                  Linkage.keep(
                      8,
                      MethodHandles.lookup()
                          .findStatic(
                              InvokeDynamicSupport.class,
                              "bootstrapInit",
                              bootstrapInitType()),
                      null);
            } catch (ReflectiveOperationException $keepError) {
              $linkage = Linkage.keep(8, null, Linkage.failure($keepError));
            } catch (LinkageError $keepError) {
              $linkage = Linkage.keep(8, null, $keepError);
            }
          }

          return (MethodHandle)$linkage.get();
        }

  private static MethodType bootstrapInitType() {
          return MethodType.methodType(
              java.lang.invoke.CallSite.class,
              new Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
              });
        }

  private static MethodType initSiteType() {
          return MethodType.methodType(
              Object.class,
              new Class<?>[] {
                android.hardware.soundtrigger.SoundTrigger$KeyphraseSoundModel$1.class,
              });
        }

  // Caches each linked call site or handle, or the error raised while linking it, once per cell.
  private static final class Linkage {
            /**
             * Nine slots, one for each index 0 to 8 used above. Being static, the cache is shared
             * by all instances; a null slot means the cell is not yet linked.
             */
            static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(9);
    
            /**
             * keep stores either a result with a null error, or a null value with the error, so
             * only one of the two fields matters.
             */
            final Object value;
            final LinkageError error;
    
            Linkage(Object value, LinkageError error) {
              this.value = value;
              this.error = error;
            }
    
            /**
             * compareAndSet only fills an empty slot. When two threads link the same cell at once,
             * the first stored Linkage wins and both callers get that one back; the other freshly
             * linked value is dropped.
             */
            static Linkage keep(int cell, Object value, LinkageError error) {
              cells.compareAndSet(cell, null, new Linkage(value, error));
              return cells.get(cell);
            }
    
            /**
             * Rethrows the cached error each time, so a failed link is never retried.
             */
            Object get() {
              if (error != null) {
                throw error;
              }
              return value;
            }
    
            /**
             * args are lookup, name and type, then any extra arguments, so args[2] is the site's
             * expected MethodType. The result must be a CallSite whose target type equals it
             * exactly; for createFromParcel that is (creator, Parcel)KeyphraseSoundModel. The
             * ClassCastException and WrongMethodTypeException thrown here are not Errors, so they
             * leave wrapped in BootstrapMethodError. That is a LinkageError, which the callers
             * then cache.
             */
            static Object site(MethodHandle bootstrap, Object... args) {
              try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                  throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
                }
                return result;
              } catch (Error e) {
                throw e;
              } catch (Throwable t) {
                throw new BootstrapMethodError(t);
              }
            }
    
            /**
             * Requires a bootstrap whose first of at least two parameters is a Lookup. It invokes
             * the bootstrap and passes the result through MethodHandles.identity for the class in
             * args[2], which converts it to that type or throws. As in site, Errors pass through
             * and other throwables become BootstrapMethodError.
             */
            static Object constant(MethodHandle bootstrap, Object... args) {
              try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
              } catch (Error e) {
                throw e;
              } catch (Throwable t) {
                throw new BootstrapMethodError(t);
              }
            }
    
            /**
             * Turns a reflective lookup failure into a LinkageError so it can be cached. A
             * LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
             * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
             * to NoSuchFieldError, and any other to IncompatibleClassChangeError. For example, a
             * misspelled body name in findSpecial gives NoSuchMethodException and so
             * NoSuchMethodError.
             */
            static LinkageError failure(ReflectiveOperationException e) {
              if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
              }
              LinkageError error = new IncompatibleClassChangeError(e.getMessage());
              if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
              }
              if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
              }
              if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
              }
              // The new error's cause is the underlying cause when there is one, else the
              // reflective exception itself.
              error.initCause(e.getCause() == null ? e : e.getCause());
              return error;
            }
    
            // Rethrows any throwable without the compiler requiring it to be declared.
            static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
              // T is erased, so the cast does nothing at run time and t is thrown unchanged. The
              // RuntimeException return type only lets callers write throw pass(t).
              throw (T) t;
            }
          }
}
