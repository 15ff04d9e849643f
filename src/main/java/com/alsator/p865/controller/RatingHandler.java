/*
 * Records the user's like or dislike of ContainerRating items in a local Ratings table, reports
 * each one to the server as action 3000, and rewrites the children of the opened folder that holds
 * the item. A true rate parameter saves a like at once. A false one opens a DialogRating, whose
 * cancel or save stores a dislike and sends the reason. containerUpdate runs both when a container
 * loads and after every stored rating, turning a rated child into a hidden one or into a block of
 * its recommendations.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.content.ContentContainer;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.valueObjects.ContainerRecommendations;
import com.alsator.p865.valueObjects.DialogRating;
import com.alsator.p865.valueObjects.RequestAction;

import java.util.ArrayList;
import java.util.List;

public class RatingHandler extends BaseHandler {

    /**
     * Builds a where clause for one identifier, quoted by sqlEscapeString so that embedded quotes
     * are doubled: it's becomes identifier='it''s'. A null identifier becomes the text null.
     */
    private static String whereIdentifier(Object identifier) {
        return "identifier=" + DatabaseUtils.sqlEscapeString(String.valueOf(identifier));
    }

    /**
     * Rewrites only a ContainerFolder that is currently opened and has children. Each
     * ContainerRating child with a stored rating is judged by its first row. A dislike hides the
     * item the first time and leaves it alone once it is hidden. A like swaps the item for a new
     * ContainerRecommendations holding its recommendations, or hides it when it has none. Children
     * without a stored rating are untouched.
     */
    private void containerUpdate(ContainerBase containerUpdate) {
        if (containerUpdate == null) {
            return;
        }
        if (!(containerUpdate instanceof ContainerFolder)) {
            return;
        }
        if (!this._model.getOpenedContainers().contains(containerUpdate)) {
            return;
        }
        ContainerFolder folder = (ContainerFolder) containerUpdate;
        if (folder.getChildren() == null || folder.getChildren().size() == 0) {
            return;
        }
        // The copy is made lazily, only when a child is to be replaced, and a child can be
        // replaced by itself. It stays null when nothing changed, and the folder is then not
        // reset.
        ArrayList<ContentContainer> newChildren = null;
        for (int iChild=0; iChild<folder.getChildren().size(); iChild++) {
            ContentContainer child = folder.getChildren().get(iChild);
            if (child instanceof ContainerRating == false) {
                continue;
            }
            ContainerBase containerNew = (ContainerRating) child;
            ContainerRating container = (ContainerRating) child;
            List<ContentValues> ratings = this._database.select("Ratings", whereIdentifier(container.getIdentifier()), new String[] {"isLiked"});
            if (ratings == null || ratings.size() == 0) {
                continue;
            }
            ContentValues rating = ratings.get(0);
            if (!rating.getAsBoolean("isLiked")) {                          // When (false) set isHidden (true) hide from container
                if (!container.getIsHidden()) {
                    container.setIsHidden(true);
                } else {
                    // A disliked item that is already hidden needs no replacement.
                    containerNew = null;
                }
            } else {
                if (container.getRecommendations() != null && container.getRecommendations().size() > 0) {
                    ContainerRecommendations recommendations = new ContainerRecommendations();
                    recommendations.setIdentifier(createGUID());
                    recommendations.setTitle(container.getTitleRecommencations());
                    for (ContentContainer recommendContainer : container.getRecommendations()) {
                        recommendations.getChildren().add(recommendContainer);
                    }
                    BaseHandler.initializeContainerAll(recommendations);
                    containerNew = recommendations;
                } else {
                    container.setIsHidden(true);
                }
            }
            if (containerNew != null) {
                if (newChildren == null) {
                    newChildren = new ArrayList<>(folder.getChildren());
                }
                // A replacement keeps the position, so a rated item's slot is taken by its hidden
                // self or by its recommendations.
                newChildren.set(iChild, containerNew);
            }
        }
        if (newChildren != null) {
            // When every replacement was the child itself, as when items were only hidden, the
            // copy equals the current list. Clearing the children first makes the next call go
            // from null to the list rather than set an equal list.
            if (newChildren.equals(folder.getChildren())) {
                folder.setChildren(null);
            }
            folder.setChildren(newChildren);
        }
    }

    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);
        // Runs before the command wiring on every load, so an opened folder is checked against
        // stored ratings each time it loads.
        containerUpdate(container);
        if(container instanceof ContainerRating) {
            ((ContainerRating) container).setCommandRate(new RelayCommand(container, this));
        } else if(container instanceof DialogRating) {
            ((DialogRating) container).setCommandCancel(new RelayCommand(container, this));
            ((DialogRating) container).setCommandSave(new RelayCommand(container, this));
        }
    }

    @Override
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);
        if(container instanceof ContainerRating) {
            commandDispose(((ContainerRating) container).getCommandRate());
        } else if(container instanceof DialogRating) {
            commandDispose(((DialogRating) container).getCommandCancel());
            commandDispose(((DialogRating) container).getCommandSave());
        }
    }

    /**
     * Rating needs a Boolean parameter that tells a like (true) from a dislike (false); the
     * dialog's cancel and save are always enabled.
     */
    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        if (command.getObject() instanceof ContainerRating) {
            ContainerRating container = (ContainerRating) command.getObject();
            if (command == container.getCommandRate()) {
                if (parameter instanceof Boolean == false) {
                    return false;
                }
                return true;
            }
        } else if (command.getObject() instanceof DialogRating) {
            DialogRating container = (DialogRating) command.getObject();
            if (command == container.getCommandCancel() || command == container.getCommandSave()) {
                return true;
            }
        }
        return super.relayCommandCanExecute(command, parameter);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter) {
        super.relayCommandExecute(command, parameter);
        
        if (command.getObject() instanceof ContainerRating) {
            ContainerRating container = (ContainerRating) command.getObject();

            if (command == container.getCommandRate()) {
                // A like is sent as action 3000 with value 1, stored, and then applied to the
                // item's parent folder.
                if ((Boolean) parameter) {
                    RequestAction action = new RequestAction(3000, container.getIdentifier(), "1");
                    this._model.getUser().getCommandAction().execute(action);

                    ContentValues rating = new ContentValues();
                    rating.put("identifier", container.getIdentifier());
                    rating.put("isLiked", true);
                    this._database.save("Ratings", rating, whereIdentifier(container.getIdentifier()));

                    // containerUpdate ignores the parent unless it is an opened ContainerFolder.
                    containerUpdate((ContainerBase) container.getParent());
                } else {
                    DialogRating dialog = new DialogRating();
                    dialog.setRating(container);
                    BaseHandler.initializeContainerAll(dialog);
                    // A dislike is not stored here; it is stored only once the dialog is cancelled
                    // or saved.
                    this._model.setDialog(dialog);
                }
            }
        } else if (command.getObject() instanceof DialogRating) {
            DialogRating container =  (DialogRating) command.getObject();

            if (command == container.getCommandCancel() || command == container.getCommandSave()) {
                // The dialog is closed only if it is still the model's current dialog, but the
                // dislike is stored and sent either way.
                if(this._model.getDialog() == container) {
                    this._model.setDialog(null);
                }
                ContentValues rating = new ContentValues();
                rating.put("identifier", container.getRating().getIdentifier());
                rating.put("isLiked", false);
                this._database.save("Ratings", rating, whereIdentifier(container.getRating().getIdentifier()));

                containerUpdate((ContainerBase) container.getRating().getParent());

                // The value starts with 0 for a dislike. Cancel sends 0,cancelled. Save appends
                // the reason and the interest, so reason too long with interest true sends
                // 0,saved,too long,1, and a missing reason and interest give 0,saved,, with empty
                // fields.
                List<String> parameters = new ArrayList<String>();
                parameters.add("0");
                if (command == container.getCommandCancel()) {
                    parameters.add("cancelled");
                } else {
                    parameters.add("saved");
                    parameters.add(container.getWhy() != null ? container.getWhy() : "");
                    parameters.add(container.getInterested() == null ? "" : (!container.getInterested() ? "0" : "1"));
                }
                RequestAction action = new RequestAction(3000, container.getRating().getIdentifier(), TextUtils.join(",", parameters));
                this._model.getUser().getCommandAction().execute(action);
            }
        }
    }
}
