package com.tordavan.epsfont;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tordavan.nativeplugin.NativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Does the game engine's part for the font plug-in: hands it the Activity, registers a font file,
 * runs FontJob on a few texts and options, prints the metrics and writes each texture as a PNG
 * into target/font-example/. Run with
 * mvn -Pexamples test -Dtest=FontExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontExample {
    // From the Debian package fonts-dejavu-core.
    private static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    private static final String FONT = "DejaVuSans";

    private final File mOutDir = new File("target/font-example");

    @Test
    public void run() throws Exception {
        NativePlugin.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        if (!new File(FONT_FILE).isFile()) {
            System.out.println(FONT_FILE + " is missing (apt-get install fonts-dejavu-core): the default typeface is used");
        }
        // The engine registers a font by its file name; jobs then name it without ".ttf".
        FontJob.addFontCache("fonts/" + FONT + ".ttf", FONT_FILE);
        mOutDir.mkdirs();

        System.out.println("cap height " + FONT + " 32: " + FontJob.getCapHeight(FONT, 32)
                + ", default typeface 32: " + FontJob.getCapHeight("", 32));

        String longText = "Text wider than the maximum width wraps onto more lines";
        // name, text, blackOnWhite, glyphSize, outline, shadow, sdf, alignment, maxWidth, textureAlign
        run("left", "Hello, world", true, false, 0, 0, 0, 0, 1024, -1);
        run("wrap-center", longText, true, false, 0, 0, 0, 1, 260, 0);
        run("wrap-right", longText, true, false, 0, 0, 0, 2, 260, 4);
        run("outline", "Outline", false, false, 3, 0, 0, 0, 1024, 0);
        run("shadow", "Drop shadow", true, false, 0, 4, 0, 0, 1024, 0);
        run("sdf", "Distance field", false, false, 3, 4, 8, 0, 1024, 0);
        run("rtl", "\u05e9\u05dc\u05d5\u05dd \u05e2\u05d5\u05dc\u05dd", true, false, 2, 0, 0, 0, 1024, 0);
        run("glyph-size", "Hg", true, true, 0, 0, 0, 0, 1024, -1);
        run("default-typeface", "Default typeface", true, false, 0, 0, 0, 0, 1024, 0, "");
        System.out.println("PNGs in " + mOutDir.getAbsolutePath());
    }

    private void run(String name, String text, boolean blackOnWhite, boolean glyphSize, float outline,
            float shadow, int sdf, int alignment, int maxWidth, int textureAlign) throws Exception {
        run(name, text, blackOnWhite, glyphSize, outline, shadow, sdf, alignment, maxWidth, textureAlign, FONT);
    }

    private void run(String name, String text, boolean blackOnWhite, boolean glyphSize, float outline,
            float shadow, int sdf, int alignment, int maxWidth, int textureAlign, String font) throws Exception {
        FontJob job = new FontJob(text.getBytes(StandardCharsets.UTF_8), font, 32, false, blackOnWhite,
                glyphSize, outline, shadow, 0, sdf, alignment, maxWidth, 1024, textureAlign, 0);
        float[] m = job.getGlyphMetrics();
        int[] pixels = job.render(0, 0);
        // render() leaves the distance field padding out of the buffer.
        int width = Math.max(1, (int) m[4] - sdf);
        int height = pixels.length / width;
        System.out.println(name + " \"" + text + "\": glyph " + m[0] + "x" + m[1] + ", bearing " + m[2] + "," + m[3]
                + ", texture " + m[4] + "x" + m[5] + ", advance " + m[6] + ", ascender " + m[7]
                + ", descender " + m[8] + ", buffer " + width + "x" + height);
        System.out.println("    metrics " + Arrays.toString(m));
        writePng(name, pixels, width, height);
    }

    /** Writes the buffer over a steel blue backdrop, so white text and the grey outline show too. */
    private void writePng(String name, int[] pixels, int width, int height) throws Exception {
        Bitmap texture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        texture.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.rgb(70, 130, 180));
        canvas.drawBitmap(texture, 0, 0, null);
        try (OutputStream stream = new FileOutputStream(new File(mOutDir, name + ".png"))) {
            out.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
