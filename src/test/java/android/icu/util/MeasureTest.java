/*
 * Checks equality, hashing and text of Measure, CurrencyAmount and TimeUnitAmount. It also checks
 * the fixed order of TimeUnit values and which class MeasureUnit.internalGetInstance returns for
 * each type.
 */
package android.icu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Measure, CurrencyAmount, TimeUnit, TimeUnitAmount and the MeasureUnit factories. */
@RunWith(local.sdk23.host.HostRunner.class)
public class MeasureTest {
    @Test
    public void measuresCompareByUnitAndValue() {
        Measure three = new Measure(3, MeasureUnit.METER);
        // Equality goes by numeric value, not by Number class: the Integer 3 and the Double 3.0
        // match and hash alike, and NaN matches NaN.
        assertEquals(three, new Measure(3.0, MeasureUnit.METER));
        assertEquals(three.hashCode(), new Measure(3.0, MeasureUnit.METER).hashCode());
        assertEquals(new Measure(Double.NaN, MeasureUnit.METER), new Measure(Double.NaN, MeasureUnit.METER));
        assertNotEquals(three, new Measure(3, MeasureUnit.FOOT));
        assertNotEquals(three, new Measure(4, MeasureUnit.METER));
        assertNotEquals(three, "3 length-meter");
        // The text is the number as given, then the unit's type and subtype joined by a hyphen.
        assertEquals("3 length-meter", three.toString());
        assertThrows(NullPointerException.class, () -> new Measure(null, MeasureUnit.METER));
        assertThrows(NullPointerException.class, () -> new Measure(3, null));
    }

    @Test
    public void currencyAmountsCarryTheirCurrency() {
        Currency usd = Currency.getInstance("USD");
        CurrencyAmount amount = new CurrencyAmount(12.5, usd);
        assertSame(usd, amount.getCurrency());
        assertEquals(12.5, amount.getNumber().doubleValue(), 0);
        assertEquals(new CurrencyAmount(Double.valueOf(12.5), usd), amount);
        assertNotEquals(new CurrencyAmount(12.5, Currency.getInstance("EUR")), amount);
        // A currency amount prints its number and then the currency code.
        assertEquals("12.5 USD", amount.toString());
    }

    @Test
    public void timeUnitsAndAmounts() {
        assertArrayEquals(new TimeUnit[] {TimeUnit.SECOND, TimeUnit.MINUTE, TimeUnit.HOUR, TimeUnit.DAY,
                TimeUnit.WEEK, TimeUnit.MONTH, TimeUnit.YEAR}, TimeUnit.values());
        // The hour time unit is the same object as MeasureUnit.HOUR.
        assertSame(MeasureUnit.HOUR, TimeUnit.HOUR);
        TimeUnitAmount twoHours = new TimeUnitAmount(2, TimeUnit.HOUR);
        assertSame(TimeUnit.HOUR, twoHours.getTimeUnit());
        assertEquals(new TimeUnitAmount(2.0, TimeUnit.HOUR), twoHours);
        assertNotEquals(new TimeUnitAmount(2, TimeUnit.MINUTE), twoHours);
        // The int 2 prints as 2.0 here, unlike the int 3 of the plain Measure above.
        assertEquals("2.0 duration-hour", twoHours.toString());
    }

    @Test
    public void factoriesMakeTheRightKindOfUnit() {
        // The type picks the class: "length" gives a plain MeasureUnit, "currency" a Currency and
        // "duration" a TimeUnit, even for subtypes such as league and fortnight.
        MeasureUnit unit = MeasureUnit.internalGetInstance("length", "league");
        assertEquals(MeasureUnit.class, unit.getClass());
        assertEquals("league", unit.getSubtype());
        MeasureUnit currency = MeasureUnit.internalGetInstance("currency", "XTS");
        assertEquals(Currency.class, currency.getClass());
        assertEquals("XTS", ((Currency) currency).getCurrencyCode());
        MeasureUnit duration = MeasureUnit.internalGetInstance("duration", "fortnight");
        assertEquals(TimeUnit.class, duration.getClass());
        assertEquals("duration", duration.getType());
        // A second request for the same type and subtype returns the same instance.
        assertSame(unit, MeasureUnit.internalGetInstance("length", "league"));
        // getAvailable lists Currency and TimeUnit instances under their types.
        assertTrue(MeasureUnit.getAvailable("currency").contains(Currency.getInstance("JPY")));
        assertTrue(MeasureUnit.getAvailable("duration").contains(TimeUnit.WEEK));
    }
}
