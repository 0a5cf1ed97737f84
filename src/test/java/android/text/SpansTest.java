/*
 * Exercises spans on SpannableString and SpannedString: setting, querying, clipping into
 * subsequences and removing them. It also checks TextPaint.set. Worked offsets in "hello world"
 * and "abcdef" show how a subsequence keeps the spans that overlap it and shifts their bounds. A
 * SpannedString keeps its own copy of the spans and is not affected by later changes to its
 * source.
 */
package android.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Spans set on, read from and removed from spannable and spanned strings, and TextPaint.set. */
@RunWith(HostRunner.class)
public class SpansTest {
    @Test
    public void spannableStringSetsGetsAndRemovesSpans() {
        SpannableString text = new SpannableString("hello world");
        StyleSpan bold = new StyleSpan(1);
        StyleSpan italic = new StyleSpan(2);
        URLSpan link = new URLSpan("http://example.com");
        // Bold covers "hello" (0–5), italic covers "lo wo" (3–8), and the link covers "world"
        // (6–11).
        text.setSpan(bold, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(italic, 3, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(link, 6, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Returned in the order set; the link, starting at 6, lies outside 0–5 and is not a
        // StyleSpan anyway.
        assertArrayEquals(new Object[] {bold, italic}, text.getSpans(0, 5, StyleSpan.class));
        assertEquals(3, text.getSpans(0, text.length(), Object.class).length);
        assertEquals(3, text.getSpanStart(italic));
        assertEquals(8, text.getSpanEnd(italic));
        assertEquals(Spanned.SPAN_INCLUSIVE_INCLUSIVE, text.getSpanFlags(italic));
        // Starting from 0, bold's start does not count; the next StyleSpan boundary is italic's
        // start at 3, before bold's end at 5.
        assertEquals(3, text.nextSpanTransition(0, 11, StyleSpan.class));

        // Taking 4–9 keeps every overlapping span, shifted by −4 and clipped: bold 0–1, italic
        // 0–4, link 2–5.
        CharSequence part = text.subSequence(4, 9);
        assertTrue(part instanceof SpannableString);
        assertEquals("o wor", part.toString());
        Spanned spannedPart = (Spanned) part;
        Object[] kept = spannedPart.getSpans(0, part.length(), Object.class);
        assertEquals(3, kept.length);
        assertEquals(0, spannedPart.getSpanStart(bold));
        assertEquals(1, spannedPart.getSpanEnd(bold));
        assertEquals(4, spannedPart.getSpanEnd(italic));
        assertEquals(2, spannedPart.getSpanStart(link));
        // The slice 9–11 ("ld") lies past bold's end at 5 and italic's end at 8, so it holds no
        // StyleSpan.
        assertEquals(0, ((Spanned) text.subSequence(9, 11)).getSpans(0, 2, StyleSpan.class).length);

        text.removeSpan(italic);
        // Removing a span that was never set is ignored.
        text.removeSpan(new StyleSpan(3));
        assertArrayEquals(new Object[] {bold}, text.getSpans(0, 11, StyleSpan.class));
        assertEquals(-1, text.getSpanStart(italic));
        // The earlier subsequence still holds both style spans, so removing a span from the source
        // leaves it unchanged.
        assertEquals(2, ((Spanned) part).getSpans(0, 5, StyleSpan.class).length);
        assertSame(text, SpannableString.valueOf(text));
        assertEquals("plain", SpannableString.valueOf("plain").toString());
    }

    @Test
    public void spannedStringCopiesSpansAndKeepsThoseInsideItsParts() {
        SpannableString source = new SpannableString("abcdef");
        StyleSpan first = new StyleSpan(1);
        StyleSpan last = new StyleSpan(2);
        source.setSpan(first, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        source.setSpan(last, 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The copy takes the source's spans at construction, so removing first from the source
        // afterwards does not reach the copy.
        SpannedString copy = new SpannedString(source);
        source.removeSpan(first);
        assertArrayEquals(new Object[] {first, last}, copy.getSpans(0, 6, StyleSpan.class));
        CharSequence part = copy.subSequence(3, 6);
        assertTrue(part instanceof SpannedString);
        assertEquals("def", part.toString());
        // From 3–6, first (0–2) falls outside; last (4–6) shifts to 1–3.
        assertArrayEquals(new Object[] {last}, ((Spanned) part).getSpans(0, 3, Object.class));
        assertEquals(1, ((Spanned) part).getSpanStart(last));
        assertSame(copy, SpannedString.valueOf(copy));
        // A plain string wraps to a SpannedString with no spans.
        assertEquals(0, SpannedString.valueOf("x").getSpans(0, 1, Object.class).length);
    }

    @Test
    public void textPaintSetCopiesTheTextFields() {
        TextPaint source = new TextPaint();
        source.bgColor = 0xff00ff00;
        source.baselineShift = 3;
        source.linkColor = 0xff0000ff;
        source.drawableState = new int[] {1, 2};
        source.density = 2.5f;
        source.setUnderlineText(0xffff0000, 1.5f);
        TextPaint copy = new TextPaint();
        // A new TextPaint starts with density 1.0, so 2.5 after set shows the value was copied.
        assertEquals(1.0f, copy.density, 0f);
        copy.set(source);
        assertEquals(0xff00ff00, copy.bgColor);
        assertEquals(3, copy.baselineShift);
        assertEquals(0xff0000ff, copy.linkColor);
        // set shares the drawableState array rather than copying it.
        assertSame(source.drawableState, copy.drawableState);
        assertEquals(2.5f, copy.density, 0f);
        // The underline color and thickness given to setUnderlineText are carried over by set.
        assertEquals(0xffff0000, copy.underlineColor);
        assertEquals(1.5f, copy.underlineThickness, 0f);
    }
}
