/*
 * Iterates over the UTF-16 units of a Replaceable text with one cursor, currentIndex. next,
 * previous and setIndex move the cursor between 0 and the text length, while current,
 * currentCodePoint and getText read the text without moving it. Each public constructor and method
 * does not run its logic directly. It reaches a private body through a CallSite that Robolectric's
 * InvokeDynamicSupport bootstrap builds from a direct handle to that body. The static Linkage
 * table resolves those call sites and handles on first use and keeps them, or keeps the
 * LinkageError met while resolving them. Every constructor sets the per-instance Robolectric data
 * before it links and runs its body.
 */
package android.icu.impl;

import android.icu.text.Replaceable;
import android.icu.text.ReplaceableString;
import android.icu.text.UCharacterIterator;
import android.icu.text.UTF16;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implementation of android.icu.text.UCharacterIterator that wraps
 * the base interface around an implementation of android.icu.text.Replaceable.
 * @see android.icu.text.Replaceable
 * @see android.icu.text.UCharacterIterator
 */

public class ReplaceableUCharacterIterator extends UCharacterIterator implements ShadowedObject {
    /**
     * Per-instance data set once by $$robo$init and handed out by $$robo$getData. It is transient,
     * so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    // private data members -------------------------------------------------

    /**
     * Replaceable object wrapped and iterated on
     */
    private Replaceable replaceable;

    /**
     * current ucharacter iterator position
     */
    private int currentIndex;

    // original constructor bodies

    /**
     * Constructor body
     * @param replaceable string to iterate
     */
    private void $$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__(Replaceable replaceable){
        // Rejecting null here lets every other body dereference replaceable without checking it.
        // The IllegalArgumentException reaches the caller unchanged through Linkage.pass.
        if (replaceable == null) {
            throw new IllegalArgumentException();
        }
        this.replaceable = replaceable;
        // A new iterator starts before the first unit, so the first next() returns unit 0.
        currentIndex = 0;
    }

    /**
     * Constructor body
     * @param text string to iterate
     */
    private void $$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__(String text){
        if (text == null) {
            throw new IllegalArgumentException();
        }
        // The String is wrapped in a new ReplaceableString that this iterator holds, so all later
        // reads go through the Replaceable API.
        this.replaceable = new ReplaceableString(text);
        currentIndex = 0;
    }

    /**
     * Constructor body
     * @param text string buffer to iterate
     */
    private void $$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__(StringBuffer text) {
        if (text == null) {
            throw new IllegalArgumentException();
        }
        // Same wrapping as the String body, but taking a StringBuffer.
        this.replaceable = new ReplaceableString(text);
        currentIndex = 0;
    }

    // original method bodies -----------------------------------------------

    /**
     * Creates a copy of this iterator, does not clone the underlying
     * Replaceable object
     * @return copy of this iterator
     */
    private final Object $$robo$$android_icu_impl_ReplaceableUCharacterIterator$clone()
    {
        try {
            // Object.clone copies fields one by one. The copy gets its own currentIndex but refers
            // to the same replaceable, so edits made to the text through either iterator show up
            // in both.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // When the superclass refuses cloning, the exception is swallowed and null comes back,
            // so callers of clone() must expect null.
            return null;
        }
    }

    /**
     * Returns the character at the current position.
     * Does not change the position.
     * @return current UTF-16 character, or DONE if at the end of the text.
     */
    private final int $$robo$$android_icu_impl_ReplaceableUCharacterIterator$current()
    {
        // An index equal to the length is the end position and yields DONE instead of reading past
        // the text. For "abc" at index 3, the result is DONE.
        if (currentIndex < replaceable.length()) {
            return replaceable.charAt(currentIndex);
        }
        return DONE;
    }

