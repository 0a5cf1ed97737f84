package android.icu.text;

import android.icu.util.ULocale;

/**
 * Supplies lenient scanners to a RuleBasedNumberFormat.
 */
@Deprecated
public interface RbnfLenientScannerProvider extends org.robolectric.internal.bytecode.InstrumentedInterface {
    /**
     * Returns a scanner to use with the RuleBasedNumberFormat.
     *
     * @param locale - the locale for the format with which the scanner will be used
     * @param ruleSetName - the rule set name of the format with which the scanner will be used
     * @return a scanner to use when parsing numbers with the rule set and locale specified.
     */
    @Deprecated
    public RbnfLenientScanner get(ULocale locale, String ruleSetName);
}
