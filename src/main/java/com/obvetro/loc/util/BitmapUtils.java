/*
 * Decodes image files and bundled resources into memory-bounded bitmaps, and builds the drawables
 * and color lists used for view backgrounds and pressed or selected states. File decoding runs in
 * two passes: a bounds-only decode reads the stored size, getExifRotation supplies the EXIF angle,
 * a sample size is picked from a target or the screen size, and rotateBitmap or scaleAndRotate
 * turns the result upright. getImageSize encodes dimensions as a "width+height" string, which
 * getImageWidth and getImageHeight parse back. Helpers that decode resources take their context
 * from MyApplication.getInstance(), and every StateListDrawable builder adds its specific state
 * before the empty catch-all entry, because the first matching entry wins.
 */
package com.obvetro.loc.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.MyApplication;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers only; the class holds no fields, so its methods may be called in any order.
 */
public final class BitmapUtils {

    /**
     * Encodes the bitmap losslessly as PNG, where the quality value 100 is ignored, and then
     * recycles it. The caller hands over ownership and must not draw or reuse the bitmap
     * afterwards.
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        bitmap.recycle();

        byte[] bytes = buffer.toByteArray();
        // close() on a ByteArrayOutputStream has no effect, so the bytes copied above stay valid
        // whatever happens here.
        try {
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Returns the displayed size as "width+height", reading only the header through a bounds-only
     * decode so no pixels are allocated. A 4000x3000 file whose EXIF says 90 degrees gives
     * "3000+4000". An empty path, an unreadable file, or one the decoder cannot size gives "".
     */
    public static String getImageSize(String originalImagePath) {
        if (TextUtils.isEmpty(originalImagePath)) {
            return "";
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalImagePath, opt);

        int rotate = BitmapUtils.getExifRotation(originalImagePath);

        // 按 EXIF 旋转角度决定宽高顺序，返回 "宽+高"
        if (opt.outWidth > 0 && opt.outHeight > 0) {
            if (rotate == 0 || rotate == 180) {
                return String.valueOf(opt.outWidth) + "+" + String.valueOf(opt.outHeight);
            } else {
                return String.valueOf(opt.outHeight) + "+" + String.valueOf(opt.outWidth);
            }
        }

        return "";
    }

    /**
     * Returns exactly what getImageSize returns for the same path.
     */
    public static String getImagePath(String originalImagePath) { return getImageSize(originalImagePath); }

