/*
 * Turns a UTF-8 string into an ARGB pixel buffer for a native caller that gets its Context from
 * NativePlugin. The constructor stores the options and calls prepare(), which builds the TextPaint
 * and the wrapping StaticLayout and computes glyph and texture sizes. getGlyphMetrics() exports
 * those sizes, and render() reuses the same paint and layout to draw an optional gray outline pass
 * and then a fill pass. The static helpers getCapHeight and addFontCache work through FontCache
 * without creating a job.
 */
package com.tordavan.epsfont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tordavan.nativeplugin.NativePlugin;

import java.nio.IntBuffer;
import java.nio.charset.Charset;

public class FontJob {

	private float outlineWidth;
	private float dropShadowHeight;

	/**
	 * Pixel sizes of the rendered text and of the texture that holds it; renderYOffset is the
	 * vertical shift that render() applies before drawing.
	 */
	class GlyphMetrics {
		public int glyphWidth, glyphHeight;
		public float bearingX, bearingY;
		public int textureWidth, textureHeight;
		public float advanceX;
		public float renderYOffset;
	}
	
	static class TextMetrics {
		private static final int HEIGHT = 0;
		private static final int ASCENT = 1;
		private static final int DESCENT = 2;
		private static final int ADVANCEX = 3;
	}

	public GlyphMetrics glyphMetrics;
	private StaticLayout layout;
	private TextPaint paint;
	private String text;
	private String fontName;
	private int fontSize;
	private boolean isAlphaTexture, isBlackOnWhite;
	private boolean isRTL;
	private boolean useGlyphSize;
	private int renderMode;
	private int signedDistanceField;

	private int maxWidthPixels;
	private int maxHeightPixels;

	private int ascender, descender;

	private int alignment;

	private int textureID;
	private int textureAlign;

	public FontJob(byte[] textBytes, String fontName, int fontSize, boolean isAlphaTexture, boolean isBlackOnWhite, boolean useGlyphSize, float outlineWidth, float dropShadowHeight, int renderMode, int signedDistanceField, int alignment, int maxWidthPixels, int maxHeightPixels, int textureAlign, int textureID) {

		text = new String(textBytes, Charset.forName("UTF-8"));

		this.fontName = fontName;
		this.fontSize = fontSize;
		this.isAlphaTexture = isAlphaTexture;
		this.isBlackOnWhite = isBlackOnWhite;
		this.alignment = alignment;
		this.maxWidthPixels = maxWidthPixels;
		this.maxHeightPixels = maxHeightPixels;
		this.textureID = textureID;
		this.textureAlign = textureAlign;

		this.useGlyphSize = useGlyphSize;
		this.renderMode = renderMode;

		// isRTL flips the sign of the horizontal outline offset in render().
		isRTL = containsRTL(text);

		// A nonzero signedDistanceField turns off outline and shadow, and its value is added to
		// width and height as padding.
		if (signedDistanceField != 0) {
			this.outlineWidth = 0;
			this.dropShadowHeight = 0;
			this.signedDistanceField = signedDistanceField;
		}
		else {
			this.outlineWidth = outlineWidth;
			this.dropShadowHeight = dropShadowHeight;
			this.signedDistanceField = 0;
		}

		glyphMetrics = new GlyphMetrics();
		glyphMetrics.bearingX = 0;
		glyphMetrics.bearingY = 0;
		glyphMetrics.renderYOffset = 0;

		prepare();
	}

	/**
	 * Returns true at the first right-to-left character, such as any Hebrew or Arabic letter;
	 * otherwise it returns false, including for an empty string.
	 */
	private boolean containsRTL(String str) {
		for (int i = 0; i < str.length(); i++){
			switch (Character.getDirectionality(str.charAt(i))) {
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
					return true;
			}
		}
		return false;
	}


	/**
	 * Loads the font into the shared cache ahead of use and discards the returned Typeface.
	 */
	public static void addFontCache(String name, String path) {
		FontCache.get(name, path, NativePlugin.getActivity());
	}

