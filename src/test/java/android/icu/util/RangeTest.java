package android.icu.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;

/** RangeDateRule keeps one Range per added rule and asks the one in effect at a date. */
@RunWith(local.sdk23.host.HostRunner.class)
public class RangeTest {
    /** A rule that holds on the given days only. */
    private static DateRule on(long... days) {
        return new DateRule() {
            @Override public Date firstAfter(Date start) { return null; }
            @Override public Date firstBetween(Date start, Date end) { return null; }
            @Override public boolean isBetween(Date start, Date end) { return false; }
            @Override public boolean isOn(Date date) {
                for (long day : days) {
                    if (date.getTime() == day) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void eachRangeAppliesFromItsStart() {
        RangeDateRule rule = new RangeDateRule();
        rule.add(on(100, 250));
        // From time 200 the second rule decides, so day 250 is asked of on(300) and fails,
        // although the first rule lists it.
        rule.add(new Date(200), on(300));
        // Day 100 is before 200, so the first rule still answers for it.
        assertTrue(rule.isOn(new Date(100)));
        assertFalse(rule.isOn(new Date(250)));
        assertTrue(rule.isOn(new Date(300)));
    }
}
