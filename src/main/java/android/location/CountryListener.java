package android.location;

import org.robolectric.internal.bytecode.InstrumentedInterface;

/**
 * Used for receiving notification when the country has been detected.
 *
 * @see CountryDetector
 */
public  interface CountryListener extends InstrumentedInterface  {

    /**
     * Called when the country has been detected.
     *
     * @param country represents the detected country.
     */
    public void onCountryDetected(Country country);
}
