/*
 * Exercises Linkify's static URL and phone match filters and the phone transform filter directly,
 * then through addLinks, and reads the resulting URLSpans back as "text=url" strings. The last
 * test shows that only one link remains where the web and email patterns meet. It then checks the
 * comparator that orders link specs for pruning: earlier start first, and for equal starts the
 * longer span first.
 */
package android.text.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;
import java.util.ArrayList;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Linkify's match and transform filters, and the order in which overlapping links are pruned. */
@RunWith(HostRunner.class)
public class LinkifyTest {
    /**
     * Lists every URLSpan over the whole text as the covered text, "=", then the span's URL, in
     * the order getSpans returns them.
     */
    private static List<String> links(Spanned text) {
        List<String> found = new ArrayList<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            found.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + "="
                    + span.getURL());
        }
        return found;
    }

    @Test
    public void urlFilterRefusesWhatFollowsAnAt() {
        assertTrue(Linkify.sUrlMatchFilter.acceptMatch("example.com", 0, 11));
        assertTrue(Linkify.sUrlMatchFilter.acceptMatch("see example.com", 4, 15));
        // The candidate at 3 starts right after the '@' at index 2, so the filter refuses it; only
        // the matches at 0 and 4, with nothing or a space before them, pass.
        assertFalse(Linkify.sUrlMatchFilter.acceptMatch("me@example.com", 3, 14));

        SpannableString text = new SpannableString("see www.example.com or me@host.org");
        assertTrue(Linkify.addLinks(text, Linkify.WEB_URLS));
        assertEquals("[www.example.com=http://www.example.com]", links(text).toString());
    }

    @Test
    public void phoneFiltersNeedFiveDigitsAndKeepOnlyDigitsAndPlus() {
        // "+1 (555) 1" holds five digits (1, 5, 5, 5, 1), enough to pass; "12-34" holds only four.
        assertTrue(Linkify.sPhoneNumberMatchFilter.acceptMatch("+1 (555) 1", 0, 10));
        assertFalse(Linkify.sPhoneNumberMatchFilter.acceptMatch("12-34", 0, 5));
        // An empty range (2, 2) holds no digits, so the match is refused even though the text has
        // five.
        assertFalse(Linkify.sPhoneNumberMatchFilter.acceptMatch("12345", 2, 2));

        SpannableString text = new SpannableString("call +1 (555) 123-4567 or 12-34");
        assertTrue(Linkify.addLinks(text, Patterns.PHONE, "tel:",
                Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter));
        // The transform filter keeps only digits and '+', so "+1 (555) 123-4567" becomes
        // +15551234567 after the tel: prefix; "12-34" is dropped by the match filter.
        assertEquals("[+1 (555) 123-4567=tel:+15551234567]", links(text).toString());
    }

    @Test
    public void overlappingLinksKeepTheEarliestLongest() {
        SpannableString text = new SpannableString("mail bob@example.com now");
        assertTrue(Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES));
        // A single span covers the address, and it is the email one with the mailto: scheme.
        assertEquals("[bob@example.com=mailto:bob@example.com]", links(text).toString());

        // Specs are compared by start ascending, then by end descending. early(0,5) sorts before
        // longer(2,9) by start, and longer(2,9) sorts before shorter(2,4) because both start at 2
        // and 9 > 4. Equal start and end give 0.
        Linkify$4 order = new Linkify$4();
        LinkSpec early = spec(0, 5);
        LinkSpec longer = spec(2, 9);
        LinkSpec shorter = spec(2, 4);
        assertEquals(-1, order.compare(early, longer));
        assertEquals(1, order.compare(longer, early));
        assertEquals(-1, order.compare(longer, shorter));
        assertEquals(1, order.compare(shorter, longer));
        assertEquals(0, order.compare(shorter, spec(2, 4)));
    }

    /**
     * Sets only start and end, which are the fields the comparator reads.
     */
    private static LinkSpec spec(int start, int end) {
        LinkSpec spec = new LinkSpec();
        spec.start = start;
        spec.end = end;
        return spec;
    }
}