    /**
     * Parses the first field of a "width+height" string; the plus is escaped because split takes a
     * regular expression. An empty or non-numeric field makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int getImageWidth(String size) {
        String[] s = size.split("\\+");
        return Integer.parseInt(s[0]);
    }

    /**
     * Parses the second field. A string without a plus splits into a one-element array, so s[1]
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int getImageHeight(String size) {
        String[] s = size.split("\\+");
        return Integer.parseInt(s[1]);
    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle of 0, 90, 180 or 270. Mirrored
     * orientations and a missing tag fall through to 0, and any exception while opening or reading
     * the file is printed and also yields 0, so callers never see a failure, only an unrotated
     * result.
     */
    @SuppressWarnings("MagicNumber")
    public static int getExifRotation(String filepath) {
        int rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(filepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    rotation = 90;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    rotation = 180;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_270: {
                    rotation = 270;
                    break;
                }

                default: {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotation;
    }

    /**
     * Decodes the search icon resource, sampling it down only if it is larger than the screen. The
     * first decode only fills outWidth and outHeight and returns null, so an OutOfMemoryError in
     * the second decode makes the method return null.
     */
    @SuppressWarnings("MagicNumber")
    public static Bitmap loadSearchIcon() {
        Context context = MyApplication.getInstance();
        Bitmap bitmap = null;

        try {
            int screenWidth = ScreenUtil.getScreenWidth();
            int screenHeight = ScreenUtil.getScreenHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.search, options);

            // Both factors are 1.0, so the screen size passes through unchanged.
            float screenFactorWidth = 1.0f * 1.0f;
            screenWidth = (int) (screenWidth * (1.0f / screenFactorWidth));
            float screenFactorHeight = 1.0f * 1.0f;
            screenHeight = (int) (screenHeight * (1.0f / screenFactorHeight));

            // ceil keeps the sampled icon within the screen, and the larger axis ratio wins. A
            // 100px icon on a 1080px screen gives ceil(0.09) = 1, which is full size; a 2500px
            // icon gives 3. BitmapFactory rounds a sample size that is not a power of two down to
            // one, so 3 decodes as 2.
            int scaleX = (int) (Math.ceil(options.outWidth / (float) screenWidth));
            int scaleY = (int) (Math.ceil(options.outHeight / (float) screenHeight));
            if (scaleX > scaleY) {
                options.inSampleSize = scaleX;
            } else {
                options.inSampleSize = scaleY;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.search, options);

            return bitmap;
        } catch (OutOfMemoryError error) {
            return bitmap;
        }
    }

    /**
     * Applies a uniform scale, then a rotation, through a single matrix. createBitmap fits the
     * output to the transformed bounds, so a 90 degree turn swaps width and height. width is used
     * as the scale factor on both axes, and 1.0 with 0 leaves the matrix as identity. The source
     * bitmap is not recycled here.
     */
    public static Bitmap scaleAndRotate(Bitmap bitmap, float width, float rotation) {
        Matrix matrix = new Matrix();
        if (width != 1.0f) {
            matrix.postScale(width, width);
        }

        if (rotation != 0.0f) {
            matrix.postRotate(rotation);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Builds a thumbnail about 150 pixels wide from an image path, turned upright per EXIF.
     * Returns null for an empty path, an image whose size cannot be read, or a failed decode.
     */
    public static Bitmap loadThumbnail(String imageId) {
        Bitmap bitmap;

        if (TextUtils.isEmpty(imageId)) {
            return null;
        }
        String size = getImageSize(imageId);
        if (TextUtils.isEmpty(size)) {
            return null;
        }
        int width = getImageWidth(size);
        int height = getImageHeight(size);
        if (width <= 0 || height <= 0) {
            return null;
        }

        // The sample size is the smaller of the two floor ratios, so neither side falls below 150
        // after sampling, and it never goes under 1. A 4000x3000 image gives min(20, 26) = 20.
        int maxLength = 150;
        int inSampleSize = 1;
        if (width > maxLength || height > maxLength) {
            int heightRatio = (int) Math.floor(height / (float) maxLength);
            int widthRatio = (int) Math.floor(width / (float) maxLength);
            inSampleSize = Math.min(heightRatio, widthRatio);
            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageId, options);

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imageId, options);
        if (bitmap != null) {
            // The final scale maps the sampled width back to 150. For width 4000 and sample 20,
            // factor is 200 and scale is 0.75.
            float factor = width * 1.0f / inSampleSize;
            float scale = 150.0f / factor;
            float rotation = getExifRotation(imageId) + 0.0f;
            bitmap = scaleAndRotate(bitmap, scale, rotation);
        }

        return bitmap;
    }

    /**
     * Decodes a file to fit within targetWidth x targetHeight, turned upright per EXIF. For 90 and
     * 270 degree images the bounds are swapped, so the fit is judged on the displayed orientation.
     * Images already within both limits are decoded at full size through decodeWithRotation.
     */
    public static Bitmap decodeSampledBitmap(String filepath, int targetWidth, int targetHeight) {
        int rotationAngle = getExifRotation(filepath);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opt);

        int sourceWidth;
        int sourceHeight;

        if (rotationAngle == 90 || rotationAngle == 270) {
            sourceWidth = opt.outHeight;
            sourceHeight = opt.outWidth;
        } else {
            sourceWidth = opt.outWidth;
            sourceHeight = opt.outHeight;
        }

        // matchScale is the larger overflow ratio of the two sides, or 1 when neither side exceeds
        // its target. For a 4000x3000 source and a 1080x1920 target, width gives 3.70 and height
        // gives 1.56, so 3.70 wins.
        float matchScale = 1;
        if (sourceWidth > targetWidth) {
            matchScale = sourceWidth * 1.0f / targetWidth;
        }
        if (sourceHeight > targetHeight) {
            float scaleY = sourceHeight * 1.0f / targetHeight;
            if (scaleY > matchScale) {
                matchScale = scaleY;
            }
        }
        if (matchScale == 1) {
            return BitmapUtils.decodeWithRotation(filepath);
        }

        // Flooring keeps the sampled decode no smaller than the target; the matrix below makes up
        // the remainder. In the example, inSampleSize is 3 and the post-scale is 3 / 3.70, about
        // 0.81.
        int inSampleSize = (int) Math.floor(matchScale);
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = inSampleSize;
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeFile(filepath, opt);

        // When matchScale is a whole number, no second scaling pass is made. Otherwise the
        // intermediate bitmap is recycled once its scaled copy exists.
        float diffScale = (inSampleSize - matchScale);
        if (diffScale != 0) {
            Matrix matrix = new Matrix();
            matchScale = inSampleSize / matchScale;
            matrix.postScale(matchScale, matchScale);

            Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = resizeBitmap;
        }

        AppLogger.logError(AppLogger.location, "rotate:" + String.valueOf(rotationAngle));
        if (rotationAngle != 0 && bitmap != null) {
            Bitmap map = rotateBitmap(bitmap, rotationAngle);
            bitmap = map;
        }

        return bitmap;
    }

    /**
     * Decodes a file at about the screen size divided by zoomValue, turned upright per EXIF. A
     * zoomValue of 2 targets half the screen on each side. Returns null for an empty path.
     */
    @SuppressWarnings("MagicNumber")
    public static Bitmap decodeScaledBitmap(String imagePath, float zoomValue) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int screenWidth = ScreenUtil.getScreenWidth();
        int screenHeight = ScreenUtil.getScreenHeight();

        float scaledWidth = screenWidth * 1.0f / zoomValue;
        float scaledHeight = screenHeight * 1.0f / zoomValue;

        int scaleX = 0;
        int scaleY = 0;
        // For 90 and 270 degree images, the stored height is compared with the target width,
        // because it becomes the displayed width after rotation.
        int rotation = BitmapUtils.getExifRotation(imagePath);
        if (rotation == 90 || rotation == 270) {
            scaleX = (int) (Math.ceil(options.outHeight / scaledWidth));
            scaleY = (int) (Math.ceil(options.outWidth / scaledHeight));
        } else {
            scaleX = (int) (Math.ceil(options.outWidth / scaledWidth));
            scaleY = (int) (Math.ceil(options.outHeight / scaledHeight));
        }
        // The larger ceil ratio is used so both sides end up within the target. A 4000x3000 image
        // against a 540x960 target gives ceil(7.4) = 8 and ceil(3.1) = 4, so 8 is used.
        if (scaleX > scaleY) {
            options.inSampleSize = scaleX;
        } else {
            options.inSampleSize = scaleY;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (rotation != 0 && bitmap != null) {
            Bitmap map = rotateBitmap(bitmap, rotation);
            bitmap = map;
        }

        return bitmap;
    }

    /**
     * Decodes the file at full resolution and turns it upright; a failed decode returns null.
     */
    public static Bitmap decodeWithRotation(String filepath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeFile(filepath, opt);

        int rotationAngle = getExifRotation(filepath);

        if (rotationAngle != 0 && bitmap != null) {
            Bitmap map = rotateBitmap(bitmap, rotationAngle);
            bitmap = map;
        }

        return bitmap;
    }

    /**
     * Rotates by the given angle and recycles the source when a new bitmap was made, so callers
     * must switch to the returned one. If createBitmap runs out of memory, the original is
     * returned unrotated and is not recycled. The identity check matters because createBitmap may
     * hand back the source itself, and recycling it would then destroy the result.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngle) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);
        Bitmap resizeBitmap = null;
        try {
            resizeBitmap = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError error) {
            resizeBitmap = null;
        }
        if (resizeBitmap == null) {
            resizeBitmap = bitmap;
        }
        if (bitmap != resizeBitmap) {
            bitmap.recycle();
            bitmap = resizeBitmap;
        }

        return bitmap;
    }

    /**
     * Renders the warning-close icon as a white silhouette over a blurred black copy shifted 2
     * pixels down. The canvas is the same size as the decoded icon, so the bottom 2 rows of the
     * shifted copy are clipped. If memory runs out after the icon is decoded, the plain icon is
     * returned; if it runs out earlier, null is returned.
     */
    @SuppressWarnings("MagicNumber")
    public static Bitmap createWarningCloseIcon() {
        Bitmap bitmap = null;
        Context context = MyApplication.getInstance();

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.warning_close, options);

            int screenWidth = ScreenUtil.getScreenWidth();
            int screenHeight = ScreenUtil.getScreenHeight();

            int scaleX = (int) (Math.ceil(options.outWidth / (float) screenWidth));
            int scaleY = (int) (Math.ceil(options.outHeight / (float) screenHeight));
            // The sample size is the larger ceil ratio against the screen, clamped to at least 1
            // so that a zero or negative ratio from failed bounds still gives a valid sample size.
            if (scaleX > scaleY) {
                if (scaleX > 1) {
                    options.inSampleSize = scaleX;
                } else {
                    options.inSampleSize = 1;
                }
            } else {
                if (scaleY > 1) {
                    options.inSampleSize = scaleY;
                } else {
                    options.inSampleSize = 1;
                }
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.warning_close, options);

            Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(out);

            Paint paint = new Paint();
            Bitmap alphaBitmap = bitmap.extractAlpha();
            // The INNER blur softens only the inside of the silhouette edge, with a 2 pixel
            // radius.
            BlurMaskFilter filter = new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.INNER);
            paint.setColor(0xff000000);
            paint.setMaskFilter(filter);
            // Drawing an alpha-only bitmap with a Paint fills its shape in the paint color. The
            // same mask therefore yields the black shadow here and the white face next; the icon's
            // own colors are dropped by extractAlpha.
            canvas.drawBitmap(alphaBitmap, 0, 2, paint);

