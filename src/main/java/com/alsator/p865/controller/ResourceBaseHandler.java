/*
 * Copies an existing image file into the shared Pictures directory, asks the media scanner to
 * index it so galleries can list it, and confirms with a toast.
 */
package com.alsator.p865.controller;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import com.alsator.p865.R;
import com.alsator.p865.globals.Globals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ResourceBaseHandler extends UserBaseHandler {

    protected void saveImageToPhotoLibrary(String path) {
        if(path == null) {
            return;
        }
        saveImageToPhotoLibrary(new File(path));
    }
    
    /**
     * A null path or a missing file returns silently. The copy is named from the app name and the
     * current time in yyyyMMdd_HHmmss form, and always ends in .jpg, whatever the source format.
     */
    protected void saveImageToPhotoLibrary(File sourcePath) {
        if(sourcePath == null) {
            return;
        }
        if(!sourcePath.exists()) {
            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        File destPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getContext().getResources().getString(R.string.main_application_name) + "_" + (dateFormat.format(new Date())) + ".jpg");

        Globals.copy(sourcePath, destPath);
        MediaScannerConnection.scanFile(getContext(), new String[] { destPath.getAbsolutePath() }, new String[] { "image/*" }, null);

        Toast.makeText(getContext(), R.string.PhotoSavedToGalleryText, Toast.LENGTH_LONG).show();
    }
}
