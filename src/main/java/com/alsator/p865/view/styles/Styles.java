/*
 * Static style helpers shared by the views: a counter for unique ids, two-pass bitmap decoding
 * that downsamples to a requested size, unit conversions and cached typefaces drawn from the
 * shared MainActivity, fixed colors and sizes, two overridable colors and a string join.
 * Conversions and uncached font loads read the activity's resources, so
 * MainActivity.getSharedActivity() must return an activity before any of them run. Sizes and
 * margins are recomputed from display metrics on every call rather than stored.
 */
package com.alsator.p865.view.styles;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.alsator.p865.MainActivity;
import com.alsator.p865.view.controls.CustomView;

import java.io.File;
import java.util.Locale;

public final class Styles
{
    private static int _id = 0;

    /**
     * Pre-increments the shared counter, so the first id is 1 and each call returns the next
     * integer; the counter is never reset.
     */
    public static int getUniqueId()
    {
        return ++_id;
    }

    /**
     * Returns a power of two, or 1 when the source fits both requested dimensions. Example: source
     * 4000x3000 and target 500x500 halve to 2000 and 1500; the check passes at 1 and at 2, then
     * fails at 4 because 1500/4 is 375, so the result is 4 and decoding gives 1000x750.
     */
    public static int calculateInSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        int inSampleSize = 1;

        if (srcHeight > dstHeight || srcWidth > dstWidth)
        {
            // Half of the source height and width
            final int heightRatio = srcHeight / 2;
            final int widthRatio = srcWidth / 2;

            // Double the sample size while both halved dimensions stay larger than the
            // requested ones, so the decoded image is not smaller than requested.
            while ((heightRatio / inSampleSize) > dstHeight && (widthRatio / inSampleSize) > dstWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * data must not be null, since getBitmap reads its length when no file is given.
     */
    public static Bitmap getBitmapFromData(byte[] data, CustomView.Size size)
    {
        return getBitmap(null, data, size);
    }

    public static Bitmap getBitmapFromFile(String pathname, CustomView.Size size)
    {
        if (pathname == null) {
            return null;

        }

        return getBitmapFromFile(new File(pathname), size);
    }

    public static Bitmap getBitmapFromFile(File file, CustomView.Size size)
    {
        return getBitmap(file, null, size);
    }

    /**
     * A non-null file takes precedence over data, and a file that does not exist yields null; size
     * must not be null. The bounds pass allocates no pixels and only fills outWidth and outHeight,
     * which feed the sample size.
     */
    public static Bitmap getBitmap(File file, byte[] data, CustomView.Size size)
    {
        if (file != null && !file.exists()) {
            return null;

        }

        // First pass reads only the image bounds
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        if (file != null) {
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        }
        else {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

        }

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, size.width, size.height);

        // Second pass decodes the bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        if (file != null) {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        }
        else {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);

        }
    }

    /**
     * scaledDensity includes the user's font scale, so 15sp at a scaledDensity of 2.0 gives 30px.
     */
    public static float ConvertSPToPX(float sp) {
        float scale = MainActivity.getSharedActivity().getResources().getDisplayMetrics().scaledDensity;

        return sp * scale;
    }

    public static int ConvertDPToPX(float dp)
    {
        Resources resources = MainActivity.getSharedActivity().getResources();
        float density = resources.getDisplayMetrics().density;

        // Rounds up, so any positive dp gives at least 1px: 1dp at density 1.5 is 1.5, returned as
        // 2.
        return (int)Math.ceil(dp * density);
    }

    // Color definition
    private static final int ColorDefault1 = Color.rgb(89, 89, 89);
    /**
     * Defaults returned by color1() and color2() while no override is set.
     */
    private static final int ColorDefault2 = Color.rgb(229, 229, 229);

    public static Locale locale() { return Locale.US; }

    private static Typeface _fontDefault;

    /**
     * Loads the typeface on the first call and returns the cached instance afterwards; fontMedium
     * and fontBold follow the same pattern with separate caches.
     */
    public static Typeface fontDefault() {
        if (_fontDefault == null) {
            AssetManager assets = MainActivity.getSharedActivity().getAssets();
            _fontDefault = Typeface.createFromAsset(assets, "fonts/InfinitiBrand-Regular.ttf");
        }
        return _fontDefault;
    }

    private static Typeface _fontMedium;

    public static Typeface fontMedium() {
        if (_fontMedium == null) {
            AssetManager assets = MainActivity.getSharedActivity().getAssets();
            _fontMedium = Typeface.createFromAsset(assets, "fonts/InfinitiBrand-Bold.ttf");
        }
        return _fontMedium;
    }

    private static Typeface _fontBold;

    public static Typeface fontBold() {
        if (_fontBold == null) {
            AssetManager assets = MainActivity.getSharedActivity().getAssets();
            _fontBold = Typeface.createFromAsset(assets, "fonts/InfinitiBrand-Bold.ttf");
        }
        return _fontBold;
    }