	/**
	 * The mask rounding gives a multiple only when textureAlign is a power of two, e.g. 13 with 8
	 * gives (13+7)&~7 = 16. A negative value rounds up to a power of two, e.g. 100 becomes 99,
	 * then 127 after the bit smearing, then 128. For size 0 this yields 0, which is clamped to 1.
	 * Values of 0 or 1 leave the size unchanged.
	 */
	private int calculateTextureSize(int size, int textureAlign) {
		if (textureAlign > 1) {
			// round up to a multiple of textureAlign
			size = (size + (textureAlign-1)) & ~(textureAlign-1);
		}

		if (textureAlign < 0) {
			// negative : round up to the next power of two
			size--;
			size |= size >> 1;
			size |= size >> 2;
			size |= size >> 4;
			size |= size >> 8;
			size |= size >> 16;
			size++;

			if (size <= 0) {
				size = 1;
			}
		}

		return size;
	}

	/**
	 * Tries "<name>.ttf" through FontCache, where the empty path makes the file fallback throw and
	 * return null, then the system family of that name, then the cached default.
	 */
	private static Typeface getCachedTypeface(String fontName) {
		Typeface tf = null;

		if (fontName.length() > 0) {
			tf = FontCache.get(fontName + ".ttf", "", NativePlugin.getActivity());

			if (tf == null) {
				tf = Typeface.create(fontName, Typeface.NORMAL);
			}
		}

		if (tf == null) {
			tf = FontCache.get("", "", NativePlugin.getActivity());
		}

		return tf;
	}

	public static int getCapHeight(String fontName, int fontSize) {
		TextPaint paint = new TextPaint();

		Typeface tf = getCachedTypeface(fontName);
		if (tf != null) {
			paint.setTypeface(tf);
		}

		paint.setTextSize(fontSize);

		Rect rect = new Rect(0, 0, 0, 0);
		paint.getTextBounds("H", 0, 1, rect);

		// rect.top lies above the baseline and is negative, so a top of -14 gives a cap height of
		// 14.
		return - rect.top;

	}

