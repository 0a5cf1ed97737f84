/*
 * Iterates over the chars of a String subrange [begin, end) under the java.text.CharacterIterator
 * rules, where the position may also rest on end and DONE is returned whenever it lies outside the
 * range. No public method holds logic itself. Each calls a static site helper, which on first use
 * builds a CallSite through Robolectric's InvokeDynamicSupport bootstrap, handing it a handle to
 * the private $$robo$$ method of the same name that holds the logic shown, and then invokes that
 * call site's target. Resolved handles and call sites, or the LinkageError met while resolving
 * them, are cached once in the shared Linkage$ cell array and reused by every instance.
 * Constructors run $$robo$init before their own construction step, so per-instance Robolectric
 * data exists first.
 */
package android.icu.text;

import android.icu.util.ICUCloneNotSupportedException;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.CharacterIterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A concrete implementation of a {@link CharacterIterator}. This iterator iterates over a subrange of a given
 * {@link String}.
 *
 * @see CharacterIterator
 */
@Deprecated
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class StringCharacterIterator implements CharacterIterator, ShadowedObject {

    /**
     * The characters over which this <code>StringCharacterIterator</code> iterates.
     */
    private String text;

    /**
     * The start index of the range over which this <code>StringCharacterIterator</code> iterates.
     *
     * @see #getBeginIndex
     * @see #getEndIndex
     */
    private int begin;

    /**
     * The end index of the range over which this <code>StringCharacterIterator</code> iterates.
     *
     * @see #getBeginIndex
     * @see #getEndIndex
     */
    private int end;

    /**
     * The current position in this <code>StringCharacterIterator</code>.
     *
     * @see #getIndex
     */
    private int pos;

    // Nothing to do here; the public constructor chains to the four-argument form.
    @Deprecated
    private void $$robo$$android_icu_text_StringCharacterIterator$__constructor__(String text)
    { }

    // Nothing to do here; the public constructor chains to the four-argument form.
    @Deprecated
    private void $$robo$$android_icu_text_StringCharacterIterator$__constructor__(String text, int pos)
    { }

    /**
     * Constructs an iterator over the given range of the given string, with the index set at the specified position.
     * @param text The String to be iterated over
     * @param begin Start index of the subrange to be iterated over
     * @param end End index of the subrange to be iterated over + 1
     * @param pos Initial iterator position within the subrange to be iterated over
     */
    @Deprecated
    private void $$robo$$android_icu_text_StringCharacterIterator$__constructor__(String text, int begin, int end, int pos)
    {
        // Accepted arguments satisfy 0 <= begin <= end <= text.length() and begin <= pos <= end.
        // For "hello" with begin 1 and end 4, pos may be 1 through 4, where 4 is the past-the-end
        // position; pos 5, begin 5 or end 6 throw IllegalArgumentException.
        if(text == null) throw new NullPointerException();
        this.text = text;
        if(begin < 0 || begin > end || end > text.length()) throw new IllegalArgumentException("Invalid substring range");
        if(pos < begin || pos > end) throw new IllegalArgumentException("Invalid position");
        // The three indices are assigned only after both checks pass, so a rejected call leaves
        // them unchanged, although text has already been stored by then.
        this.begin = begin;
        this.end = end;
        this.pos = pos;
    }

    /**
     * Sets the iterator to iterate over a new string.
     * @param text The new string to be iterated over
     */
    @Deprecated
    private final void $$robo$$android_icu_text_StringCharacterIterator$setText(String text)
    {
        // Any earlier subrange is discarded: the range becomes the whole new string and the
        // position its start, so "abc" gives begin 0, end 3, pos 0. A null string is rejected
        // before any field changes.
        if(text == null) throw new NullPointerException();
        this.text = text;
        begin     = 0;
        end = text.length();
        pos       = 0;
    }

    /**
     * Implements {@link CharacterIterator#first}
     */
    @Deprecated
    private final char $$robo$$android_icu_text_StringCharacterIterator$first()
    {
        // Reads through current(), so an empty range (begin == end) yields DONE instead of a char
        // outside the range. current() here is the public method, so the read goes back through
        // its own call site.
        pos = begin;
        return current();
    }

    /**
     * Implements {@link CharacterIterator#last}
     */
    @Deprecated
    private final char $$robo$$android_icu_text_StringCharacterIterator$last()
    {
        // On a non-empty range the last char sits at end - 1, e.g. range [1, 4) puts pos at 3. On
        // an empty range pos stays at end, where current() returns DONE.
        if(end != begin) {
            pos = end - 1;
        } else {
            pos = end;
        }
        return current();
    }

    /**
     * Implements {@link CharacterIterator#setIndex}
     */
    @Deprecated
    private final char $$robo$$android_icu_text_StringCharacterIterator$setIndex(int p)
    {
        // Position end is accepted, as in the constructor, and then reads as DONE; any value
        // outside [begin, end] throws without moving pos.
        if(p < begin || p > end) throw new IllegalArgumentException("Invalid index");
        pos = p;
        // current() returns text.charAt(pos) only while begin <= pos < end and DONE otherwise, so
        // it never indexes the string at end or beyond.
        return current();
    }

    /**
     * Implements {@link CharacterIterator#current}
     */
    @Deprecated
    private final char $$robo$$android_icu_text_StringCharacterIterator$current()
    { return (pos >= begin && pos < end) ? text.charAt(pos) : DONE; }

    /**
     * Implements {@link CharacterIterator#next}
     */
    @Deprecated
    private final char $$robo$$android_icu_text_StringCharacterIterator$next()
    {
        // Advances only while a char remains after pos, and otherwise parks pos at end. With end
        // 4, pos 2 moves to 3 and returns that char, while pos 3 or 4 becomes 4 and returns DONE,
        // so repeated calls at the end never run past it.
        if(pos < end - 1) {
            return text.charAt(++pos);
        } else {
            pos = end;
            return DONE;
        }
    }

    /**
     * Implements {@link CharacterIterator#previous}
     */
    @Deprecated
    private final char $$robo$$android_icu_text_StringCharacterIterator$previous()
    {
        // At begin, pos stays put and DONE is returned. From the past-the-end position the first
        // step lands on end - 1: with range [1, 4) and pos 4 it returns the char at index 3, so
        // next() to the end and then previous() walks back over the same chars.
        if(pos > begin) {
            return text.charAt(--pos);
        } else {
            return DONE;
        }
    }

    /**
     * Implements {@link CharacterIterator#getBeginIndex}
     */
    @Deprecated
    private final int $$robo$$android_icu_text_StringCharacterIterator$getBeginIndex()
    { return begin; }

    /**
     * Implements {@link CharacterIterator#getEndIndex}
     */
    @Deprecated
    private final int $$robo$$android_icu_text_StringCharacterIterator$getEndIndex()
    { return end; }

    /**
     * Implements {@link CharacterIterator#getIndex}
     */
    @Deprecated
    private final int $$robo$$android_icu_text_StringCharacterIterator$getIndex()
    { return pos; }

    /**
     * Compares the equality of two <code>StringCharacterIterator</code> objects.
     * @param obj the StringCharacterIterator object to be compared with.
     * @return <code>true</code> if the given StringCharacterIterator is equal to
     * the StringCharacterIterator; <code>false</code> otherwise.
     */
    @Deprecated
    private final boolean $$robo$$android_icu_text_StringCharacterIterator$equals(Object obj)
    {
        // Identity is true at once; null or any other type is false.
        if(this == obj) return true;
        if(!(obj instanceof StringCharacterIterator)) return false;
        StringCharacterIterator that = (StringCharacterIterator) obj;
        // hashCode() here is the public method on both sides, so both go through their call sites.
        // Unequal hashes reject before the string comparison; equal objects then need equal text
        // content and identical begin, end and pos.
        if(hashCode() != that.hashCode()) return false;
        if(!text.equals(that.text)) return false;
        if(pos == that.pos && begin == that.begin && end == that.end) return true;
        return false;
    }

    /**
     * Computes a hashcode for this iterator.
     */
    @Deprecated
    private final int $$robo$$android_icu_text_StringCharacterIterator$hashCode()
    {
        // Mixes the position into the hash, so moving the iterator changes it. Example: with text
        // hash h, begin 0, end 5 and pos 2, the result is h ^ 0 ^ 5 ^ 2 = h ^ 7. Iterators that
        // equals() accepts share all four inputs and therefore the hash.
        return text.hashCode() ^ pos ^ begin ^ end;
    }

    /**
     * Creates a copy of this iterator
     * @return A copy of this
     */
    @Deprecated
    private final Object $$robo$$android_icu_text_StringCharacterIterator$clone()
    {
        // Object.clone succeeds because CharacterIterator extends Cloneable. It copies every
        // field, so the copy shares the text reference and __robo_data__ value and starts at the
        // same position, then moves independently.
        try {
            StringCharacterIterator other = (StringCharacterIterator) super.clone();
            // The string referenced by this and other is immutable, so there is
            // no need to make a distinct copy
            return other;
        } catch(CloneNotSupportedException e) {
            // Turns the checked exception into ICUCloneNotSupportedException, built from the
            // original, so clone() declares no checked exception.
            throw new ICUCloneNotSupportedException(e);
        }
    }

    private void __constructor__(String text) {
      $$robo$$android_icu_text_StringCharacterIterator$__constructor__(text);
    }

    /**
     * Delegates to the two-argument form with pos 0. A null text_ throws NullPointerException from
     * text_.length() inside that chain before any range check. Afterwards $$robo$init finds the
     * data already set and skips the bootstrap, and then this form's own construction step is
     * dispatched.
     */
    public StringCharacterIterator(String text_) {
        this(text_, 0);
        // construction dispatched to $$robo$$android_icu_text_StringCharacterIterator$__constructor__(String)
        $$robo$init();
        siteConstructorString(this, text_);
    }

    private void __constructor__(String text, int pos) {
      $$robo$$android_icu_text_StringCharacterIterator$__constructor__(text, pos);
    }

    /**
     * Covers the whole string, range [0, text_.length()), with the given pos. The four-argument
     * body's checks then need 0 <= pos_ <= text_.length(), e.g. 0 to 3 for "abc".
     */
    public StringCharacterIterator(String text_, int pos_) {
        this(text_, 0, text_.length(), pos_);
        // construction dispatched to $$robo$$android_icu_text_StringCharacterIterator$__constructor__(String, int)
        $$robo$init();
        siteConstructorStringInt(this, text_, pos_);
    }

    private void __constructor__(String text, int begin, int end, int pos) {
      $$robo$$android_icu_text_StringCharacterIterator$__constructor__(text, begin, end, pos);
    }

    /**
     * Only this form calls super(); the other public constructors reach it through this(...).
     * Robolectric data is set up before the four-argument body is dispatched.
     */
    public StringCharacterIterator(String text_, int begin_, int end_, int pos_) {
        super();
        // construction dispatched to $$robo$$android_icu_text_StringCharacterIterator$__constructor__(String, int, int, int)
        $$robo$init();
        siteConstructorFull(this, text_, begin_, end_, pos_);
    }

    /**
     * Each public method below passes this and its arguments to a static site helper and returns
     * what the call site's target returns; the logic shown for it lives in the private $$robo$$
     * method of the same name.
     */
    @Deprecated
    public void setText(String text) {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$setText(java.lang.String)
        siteSetText(this, text);
    }

    /**
     * The shown body moves to begin and yields DONE on an empty range.
     */
    @Override
    @Deprecated
    public char first() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$first()
        return siteFirst(this);
    }

    /**
     * The shown body yields the char at end - 1, or DONE with pos at end on an empty range.
     */
    @Override
    @Deprecated
    public char last() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$last()
        return siteLast(this);
    }

    /**
     * The shown body accepts begin through end inclusive and throws IllegalArgumentException
     * outside it.
     */
    @Override
    @Deprecated
    public char setIndex(int p) {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$setIndex(int)
        return siteSetIndex(this, p);
    }

    /**
     * The shown body never moves the position.
     */
    @Override
    @Deprecated
    public char current() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$current()
        return siteCurrent(this);
    }

    /**
     * The shown body leaves pos at end once the range is exhausted.
     */
    @Override
    @Deprecated
    public char next() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$next()
        return siteNext(this);
    }

    /**
     * The shown body does not move below begin.
     */
    @Override
    @Deprecated
    public char previous() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$previous()
        return sitePrevious(this);
    }

    @Override
    @Deprecated
    public int getBeginIndex() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$getBeginIndex()
        return siteGetBeginIndex(this);
    }

    @Override
    @Deprecated
    public int getEndIndex() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$getEndIndex()
        return siteGetEndIndex(this);
    }

    @Override
    @Deprecated
    public int getIndex() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$getIndex()
        return siteGetIndex(this);
    }

    /**
     * Agrees with hashCode(): equality needs the same text and indices, which also fixes the hash.
     */
    @Override
    @Deprecated
    public boolean equals(Object obj) {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$equals(java.lang.Object)
        return siteEquals(this, obj);
    }

    /**
     * Depends on the current position, so an iterator used as a hash key changes bucket when it
     * moves.
     */
    @Override
    @Deprecated
    public int hashCode() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$hashCode()
        return siteHashCode(this);
    }

    /**
     * The copy shares the immutable text, so copying is cheap whatever the string length.
     */
    @Override
    @Deprecated
    public Object clone() {
        // dispatched to $$robo$$android_icu_text_StringCharacterIterator$clone()
        return siteClone(this);
    }

    /**
     * Sets up only the Robolectric data: text stays null and begin, end and pos stay 0 until
     * setText is called. In that state current() returns DONE, because pos 0 is not below end 0.
     */
    public StringCharacterIterator() {
        $$robo$init();
    }

  /**
   * Per-instance data returned by the initializing call site. Being transient, it is left out of
   * Java serialization, while clone() copies the reference.
   */
  public transient Object __robo_data__;

  /**
   * Every constructor calls this, and in chained construction later calls see the field already
   * set and skip the bootstrap. A null result would let the next call try again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  /**
   * Null if $$robo$init has not run or its call site returned null.
   */
  public Object $$robo$getData() {
      return __robo_data__;
  }

  // Implementation for __constructor__(Ljava/lang/String;)V dispatched to $$robo$$android_icu_text_StringCharacterIterator$__constructor__
  private static void siteConstructorString(StringCharacterIterator self, String text) {
    // Cell 0 caches this constructor step's call site. On first use it is built from the shared
    // bootstrap handle, the lookup, the name __constructor__, the expected type
    // (StringCharacterIterator, String)void, the handle to the private body and a trailing 0. A
    // LinkageError during creation is stored in the same cell, so every later call rethrows it
    // instead of retrying.
    Linkage$ $linkage = Linkage$.cells.get(0);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            0,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                selfStringVoidType(),
                constructorStringHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(0, null, $ex);
      }
    }
    // invokeExact needs the static argument types (StringCharacterIterator, String) and void
    // result to match the site's type exactly. Anything the target throws, checked exceptions
    // included, is rethrown unchanged through pass.
    try {
      ((CallSite) $linkage.get()).getTarget().invokeExact(self, text);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Every site except the initializing one uses this bootstrap. A missing or inaccessible
   * InvokeDynamicSupport.bootstrap becomes a LinkageError through failure and stays in cell 1.
   * Because get() rethrows it inside a caller's site construction, that caller's catch stores it
   * in its own cell too.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage$ $linkage = Linkage$.cells.get(1);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            1,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(1, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(1, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * The signature findStatic must find: (Lookup, String, MethodType, MethodHandle, int) returning
   * CallSite, the same order in which the site helpers pass lookup, name, type, handle and 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] $params = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, $params);
  }

  /**
   * Call-site type for operations taking one String, with the receiver first. It serves both the
   * one-argument constructor step and setText.
   */
  private static MethodType selfStringVoidType() {
    Class<?>[] $params = {StringCharacterIterator.class, String.class};
    return MethodType.methodType(void.class, $params);
  }

  /**
   * findSpecial with this class as special caller binds the private body directly, with no virtual
   * dispatch, and prepends the receiver. The (String)void type looked up here therefore yields a
   * (StringCharacterIterator, String)void handle, which is what the site expects. Cell 2 caches it
   * or the failure.
   */
  private static MethodHandle constructorStringHandle() {
    Linkage$ $linkage = Linkage$.cells.get(2);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            2,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$__constructor__",
                    stringVoidType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(2, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(2, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * The private body's type without its receiver, which is how findSpecial expects it.
   */
  private static MethodType stringVoidType() {
    Class<?>[] $params = {String.class};
    return MethodType.methodType(void.class, $params);
  }

  // Implementation for __constructor__(Ljava/lang/String;I)V dispatched to $$robo$$android_icu_text_StringCharacterIterator$__constructor__
  private static void siteConstructorStringInt(StringCharacterIterator self, String text, int pos) {
    // Same scheme as the one-argument step, with cell 3 for the call site and cell 4 for the
    // handle to the (String, int) body.
    Linkage$ $linkage = Linkage$.cells.get(3);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            3,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                selfStringIntVoidType(),
                constructorStringIntHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(3, null, $ex);
      }
    }
    // pos stays a primitive int so the invokeExact descriptor is (StringCharacterIterator, String,
    // int)void, matching the site; boxing it would give a different descriptor and fail.
    try {
      ((CallSite) $linkage.get()).getTarget().invokeExact(self, text, pos);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Receiver, text and position, returning void.
   */
  private static MethodType selfStringIntVoidType() {
    Class<?>[] $params = {StringCharacterIterator.class, String.class, int.class};
    return MethodType.methodType(void.class, $params);
  }

  /**
   * Resolves the (String, int) overload: the type given, not just the name, picks among the three
   * private constructor bodies.
   */
  private static MethodHandle constructorStringIntHandle() {
    Linkage$ $linkage = Linkage$.cells.get(4);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            4,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$__constructor__",
                    stringIntVoidType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(4, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(4, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Receiver-less type for the two-argument body.
   */
  private static MethodType stringIntVoidType() {
    Class<?>[] $params = {String.class, int.class};
    return MethodType.methodType(void.class, $params);
  }

  // Implementation for __constructor__(Ljava/lang/String;III)V dispatched to $$robo$$android_icu_text_StringCharacterIterator$__constructor__
  private static void siteConstructorFull(
      StringCharacterIterator self, String text, int begin, int end, int pos) {
    // Cells 5 and 6 hold the call site and handle for the four-argument body, the one that
    // validates and stores the range and position.
    Linkage$ $linkage = Linkage$.cells.get(5);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            5,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                selfStringIntIntIntVoidType(),
                constructorStringIntIntIntHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(5, null, $ex);
      }
    }
    // The three ints pass unboxed in order begin, end, pos, matching both the site type and the
    // private body's parameters.
    try {
      ((CallSite) $linkage.get())
          .getTarget()
          .invokeExact(self, text, begin, end, pos);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Receiver, text, begin, end and pos, returning void.
   */
  private static MethodType selfStringIntIntIntVoidType() {
    Class<?>[] $params = {
      StringCharacterIterator.class, String.class, int.class, int.class, int.class
    };
    return MethodType.methodType(void.class, $params);
  }

  /**
   * The four-argument type selects the overload that carries the range checks.
   */
  private static MethodHandle constructorStringIntIntIntHandle() {
    Linkage$ $linkage = Linkage$.cells.get(6);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            6,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$__constructor__",
                    stringIntIntIntVoidType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(6, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(6, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Receiver-less form of the four-argument constructor type.
   */
  private static MethodType stringIntIntIntVoidType() {
    Class<?>[] $params = {String.class, int.class, int.class, int.class};
    return MethodType.methodType(void.class, $params);
  }

  // Implementation for setText(Ljava/lang/String;)V dispatched to $$robo$$android_icu_text_StringCharacterIterator$setText
  private static void siteSetText(StringCharacterIterator self, String text) {
    // Cells 7 and 8 hold setText's call site and handle. It reuses selfStringVoidType because it
    // has the same shape as the one-argument constructor step.
    Linkage$ $linkage = Linkage$.cells.get(7);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            7,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "setText",
                selfStringVoidType(),
                setTextHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(7, null, $ex);
      }
    }
    // A NullPointerException from the body for a null string reaches the caller as is through
    // pass.
    try {
      ((CallSite) $linkage.get()).getTarget().invokeExact(self, text);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Reuses stringVoidType; the name alone separates it from the constructor body with the same
   * type.
   */
  private static MethodHandle setTextHandle() {
    Linkage$ $linkage = Linkage$.cells.get(8);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            8,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$setText",
                    stringVoidType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(8, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(8, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  // Implementation for first()C dispatched to $$robo$$android_icu_text_StringCharacterIterator$first
  private static char siteFirst(StringCharacterIterator self) {
    // Cells 9 and 10 hold the call site and handle for first().
    Linkage$ $linkage = Linkage$.cells.get(9);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            9,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "first",
                selfCharType(),
                firstHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(9, null, $ex);
      }
    }
    // The (char) cast is part of invokeExact's descriptor and sets the expected return type to
    // char, matching selfCharType. A different cast would make the call fail at run time with
    // WrongMethodTypeException.
    try {
      return (char)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Shared call-site type for the no-argument char methods first, last, current, next and
   * previous.
   */
  private static MethodType selfCharType() {
    Class<?>[] $params = {StringCharacterIterator.class};
    return MethodType.methodType(char.class, $params);
  }

  /**
   * Cell 10 caches the handle or the failure to resolve it.
   */
  private static MethodHandle firstHandle() {
    Linkage$ $linkage = Linkage$.cells.get(10);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            10,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$first",
                    noArgCharType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(10, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(10, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * No parameters, because findSpecial adds the receiver to the handle it returns.
   */
  private static MethodType noArgCharType() {
    Class<?>[] $params = {};
    return MethodType.methodType(char.class, $params);
  }

  // Implementation for last()C dispatched to $$robo$$android_icu_text_StringCharacterIterator$last
  private static char siteLast(StringCharacterIterator self) {
    // Cells 11 and 12 hold the call site and handle for last().
    Linkage$ $linkage = Linkage$.cells.get(11);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            11,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "last",
                selfCharType(),
                lastHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(11, null, $ex);
      }
    }
    // The char cast fixes the descriptor to (StringCharacterIterator)char as the site requires.
    try {
      return (char)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Looks up the private last() body with the shared no-argument char type.
   */
  private static MethodHandle lastHandle() {
    Linkage$ $linkage = Linkage$.cells.get(12);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            12,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$last",
                    noArgCharType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(12, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(12, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  // Implementation for setIndex(I)C dispatched to $$robo$$android_icu_text_StringCharacterIterator$setIndex
  private static char siteSetIndex(StringCharacterIterator self, int p) {
    // Cells 13 and 14 hold the call site and handle for setIndex().
    Linkage$ $linkage = Linkage$.cells.get(13);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            13,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "setIndex",
                selfIntCharType(),
                setIndexHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(13, null, $ex);
      }
    }
    // An IllegalArgumentException for an out-of-range index passes through pass unchanged.
    try {
      return (char)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self, p);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Receiver plus the requested index, returning the char at it.
   */
  private static MethodType selfIntCharType() {
    Class<?>[] $params = {StringCharacterIterator.class, int.class};
    return MethodType.methodType(char.class, $params);
  }

  /**
   * Cell 14 caches the handle to the private setIndex body.
   */
  private static MethodHandle setIndexHandle() {
    Linkage$ $linkage = Linkage$.cells.get(14);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            14,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$setIndex",
                    intCharType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(14, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(14, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Receiver-less type (int)char of the setIndex body.
   */
  private static MethodType intCharType() {
    Class<?>[] $params = {int.class};
    return MethodType.methodType(char.class, $params);
  }

  // Implementation for current()C dispatched to $$robo$$android_icu_text_StringCharacterIterator$current
  private static char siteCurrent(StringCharacterIterator self) {
    // Cells 15 and 16 hold the call site and handle for current(). first(), last() and setIndex()
    // also go through this site, because their bodies call the public current().
    Linkage$ $linkage = Linkage$.cells.get(15);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            15,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "current",
                selfCharType(),
                currentHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(15, null, $ex);
      }
    }
    // Returns the target's char, DONE included, without further checks.
    try {
      return (char)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Cell 16 caches the handle to the private current() body.
   */
  private static MethodHandle currentHandle() {
    Linkage$ $linkage = Linkage$.cells.get(16);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            16,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$current",
                    noArgCharType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(16, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(16, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  // Implementation for next()C dispatched to $$robo$$android_icu_text_StringCharacterIterator$next
  private static char siteNext(StringCharacterIterator self) {
    // Cells 17 and 18 hold the call site and handle for next().
    Linkage$ $linkage = Linkage$.cells.get(17);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            17,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "next",
                selfCharType(),
                nextHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(17, null, $ex);
      }
    }
    // The char result may be DONE once the end is reached; it is returned as is.
    try {
      return (char)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Cell 18 caches the handle to the private next() body.
   */
  private static MethodHandle nextHandle() {
    Linkage$ $linkage = Linkage$.cells.get(18);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            18,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$next",
                    noArgCharType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(18, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(18, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  // Implementation for previous()C dispatched to $$robo$$android_icu_text_StringCharacterIterator$previous
  private static char sitePrevious(StringCharacterIterator self) {
    // Cells 19 and 20 hold the call site and handle for previous().
    Linkage$ $linkage = Linkage$.cells.get(19);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            19,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "previous",
                selfCharType(),
                previousHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(19, null, $ex);
      }
    }
    // DONE at begin passes straight back to the caller.
    try {
      return (char)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Cell 20 caches the handle to the private previous() body.
   */
  private static MethodHandle previousHandle() {
    Linkage$ $linkage = Linkage$.cells.get(20);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            20,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$previous",
                    noArgCharType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(20, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(20, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  // Implementation for getBeginIndex()I dispatched to $$robo$$android_icu_text_StringCharacterIterator$getBeginIndex
  private static int siteGetBeginIndex(StringCharacterIterator self) {
    // Cells 21 and 22 hold the call site and handle for getBeginIndex().
    Linkage$ $linkage = Linkage$.cells.get(21);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            21,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "getBeginIndex",
                selfIntType(),
                getBeginIndexHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(21, null, $ex);
      }
    }
    // The (int) cast sets the descriptor's return type to int, matching selfIntType.
    try {
      return (int)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Shared call-site type for getBeginIndex, getEndIndex, getIndex and hashCode, which take only
   * the receiver and return int.
   */
  private static MethodType selfIntType() {
    Class<?>[] $params = {StringCharacterIterator.class};
    return MethodType.methodType(int.class, $params);
  }

  /**
   * Cell 22 caches the handle to the private getBeginIndex body.
   */
  private static MethodHandle getBeginIndexHandle() {
    Linkage$ $linkage = Linkage$.cells.get(22);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            22,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$getBeginIndex",
                    noArgIntType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(22, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(22, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Receiver-less (int) type for the index getters and hashCode.
   */
  private static MethodType noArgIntType() {
    Class<?>[] $params = {};
    return MethodType.methodType(int.class, $params);
  }

  // Implementation for getEndIndex()I dispatched to $$robo$$android_icu_text_StringCharacterIterator$getEndIndex
  private static int siteGetEndIndex(StringCharacterIterator self) {
    // Cells 23 and 24 hold the call site and handle for getEndIndex().
    Linkage$ $linkage = Linkage$.cells.get(23);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            23,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "getEndIndex",
                selfIntType(),
                getEndIndexHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(23, null, $ex);
      }
    }
    // The end index is returned as is: one past the last char of the range.
    try {
      return (int)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Cell 24 caches the handle to the private getEndIndex body.
   */
  private static MethodHandle getEndIndexHandle() {
    Linkage$ $linkage = Linkage$.cells.get(24);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            24,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$getEndIndex",
                    noArgIntType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(24, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(24, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  // Implementation for getIndex()I dispatched to $$robo$$android_icu_text_StringCharacterIterator$getIndex
  private static int siteGetIndex(StringCharacterIterator self) {
    // Cells 25 and 26 hold the call site and handle for getIndex().
    Linkage$ $linkage = Linkage$.cells.get(25);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            25,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "getIndex",
                selfIntType(),
                getIndexHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(25, null, $ex);
      }
    }
    // The result may equal the end index when the iterator sits past the last char.
    try {
      return (int)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Cell 26 caches the handle to the private getIndex body.
   */
  private static MethodHandle getIndexHandle() {
    Linkage$ $linkage = Linkage$.cells.get(26);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            26,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$getIndex",
                    noArgIntType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(26, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(26, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  // Implementation for equals(Ljava/lang/Object;)Z dispatched to $$robo$$android_icu_text_StringCharacterIterator$equals
  private static boolean siteEquals(StringCharacterIterator self, Object obj) {
    // Cells 27 and 28 hold the call site and handle for equals().
    Linkage$ $linkage = Linkage$.cells.get(27);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            27,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "equals",
                selfObjectBooleanType(),
                equalsHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(27, null, $ex);
      }
    }
    // obj stays statically typed Object, so the descriptor is (StringCharacterIterator,
    // Object)boolean, matching the site even when a StringCharacterIterator is passed.
    try {
      return (boolean)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self, obj);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Receiver and the compared object, returning boolean.
   */
  private static MethodType selfObjectBooleanType() {
    Class<?>[] $params = {StringCharacterIterator.class, Object.class};
    return MethodType.methodType(boolean.class, $params);
  }

  /**
   * Cell 28 caches the handle to the private equals body.
   */
  private static MethodHandle equalsHandle() {
    Linkage$ $linkage = Linkage$.cells.get(28);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            28,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$equals",
                    objectBooleanType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(28, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(28, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Receiver-less (Object)boolean type of the equals body.
   */
  private static MethodType objectBooleanType() {
    Class<?>[] $params = {Object.class};
    return MethodType.methodType(boolean.class, $params);
  }

  // Implementation for hashCode()I dispatched to $$robo$$android_icu_text_StringCharacterIterator$hashCode
  private static int siteHashCode(StringCharacterIterator self) {
    // Cells 29 and 30 hold the call site and handle for hashCode(). equals() also reaches this
    // site, since its body calls the public hashCode() on both objects.
    Linkage$ $linkage = Linkage$.cells.get(29);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            29,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "hashCode",
                selfIntType(),
                hashCodeHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(29, null, $ex);
      }
    }
    // The int result is returned without change.
    try {
      return (int)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Cell 30 caches the handle to the private hashCode body.
   */
  private static MethodHandle hashCodeHandle() {
    Linkage$ $linkage = Linkage$.cells.get(30);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            30,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$hashCode",
                    noArgIntType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(30, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(30, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  // Implementation for clone()Ljava/lang/Object; dispatched to $$robo$$android_icu_text_StringCharacterIterator$clone
  private static Object siteClone(StringCharacterIterator self) {
    // Cells 31 and 32 hold the call site and handle for clone().
    Linkage$ $linkage = Linkage$.cells.get(31);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            31,
            Linkage$.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "clone",
                selfObjectType(),
                cloneHandle(),
                0),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(31, null, $ex);
      }
    }
    try {
      // The Object cast keeps the descriptor's return type at Object, matching selfObjectType.
      return (Object)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Receiver returning Object, shared by the clone site and the initializing site.
   */
  private static MethodType selfObjectType() {
    Class<?>[] $params = {StringCharacterIterator.class};
    return MethodType.methodType(Object.class, $params);
  }

  /**
   * Cell 32 caches the handle to the private clone body.
   */
  private static MethodHandle cloneHandle() {
    Linkage$ $linkage = Linkage$.cells.get(32);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            32,
            MethodHandles.lookup()
                .findSpecial(
                    StringCharacterIterator.class,
                    "$$robo$$android_icu_text_StringCharacterIterator$clone",
                    noArgObjectType(),
                    StringCharacterIterator.class),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(32, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(32, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Receiver-less ()Object type of the clone body.
   */
  private static MethodType noArgObjectType() {
    Class<?>[] $params = {};
    return MethodType.methodType(Object.class, $params);
  }

  /**
   * Cell 33 holds the initializing call site. It is built from a different bootstrap, taking only
   * the lookup, the name "initializing" and the type (StringCharacterIterator)Object, with no
   * target handle. Its result becomes __robo_data__.
   */
  private static Object siteInitializing(StringCharacterIterator self) {
    Linkage$ $linkage = Linkage$.cells.get(33);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            33,
            Linkage$.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(),
                "initializing",
                selfObjectType()),
            null);
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(33, null, $ex);
      }
    }
    // A failure here propagates out of $$robo$init and therefore out of whichever constructor
    // called it.
    try {
      return (Object)
          ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $ex) {
        throw Linkage$.pass($ex);
    }
  }

  /**
   * Cell 34 caches InvokeDynamicSupport.bootstrapInit, or the LinkageError from looking it up.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage$ $linkage = Linkage$.cells.get(34);
    if ($linkage == null) {
      try {
        $linkage = Linkage$.keep(
            34,
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException $ex) {
        $linkage = Linkage$.keep(34, null, Linkage$.failure($ex));
      } catch (LinkageError $ex) {
        $linkage = Linkage$.keep(34, null, $ex);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Three parameters only, matching the three arguments siteInitializing passes to site().
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] $params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, $params);
  }

  /**
   * Holds one cache entry: either a resolved value or the LinkageError met while resolving it,
   * never changed after construction.
   */
  private static final class Linkage$ {

    /**
     * Indices 0 to 34, one per call site or handle used above. Each slot is written at most once,
     * because keep only replaces null.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(35);

    /**
     * The resolved CallSite or MethodHandle; null when resolution failed.
     */
    final Object value;

    /**
     * The failure to rethrow on each get(); null on success.
     */
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Publishes the entry only if the slot is still empty, then returns whatever the slot holds.
     * When two threads resolve the same slot, both use the first entry stored and the other result
     * is dropped.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is thrown again on every use, so a link error recurs on each call rather
     * than being retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * In every caller the third argument (args[2]) is the expected MethodType. The bootstrap's
     * result must be a CallSite whose target has exactly that type; otherwise ClassCastException
     * or WrongMethodTypeException arises and is wrapped in BootstrapMethodError. Errors pass
     * through unwrapped, and BootstrapMethodError is itself a LinkageError, so callers' catch
     * blocks cache it.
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
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError: a cause that is already a
     * LinkageError is returned as is. Otherwise a NoSuchMethodException becomes NoSuchMethodError,
     * an IllegalAccessException becomes IllegalAccessError, a NoSuchFieldException becomes
     * NoSuchFieldError and anything else becomes IncompatibleClassChangeError, each keeping the
     * message.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        result = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(error.getMessage());
      }
      // The new error's cause is the exception's own cause when it has one, else the exception
      // itself, so the original stack trace stays reachable.
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /**
     * Throws the given Throwable unchanged, checked or not: the cast to T is erased, so nothing is
     * wrapped. The RuntimeException return type only lets callers write throw Linkage$.pass(...)
     * so the compiler sees the branch end; it never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