    /**
    * Gets the current codepoint, combining a surrogate pair if present.
    * @return current codepoint, or -1
    */
    private final int $$robo$$android_icu_impl_ReplaceableUCharacterIterator$currentCodePoint(){
        // At the end, ch is DONE (-1). Cast to char it is 0xFFFF, which is not a lead surrogate,
        // so -1 is returned as is.
        int ch = current();
        if (UTF16.isLeadSurrogate((char)ch)) {
            // The next/current/previous sequence peeks at the following unit and leaves the cursor
            // where it was. These calls go through the public dispatching methods, not straight to
            // the private bodies. If the lead is the last unit, next() moves to the length,
            // current() gives DONE (0xFFFF once cast, not a trail), and previous() moves back.
            next();
            int ch2 = current();
            previous();
            if (UTF16.isTrailSurrogate((char)ch2)) {
                return UCharacterProperty.getRawSupplementary((char)ch, (char)ch2);
            }
        }
        return ch;
    }

    /**
     * Returns the length of the text
     * @return length of the text
     */
    private final int $$robo$$android_icu_impl_ReplaceableUCharacterIterator$getLength()
    {
        // The length is read from replaceable on every call and is never cached. The bounds checks
        // in the other bodies therefore follow the text's current size.
        return replaceable.length();
    }

    /**
     * Return the current index in the text.
     * @return current index in the text
     */
    private final int $$robo$$android_icu_impl_ReplaceableUCharacterIterator$getIndex()
    {
        return currentIndex;
    }

    /**
     * Advances to the next character in the text and returns it.
     * @return next character in text, or DONE if final character return already
     *         been returned
     */
    private final int $$robo$$android_icu_impl_ReplaceableUCharacterIterator$next()
    {
        // The post-increment reads the unit at the old index and then advances. In "abc" at index
        // 2, this returns 'c' and leaves index 3. Another call returns DONE with index 3
        // unchanged.
        if (currentIndex < replaceable.length()) {
            return replaceable.charAt(currentIndex ++);
        }
        return DONE;
    }

    /**
     * Moves to the previous character in the text and returns it.
     * @return previous character in text, or DONE if already at the start
     */
    private final int $$robo$$android_icu_impl_ReplaceableUCharacterIterator$previous()
    {
        // The pre-decrement moves first and then reads, so next() followed by previous() returns
        // the same unit twice. In "abc" at index 3, this returns 'c' and leaves index 2. At index
        // 0 it returns DONE without moving.
        if (currentIndex > 0) {
            return replaceable.charAt(-- currentIndex);
        }
        return DONE;
    }

    /**
     * Sets the current index.
     * @param index the intended index
     * @exception  IndexOutOfBoundsException thrown when index is less than 0
     *             or more than the length of the text.
     */
    private final void $$robo$$android_icu_impl_ReplaceableUCharacterIterator$setIndex(int index)
    throws IndexOutOfBoundsException
    {
        // The length itself is accepted because it is where next() leaves the cursor after the
        // last unit. For length 3, indexes 0 through 3 pass, and -1 or 4 throws.
        if (index < 0 || index > replaceable.length()) {
            throw new IndexOutOfBoundsException();
        }
        currentIndex = index;
    }

    /**
     * Copies the whole text into the char array.
     * @param dst destination array
     * @param dststart start position to copy text
     * @return the number of characters extracted
     * @exception IndexOutOfBoundsException Thrown when the text does not fit
     *                                      into the array at the given position
     */
    private final int $$robo$$android_icu_impl_ReplaceableUCharacterIterator$getText(char dst[], int dststart)
    {
        int length = replaceable.length();
        // The whole text must fit from dststart onward. With length 5 and an 8-element dst,
        // dststart 3 fits (3 + 5 = 8) and dststart 4 throws. The exception message carries the
        // text length.
        if (dststart < 0 || dststart + length > dst.length) {
            throw new IndexOutOfBoundsException(Integer.toString(length));
        }
        // The copy always covers units 0 to length, whatever currentIndex is, and the cursor is
        // not moved.
        replaceable.getChars(0, length, dst, dststart);
        return length;
    }

    // public constructors --------------------------------------------------