	private void prepare() {
		paint = new TextPaint();

		Typeface tf = getCachedTypeface(fontName);
		if (tf != null) {
			paint.setTypeface(tf);
		}

		if (fontSize > 0) {
			paint.setTextSize(fontSize); 
		}

		paint.setAntiAlias(true);
		
		paint.setAlpha(255);
		if (dropShadowHeight != 0) {
			paint.setShadowLayer(0.01f, 0, dropShadowHeight, Color.argb(255,127,127,127));
		}

		// The stroke is centred on the glyph edge, so twice the width puts outlineWidth outside
		// the glyph.
		if (outlineWidth != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(outlineWidth*2);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}

		float layoutWidth = Layout.getDesiredWidth(text, paint);
		glyphMetrics.glyphWidth = (int)Math.ceil(layoutWidth);
		Layout.Alignment layoutAlign = Layout.Alignment.ALIGN_NORMAL;	

		// 1 centres, 2 aligns to the opposite edge, and any other value uses normal alignment.
		if (alignment == 1) { layoutAlign = Layout.Alignment.ALIGN_CENTER; }
		else if (alignment == 2) { layoutAlign = Layout.Alignment.ALIGN_OPPOSITE; }

		// For example, a measured width of 40.2 becomes 41, an outline of 2 makes it 45 and an SDF
		// of 8 makes it 53. Clamping it to maxWidthPixels makes the StaticLayout wrap the text
		// into more lines.
		glyphMetrics.glyphWidth = (int)(glyphMetrics.glyphWidth + (outlineWidth * 2));
		glyphMetrics.glyphWidth += signedDistanceField; // +ve
		
		// clamp to the maximum width
		if (glyphMetrics.glyphWidth > maxWidthPixels) glyphMetrics.glyphWidth = maxWidthPixels;

		if (glyphMetrics.glyphWidth <= 0) glyphMetrics.glyphWidth = 1;

		layout = new StaticLayout(text, paint, glyphMetrics.glyphWidth,
				layoutAlign, 1.0f, 0.0f, false);

		Paint.FontMetricsInt fm = paint.getFontMetricsInt();

		ascender = -fm.ascent;
		descender = fm.descent;

		// Uses the tight ink bounds of the unwrapped string. With ascender 20 and bounds.top -15,
		// renderYOffset is 5, so after the translate in render() the baseline falls at y 15 and
		// the top of the ink at 0.
		if (useGlyphSize) {
			Rect bounds = new Rect(0, 0, 0, 0);			
			paint.getTextBounds(text, 0, text.length(), bounds);

			glyphMetrics.bearingX = bounds.left;
			glyphMetrics.bearingY = -bounds.top;

			glyphMetrics.glyphWidth = bounds.right - bounds.left;

			glyphMetrics.glyphWidth = (int)(glyphMetrics.glyphWidth + (outlineWidth * 2));
			glyphMetrics.glyphWidth += signedDistanceField; // +ve

			glyphMetrics.glyphHeight = (bounds.bottom - bounds.top);
			glyphMetrics.renderYOffset = bounds.top + ascender; // move glyph

		}
		else {
			// The full height of all wrapped lines.
			glyphMetrics.glyphHeight = layout.getHeight();
			glyphMetrics.bearingY = 0;
			glyphMetrics.renderYOffset = 0;
		}
		
		// Integer division halves the SDF padding, so an SDF of 5 adds 2.
		glyphMetrics.bearingY += outlineWidth + signedDistanceField/2;
		glyphMetrics.glyphHeight += (int)(dropShadowHeight + (outlineWidth * 2));
		glyphMetrics.glyphHeight += signedDistanceField;

		if (glyphMetrics.glyphHeight > maxHeightPixels) glyphMetrics.glyphHeight = maxHeightPixels;

		if (glyphMetrics.glyphHeight <= 0) glyphMetrics.glyphHeight = 1;

		// Tight glyph sizes ignore textureAlign.
		if (useGlyphSize) {
			// one extra pixel of width
			glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth + 1, 1);
			glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight, 1);
		}
		else {
			glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth, textureAlign);
			glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight, textureAlign);
		}

		// advanceX is the sum of per-character widths along one unwrapped line, measured with the
		// current paint style.
		float[] widths = new float[text.length()];
		int count = paint.getTextWidths(text, widths);
		glyphMetrics.advanceX = 0;
		for(int i = 0; i < count; i++) {
			glyphMetrics.advanceX += widths[i];
		}
	}

	/**
	 * Callers read this array by index in the order marked; int fields are widened to float.
	 */
	public float[] getGlyphMetrics() {
		return new float[] {
			/*0*/ glyphMetrics.glyphWidth,
			/*1*/ glyphMetrics.glyphHeight,
			/*2*/ glyphMetrics.bearingX,
			/*3*/ glyphMetrics.bearingY,
			/*4*/ glyphMetrics.textureWidth,
			/*5*/ glyphMetrics.textureHeight,
			/*6*/ glyphMetrics.advanceX,
			/*7*/ ascender,
			/*8*/ descender
		};
	}

	public int[] render(int lineHeightAdjust, int baseLineAdjust) {
		// The bitmap leaves out the SDF padding, e.g. a texture of 64 with an SDF of 8 gives a
		// bitmap of 56, never below 1.
		int textureWidth = Math.max(1, glyphMetrics.textureWidth - signedDistanceField);
		int textureHeight = Math.max(1, glyphMetrics.textureHeight - signedDistanceField);
		final Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		// offset by the glyph bearing and the outline
		if (isRTL) {
			// Shifts left by the bearing and a half pixel, moves the outline inward in the
			// opposite direction for right-to-left text, and moves down by the outline.
			canvas.translate(-glyphMetrics.bearingX - outlineWidth - 0.5F, -glyphMetrics.renderYOffset + outlineWidth);
		} else {
			canvas.translate(-glyphMetrics.bearingX + outlineWidth - 0.5F, -glyphMetrics.renderYOffset + outlineWidth);
		}

		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setLinearText(true);

		// prepare() left the paint in STROKE style, so the outline is drawn first in gray and the
		// style is reset to FILL so that the next pass fills the glyphs over it.
		if (outlineWidth != 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(outlineWidth*2);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setARGB(255, 127, 127, 127);
			layout.draw(canvas);
			paint.setStyle(Paint.Style.FILL);
		}

		if (isBlackOnWhite) {
			paint.setARGB(255, 0, 0, 0);
		}
		else { 
			paint.setARGB(255, 255, 255, 255);
		}

		layout.draw(canvas);

		// The buffer holds one int per pixel, row by row, and the bitmap is recycled only after
		// the copy.
		final int[] buffer = new int[textureWidth * textureHeight];
		bitmap.copyPixelsToBuffer(IntBuffer.wrap(buffer));
		bitmap.recycle();
		return buffer;
	}
}
