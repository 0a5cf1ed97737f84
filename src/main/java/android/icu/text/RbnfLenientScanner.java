package android.icu.text;

/**
 * A scanner that lets RuleBasedNumberFormat parse text with missing or extra
 * ignorable characters.
 */
@Deprecated
public interface RbnfLenientScanner extends org.robolectric.internal.bytecode.InstrumentedInterface {

    /**
     * Returns true if the string consists only of ignorable characters, as defined by the implementation
     * of this interface.
     *
     * @param s - the string to test
     * @return true if all the characters in the string are ignorable.
     */
    @Deprecated
    public boolean allIgnorable(String s);

    /**
     * Given two strings, return the length of the prefix of the second string that matches the first.
     * This does not have to be a "character to character" match.  "Ignorables" in either string
     * can be skipped.
     *
     * @param str the string to match against
     * @param prefix the prefix to match
     * @return the length of the initial segment of prefix that matches str. This may be
     *   0 if no part of prefix matches an initial segment of prefix, or -1 if after matching
     *   all the characters in prefix, there are still non-ignorable characters left in str.
     */
    @Deprecated
    public int prefixLength(String str, String prefix);

    /*
     * Given two string, return the start and limit of a matching substring. The limit offset
     * is one past the last matching character.
     *
     * @param str the string to match against
     * @param substring the substring to look for
     * @param startingAt the offset to start with
     * @return a two element number array containing the start and limit of the found string
     */
    @Deprecated
    public int[] findText(String str, String substring, int startingAt);
}