            paint.setColor(0xffffffff);
            canvas.drawBitmap(alphaBitmap, 0, 0, paint);

            return out;
        } catch (OutOfMemoryError error) {
            return bitmap;
        }
    }

    /**
     * Decodes a resource and repaints its shape in one solid color, keeping only the source alpha.
     * A color such as 0x80FFFFFF gives a half-transparent white silhouette. Sampling against the
     * screen works as in createWarningCloseIcon, and an OutOfMemoryError returns the plain decoded
     * resource, or null if decoding had not finished.
     */
    public static Bitmap createTintedAlphaBitmap(int resid, int color) {
        Context context = MyApplication.getInstance();
        Bitmap bitmap = null;

        try {
            int screenWidth = ScreenUtil.getScreenWidth();
            int screenHeight = ScreenUtil.getScreenHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resid, options);

            int scaleX = (int) (Math.ceil(options.outWidth / (float) screenWidth));
            int scaleY = (int) (Math.ceil(options.outHeight / (float) screenHeight));

            if (scaleX > scaleY) {
                if (scaleX > 1) {
                    options.inSampleSize = scaleX;
                } else {
                    options.inSampleSize = 1;
                }
            } else {
                if (scaleY > 1) {
                    options.inSampleSize = scaleY;
                } else {
                    options.inSampleSize = 1;
                }
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resid, options);

            Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(out);

            Paint paint = new Paint();
            paint.setColor(color);
            Matrix matrix = new Matrix();
            canvas.drawBitmap(bitmap.extractAlpha(), matrix, paint);

            return out;
        } catch (OutOfMemoryError error) {
            return bitmap;
        }
    }

    /**
     * Redraws the decoded resource with the paint alpha set, keeping its colors; 255 is fully
     * opaque and 128 about half. Sampling and the OutOfMemoryError fallback match
     * createTintedAlphaBitmap.
     */
    private static Bitmap createAlphaBitmap(int resid, int alpha) {
        Context context = MyApplication.getInstance();
        Bitmap bitmap = null;

        try {
            int screenWidth = ScreenUtil.getScreenWidth();
            int screenHeight = ScreenUtil.getScreenHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resid, options);

            int scaleX = (int) (Math.ceil(options.outWidth / (float) screenWidth));
            int scaleY = (int) (Math.ceil(options.outHeight / (float) screenHeight));

            if (scaleX > scaleY) {
                if (scaleX > 1) {
                    options.inSampleSize = scaleX;
                } else {
                    options.inSampleSize = 1;
                }
            } else {
                if (scaleY > 1) {
                    options.inSampleSize = scaleY;
                } else {
                    options.inSampleSize = 1;
                }
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resid, options);

            Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(out);

            Paint paint = new Paint();
            paint.setAlpha(alpha);

            Matrix matrix = new Matrix();
            canvas.drawBitmap(bitmap, matrix, paint);

            return out;
        } catch (OutOfMemoryError error) {
            return bitmap;
        }
    }

    /**
     * Crops the centered square of side min(width, height) into a circle and recycles the input,
     * so the caller must use only the returned bitmap. Returns null for a null or already recycled
     * input. A 200x100 bitmap gives a 100x100 result, with the source shifted 50 pixels left.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float radius = Math.min(width, height);
        float left = 0.0f;
        float top = 0.0f;

        if (width >= height) {
            left = (width - height) / 2.0f;
        } else {
            top = (height - width) / 2.0f;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap out = Bitmap.createBitmap((int) radius, (int) radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        // The opaque circle drawn first acts as the mask: SRC_IN then keeps source pixels only
        // where the circle is, and anti-aliasing softens its edge.
        canvas.drawCircle(radius / 2.0f, radius / 2.0f, radius / 2.0f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, -left, -top, paint);

        bitmap.recycle();

        return out;
    }

    /**
     * Returns a selector that shows the resource at the given alpha while pressed and the plain
     * resource otherwise. A non-positive resource id returns null. If the alpha copy cannot be
     * built, the pressed entry is added with a null drawable.
     */
    public static StateListDrawable createPressedAlphaDrawable(int transrate, int resid) {
        Context context = MyApplication.getInstance();
        StateListDrawable drawable = null;
        if (resid <= 0) {
            return null;
        }

        drawable = new StateListDrawable();
        Drawable normalDrawable = UiUtils.getDrawableRes(resid);
        Drawable pressedDrawable = null;

        Bitmap pressedBitmap = BitmapUtils.createAlphaBitmap(resid, transrate);
        if (pressedBitmap != null) {
            pressedDrawable = new BitmapDrawable(context.getResources(), pressedBitmap);
        }

        // The pressed entry must come before the empty state set, which matches every state; in
        // the reverse order the pressed look would never show.
        drawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[] {}, normalDrawable);

        return drawable;
    }

    /**
     * Builds a two-entry selector keyed on stateType, such as android.R.attr.state_selected, and
     * returns null only when both resource ids are non-positive. A zero transrate uses the
     * resource as it is, while any other value is passed to createTintedAlphaBitmap as the tint
     * color.
     */
    public static StateListDrawable createStateDrawable(int transrateNormal, int transratePressed, int resNormal, int resPressed,
                                                        int stateType) {
        if (resNormal <= 0 && resPressed <= 0) {
            return null;
        }

        Context context = MyApplication.getInstance();
        StateListDrawable drawable = new StateListDrawable();

        Drawable normalDrawable;
        if (transrateNormal == 0) {
            normalDrawable = UiUtils.getDrawableRes(resNormal);
        } else {
            Bitmap normalBitmap = createTintedAlphaBitmap(resNormal, transrateNormal);
            normalDrawable = new BitmapDrawable(context.getResources(), normalBitmap);
        }

        Drawable pressedDrawable;
        if (transratePressed == 0) {
            pressedDrawable = UiUtils.getDrawableRes(resPressed);
        } else {
            Bitmap pressedBitmap = createTintedAlphaBitmap(resPressed, transratePressed);
            pressedDrawable = new BitmapDrawable(context.getResources(), pressedBitmap);
        }

        drawable.addState(new int[] {stateType}, pressedDrawable);
        drawable.addState(new int[] {}, normalDrawable);

        return drawable;
    }

    /**
     * This method and the next one both return createStateDrawable's result for the same
     * arguments.
     */
    public static StateListDrawable createStateImageDrawable(int transrateNormal, int transratePressed, int resNormal, int resPressed, int stateType) { return createStateDrawable(transrateNormal, transratePressed, resNormal, resPressed, stateType); }

    public static StateListDrawable createIconSelector(int transrateNormal, int transratePressed, int resNormal, int resPressed, int stateType) { return createStateDrawable(transrateNormal, transratePressed, resNormal, resPressed, stateType); }

    /**
     * Builds two solid rectangles with the same corners: selectedColor for stateType and
     * normalColor otherwise. A one-element radius array gives equal corners, and eight elements
     * give x,y radii per corner, starting top-left and going clockwise. Any other length, or null,
     * leaves square corners.
     */
    public static StateListDrawable createRoundRectStateDrawable(int normalColor, int selectedColor, float[] radius,
                                                                 int stateType) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setColor(normalColor);

        if (radius != null) {
            if (radius.length == 1) {
                normalDrawable.setCornerRadius(radius[0]);
            } else if (radius.length == 8) {
                normalDrawable.setCornerRadii(radius);
            }
        }

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setColor(selectedColor);

        if (radius != null) {
            if (radius.length == 1) {
                pressedDrawable.setCornerRadius(radius[0]);
            } else if (radius.length == 8) {
                pressedDrawable.setCornerRadii(radius);
            }
        }

        drawable.addState(new int[] {stateType}, pressedDrawable);
        drawable.addState(new int[] {}, normalDrawable);

        return drawable;
    }

    /**
     * Square-cornered variant, since radius is passed as null.
     */
    public static StateListDrawable createStateColorDrawable(int normalColor, int selectedColor, int stateType) { return createRoundRectStateDrawable(normalColor, selectedColor, null, stateType); }

    /**
     * Builds a selector of two linear gradients that share corners and direction. Unlike the other
     * builders, it always keys on the pressed state.
     */
    public static StateListDrawable createGradientStateDrawable(int[] normalColor, int[] selectedColor, float[] radius,
                                                                GradientDrawable.Orientation orientation) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable normalDrawable = createGradientDrawable(normalColor, radius, orientation);
        GradientDrawable pressedDrawable = createGradientDrawable(selectedColor, radius, orientation);

        drawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[] {}, normalDrawable);

        return drawable;
    }

    /**
     * Builds solid ovals that fill their bounds: selectedColor for stateType and normalColor
     * otherwise.
     */
    public static StateListDrawable createOvalStateDrawable(int normalColor, int selectedColor, int stateType) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.OVAL);
        normalDrawable.setColor(normalColor);

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.OVAL);
        pressedDrawable.setColor(selectedColor);

        drawable.addState(new int[] {stateType}, pressedDrawable);
        drawable.addState(new int[] {}, normalDrawable);

        return drawable;
    }

    /**
     * Builds a ring selector. The fill 0xffffff has a zero alpha byte and so is fully transparent,
     * leaving only the stroke: gray when not selected and ovalColor when selected, stroke pixels
     * wide.
     */
    public static StateListDrawable createOutlineStateDrawable(int ovalColor, int stroke) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.OVAL);
        normalDrawable.setColor(0xffffff);
        normalDrawable.setStroke(stroke, 0xff666666);

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.OVAL);
        pressedDrawable.setColor(0xffffff);
        pressedDrawable.setStroke(stroke, ovalColor);

        drawable.addState(new int[] {android.R.attr.state_selected}, pressedDrawable);
        drawable.addState(new int[] {}, normalDrawable);

        return drawable;
    }

    /**
     * The state sets and colors are parallel arrays matched in order, so selectColor applies when
     * stateType is set and normalColor applies in every other state. Reordering only one of the
     * arrays would swap them.
     */
    public static ColorStateList createColorStateList(int normalColor, int selectColor, int stateType) {
        int[] textSelector = new int[] {selectColor, normalColor};
        int[][] state = new int[][] { { stateType }, {}};
        ColorStateList list = new ColorStateList(state, textSelector);

        return list;
    }

    public static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setShape(GradientDrawable.OVAL);

        return drawable;
    }

    /**
     * From Jelly Bean on, the colors form a linear gradient along orientation. On older releases
     * only color[0] fills the shape, so the array must hold at least one entry there. The radius
     * follows the same one-or-eight element rule as the other builders.
     */
    public static GradientDrawable createGradientDrawable(int[] color, float[] radius, GradientDrawable.Orientation orientation) {
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            normalDrawable.setColors(color);
            normalDrawable.setOrientation(orientation);
        } else {
            normalDrawable.setColor(color[0]);
        }

        if (radius != null) {
            if (radius.length == 1) {
                normalDrawable.setCornerRadius(radius[0]);
            } else if (radius.length == 8) {
                normalDrawable.setCornerRadii(radius);
            }
        }

        return normalDrawable;
    }

    /**
     * Builds a solid rectangle, with the radius array handled as in createRoundRectStateDrawable.
     */
    public static GradientDrawable createRoundRectDrawable(int color, float[] radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);

        if (radius != null) {
            if (radius.length == 1) {
                drawable.setCornerRadius(radius[0]);
            } else if (radius.length == 8) {
                drawable.setCornerRadii(radius);
            }
        }

        return drawable;
    }

    /**
     * Uniform corner radius; returns createCornerDrawable's result.
     */
    public static GradientDrawable createRoundRectDrawable(int color, float radius) { return createCornerDrawable(color, radius); }

    public static GradientDrawable createCornerDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);

        return drawable;
    }

    /**
     * stroke is the border color and strokeWidth its width, in the order
     * GradientDrawable.setStroke(width, color) takes them. radius is read without a null check, so
     * a null array throws NullPointerException; lengths other than 1 or 8 leave square corners.
     */
    public static GradientDrawable createStrokeDrawable(int color, int stroke, int strokeWidth, float[] radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, stroke);
        if (radius.length == 1) {
            drawable.setCornerRadius(radius[0]);
        } else if (radius.length == 8) {
            drawable.setCornerRadii(radius);
        }

        return drawable;
    }

    /**
     * Draws only the oval's border: the fill 0xffffff has zero alpha, so stroke sets the ring
     * color and strokeWidth its width.
     */
    public static GradientDrawable createStrokedOutlineOval(int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xffffff);
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(strokeWidth, stroke);

        return drawable;
    }

    /**
     * Builds a filled oval in color, with a border in the stroke color that is strokeWidth pixels
     * wide.
     */
    public static GradientDrawable createStrokedOval(int color, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(strokeWidth, stroke);

        return drawable;
    }
}
