/*
 * Static helpers shared across the app: storage locations under the app's private files directory,
 * the backend address, preference and notification key names, file and asset copying, and image
 * preparation for upload. initialize must run before the directory getters, because _directoryBase
 * stays null until then. maxImageUploadPixelSize and directoryCache read from MainActivity's
 * shared activity, so they need it to exist. convertImage goes through maxImageUploadPixelSize and
 * so has the same need.
 */
package com.alsator.p865.globals;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import com.alsator.p865.MainActivity;
import com.alsator.p865.view.styles.Styles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;

public final class Globals
{
    //
    // Variables
    //
    private static File _directoryBase;

    //
    // Methods
    //
    public static void initialize(Context context)
    {
        Globals._directoryBase = context.getFilesDir();
    }

    public static int maxImageUploadPixelSize()
    {
        DisplayMetrics displayMetrics = MainActivity.getSharedActivity().getResources().getDisplayMetrics();
        int width  = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // The longer side is used whatever the orientation, so portrait and landscape give the
        // same limit. Example: a 1080x2340 screen gives 2340, which the next step caps to 1280; a
        // 600x1024 screen keeps 1024.
        int maxDisplayPixelSize = (width > height) ? width : height;

        // Limit the max image size to 1280 pixels
        int maxImageUploadPixelSize = (maxDisplayPixelSize > 1280) ? 1280 : maxDisplayPixelSize;
        return maxImageUploadPixelSize;
    }

    public static String interfaceSchemeWithSubdomain()
    {
        return "https://p1968";
    }

    public static String interfaceURL()
    {
        // The setting p865.interfaceURL points the app at another backend, e.g. the stand-in on this machine.
        return System.getProperty("p865.interfaceURL", Globals.interfaceSchemeWithSubdomain() + ".s4cdn.com/Interface");
    }

    public static String sharedPreferencesKey()
    {
        return "keySharedPreferencesIBMLive";
    }

    public static String notificationDataKey()
    {
        return "datas";
    }

    public static File directoryContent()
    {
        // content sits directly under the base directory, and directoryProjects and directoryFiles
        // nest inside it. The returned File objects are only paths; nothing here creates the
        // folders.
        return new File(Globals._directoryBase, "content");
    }

    public static File directoryProjects()
    {
        return new File(Globals.directoryContent(), "projects");
    }

    public static File directoryFiles()
    {
        return new File(Globals.directoryContent(), "files");
    }

    public static File directoryCache()
    {
        // Unlike the other directories, this comes from the shared activity's external cache and
        // not from _directoryBase.
        return MainActivity.getSharedActivity().getExternalCacheDir();
    }

    public static void copy(File fileSource, File fileDestination)
    {
        Globals.copy(fileSource, fileDestination, false);
    }

    /**
     * An existing destination is kept unless overwrite is true. A null overwrite throws when
     * unboxed. Read and write errors end the copy and delete the destination, so no partial file
     * stays.
     */
    public static void copy(File fileSource, File fileDestination, Boolean overwrite)
    {
        // The two-argument copy passes false, so through it an existing destination is always left
        // untouched and the source is never opened.
        if (fileDestination.exists())
        {
            if (overwrite)
            {
                fileDestination.delete();
            }
            else
            {
                return;
            }
        }

        InputStream inputStream   = null;
        OutputStream outputStream = null;
        try
        {
            inputStream = new FileInputStream(fileSource);
            outputStream = new FileOutputStream(fileDestination);

            byte[] buffer = new byte[1024];
            int length;

            // Reads in 1024-byte chunks and writes only the bytes each read returned, so the last
            // short chunk isn't padded.
            while ((length = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, length);
            }
        }
        catch (Exception e)
        {
            fileDestination.delete();
        }

        // Both streams are closed on the normal and the error path alike, and a failing close is
        // ignored so the other stream is still closed.
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (Exception ignored)
            {
            }
        }
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public static boolean copyAssetToFile(File destinationFile, Context context)
    {
        AssetManager assetManager = context.getAssets();

        // The asset is looked up by the destination's bare file name, so it must sit at the root
        // of the assets folder under that same name.
        String fileName = destinationFile.getName();
        if (fileName == null)
        {
            return false;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            inputStream = assetManager.open(fileName);
            outputStream = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, read);
            }