    /**
     * Not cached: each call creates a new Typeface from the asset.
     */
    public static Typeface fontUltraLight() {
        AssetManager assets = MainActivity.getSharedActivity().getAssets();
        return Typeface.createFromAsset(assets, "fonts/InfinitiBrand-Regular.ttf");
    }

    /**
     * fontName1 and fontName2 share the _fontMedium cache with fontMedium, so whichever of the
     * three runs first decides which asset is cached; fontName2's different asset is used only if
     * it is called first.
     */
    public static Typeface fontName1() {
        if (_fontMedium == null) {
            AssetManager assets = MainActivity.getSharedActivity().getAssets();
            _fontMedium = Typeface.createFromAsset(assets, "fonts/InfinitiBrand-Bold.ttf");
        }
        return _fontMedium;
    }

    public static Typeface fontName2() {
        if (_fontMedium == null) {
            AssetManager assets = MainActivity.getSharedActivity().getAssets();
            _fontMedium = Typeface.createFromAsset(assets, "fonts/NissanBrand-Bold.ttf");
        }
        return _fontMedium;
    }

    private static Typeface _fontLight;

    /**
     * Caches in its own field, so it does not share the instance held by fontDefault even though
     * both load the same asset.
     */
    public static Typeface fontName3() {
        if (_fontLight == null) {
            AssetManager assets = MainActivity.getSharedActivity().getAssets();
            _fontLight = Typeface.createFromAsset(assets, "fonts/InfinitiBrand-Regular.ttf");
        }
        return _fontLight;
    }

    /**
     * Sizes are in sp and are converted on every call, so they follow the current display metrics.
     */
    public static float fontSizeSmall() { return ConvertSPToPX(13); }
    public static float fontSizeDefault() { return ConvertSPToPX(15); }
    public static float fontSize1() { return ConvertSPToPX(20); }
    public static float fontSize2() { return ConvertSPToPX(18); }
    public static float fontSize3() { return ConvertSPToPX(14); }
    public static float fontSize4() { return ConvertSPToPX(12); }

    public static int marginDefault() { return ConvertDPToPX(10); }
    public static int marginSeparator() { return ConvertDPToPX(1); }

    public static int colorBackgroundWindow() { return Styles.colorWhite(); }
    public static int colorBackgroundDefault() {
        return colorWhite();
    }
    public static int colorBackgroundAlternative1() { return Color.rgb(227, 227, 227); }

    public static int colorTextDefault() { return Color.rgb(51, 51, 51); }
    public static int colorTextAlternative1() { return Color.rgb(170, 170, 170); }

    public static int colorDefaultLight() { return Color.rgb(0, 25, 43); }
    public static int colorDefaultDark() { return Color.rgb(22, 22, 22); }
    // #777677
    public static int colorDefault() { return Color.rgb(119, 118, 119); }

    public static int color1Default() { return ColorDefault1; }
    private static int _color1 = 0;
    /**
     * 0 means no override, so setColor1(0) restores the default; since 0 is also fully transparent
     * black, that color cannot be set as an override. color2 works the same way.
     */
    public static int color1() { return _color1 == 0 ? ColorDefault1 : _color1; }
    public static void setColor1(int color) { _color1 = color; }

    public static int color2Default() { return ColorDefault2; }
    private static int _color2 = 0;
    public static int color2() { return _color2 == 0 ? ColorDefault2 : _color2; }
    public static void setColor2(int color) { _color2 = color; }

    public static int colorSeparator() { return Color.rgb(236, 240, 242); }
    public static int colorWhite() { return Color.WHITE; }
    /**
     * Follows color2, so setColor2 also changes button colors.
     */
    public static int colorButtons() { return color2(); }
    public static int colorGray() { return Color.rgb(224, 224, 224); }
    public static int colorGray2() { return Color.rgb(209, 209, 209); }
    public static int colorError() { return Color.rgb(221, 0, 34); }

    public static float disabledButtonAlpha() { return 0.3f; }

    public static int heightDefault1() { return ConvertDPToPX(45); }

    public static int userIconSize() { return ConvertDPToPX(50); }

    public static int messageCornerRadius() { return ConvertDPToPX(5); }

    /**
     * Skips null and empty entries and puts the delimiter only between kept ones: joining "a",
     * null, "" and "b" with ", " gives "a, b", and no kept entries gives an empty string.
     */
    public static String stringJoin(String delimiter, String... texts) {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<texts.length; i++) {
            String str = texts[i];
            if (str == null || str.length() == 0) {
                continue;
            }
            if (buffer.length() > 0) {
                buffer.append(delimiter);
            }
            buffer.append(str);
        }
        return buffer.toString();
    }
}
