/*
 * Runs FontJob end to end: it builds jobs for text, reads getGlyphMetrics() for sizes and offsets,
 * and checks render() pixels. Each test first sets an activity on the plugin and registers the
 * DejaVu Sans file, because jobs look up their font by name. The tests cover texture rounding and
 * clamping, wrapping, the padding from outline, shadow and distance field, the glyph-size mode and
 * right-to-left text.
 */
package com.tordavan.epsfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.tordavan.nativeplugin.NativePlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontJobTest {
    /**
     * The DejaVu file must exist on the host; FontCacheTest shares this path.
     */
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    private static final String HEBREW = "\u05e9\u05dc\u05d5\u05dd";

    @Before
    public void setUp() {
        NativePlugin.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        FontJob.addFontCache("fonts/DejaVuSans.ttf", FONT_FILE);
    }

    private static FontJob job(String text, boolean blackOnWhite, boolean glyphSize, float outline, float shadow,
            int sdf, int maxWidth, int maxHeight, int textureAlign) {
        // Fixes the font to "DejaVuSans" at size 32, and passes zero for the arguments these tests
        // don't vary.
        return new FontJob(text.getBytes(StandardCharsets.UTF_8), "DejaVuSans", 32, false, blackOnWhite, glyphSize,
                outline, shadow, 0, sdf, 0, maxWidth, maxHeight, textureAlign, 0);
    }

    private static FontJob job(String text, float outline, float shadow, int sdf) {
        return job(text, false, false, outline, shadow, sdf, 1000, 1000, 0);
    }

    /** Bounds {left, top, right, bottom} of the pixels with any alpha in a buffer of the given width. */
    private static int[] ink(int[] pixels, int width) {
        // Starts inverted, so the first inked pixel sets all four sides; a buffer with no ink
        // returns {width, length, -1, -1}.
        int[] box = {width, pixels.length, -1, -1};
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift isolates the alpha byte, so any nonzero alpha counts as ink.
            if (pixels[i] >>> 24 != 0) {
                box[0] = Math.min(box[0], i % width);
                box[1] = Math.min(box[1], i / width);
                box[2] = Math.max(box[2], i % width);
                box[3] = Math.max(box[3], i / width);
            }
        }
        return box;
    }

    private static boolean has(int[] pixels, int color) {
        for (int p : pixels) {
            if (p == color) return true;
        }
        return false;
    }

    @Test
    public void rendersTextIntoTexture() {
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.createFromFile(FONT_FILE));
        paint.setTextSize(32);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();

        FontJob job = job("Hello", true, false, 0, 0, 0, 1000, 1000, -1);
        float[] m = job.getGlyphMetrics();
        // The indices read below are: 0 the whole-pixel width, 1 the line height, 4 and 5 the
        // texture size, 6 the exact advance, 7 the ascent and 8 the descent.
        assertEquals(9, m.length);
        assertEquals(Math.ceil(paint.measureText("Hello")), m[0], 0);
        assertEquals(fm.descent - fm.ascent, m[1], 0);
        // With textureAlign -1 the texture is rounded up to powers of two, here 128 by 64.
        assertEquals(128, m[4], 0);
        assertEquals(64, m[5], 0);
        assertEquals(paint.measureText("Hello"), m[6], 0.01);
        assertEquals(-fm.ascent, m[7], 0);
        assertEquals(fm.descent, m[8], 0);

        // One ARGB int per texture pixel, row by row.
        int[] pixels = job.render(0, 0);
        assertEquals(128 * 64, pixels.length);
        assertTrue(has(pixels, 0xff000000));
        int[] box = ink(pixels, 128);
        // The ink lies inside the text area, and row 0 stays blank above the tallest glyph.
        assertTrue(box[0] >= 0 && box[2] < m[0] && box[3] < m[1] && box[1] > 0);

        // Without blackOnWhite the ink is white, and no black appears.
        int[] white = job("Hello", 0, 0, 0).render(0, 0);
        assertTrue(has(white, 0xffffffff));
        assertFalse(has(white, 0xff000000));
    }

    @Test
    public void clampsAndRoundsTextureSize() {
        String text = "Text wider than the maximum width wraps onto more lines";
        float lineHeight = job("Hello", 0, 0, 0).getGlyphMetrics()[1];
        // A maxWidth of 260 clamps the width to exactly 260, so the sentence wraps onto at least
        // three lines.
        float[] wrapped = job(text, false, false, 0, 0, 0, 260, 1000, 0).getGlyphMetrics();
        assertEquals(260, wrapped[0], 0);
        assertTrue(wrapped[1] >= 3 * lineHeight);

        // 13 x 5 after clamping: rounded to a multiple of 8, to powers of two, or kept.
        float[] m = job(text, false, false, 0, 0, 0, 13, 5, 8).getGlyphMetrics();
        assertEquals(13, m[0], 0);
        assertEquals(5, m[1], 0);
        assertEquals(16, m[4], 0);
        assertEquals(8, m[5], 0);
        m = job(text, false, false, 0, 0, 0, 13, 5, -1).getGlyphMetrics();
        assertEquals(16, m[4], 0);
        assertEquals(8, m[5], 0);
        m = job(text, false, false, 0, 0, 0, 13, 5, 1).getGlyphMetrics();
        assertEquals(13, m[4], 0);
        assertEquals(5, m[5], 0);
        // Never below one pixel.
        m = job(text, false, false, 0, 0, 0, 0, 0, 0).getGlyphMetrics();
        assertTrue(m[0] == 1 && m[1] == 1 && m[4] == 1);
    }

    @Test
    public void outlineShadowAndDistanceFieldPadding() {
        float[] plain = job("Hello", 0, 0, 0).getGlyphMetrics();
        FontJob outlined = job("Hello", 3, 0, 0);
        float[] m = outlined.getGlyphMetrics();
        // An outline of 3 pads each side by 3, so 6 pixels are added to each dimension, and index
        // 3 becomes 3.
        assertEquals(plain[0] + 6, m[0], 0);
        assertEquals(plain[1] + 6, m[1], 0);
        assertEquals(3, m[3], 0);
        int[] pixels = outlined.render(0, 0);
        // The grey pixels are the outline around white fill.
        assertTrue(has(pixels, 0xff7f7f7f));
        assertTrue(has(pixels, 0xffffffff));

        // A shadow of 4 adds 4 rows of height.
        assertEquals(plain[1] + 4, job("Hello", 0, 4, 0).getGlyphMetrics()[1], 0);

        // A distance field drops the outline and the shadow; render() leaves its padding out.
        FontJob field = job("Hello", 3, 4, 8);
        m = field.getGlyphMetrics();
        assertEquals(plain[0] + 8, m[0], 0);
        assertEquals(plain[1] + 8, m[1], 0);
        assertEquals(4, m[3], 0);
        pixels = field.render(0, 0);
        assertEquals((int) (m[4] - 8) * (int) (m[5] - 8), pixels.length);
        assertFalse(has(pixels, 0xff7f7f7f));
    }

    @Test
    public void glyphSizeModeUsesInkBounds() {
        int capHeight = FontJob.getCapHeight("DejaVuSans", 32);
        // With glyphSize the height is the cap height of "H" rather than the line height, and the
        // width passes the maxWidth of 5.
        FontJob job = job("H", true, true, 0, 0, 0, 5, 1000, -1);
        float[] m = job.getGlyphMetrics();
        assertTrue(m[0] > 5);
        assertEquals(capHeight, m[1], 0);
        assertTrue(m[2] > 0);
        assertEquals(capHeight, m[3], 0);
        // The texture is one column wider than the text and exactly as tall.
        assertTrue(m[4] == m[0] + 1 && m[5] == m[1]);
        int[] box = ink(job.render(0, 0), (int) m[4]);
        // The ink starts at the top row and reaches within 2 rows of the bottom, so the box fits
        // the glyph's ink.
        assertTrue(box[0] <= 1 && box[1] == 0 && box[3] >= m[1] - 2);
    }

    @Test
    public void rightToLeftTextKeepsOutlineInside() {
        // Drawn right-aligned, so the outline shift goes the other way; nothing is cut off.
        FontJob plain = job(HEBREW, 0, 0, 0);
        // The ink of the text without an outline, to compare against.
        int[] inner = ink(plain.render(0, 0), (int) plain.getGlyphMetrics()[4]);
        FontJob outlined = job(HEBREW, 3, 0, 0);
        int width = (int) outlined.getGlyphMetrics()[4];
        int[] box = ink(outlined.render(0, 0), width);
        // The outlined ink starts at column 1 or later and is at least 4 wider, so the left edge
        // was not clipped.
        assertTrue(box[0] >= 1 && box[2] - box[0] >= inner[2] - inner[0] + 4);
    }
}
