/*
 * Runs QR-code scanning through a capture activity and routes the result. Every loaded container
 * gets a scan command, enabled only when the project supports QR codes. Selecting a ContainerScan
 * first secures the camera permission, then launches the capture activity with this handler
 * registered for its result. The scanned text is either sent to a seller server page, or reported
 * as action 1012 and then opened as a URL or used to select containers with the same identifier.
 */
package com.alsator.p865.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.content.ContentContainer;
import com.content.ContentHandler;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerScan;
import com.alsator.p865.valueObjects.ContainerSellerScan;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.RequestAction;
import com.google.zxing.client.android.CaptureActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ScanHandler extends BaseHandler implements MainActivity.MainActivityResultListener {

    /**
     * The last ContainerScan selected; the permission callback and onActivityResult both read it.
     */
    private ContainerScan _containerTriggeredScan;

    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);
        container.setCommandScan(new RelayCommand(container, this));
    }

    @Override
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);
        commandDispose(container.getCommandScan());
    }

    @Override
    protected void baseHandlerPermissionResult(String permission, boolean granted) {
        super.baseHandlerPermissionResult(permission, granted);

        // After the camera permission is granted, the remembered scan is selected again, this time
        // starting the capture; a denial ends there.
        if (Manifest.permission.CAMERA.equals(permission)) {
            if (granted) {
                if (_containerTriggeredScan != null) {
                    selectContainer(_containerTriggeredScan);
                }
            }
        }
    }

    @Override
    public boolean selectContainer(ContainerBase container) {
        if (container instanceof ContainerScan) {
            // Remembered before the permission check so the scan can resume from the permission
            // callback.
            this._containerTriggeredScan = (ContainerScan) container;

            if (!baseHandlerPermissionIsGranted(Manifest.permission.CAMERA)) {
                baseHandlerPermissionRequest(Manifest.permission.CAMERA);
            } else {
                MainActivity.getSharedActivity().setActivityResultListener(this);
                Intent intent = new Intent(MainActivity.getSharedActivity().getApplicationContext(), CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SAVE_HISTORY", false);
                // Request code 0 is the only one onActivityResult accepts.
                MainActivity.getSharedActivity().startActivityForResult(intent, 0);
            }

            return true;
        }
        return super.selectContainer(container);
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        ContainerBase container = (ContainerBase) command.getObject();

        if (command == container.getCommandScan()) {
            if(!this._model.getProject().getSupportsQRCode()) {
                return false;
            }
            return true;
        }
        return super.relayCommandCanExecute(command, parameter);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter) {
        super.relayCommandExecute(command, parameter);

        ContainerBase container = (ContainerBase) command.getObject();

        if (command == container.getCommandScan()) {
            // A plain ContainerScan is selected here, so the seller branch of onActivityResult
            // runs only when a ContainerSellerScan reaches selectContainer.
            selectContainer(new ContainerScan());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, cancelled scans and results without SCAN_RESULT.
        if (requestCode != 0) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String result = data.getStringExtra("SCAN_RESULT");
        if (result == null) {
            return;
        }
        // Seller scans open the server URL with the result as an encoded scan parameter, so a scan
        // of A B yields ?scan=A%20B. The page opens as a personalized website through the user's
        // select command, and the action report is skipped.
        if (this._containerTriggeredScan != null && this._containerTriggeredScan instanceof ContainerSellerScan) {
            ContainerSellerScan container = (ContainerSellerScan) this._containerTriggeredScan;
            if (container.getUrlServer() == null) {
                return;
            }
            ContainerWebsite containerWebsite = new ContainerWebsite();
            containerWebsite.setPath(container.getUrlServer() + "?scan=" + Uri.encode(result));
            containerWebsite.setIsPersonalized(true);
            BaseHandler.initializeContainerAll(containerWebsite);
            if (this._model.getUser().getCommandSelect().canExecute(containerWebsite)) {
                this._model.getUser().getCommandSelect().execute(containerWebsite);
            }

            return;
        }

        RequestAction action = new RequestAction(1012, result, null);
        this._model.getUser().getCommandAction().execute(action);

        URL url = null;
        // Only text starting with http or www is parsed. Text that begins with www has no
        // protocol, so new URL throws, url stays null, and the text takes the identifier path.
        if (result.startsWith("http") || result.startsWith("www")) {
            try {
                url = new URL(result);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        ContainerBase container = this._model.getOpenedContainers().peek();
        if (url == null) {
            // Without a URL, each container under the first opened container whose identifier
            // equals the scanned text is passed to the top container's select command, when that
            // command accepts it.
            List<ContainerBase> containers = ContentHandler.getAllContainerFromParent((ContentContainer) this._model.getOpenedContainers().firstElement(), ContainerBase.class);
            for (ContainerBase c : containers) {
                if (c.getIdentifier() == null || !c.getIdentifier().equals(result)) {
                    continue;
                }
                if (container != null && container.getCommandSelect().canExecute(c)) {
                    container.getCommandSelect().execute(c);
                }
            }
            return;
        }

        if (url != null) {
            // A URL goes to the top container's select command; if that leaves a ContainerWebsite
            // on top, its title is set to the scan tab text.
            if (container != null && container.getCommandSelect() != null && container.getCommandSelect().canExecute(url)) {
                container.getCommandSelect().execute(url);

                container = this._model.getOpenedContainers().peek();
                if (container instanceof ContainerWebsite) {
                    container.setTitle(getContext().getString(R.string.TabBarMenuScan));
                }
            }
        }
    }
}
