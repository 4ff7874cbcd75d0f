/*
 * Checks how fonts are looked up by name: through FontJob, with the plugin's activity set and a
 * font file registered, and directly through FontCache.get with a context whose assets can be
 * swapped. It compares cap heights and text widths that are measured with real typefaces. The
 * tests cover the order asset, then file path, then default, and also the caching by file name.
 */
package com.tordavan.epsfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.tordavan.nativeplugin.NativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Native graphics mode gives Paint real font metrics, which the width and cap-height comparisons
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontCacheTest {
    private static final String SANS = FontJobTest.FONT_FILE;
    /**
     * A bold serif face, so that its widths differ clearly from the sans file's and show which
     * source was loaded.
     */
    private static final String SERIF_BOLD = "/usr/share/fonts/truetype/dejavu/DejaVuSerif-Bold.ttf";

    private static TextPaint paint(Typeface tf) {
        TextPaint paint = new TextPaint();
        paint.setTypeface(tf);
        paint.setTextSize(100);
        return paint;
    }

    private static float width(Typeface tf) {
        return paint(tf).measureText("Hello");
    }

    private static int capHeight(Typeface tf) {
        Rect rect = new Rect();
        paint(tf).getTextBounds("H", 0, 1, rect);
        // The bounds' top is negative above the baseline, so a top of -73 gives a cap height of
        // 73.
        return -rect.top;
    }

    @Test
    public void fontsByName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativePlugin.setActivity(activity);
        // Registers the asset path with a file on disk, so the lookups by "DejaVuSans" below find
        // this file.
        FontJob.addFontCache("fonts/DejaVuSans.ttf", SANS);

        Typeface sans = Typeface.createFromFile(SANS);
        assertEquals(capHeight(sans), FontJob.getCapHeight("DejaVuSans", 100));
        assertEquals(capHeight(Typeface.DEFAULT), FontJob.getCapHeight("", 100));
        // Without this difference in width, the two cap-height checks above could pass with the
        // same face.
        assertNotEquals(width(sans), width(Typeface.DEFAULT), 0.5);
        // Cached by file name: a later path is not read.
        assertSame(FontCache.get("DejaVuSans.ttf", "", activity), FontCache.get("x\\DejaVuSans.ttf", "/nope", activity));
        // An unknown name falls back to the system's family, here the default.
        assertEquals(FontJob.getCapHeight("", 100), FontJob.getCapHeight("NoSuchFont", 100));
    }

    @Test
    public void assetThenFileThenDefault() throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Placed under assets/Fonts/, so the context's AssetManager can open it as
            // "Fonts/AssetFont.ttf".
            zip.putNextEntry(new ZipEntry("assets/Fonts/AssetFont.ttf"));
            zip.write(Files.readAllBytes(new File(SERIF_BOLD).toPath()));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextWrapper context = new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        float serifBold = width(Typeface.createFromFile(SERIF_BOLD));
        // Only the part after the last '/' or '|' names the asset; the serif width proves the
        // asset won over the SANS path.
        assertEquals(serifBold, width(FontCache.get("a/b|AssetFont.ttf", SANS, context)), 0.01);
        assertNull(FontCache.get("Later.ttf", "/nope/Later.ttf", context));
        assertEquals(width(Typeface.createFromFile(SANS)), width(FontCache.get("Later.ttf", SANS, context)), 0.01);
        // An empty name gives the normal default typeface itself.
        assertSame(Typeface.defaultFromStyle(Typeface.NORMAL), FontCache.get("", "", context));
        // A null context gives null even though the asset exists.
        assertNull(FontCache.get("AssetFont.ttf", SANS, null));
    }
}