            // Flushed before the finally block closes the streams; any exception or error returns
            // false instead of reaching the caller.
            outputStream.flush();
        }
        catch (IOException e)
        {
            return false;
        }
        catch (Throwable e)
        {
            return false;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception ignored)
                {
                }
            }
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }

        return true;
    }

    /**
     * Returns the input file unchanged when it is null, missing, has no readable EXIF width and
     * height, or cannot be decoded or written. Otherwise it writes an upright JPEG whose longest
     * side is at most maxImageUploadPixelSize and returns that file.
     */
    public static File convertImage(@Nullable File file)
    {
        if (file == null || !file.exists())
        {
            return file;
        }

        // Read exif information from the original file
        ExifInterface originalImageData;
        try
        {
            originalImageData = new ExifInterface(file.getAbsolutePath());
        }
        catch (Exception e)
        {
            return file;
        }

        // Reading the EXIF tags avoids decoding pixels just to learn the size; 0 is the fallback
        // when a tag is absent.
        int width = originalImageData.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        int height = originalImageData.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

        if (width == 0 || height == 0)
        {
            return file;
        }

        // Calculate rotation angle to meet current image orientation
        int rotateAngle = 0;
        int orientation = originalImageData.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        // Only EXIF orientations 3, 6 and 8 map to a rotation of 180, 90 and 270 degrees; every
        // other value, including the default 1, leaves the angle at 0 and the pixels unrotated.
        switch (orientation)
        {
            case 3:
                rotateAngle = 180;
                break;
            case 6:
                rotateAngle = 90;
                break;
            case 8:
                rotateAngle = 270;
                break;
        }

        // Calculate the sample size to load the original picture
        float maxImageUploadPixelSize = Globals.maxImageUploadPixelSize();
        float currentMaxImageSize = (width > height) ? width : height;
        // The factor is clamped to 1 so small images are never upscaled. Example: EXIF 4000x3000
        // with a 1280 limit gives 0.32, so the sample size is asked for a 1280x960 target.
        float sizeChange = maxImageUploadPixelSize / currentMaxImageSize;
        if (sizeChange > 1.0f)
        {
            sizeChange = 1.0f;
        }

        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = Styles.calculateInSampleSize(width, height, (int)(width * sizeChange), (int)(height * sizeChange));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), sampleOptions);
        if (bitmap == null)
        {
            return file;
        }

        // Resize the bitmap
        int sampledWidth = bitmap.getWidth();
        int sampledHeight = bitmap.getHeight();

        // inSampleSize only shrinks by whole-number steps, so the decoded bitmap can still exceed
        // the limit, and this second factor scales it exactly. Example: a 2000x1500 decode gives
        // 1280/2000 = 0.64 and a 1280x960 bitmap; a decode already within the limit gives 1 and
        // skips scaling.
        sizeChange = maxImageUploadPixelSize / ((sampledWidth > sampledHeight) ? sampledWidth : sampledHeight);
        if (sizeChange > 1.0f)
        {
            sizeChange = 1.0f;
        }
        if (sizeChange < 1.0f)
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)(sampledWidth * sizeChange), (int)(sampledHeight * sizeChange), true);
        }

        // Rotate the bitmap
        if (rotateAngle != 0)
        {
            // Rotating after scaling works on the smaller bitmap; createBitmap with the matrix
            // swaps width and height for 90 and 270, so a 1280x960 result becomes 960x1280.
            Matrix matrix = new Matrix();
            matrix.setRotate(rotateAngle, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // Save the changed bitmap to a new file
        File newFile = new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()) + ".jpg");
        // Written beside it first and renamed once whole, so a failed write leaves the input file
        // as it was and returns it.
        File partFile = new File(newFile.getPath() + ".part");
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(partFile);
            // compress reports failure by returning false rather than throwing. So both that flag
            // and the rename result lead to returning the input.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();
            if (!written || !partFile.renameTo(newFile))
            {
                partFile.delete();
                return file;
            }
        }
        catch (Exception e)
        {
            partFile.delete();
            return file;
        }

        return newFile;
    }
}