    private void __constructor__(Replaceable replaceable) {
        $$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__(replaceable);
    }

    /**
     * $$robo$init runs before the linked body, so per-instance data already exists when the body
     * runs or throws. The super constructor UCharacterIterator() runs implicitly before both.
     */
    public ReplaceableUCharacterIterator(Replaceable replaceable) {
        $$robo$init();
        siteInitReplaceable(this, replaceable);
    }

    private void __constructor__(String text) {
        $$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__(text);
    }

    /**
     * Same order as the Replaceable constructor; the String body does the null check and the
     * wrapping.
     */
    public ReplaceableUCharacterIterator(String text) {
        $$robo$init();
        siteInitString(this, text);
    }

    private void __constructor__(StringBuffer text) {
        $$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__(text);
    }

    /**
     * Same order again; the StringBuffer body does the null check and the wrapping.
     */
    public ReplaceableUCharacterIterator(StringBuffer text) {
        $$robo$init();
        siteInitStringBuffer(this, text);
    }

    // public methods -------------------------------------------------------

    @Override
    public Object clone() {
        // Like every public method below, this passes this and its arguments to a static site
        // method. That method invokes the linked CallSite and rethrows whatever the body throws.
        return siteClone(this);
    }

    @Override
    public int current() {
        return siteCurrent(this);
    }

    @Override
    public int currentCodePoint() {
        return siteCurrentCodePoint(this);
    }

    @Override
    public int getLength() {
        return siteGetLength(this);
    }

    @Override
    public int getIndex() {
        return siteGetIndex(this);
    }

    @Override
    public int next() {
        return siteNext(this);
    }

    @Override
    public int previous() {
        return sitePrevious(this);
    }

    @Override
    public void setIndex(int index) throws IndexOutOfBoundsException {
        // An IndexOutOfBoundsException from the body's range check comes back unchanged through
        // Linkage.pass.
        siteSetIndex(this, index);
    }

    @Override
    public int getText(char[] dst, int dststart) {
        return siteGetText(this, dst, dststart);
    }

