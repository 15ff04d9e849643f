/*
 * Keeps a local Pictures table in step with the server and shows it as ContainerImage children of
 * ContainerPictures. It also provides the commands for the image viewer and the moments screens.
 * When the app resumes or the user becomes authenticated, synchronize queues one RequestPictures.
 * When that request reaches the completed-requests collection, the table is rewritten in server
 * order, a RequestResource is queued for each picture file not yet on disk, and every visible
 * ContainerPictures is rebuilt. Commands are created in loadContainer and disposed in
 * unloadContainer, and the listeners added in the constructor are removed in dispose, so each pair
 * must change together.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.content.ContentContainer;
import com.content.ContentProperty;
import com.content.ContentResource;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.valueObjects.ContainerMomentsShare;
import com.alsator.p865.valueObjects.ContainerPictures;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestPictures;
import com.alsator.p865.valueObjects.RequestResource;

import jalredor.valueObjects.FTResponseResource;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PicturesHandler extends ResourceBaseHandler {

    /**
     * Listens for user property changes, used for the authentication switch, and for additions to
     * the completed-requests collection; dispose removes both registrations.
     */
    public PicturesHandler() {
        this._model.getUser().addPropertyChangeListener(this);
        this._model.getCompletedRequests().addListener(this);
    }

    @Override
    public void dispose() {
        this._model.getUser().removePropertyChangeListener(this);
        this._model.getCompletedRequests().removeListener(this);
        super.dispose();
    }

    /**
     * Queues at most one picture-list request. It does nothing unless the user is authenticated,
     * and adds nothing while any RequestPictures is still in the request list, so repeated resumes
     * or logins don't stack duplicates.
     */
    private void synchronize() {
        if(!this._model.getUser().getIsAuthenticated()) {
            return;
        }
        for (Object request : this._model.getRequests()) {
            if (request instanceof RequestPictures) {
                return;
            }
        }
        RequestPictures requestPictures = new RequestPictures();
        this._model.getRequests().add(requestPictures);
    }

    /**
     * Queues a download for every stored picture whose file is absent from the files directory.
     * The file is named by the bare hash, while the request is keyed by hash plus extension: for
     * hash ab12 and extension jpg, the request carries ab12.jpg and downloads to files/ab12.
     * Returns early while a RequestPictures is queued.
     */
    private void downloadMissingPictures() {
        if (!this._model.getUser().getIsAuthenticated()) {
            return;
        }
        for (Object request : this._model.getRequests()) {
            if (request instanceof RequestPictures) {
                return;
            }
        }
        ArrayList<ContentValues> pictures = this._database.select("Pictures", new String[]{"pictureHash", "extension"});
        // A null or empty table result queues nothing.
        if (pictures != null && pictures.size() != 0) {
            for (ContentValues picture : pictures) {
                String hashWithExtension = picture.getAsString("pictureHash") + "." + picture.getAsString("extension");
                File path = new File(Globals.directoryFiles(), picture.getAsString("pictureHash"));
                if (!path.exists()) {
                    boolean exists = false;
                    // Skips a picture whose hash plus extension already matches a queued
                    // RequestResource, so a second call does not download the same file twice.
                    for (Object request : this._model.getRequests()) {
                        if ((request instanceof RequestResource) && hashWithExtension.equals(((RequestResource) request).getHashWithExtension())) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        RequestResource requestResource = new RequestResource();
                        requestResource.addPropertyChangeListener(this);
                        requestResource.setHashWithExtension(hashWithExtension);
                        // Same hash-named path that updatePictures stores as the resource value,
                        // so a finished download lands where the image reads it.
                        requestResource.setDownloadPath(path);
                        this._model.getRequests().add(requestResource);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the container's children from the table, one ContainerImage per row. Each child
     * holds a single ContentResource named FileHash whose value is the absolute path of the
     * hash-named local file, even if that file is not downloaded yet. Every child gets a fresh
     * GUID, so identifiers change on each rebuild. A null select result leaves an empty child
     * list.
     */
    private void updatePictures(ContainerPictures container) {
        ArrayList<ContentContainer> children = new ArrayList<>();
        // The sorting column holds each row's position in the last server response (0, 1, 2, ...)
        // and is passed here so the children follow that order.
        List<ContentValues> pictures = this._database.select("Pictures", null, null, "sorting");
        if(pictures != null) {
            for (ContentValues picture : pictures) {
                ContentResource resource = new ContentResource();
                resource.setName("FileHash");
                resource.setHash(picture.getAsString("pictureHash"));
                resource.setExtension(picture.getAsString("extension"));
                resource.setValue(new File(Globals.directoryFiles(), resource.getHash()).getAbsolutePath());
                resource.setSize(picture.getAsInteger("size"));
                resource.setPixelWidth(picture.getAsInteger("pixelWidth"));
                resource.setPixelHeight(picture.getAsInteger("pixelHeight"));
                ArrayList<ContentProperty> properties = new ArrayList<>();
                properties.add(resource);
                ContainerImage child = new ContainerImage();
                children.add(child);
                child.setParent(container);
                child.setIdentifier(createGUID());
                child.setProperties(properties);
                // takenOn is stored in seconds, so 1,000,000,000 becomes 1,000,000,000,000 ms.
                // Multiplying by a long keeps the product from overflowing int. A null value
                // leaves takenOn unset.
                Integer takenOn = picture.getAsInteger("takenOn");
                if(takenOn != null) {
                    child.setTakenOn(new Date(takenOn * 1000L));
                }
                BaseHandler.initializeContainerAll(child);
            }
        }
        // The finished list replaces any previous children in one call, after every child is fully
        // set up.
        container.setChildren(children);
    }

    /**
     * Attaches commands by container type. ContainerPictures is filled from the table,
     * ContainerImage gets save, previous and next, ContainerMoments gets capture, and
     * ContainerMomentsShare gets save. Each RelayCommand binds the container to this handler, so
     * its checks and actions come back to relayCommandCanExecute and relayCommandExecute.
     */
    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);
        if (container instanceof ContainerPictures) {
            updatePictures((ContainerPictures) container);
        } else if (container instanceof ContainerImage) {
            ((ContainerImage) container).setCommandSave(new RelayCommand(container, this));
            ((ContainerImage) container).setCommandPrev(new RelayCommand(container, this));
            ((ContainerImage) container).setCommandNext(new RelayCommand(container, this));
        } else if (container instanceof ContainerMoments) {
            ((ContainerMoments) container).setCommandCaptured(new RelayCommand(container, this));
        } else if (container instanceof ContainerMomentsShare) {
            ((ContainerMomentsShare) container).setCommandSave(new RelayCommand(container, this));
        }
    }

    /**
     * Disposes the commands created in loadContainer for the same types; ContainerPictures holds
     * none.
     */
    @Override
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);
        if(container instanceof ContainerImage) {
            commandDispose(((ContainerImage) container).getCommandSave());
            commandDispose(((ContainerImage) container).getCommandPrev());
            commandDispose(((ContainerImage) container).getCommandNext());
        } else if (container instanceof ContainerMoments) {
            commandDispose(((ContainerMoments) container).getCommandCaptured());
        } else if (container instanceof ContainerMomentsShare) {
            commandDispose(((ContainerMomentsShare) container).getCommandSave());
        }
    }

    @Override
    public void applicationDidResume() {
        super.applicationDidResume();
        // Resuming requests the picture list again, subject to the checks in synchronize.
        synchronize();
    }

    /**
     * Save needs an existing image file. Previous and next need the image to sit inside a
     * ContainerPictures with at least two children and a neighbour in that direction. With three
     * children, index 0 disables previous, index 2 disables next, and index 1 enables both.
     * Capture needs a File parameter, and the share save needs an existing image.
     */
    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        if (command.getObject() instanceof ContainerImage) {
            ContainerImage container = (ContainerImage) command.getObject();
            if (command == container.getCommandSave()) {
                if (container.getFilePathImage() == null) {
                    return false;
                }
                return new File(container.getFilePathImage()).exists();
            } else if (command == container.getCommandPrev() || command == container.getCommandNext()) {
                if (container.getParent() instanceof ContainerPictures == false) {
                    return false;
                }
                ContainerPictures parent = (ContainerPictures) container.getParent();
                if (parent.getChildren() == null || parent.getChildren().size() < 2) {
                    return false;
                }
                int indexOfCurrent = parent.getChildren().indexOf(container);
                if (indexOfCurrent < 0) {
                    return false;
                }
                if (indexOfCurrent == 0 && command == container.getCommandPrev()) {
                    return false;
                }
                // False only when the image is last and the command is next.
                return indexOfCurrent != parent.getChildren().size() - 1 || command != container.getCommandNext();
            }
        } else if (command.getObject() instanceof ContainerMoments && command == ((ContainerMoments) command.getObject()).getCommandCaptured()) {
            return parameter instanceof File;
        } else if (command.getObject() instanceof ContainerMomentsShare && command == ((ContainerMomentsShare) command.getObject()).getCommandSave()) {
            File image = ((ContainerMomentsShare) command.getObject()).getImage();
            return image != null && image.exists();
        }
        return super.relayCommandCanExecute(command, parameter);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter) {
        super.relayCommandExecute(command, parameter);

        if (command.getObject() instanceof ContainerImage) {
            ContainerImage container = (ContainerImage) command.getObject();

            if (command == container.getCommandSave()) {
                saveImageToPhotoLibrary(container.getFilePathImage());
            } else if (command == container.getCommandPrev() || command == container.getCommandNext()) {
                // Expects the neighbour that relayCommandCanExecute checked; the parent cast and
                // the shifted index are not checked again here.
                ContainerPictures parent = (ContainerPictures) container.getParent();
                int indexOfCurrent = parent.getChildren().indexOf(container);
                indexOfCurrent += command == container.getCommandPrev() ? -1 : 1;

                ContainerImage containerNext = (ContainerImage) parent.getChildren().get(indexOfCurrent);

                // The current image is popped only if it is on top, so stepping through images
                // replaces it instead of stacking one screen per step. Closing then returns to
                // what lay beneath.
                if (this._model.getOpenedContainers().peek() == container) {
                    this._model.getOpenedContainers().pop();
                }
                this._model.getOpenedContainers().push(containerNext);
            }
        } else if (command.getObject() instanceof ContainerMoments && command == ((ContainerMoments) command.getObject()).getCommandCaptured()) {
            // The share screen opens on top of the moments with the captured file.
            ContainerMomentsShare containerShare = new ContainerMomentsShare();
            // Expects the File parameter that relayCommandCanExecute requires for capture.
            containerShare.setImage((File) parameter);
            initializeContainerAll(containerShare);
            this._model.getOpenedContainers().push(containerShare);
        } else if (command.getObject() instanceof ContainerMomentsShare && command == ((ContainerMomentsShare) command.getObject()).getCommandSave()) {
            saveImageToPhotoLibrary(((ContainerMomentsShare) command.getObject()).getImage());
        }
    }

    /**
     * Reacts only to additions to the completed-requests collection. A finished RequestPictures is
     * removed from it at once, so it is handled a single time.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
        super.observableCollectionDidAddObject(collection, object);

        if (collection != this._model.getCompletedRequests()) {
            return;
        }
        if (object instanceof RequestPictures) {
            collection.remove(object);
            RequestPictures request = (RequestPictures) object;
            if (request.getResponse() instanceof RequestPictures.ResponsePictures) {
                RequestPictures.ResponsePictures response = (RequestPictures.ResponsePictures) request.getResponse();
                if (response.getPictures() != null) {
                    // Inside one transaction the table is cleared and refilled in response order,
                    // with sorting counting up from 0. The table then holds exactly the last
                    // response; an empty list leaves it empty.
                    this._database.beginTransaction();
                    this._database.remove("Pictures");
                    int sorting = 0;
                    for (FTResponseResource picture : response.getPictures()) {
                        ContentValues values = new ContentValues();
                        values.put("sorting", sorting);
                        values.put("pictureHash", picture.getHash());
                        values.put("extension", picture.getExtension());
                        values.put("size", picture.getSize());
                        values.put("pixelWidth", picture.getPixelWidth());
                        values.put("pixelHeight", picture.getPixelHeight());
                        // TakenOn is read as an integer resource property, the value that
                        // updatePictures turns into a Date.
                        values.put("takenOn", picture.getPropertyInteger("TakenOn"));
                        this._database.save("Pictures", values);
                        sorting++;
                    }
                    this._database.endTransaction();
                    // Downloads are queued only after the new rows are written, so missing files
                    // are checked against the new table.
                    downloadMissingPictures();
                }
                // Visible picture containers are rebuilt even when the response carries no list,
                // from whatever the table holds.
                List<ContainerPictures> pictures = getVisibleContainersOfClass(ContainerPictures.class);
                if(pictures != null) {
                    for (ContainerPictures picture : pictures) {
                        updatePictures(picture);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        super.propertyChange(propertyChangeEvent);

        // Only the isAuthenticated property counts, and only when it becomes true; logging out
        // leaves the table and queued requests as they are.
        if (propertyChangeEvent.getSource() == this._model.getUser()) {
            if (propertyChangeEvent.getPropertyName().equals("isAuthenticated")) {
                if (this._model.getUser().getIsAuthenticated()) {
                    synchronize();
                }
            }
        }
    }
}
