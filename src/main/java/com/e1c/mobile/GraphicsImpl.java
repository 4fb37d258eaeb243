/*
 * Wraps an Android Canvas and three Paint objects to draw outlines, fills, text and images, and
 * adds static helpers for fonts, paths and whole-bitmap transforms. Instances come from a
 * synchronized pool: obtain reuses one that free has released or adds a new one, and the create
 * variants point it at a new bitmap, an existing bitmap or an outer canvas. Callers must call free
 * when drawing ends; it restores or drops the canvas and resets the paints. The static scratch
 * objects are shared by all instances and static methods without locking, so rectangles and arrays
 * they return are overwritten by the next call.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.Vector;

class GraphicsImpl
{
	/**
	 * Either an outer canvas passed to obtain or a canvas owned by this instance and kept across
	 * pool reuse.
	 */
	public Canvas canvas;
	public Bitmap bitmap;
	/**
	 * Value from save() on an owned canvas (KitKat and later), which free restores to; 0 marks an
	 * outer canvas or an older platform, and then free drops the canvas instead.
	 */
	public int saveCount;
	/**
	 * strokePaint draws outlines, fillPaint draws fills, and textPaint draws text, underlines and
	 * images, so setAlpha and setFont also affect images.
	 */
	public Paint strokePaint = new Paint();
	public Paint fillPaint = new Paint();
	public Paint textPaint = new Paint();
	public boolean inUse; // set while taken from the pool
	public static Rect srcRect = new Rect();
	public static Rect dstRect = new Rect();
	public static RectF arcRect = new RectF();
	public static Paint scratchPaint = new Paint();
	public static Path scratchPath = new Path();
	/**
	 * Pooled instances; free never removes one, so the pool only grows until clearPool.
	 */
	public static final Vector pool = new Vector(3);
	public static Matrix tmpMatrix = new Matrix();
	public static float[] matrixValues = new float[9];
	public static float[] matrixOut = new float[6];
	public static RectF boundsRect = new RectF();

	public static GraphicsImpl obtain(Canvas parent)
	{
		GraphicsImpl gi;
		synchronized (pool)
		{
			// Scans from the end for a released instance; only if none is found is a new one
			// built, whose constructor already marks it in use.
			for (int i = pool.size() - 1; i >= 0; i--)
			{
				gi = (GraphicsImpl)pool.elementAt(i);
				if (!gi.inUse)
				{
					gi.inUse = true;
					gi.attachCanvas(parent);
					return gi;
				}
			}
			gi = new GraphicsImpl();
			gi.attachCanvas(parent);
			pool.add(gi);
		}
		return gi;
	}

	public static void clearPool()
	{
		// Instances still held by callers keep working after this, but their later free only
		// resets them and they are never handed out again.
		synchronized(pool)
		{
			pool.clear();
		}
	}

	public GraphicsImpl()
	{
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		inUse = true;
	}

	public final void attachCanvas(Canvas parent)
	{
		// An outer canvas always replaces the current one; with null, a canvas kept from an
		// earlier use is reused as is and a new one is made only when none is left.
		if (parent != null)
		{
			canvas = parent;
			saveCount = 0;
		}
		else if (canvas == null)
		{
			canvas = new Canvas();
			// The save here lets free roll back every transform and clip applied during one use,
			// so the owned canvas can be handed out again unchanged.
			saveCount = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? canvas.save() : 0;
		}
	}

	@Keep
	public static GraphicsImpl create(int width, int height)
	{
		GraphicsImpl res = obtain(null);
		// The caller owns the pooled instance and must call free; getBitmap returns this new
		// ARGB_8888 bitmap.
		res.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		res.canvas.setBitmap(res.bitmap);
		return res;
	}

	@Keep
	public static GraphicsImpl create(Bitmap bitmap, boolean beingCleared)
	{
		GraphicsImpl res = obtain(null);
		Canvas canvas = res.canvas;
		res.bitmap = bitmap;
		canvas.setBitmap(bitmap);
		if (beingCleared)
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		return res;
	}

	@Keep
	public static GraphicsImpl create(Canvas outer)
	{
		// free does not restore this canvas, so translate, scale, setMatrix or clip changes made
		// through this instance stay on the outer canvas unless the caller balances them with save
		// and restore.
		return obtain(outer);
	}

	@Keep
	public static Typeface createFont(String name, boolean isBold, boolean isItalic)
	{
		return isItalic ? Typeface.create(name, isBold ? Typeface.BOLD_ITALIC : Typeface.ITALIC)
						: Typeface.create(name, isBold ? Typeface.BOLD : Typeface.NORMAL);
	}

	@Keep
	public static void getFontMetricsInt(Typeface typeface, float size, char[] str, float[] widths, Paint.FontMetricsInt metrics)
	{
		scratchPaint.reset();
		scratchPaint.setAntiAlias(true);
		scratchPaint.setTypeface(typeface);
		scratchPaint.setTextSize(size);
		if (str != null && widths != null)
			scratchPaint.getTextWidths(str, 0, widths.length, widths);
		scratchPaint.getFontMetricsInt(metrics);
	}

	@Keep
	public static Path createPath()
	{
		Path res = new Path();
		res.setFillType(Path.FillType.WINDING);
		return res;
	}

	@Keep
	public static void setFillType(Path path, boolean winding)
	{
		// Default is WINDING, [Winding, EvenOdd]
		//
		path.setFillType(winding ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
	}

	@Keep
	public static void addArcToPath(Path path, float x1, float y1, float x2, float y2, float start, float sweep)
	{
		arcRect.set(x1, y1, x2, y2);

		// A single arcTo treats the sweep modulo 360, so full and longer sweeps are split into
		// 180-degree pieces; e.g. start 30, sweep 450 gives arcs (30,180), (210,180) and then
		// (390,90).
		if (sweep >= 360)
		{
			float currentStart = start;
			float currentSweep = sweep;
			while (currentSweep >= 180)
			{
				path.arcTo(arcRect, currentStart, 180);
				currentStart += 180;
				currentSweep -= 180;
			}
			if (currentSweep > 0)
				path.arcTo(arcRect, currentStart, currentSweep);
		}
		else if (sweep <= -360)
		{
			float currentStart = start;
			float currentSweep = sweep;
			while (currentSweep <= -180)
			{
				path.arcTo(arcRect, currentStart, -180);
				currentStart -= 180;
				currentSweep += 180;
			}
			if (currentSweep < 0)
				path.arcTo(arcRect, currentStart, currentSweep);
		}
		else
			path.arcTo(arcRect, start, sweep);
	}

	@Keep
	public static boolean pathContainsPoint(Path path, float x, float y)
	{
		// Tested against the path's filled area, clipped to its bounds
		//
		path.computeBounds(arcRect, true);
		Region region = new Region();
		// Bounds are rounded outward so edge pixels are kept, and the point is floored to its
		// pixel, e.g. (3.9, -0.2) tests pixel (3, -1).
		region.setPath(path, new Region((int) Math.floor(arcRect.left), (int) Math.floor(arcRect.top), (int) Math.ceil(arcRect.right), (int) Math.ceil(arcRect.bottom)));
		return region.contains((int) Math.floor(x), (int) Math.floor(y));
	}

	@Keep
	public static void transform(Path path, float scaleX, float shearY, float shearX, float scaleY, float translateX, float translateY)
	{
		float[] values = matrixValues;

		// The six affine values fill a 3x3 matrix so that x' = scaleX*x + shearX*y + translateX
		// and y' = shearY*x + scaleY*y + translateY.
		values[Matrix.MSCALE_X] = scaleX;
		values[Matrix.MSKEW_Y] = shearY;
		values[Matrix.MSKEW_X] = shearX;
		values[Matrix.MSCALE_Y] = scaleY;
		values[Matrix.MTRANS_X] = translateX;
		values[Matrix.MTRANS_Y] = translateY;
		values[Matrix.MPERSP_2] = 1;

		tmpMatrix.setValues(values);
		path.transform(tmpMatrix);
	}

	@Keep
	public static void addPath(Path path, Path path2)
	{
		path.addPath(path2);
	}

	@Keep
	public static RectF computeBounds(Path path)
	{
		// Uses control-point bounds (exact is false) and returns the shared boundsRect, which the
		// next call overwrites.
		path.computeBounds(boundsRect, false);
		return boundsRect;
	}


	@Keep
	public static RectF computeBounds(Path path, float scaleX, float shearY, float shearX, float scaleY, float translateX,
									  float translateY)
	{
		// Transform into a copy so the original path is left unchanged
		//
		Path copy = new Path();
		float[] values = matrixValues;

		values[Matrix.MSCALE_X] = scaleX;
		values[Matrix.MSKEW_Y] = shearY;
		values[Matrix.MSKEW_X] = shearX;
		values[Matrix.MSCALE_Y] = scaleY;
		values[Matrix.MTRANS_X] = translateX;
		values[Matrix.MTRANS_Y] = translateY;
		values[Matrix.MPERSP_2] = 1;

		tmpMatrix.setValues(values);
		path.transform(tmpMatrix, copy);

		return computeBounds(copy);
	}

	public static Bitmap createCompatibleBitmap(int width, int height, Bitmap bitmap)
	{
		// Copies config, density and the alpha flag from the source so the result behaves like it
		// when drawn.
		Bitmap res = Bitmap.createBitmap(width, height, bitmap.getConfig());
		res.setDensity(bitmap.getDensity());
		res.setHasAlpha(bitmap.hasAlpha());
		return res;
	}

	@Keep
	public static Bitmap convertImageToGrayScale(Bitmap bitmap)
	{
		Bitmap result = null;
		GraphicsImpl gi = obtain(null);
		try
		{
			Canvas canvas = gi.canvas;
			Paint paint = gi.fillPaint;
			gi.bitmap = result = createCompatibleBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap);
			canvas.setBitmap(result);
			ColorMatrix matrix = new ColorMatrix();
			// Saturation 0 maps each pixel to its gray value while keeping alpha.
			matrix.setSaturation(0);
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
		catch (Exception e)
		{
			// result stays null only if the bitmap could not be allocated
		}
		finally
		{
			// free resets fillPaint, removing the color filter, and detaches the result from the
			// pooled canvas; the result bitmap itself is returned.
			gi.free();
		}
		return result;
	}

	public static Bitmap drawScaled(Bitmap bitmap, int dstWidth, int dstHeight, float scaleX, float scaleY)
	{
		GraphicsImpl gi = obtain(null);
		Bitmap result = null;
		try
		{
			Canvas canvas = gi.canvas;
			Paint paint = gi.fillPaint;
			gi.bitmap = result = createCompatibleBitmap(dstWidth, dstHeight, bitmap);
			canvas.setBitmap(result);

			Matrix m = new Matrix();
			m.setScale(scaleX, scaleY);
			// The scale stays on the pooled canvas until free restores it to saveCount, or drops
			// the canvas when saveCount is 0.
			canvas.concat(m);

			paint.setAntiAlias(true);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			paint.setAntiAlias(false);
		}
		catch (Exception e)
		{
			// result stays null only if the bitmap could not be allocated
		}
		finally
		{
			gi.free();
		}
		return result;
	}

	@Keep
	public static Bitmap changeImageSize(Bitmap bitmap, int width, int height)
	{
		// Separate factors allow stretching, e.g. 100x50 to 200x200 gives scaleX 2 and scaleY 4.
		float scaleX = (float)width / (float)bitmap.getWidth(),
						scaleY = (float)height / (float)bitmap.getHeight();
		return drawScaled(bitmap, width, height, scaleX, scaleY);
	}

	@Keep
	public static Bitmap scaleImage(Bitmap bitmap, float scale)
	{
		// Sizes are rounded, e.g. scale 1.5 on 101x40 gives 152x60.
		int dstWidth = Math.round(scale * (float)bitmap.getWidth()),
						dstHeight = Math.round(scale * (float)bitmap.getHeight());
		return drawScaled(bitmap, dstWidth, dstHeight, scale, scale);
	}

	@Keep
	public static Bitmap rotateImage(Bitmap bitmap, float angle)
	{
		Bitmap result = null;
		GraphicsImpl gi = obtain(null);
		try
		{
			Canvas canvas = gi.canvas;
			Paint paint = gi.fillPaint;
			RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst;
			Matrix m = new Matrix();
			m.setRotate(angle);
			if (!m.isIdentity())
			{
				// The mapped rectangle is the bounding box of the rotated image; e.g. 100x50 at 90
				// degrees maps to (-50,0)-(0,100), so the result is 50x100.
				m.mapRect(dst = new RectF(), src);
				gi.bitmap = result = createCompatibleBitmap(Math.round(dst.width()), Math.round(dst.height()),
								bitmap);
				canvas.setBitmap(result);
				// The translation is applied after the rotation, moving the box's top-left to the
				// origin, here a shift of (50, 0).
				canvas.translate(-dst.left, -dst.top);
				canvas.concat(m);
				paint.setAntiAlias(true);
				canvas.drawBitmap(bitmap, 0, 0, paint);
				paint.setAntiAlias(false);
			}
			else
			{
				// An identity rotation, such as angle 0, returns the input bitmap itself, not a
				// copy.
				result = bitmap;
			}
		}
		catch (Exception e)
		{
			// result stays null only if the bitmap could not be allocated
		}
		finally
		{
			gi.free();
		}
		return result;
	}

	@Keep
	public static Bitmap selectImageArea(Bitmap bitmap, int x, int y, int width, int height)
	{
		Bitmap res;
		try
		{
			res = Bitmap.createBitmap(bitmap, x, y, width, height);
		}
		catch (Exception e)
		{
			res = null; // x,y,width,height outside of bitmap
		}
		return res;
	}

	@Keep
	public static Bitmap setImageDensity(Bitmap bitmap, int dpi)
	{
		Bitmap res = null;
		// The result is a new immutable copy only when the density differs; if copying fails, null
		// is returned.
		if (dpi != bitmap.getDensity())
			try
			{
				res = bitmap.copy(bitmap.getConfig(), false);
				res.setDensity(dpi);
				Utils.logDebug("GraphicsImpl.setImageDensity() bmp.getDensity() " + res.getDensity());
			}
			catch (Exception e)
			{
			}
		else
		{
			res = bitmap;
		}
		return res;
	}

	@Keep
	public static Bitmap setColorDepth(Bitmap bitmap, int colorDepth)
	{
		// 32 selects ARGB_8888 and 24 selects RGB_565; any other value keeps the current config,
		// so the input is returned unchanged.
		Bitmap.Config config = (colorDepth == 32) ? Bitmap.Config.ARGB_8888 : ((colorDepth == 24) ? Bitmap.Config.RGB_565
						: bitmap.getConfig());
		Bitmap res = null;
		if (config != bitmap.getConfig())
			try
			{
				res = bitmap.copy(config, false);
				Utils.logDebug("GraphicsImpl.setColorDepth() result = " + res + " bmp.getConfig() " + res.getConfig());
			}
			catch (Exception e)
			{
			}
		else
		{
			res = bitmap;
		}
		return res;
	}

	@Keep
	public static int getColorDepth(Bitmap bitmap)
	{
		// Inverse of the setColorDepth mapping, so a bitmap set to depth 24 reports 24; other
		// configs report 0.
		return (bitmap.getConfig() == Bitmap.Config.ARGB_8888) ? 32 : ((bitmap.getConfig() == Bitmap.Config.RGB_565) ? 24
						: 0);
	}

	@Keep
	public void free()
	{
		// An owned canvas is rolled back and kept for reuse; an outer canvas, or one without a
		// save, is released.
		if (saveCount > 0)
		{
			canvas.restoreToCount(saveCount);
			canvas.setBitmap(null);
		}
		else
		{
			canvas = null;
		}
		bitmap = null;

		strokePaint.reset();
		fillPaint.reset();
		textPaint.reset();
		// Reapplies the constructor defaults so the next obtain gets paints as a new instance
		// would have them.
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		inUse = false;
	}

	@Keep
	public void setAntiAliasing(boolean stroke, boolean fill, boolean text)
	{
		strokePaint.setAntiAlias(stroke);
		// fillPaint antialiasing is switched on and off by the fill calls themselves
		textPaint.setAntiAlias(text);
	}

	@Keep
	public Bitmap getBitmap()
	{
		return bitmap;
	}

	@Keep
	public void translate(float x, float y)
	{
		canvas.translate(x, y);
	}

	@Keep
	public void scale(float x, float y)
	{
		canvas.scale(x, y);
	}

	@Keep
	public void setMatrix(float scaleX, float shearY, float shearX, float scaleY, float translateX, float translateY)
	{
		float[] values = matrixValues;

		values[Matrix.MSCALE_X] = scaleX;
		values[Matrix.MSKEW_Y] = shearY;
		values[Matrix.MSKEW_X] = shearX;
		values[Matrix.MSCALE_Y] = scaleY;
		values[Matrix.MTRANS_X] = translateX;
		values[Matrix.MTRANS_Y] = translateY;
		values[Matrix.MPERSP_2] = 1;

		tmpMatrix.setValues(values);
		// Replaces the whole canvas matrix rather than combining with it, so any transform already
		// on an outer canvas is discarded.
		canvas.setMatrix(tmpMatrix);
	}

	@Keep
	public float[] getMatrix()
	{
		float[] value = matrixValues, res = matrixOut;
		canvas.getMatrix(tmpMatrix);
		tmpMatrix.getValues(value);

		// Returns values in the same order as setMatrix's arguments, in the shared matrixOut
		// array, which the next call overwrites.
		res[0] = value[Matrix.MSCALE_X];
		res[1] = value[Matrix.MSKEW_Y];
		res[2] = value[Matrix.MSKEW_X];
		res[3] = value[Matrix.MSCALE_Y];
		res[4] = value[Matrix.MTRANS_X];
		res[5] = value[Matrix.MTRANS_Y];

		return res;
	}

	@Keep
	public int save()
	{
		return canvas.save();
	}

	@Keep
	public void restore()
	{
		canvas.restore();
	}

	@Keep
	public boolean setClip(int x1, int y1, int x2, int y2)
	{
		// Returns whether the resulting clip is non-empty; REPLACE discards the earlier clip
		// instead of intersecting with it.
		return canvas.clipRect(x1, y1, x2, y2, Region.Op.REPLACE);
	}

	@Keep
	public boolean intersectClip(int x1, int y1, int x2, int y2)
	{
		return canvas.clipRect(x1, y1, x2, y2, Region.Op.INTERSECT);
	}

	@Keep
	public void setPen(int color, float width, int joinStyle, int capStyle, float[] dashPattern)
	{
		// JoinType : miter(0), bevel(1), round(2)
		// CapType : flat(0), round(1), square(2)
		//
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(width);
		strokePaint.setStrokeJoin(joinStyle == 2 ? Paint.Join.ROUND : joinStyle == 1 ? Paint.Join.BEVEL : Paint.Join.MITER);
		strokePaint.setStrokeCap(capStyle == 2 ? Paint.Cap.SQUARE : capStyle == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT);
		// A new dash effect with phase 0 is made on each call; a null pattern draws solid lines.
		strokePaint.setPathEffect(dashPattern != null ? new DashPathEffect(dashPattern, 0) : null);
	}

	@Keep
	public void drawRect(int x1, int y1, int x2, int y2)
	{
		canvas.drawRect(x1, y1, x2, y2, strokePaint);
	}

	@Keep
	public void setBrush(int color)
	{
		fillPaint.setColor(color);
		// Clearing the shader is needed because a bitmap brush would otherwise override the color.
		fillPaint.setShader(null);
	}

	@Keep
	public void setBrush(Bitmap bitmap)
	{
		// The shader stays on fillPaint until setBrush with a color or free.
		fillPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
	}

	@Keep
	public void fillRect(int x1, int y1, int x2, int y2)
	{
		canvas.drawRect(x1, y1, x2, y2, fillPaint);
	}

	@Keep
	public void drawLine(float x1, float y1, float x2, float y2)
	{
		canvas.drawLine(x1, y1, x2, y2, strokePaint);
	}

	@Keep
	public void drawUnderline(float x, float y, float width)
	{
		// Uses textPaint so the underline takes the text color; its stroke width is left unset,
		// which draws a hairline.
		canvas.drawLine(x, y, x + width, y, textPaint);
	}

	@Keep
	public void drawLines(float[] pts)
	{
		// pts holds four values per segment: x1, y1, x2, y2.
		canvas.drawLines(pts, strokePaint);
	}

	@Keep
	public void drawEllipse(int x1, int y1, int x2, int y2)
	{
		arcRect.set(x1, y1, x2, y2);
		canvas.drawOval(arcRect, strokePaint);
	}

	@Keep
	public void fillEllipse(int x1, int y1, int x2, int y2)
	{
		arcRect.set(x1, y1, x2, y2);
		// fillPaint is left without antialiasing here, unlike fillPie and fillPath, which switch
		// it on only for their own call.
		canvas.drawOval(arcRect, fillPaint);
	}

	@Keep
	public void setAlpha(int value)
	{
		// setFont sets a full ARGB color and so overwrites this alpha; call setAlpha after
		// setFont.
		textPaint.setAlpha(value);
	}

	@Keep
	public void drawImage(int x, int y, int width, int height, Bitmap bitmap, int xSrc, int ySrc, int xStep, int yStep)
	{
		// xStep and yStep are the source width and height; filtering is on only while the bitmap
		// is scaled into dstRect.
		srcRect.set(xSrc, ySrc, xSrc + xStep, ySrc + yStep);
		dstRect.set(x, y, x + width, y + height);
		textPaint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, srcRect, dstRect, textPaint);
		textPaint.setFilterBitmap(false);
	}

	@Keep
	public void drawMaskedImage(int x, int y, int width, int height, Bitmap bitmap, int xSrc, int ySrc, int xStep, int yStep,
									int argb)
	{
		srcRect.set(xSrc, ySrc, xSrc + xStep, ySrc + yStep);
		dstRect.set(x, y, x + width, y + height);
		textPaint.setFilterBitmap(true);
		// MULTIPLY scales each channel by the given color, e.g. a white pixel with 0xFFFF0000
		// becomes red.
		textPaint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(bitmap, srcRect, dstRect, textPaint);
		textPaint.setColorFilter(null);
		textPaint.setFilterBitmap(false);
	}

	@Keep
	public void applyAlphaMask(int x, int y, int width, int height, Bitmap bitmap, Bitmap mask)
	{
		// Paints the tiled bitmap through the alpha channel of the mask
		//
		BitmapShader src = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		scratchPaint.setShader(src);
		// A new alpha-only bitmap is made on each call and stretched over the whole destination,
		// while the shader's tiles are anchored at the canvas origin, not at (x, y).
		Bitmap dst = mask.extractAlpha();
		dstRect.set(x, y, x + width, y + height);
		canvas.drawBitmap(dst, null, dstRect, scratchPaint);
		scratchPaint.setShader(null);
	}

	@Keep
	public void drawArc(int x1, int y1, int x2, int y2, float startAngle, float sweepAngle)
	{
		arcRect.set(x1, y1, x2, y2);
		canvas.drawArc(arcRect, startAngle, sweepAngle, false, strokePaint);
	}

	@Keep
	public void drawPie(int x1, int y1, int x2, int y2, float startAngle, float sweepAngle)
	{
		Path arcPath = scratchPath;
		arcPath.reset();
		arcRect.set(x1, y1, x2, y2);
		// On the just-reset path arcTo starts a new contour; the line to the center and close turn
		// the arc into a wedge.
		arcPath.arcTo(arcRect, startAngle, sweepAngle);
		arcPath.lineTo(arcRect.centerX(), arcRect.centerY());
		arcPath.close();
		canvas.drawPath(arcPath, strokePaint);
	}

	@Keep
	public void fillPie(int x1, int y1, int x2, int y2, float start, float sweep, boolean outline)
	{
		Path arcPath = scratchPath;
		arcPath.reset();
		arcRect.set(x1, y1, x2, y2);
		arcPath.arcTo(arcRect, start, sweep);
		arcPath.lineTo(arcRect.centerX(), arcRect.centerY());
		arcPath.close();
		fillPaint.setAntiAlias(true);
		canvas.drawPath(arcPath, fillPaint);
		fillPaint.setAntiAlias(false);
		// The outline reuses the same wedge path with the current pen.
		if (outline)
			canvas.drawPath(arcPath, strokePaint);
	}

	@Keep
	public void drawPolygon(float[] pts)
	{
		int len = pts.length;
		Path polygonPath = scratchPath;
		polygonPath.reset();
		// pts must hold x,y pairs with an even length of at least 2; the last point is joined back
		// to the first.
		polygonPath.moveTo(pts[0], pts[1]);
		for (int i = 2; i < len; i += 2)
			polygonPath.lineTo(pts[i], pts[i + 1]);
		polygonPath.close();
		canvas.drawPath(polygonPath, strokePaint);
	}

	@Keep
	public void fillPolygon(float[] pts)
	{
		int len = pts.length;
		Path polygonPath = scratchPath;
		polygonPath.reset();
		polygonPath.moveTo(pts[0], pts[1]);
		for (int i = 2; i < len; i += 2)
			polygonPath.lineTo(pts[i], pts[i + 1]);
		polygonPath.close();
		canvas.drawPath(polygonPath, fillPaint);
	}

	@Keep
	public void drawPath(Path path)
	{
		canvas.drawPath(path, strokePaint);
	}

	@Keep
	public void fillPath(Path path)
	{
		fillPaint.setAntiAlias(true);
		canvas.drawPath(path, fillPaint);
		fillPaint.setAntiAlias(false);
	}

	@Keep
	public void setFont(Typeface typeface, float size, int color)
	{
		if (typeface != null)
		{
			textPaint.setTypeface(typeface);
			textPaint.setTextSize(size);
			textPaint.setColor(color);
		}
	}

	@Keep
	public void drawText(char[] txt, int len, float x, float y)
	{
		// y is the top of the text, not the base line, hence the translation
		//
		canvas.drawText(txt, 0, len, x, y - textPaint.ascent(), textPaint);
	}

	@Keep
	public void drawText(char[] txt, int len, float x, float y, double angle, float translateX, float translateY)
	{
		// Rotate around (x, y) by the angle given in radians
		//
		canvas.save();
		// The angle is negated and converted to degrees, e.g. pi/2 becomes -90, which turns
		// counterclockwise on a y-down canvas; here y is the baseline and the offset is applied in
		// the rotated frame.
		canvas.rotate((float)Math.toDegrees(-angle), x, y);
		canvas.drawText(txt, 0, len, x + translateX, y + translateY, textPaint);
		// Restoring keeps the rotation from leaking into later drawing.
		canvas.restore();
	}

	@Keep
	public void getTextWidths(char[] txt, int len, float[] widths)
	{
		// widths must have room for at least len entries.
		textPaint.getTextWidths(txt, 0, len, widths);
	}

	@Keep
	public void rotate(float degrees)
	{
		// Rotation adds to the current canvas transform; save and restore undo it.
		canvas.rotate(degrees);
	}

	@Keep
	public void addGlyphToPath(int glyph, float x, float y, Path path)
	{
		char[] chars = new char[2];
		// The cast keeps only the low 16 bits of glyph, and only that one char is turned into an
		// outline at baseline (x, y).
		chars[0] = (char)glyph;
		Log.d("e1C", "addGlyphToPath " + chars[0]);
		textPaint.getTextPath(chars, 0, 1, x, y, path);
	}
}