    /**
     * Only the per-instance data is set up. No body runs, so replaceable stays null and
     * currentIndex stays 0.
     */
    public ReplaceableUCharacterIterator() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes this idempotent. Only the first call stores the object returned by
        // initializing, and later calls keep it.
        if (__robo_data__ == null) {
            __robo_data__ = initializing(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        // Returns null if $$robo$init has not yet run on this instance.
        return __robo_data__;
    }

    // call sites linked lazily through the Robolectric bootstrap methods

    private static void siteInitReplaceable(ReplaceableUCharacterIterator receiver, Replaceable replaceable) {
        // Cell 0 holds the CallSite for the Replaceable constructor. On first use, building it
        // resolves the shared bootstrap handle (cell 1) and the body's direct handle (cell 2) as
        // arguments. Only a LinkageError is caught and kept, which includes a BootstrapMethodError
        // from Linkage.site and an error rethrown from either handle's cell. Any other Error
        // propagates without being stored, so the next call tries again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments are lookup, site name, site type, target handle and 0. They line
                // up one to one with the parameters declared by bootstrapType.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                initReplaceableSiteType(), initReplaceableHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // Storing the error makes every later call throw the same LinkageError instead of
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static types to equal the site type
        // (ReplaceableUCharacterIterator, Replaceable)void exactly. A mismatch would throw
        // WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, replaceable);
        } catch (Throwable thrown) {
            // pass rethrows the throwable as is, checked or not. Its RuntimeException return type
            // only lets the caller write throw, because it never actually returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 is shared by every site method except initializing, so InvokeDynamicSupport.bootstrap
     * is looked up once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic matches on the exact type from bootstrapType. A different signature
                // of bootstrap would raise NoSuchMethodException here.
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure turns the checked reflective exception into a LinkageError, so it can be
                // stored and rethrown by Linkage.get().
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() throws the stored error if resolution failed; otherwise it returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * The trailing int matches the constant 0 that each site method passes to the bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type puts the receiver first, then the constructor argument, so the static site
     * method can forward both.
     */
    private static MethodType initReplaceableSiteType() {
        Class<?>[] parameters = {ReplaceableUCharacterIterator.class, Replaceable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller gives a non-virtual handle to the private
     * body. It adds the receiver as a leading parameter, so its type equals
     * initReplaceableSiteType, as Linkage.site requires.
     */
    private static MethodHandle initReplaceableHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__",
                        initReplaceableTargetType(), ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The receiver is left out here because findSpecial adds it. The single parameter type picks
     * this overload among the three bodies that share one name.
     */
    private static MethodType initReplaceableTargetType() {
        Class<?>[] parameters = {Replaceable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking and caching pattern, using cell 3 for the String constructor site and cell 4
     * for its body handle.
     */
    private static void siteInitString(ReplaceableUCharacterIterator receiver, String text) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                initStringSiteType(), initStringHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, text);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initStringSiteType() {
        Class<?>[] parameters = {ReplaceableUCharacterIterator.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The String parameter type selects the String overload of the constructor body.
     */
    private static MethodHandle initStringHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__",
                        initStringTargetType(), ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initStringTargetType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern, using cell 5 for the StringBuffer constructor site and cell 6 for its body
     * handle.
     */
    private static void siteInitStringBuffer(ReplaceableUCharacterIterator receiver, StringBuffer text) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                initStringBufferSiteType(), initStringBufferHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, text);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initStringBufferSiteType() {
        Class<?>[] parameters = {ReplaceableUCharacterIterator.class, StringBuffer.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The StringBuffer parameter type selects the third overload of the constructor body.
     */
    private static MethodHandle initStringBufferHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$__constructor__",
                        initStringBufferTargetType(), ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initStringBufferTargetType() {
        Class<?>[] parameters = {StringBuffer.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cells 7 and 8 hold the clone site and the handle to the private clone body.
     */
    private static Object siteClone(ReplaceableUCharacterIterator receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clone", objectSiteType(),
                                cloneHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast fixes the call's return type at Object so invokeExact matches
            // objectSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * This type is shared by the clone site and the initializing site; both take only the receiver
     * and return Object.
     */
    private static MethodType objectSiteType() {
        Class<?>[] parameters = {ReplaceableUCharacterIterator.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle cloneHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$clone", objectTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * No parameters are listed because findSpecial supplies the receiver.
     */
    private static MethodType objectTargetType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cells 9 and 10 hold the current site and handle. intSiteType is shared by all six
     * no-argument int methods.
     */
    private static int siteCurrent(ReplaceableUCharacterIterator receiver) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "current", intSiteType(),
                                currentHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            // Without the (int) cast, the call's return type would not be int and invokeExact
            // would reject it.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intSiteType() {
        Class<?>[] parameters = {ReplaceableUCharacterIterator.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle currentHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$current", intTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This target type is shared by the bodies of current, currentCodePoint, getLength, getIndex,
     * next and previous.
     */
    private static MethodType intTargetType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cells 11 and 12 hold the currentCodePoint site and handle.
     */
    private static int siteCurrentCodePoint(ReplaceableUCharacterIterator receiver) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "currentCodePoint", intSiteType(),
                                currentCodePointHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle currentCodePointHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$currentCodePoint", intTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 13 and 14 hold the getLength site and handle.
     */
    private static int siteGetLength(ReplaceableUCharacterIterator receiver) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getLength", intSiteType(),
                                getLengthHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle getLengthHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$getLength", intTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(14, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 15 and 16 hold the getIndex site and handle.
     */
    private static int siteGetIndex(ReplaceableUCharacterIterator receiver) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getIndex", intSiteType(),
                                getIndexHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle getIndexHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$getIndex", intTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(16, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 17 and 18 hold the next site and handle. currentCodePoint also reaches the next body
     * through this site.
     */
    private static int siteNext(ReplaceableUCharacterIterator receiver) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "next", intSiteType(),
                                nextHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle nextHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$next", intTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(18, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 19 and 20 hold the previous site and handle.
     */
    private static int sitePrevious(ReplaceableUCharacterIterator receiver) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "previous", intSiteType(),
                                previousHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle previousHandle() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$previous", intTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(20, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cells 21 and 22 hold the setIndex site and handle. The call returns nothing, so invokeExact
     * is used as a plain statement.
     */
    private static void siteSetIndex(ReplaceableUCharacterIterator receiver, int index) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setIndex", setIndexSiteType(),
                                setIndexHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setIndexSiteType() {
        Class<?>[] parameters = {ReplaceableUCharacterIterator.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setIndexHandle() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$setIndex", setIndexTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(22, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setIndexTargetType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cells 23 and 24 hold the getText site and handle.
     */
    private static int siteGetText(ReplaceableUCharacterIterator receiver, char[] dst, int dststart) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getText", getTextSiteType(),
                                getTextHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            // The receiver, dst and dststart are passed with their exact declared types to match
            // getTextSiteType.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, dst, dststart);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getTextSiteType() {
        Class<?>[] parameters = {ReplaceableUCharacterIterator.class, char[].class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle getTextHandle() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        MethodHandles.lookup()
                        .findSpecial(ReplaceableUCharacterIterator.class,
                        "$$robo$$android_icu_impl_ReplaceableUCharacterIterator$getText", getTextTargetType(),
                        ReplaceableUCharacterIterator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(24, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getTextTargetType() {
        Class<?>[] parameters = {char[].class, int.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * This site uses a different bootstrap, bootstrapInit from cell 26, and passes only lookup,
     * name and type, with no direct handle. Its result becomes __robo_data__ through $$robo$init.
     */
    private static java.lang.Object initializing(ReplaceableUCharacterIterator receiver) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(initializingHandle(), MethodHandles.lookup(), "initializing", objectSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * This handle is kept apart from cell 1 because bootstrapInit has a three-parameter signature
     * that differs from bootstrap's.
     */
    private static MethodHandle initializingHandle() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(26, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the three arguments that initializing passes through Linkage.site.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Per-cell cache of linked call sites and method handles, or of the
     * linkage error that occurred while resolving them.
     */
    private static final class Linkage {
        /**
         * There are 27 slots, indexes 0 to 26, and each belongs to exactly one accessor in this
         * class. The atomic array lets threads that race on first use agree on a single stored
         * entry.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(27);
        /**
         * Every keep call in this class passes a null for one of value and error, so an entry
         * holds either a result or a failure.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first compareAndSet from null succeeds. A thread that loses the race drops
            // what it built and uses the stored entry, so all callers share one CallSite.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            // The slot is read again so the winning entry comes back whether or not this thread
            // stored it.
            return cells.get(cell);
        }

        Object get() {
            // The same stored error instance is thrown on every call for this slot.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the array into the bootstrap's parameters and
                // unboxes the trailing 0 to int where needed.
                Object made = bootstrap.invokeWithArguments(arguments);
                // A bootstrap result that is not a CallSite is rejected. The ClassCastException is
                // caught below and wrapped in BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType in both argument shapes used here (five for
                // bootstrap, three for bootstrapInit). Checking the target type at link time keeps
                // a mismatch from surfacing only at invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass unchanged. Callers store them only when they are LinkageErrors.
                throw error;
            } catch (Throwable thrown) {
                // Wrapping any exception in BootstrapMethodError, itself a LinkageError, lets
                // callers store it in the slot.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it stands, with no wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. The three checks below replace it with
            // a more specific error when the exception type matches.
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
            // The cause is the underlying cause when there is one; otherwise it is the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // rethrows any throwable unchecked
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so nothing is checked at run time. Any throwable, including
            // a checked one, leaves without being declared.
            throw (T) thrown;
        }
    }
}
