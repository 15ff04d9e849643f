package com.alsator.p865.view.templates;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.alsator.p865.MainActivity;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;

import org.apache.commons.io.FileUtils;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Template that lets the user provide an image, taken with the camera (action 1) or picked from
 * the gallery (action 2). The image is copied into the cache directory, made upright and at most
 * the upload size, and handed to baseResourcesTemplateDidSelectResource.
 */
public class ContainerBaseResourcesTemplate extends ContainerBaseTemplate implements MainActivity.MainActivityResultListener
{
    // Request code 0 belongs to the scanner.
    private static final int RequestCodeCamera = 1;
    private static final int RequestCodeGallery = 2;

    private File _fileCapture;
    private boolean _isCameraPermissionRequested;

    public ContainerBaseResourcesTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    protected void baseResourcesTemplateSelectResourceWithAction(int action)
    {
        if (action == 1)
        {
            // The camera app may be started only with the camera permission; the answer arrives
            // as a "permissions" change of the container.
            if (_container.getCommandPermission() != null && _container.getCommandPermission().canExecute(Manifest.permission.CAMERA))
            {
                _isCameraPermissionRequested = true;
                _container.getCommandPermission().execute(Manifest.permission.CAMERA);
            }
            else
                baseResourcesTemplateStartCamera();
        }
        else if (action == 2)
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            MainActivity.getSharedActivity().setActivityResultListener(this);
            MainActivity.getSharedActivity().startActivityForResult(intent, RequestCodeGallery);
        }
    }

    private void baseResourcesTemplateStartCamera()
    {
        // The camera app writes the photo into this file, reached through the FileProvider.
        _fileCapture = new File(Globals.directoryCache(), "capture_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", _fileCapture);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        MainActivity.getSharedActivity().setActivityResultListener(this);
        MainActivity.getSharedActivity().startActivityForResult(intent, RequestCodeCamera);
    }

    /**
     * Called with the prepared image file; subclasses take it over.
     */
    protected void baseResourcesTemplateDidSelectResource(File file)
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != RequestCodeCamera && requestCode != RequestCodeGallery)
            return;
        if (resultCode != Activity.RESULT_OK)
            return;

        File file = null;
        if (requestCode == RequestCodeCamera)
            file = _fileCapture;
        else if (data != null && data.getData() != null)
        {
            // The picked image is copied, as its Uri may be readable only for a short time.
            file = new File(Globals.directoryCache(), "gallery_" + System.currentTimeMillis() + ".jpg");
            try (InputStream inputStream = getContext().getContentResolver().openInputStream(data.getData()))
            {
                FileUtils.copyInputStreamToFile(inputStream, file);
            }
            catch (IOException e)
            {
                return;
            }
        }

        if (file == null || !file.exists() || file.length() == 0)
            return;

        baseResourcesTemplateDidSelectResource(Globals.convertImage(file));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);

        if (evt.getSource() == _container && evt.getPropertyName().equals(ContainerBase.PropertyPermissions) && _isCameraPermissionRequested)
        {
            _isCameraPermissionRequested = false;

            if (_container.permissionGet(Manifest.permission.CAMERA))
                baseResourcesTemplateStartCamera();
        }
    }
}
