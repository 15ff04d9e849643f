/*
 * Adds sharing to every loaded container: a share command, Twitter and Facebook commands on
 * ContainerMomentsShare, and a share count read from the local Shares table. Sharing sends a
 * request action, increments the stored count, refreshes visible containers with that identifier,
 * and builds an ACTION_SEND intent from the container's file, URL or text, shown through a
 * chooser. Counts are resynchronised by queueing a RequestShares on resume or when authentication
 * changes. The completed response replaces the whole table. Selecting an image or video opens
 * sharing instead of the default selection.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerMomentsShare;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerPictures;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerTimelineBase;
import com.alsator.p865.valueObjects.ContainerVideo;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestShares;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class SocialHandler extends BaseHandler {

	/**
	 * Sync scheduled on resume; dispose cancels it.
	 */
	private Handler _timerSync;

	/**
	 * Listens to the user for authentication changes and to completed requests for share
	 * responses. dispose removes both listeners.
	 */
	public SocialHandler() {
		_model.getUser().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}

	@Override
	public void dispose() {
		_model.getUser().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);
		if (_timerSync != null)
			_timerSync.removeCallbacksAndMessages(null);

		super.dispose();
	}

	// ---------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------

	private void shareContainer(ContainerBase container) {
		// The action and the count increment come before any intent is built, so both are recorded
		// even when no chooser opens.
		_model.getUser().getCommandAction()
				.execute(new RequestAction(1003, container.getIdentifier(), null));
		saveShare(container.getIdentifier());

		File fileShare = null;
		String fileType = null;
		String text = null;
		String url = null;

		// Only the first matching branch runs. Each branch sets some of file, file type, URL and
		// text; other container types reach the intent with none of them set.
		if (container instanceof ContainerMomentsShare) {
			fileShare = ((ContainerMomentsShare) container).getImage();

			if (container.getSharingTextTwitter() != null)
				text = container.getSharingTextTwitter();

		} else if (container instanceof ContainerSpeaker || container instanceof ContainerSession) {
			if (container.getSharingTextTwitter() != null)
				text = container.getSharingTextTwitter();

		} else if (container instanceof ContainerWebsite) {
			ContainerWebsite containerWebsite = (ContainerWebsite) container;

			if (containerWebsite.getPath() != null)
				url = containerWebsite.getPath();

		} else if (container instanceof ContainerPDF) {
			ContainerPDF containerPDF = (ContainerPDF) container;

			if (containerPDF.getFilePathPDF() != null) {
				fileShare = new File(containerPDF.getFilePathPDF());
				fileType = "pdf";
			}

		} else if (container instanceof ContainerImage) {
			ContainerImage containerImage = (ContainerImage) container;

			if (containerImage.getFilePathImage() != null)
				fileShare = new File((containerImage).getFilePathImage());

			// Falls back to the preview when the full image path is missing or its file does not
			// exist.
			if (fileShare == null || !fileShare.exists()) {
				if (containerImage.getFilePathPreviewImage() != null)
					fileShare = new File(containerImage.getFilePathPreviewImage());
			}

		} else if (container instanceof ContainerVideo) {
			ContainerVideo containerVideo = (ContainerVideo) container;

			if (containerVideo.getFilePathVideo() != null) {
				fileShare = new File(containerVideo.getFilePathVideo());
				fileType = "mp4";
			}

		} else if (container instanceof ContainerTimelineBase) {
			if (container instanceof ContainerMessage) {
				final ContainerMessage containerMessage = (ContainerMessage) container;
				text = containerMessage.getMessage().getText();

				if (containerMessage.getMessage().getResource() != null)
					fileShare = new File(containerMessage.getMessage().getResource().getHash());
			} else {
				ContainerTimelineBase containerTimelineBase = (ContainerTimelineBase) container;
				text = containerTimelineBase.getTimelineText();
			}

			// Text "Hello" plus sharing text "#tag" gives "Hello #tag"; an empty text gives just
			// "#tag".
			if (container.getSharingTextTwitter() != null)
				text = (text == null || text.length() == 0 ? "" : text + " ") + container.getSharingTextTwitter();

			// Html.fromHtml strips markup and decodes entities, so the target app receives plain
			// text.
			if (text != null)
				text = Html.fromHtml(text).toString();
		}

		final Intent intentShare = new Intent();
		intentShare.setAction(Intent.ACTION_SEND);

		// A URL is sent only when no existing file was found. A missing file with no URL leaves
		// text as the only possible content.
		if (fileShare == null || !fileShare.exists()) {
			if (url != null) {
				intentShare.putExtra(Intent.EXTRA_TEXT, url);
				intentShare.setType("text/plain");
			}
		} else {
			// Files without an extension are copied with one; every file is then attached.
			if (FilenameUtils.getExtension(fileShare.getName()) == null
					|| "".equals(FilenameUtils.getExtension(fileShare.getName()))) {
				// A file without an extension takes the chosen type, or jpg when none was chosen.
				// A file named abc is copied to abc.jpg in the cache directory.
				if (fileType == null)
					fileType = "jpg";

				File destinationFile = new File(Globals.directoryCache(), fileShare.getName() + "." + fileType);
				Globals.copy(fileShare, destinationFile);

				// If the copy did not produce the file, sharing stops without a chooser.
				if (!destinationFile.exists())
					return;

				fileShare = destinationFile;
			}

			switch (FilenameUtils.getExtension(fileShare.getName()).toLowerCase()) {
			case "jpg":
			case "jpeg":
				intentShare.setType("image/jpeg");
				break;

			case "pdf":
				intentShare.setType("application/pdf");
				break;

			case "mp4":
				intentShare.setType("video/mp4");
				break;

			default:
				intentShare.setType("*/*");
				break;
			}

			// The file is sent as a content URI from the FileProvider whose authority is the
			// package name plus .provider. The read grant lets the receiving app open it.
			intentShare.putExtra(Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(getContext(),
							getContext().getApplicationContext().getPackageName() + ".provider", fileShare));
			intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// Text is skipped when a URL is set; when a stream was attached, its MIME type stays.
		if (text != null && intentShare.getStringExtra(Intent.EXTRA_TEXT) == null) {
			intentShare.putExtra(Intent.EXTRA_TEXT, text);
			if (intentShare.getType() == null)
				intentShare.setType("text/plain");
		}

		getContext().startActivity(
				Intent.createChooser(intentShare, getContext().getResources().getText(R.string.ContainerShareChooserText)));
	}

	/**
	 * A missing row starts at 0 and is saved as 1, and a row holding 4 becomes 5. Visible
	 * containers with that identifier then reload their count.
	 */
	private void saveShare(String targetIdentifier) {
		if (targetIdentifier == null)
			return;

		// Single quotes are doubled so the identifier stays inside the SQL literal.
		String where = "targetIdentifier='" + targetIdentifier.replace("'", "''") + "'";
		ArrayList<ContentValues> cShares = _database.select("Shares", where);
		ContentValues cShare = null;

		if (cShares != null && cShares.size() > 0) {
			cShare = cShares.get(0);
		} else {
			cShare = new ContentValues();
			cShare.put("targetIdentifier", targetIdentifier);
			cShare.put("count", 0);
		}

		cShare.put("count", cShare.getAsInteger("count") + 1);

		_database.save("Shares", cShare, where);

		// Update containers.
		for (ContainerBase container : getVisibleContainersWithIdentifier(targetIdentifier))
			updateContainer(container);
	}

	/**
	 * Copies the stored count onto the container. With no row, the container's count is left
	 * unchanged.
	 */
	private void updateContainer(ContainerBase container) {
		// Update shares count.
		if (container.getIdentifier() == null)
			return;

		ArrayList<ContentValues> cShares = _database.select("Shares", "targetIdentifier='"
				+ container.getIdentifier().replace("'", "''") + "'", new String[] { "count" });

		if (cShares != null && cShares.size() > 0)
			container.setSharesCount(cShares.get(0).getAsInteger("count"));
	}

	/**
	 * Queues at most one RequestShares, and adds nothing while the user is not authenticated or
	 * one is already pending.
	 */
	private void synchronize() {
		if (!_model.getUser().getIsAuthenticated())
			return;

		for (Object request : _model.getRequests()) {
			if (request instanceof RequestShares)
				return;
		}

		_model.getRequests().add(new RequestShares());
	}

	// ---------------------------------------------------------------------------------------
	// Overrides
	// ---------------------------------------------------------------------------------------

	@Override
	public void loadContainer(ContainerBase container) {
		super.loadContainer(container);

		// Every container gets a share command. relayCommandCanExecute decides whether it can run.
		container.setCommandShare(new RelayCommand(container, this));

		if (container instanceof ContainerMomentsShare) {
			((ContainerMomentsShare) container).setCommandTwitter(new RelayCommand(container, this));
			((ContainerMomentsShare) container).setCommandFacebook(new RelayCommand(container, this));
		}

		// Reads the stored count so it shows as soon as the container loads.
		updateContainer(container);
	}

	@Override
	public void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);

		commandDispose(container.getCommandShare());

		if (container instanceof ContainerMomentsShare) {
			commandDispose(((ContainerMomentsShare) container).getCommandTwitter());
			commandDispose(((ContainerMomentsShare) container).getCommandFacebook());
		}
	}

	@Override
	public boolean canSelectContainer(ContainerBase container) {
		// Images and videos are always selectable because selecting them opens sharing.
		if (container instanceof ContainerImage || container instanceof ContainerVideo)
			return true;

		return super.canSelectContainer(container);
	}

	@Override
	public boolean selectContainer(ContainerBase container) {
		// Selecting an image or video opens the share sheet instead of the default selection; a
		// photo of My photos opens in the image viewer.
		if ((container instanceof ContainerImage && !(container.getParent() instanceof ContainerPictures)) || container instanceof ContainerVideo) {
			shareContainer(container);
			return true;
		}

		return super.selectContainer(container);
	}

	@Override
	public void applicationDidResume() {
		super.applicationDidResume();

		// The sync runs 500 ms after resume instead of inside the resume callback.
		_timerSync = new Handler();
		_timerSync.postDelayed(new Runnable() {
			public void run() {
				syncTimerEllapsed();
			}
		}, 500);
	}

	private void syncTimerEllapsed() {
		synchronize();
	}

	@Override
	public boolean relayCommandCanExecute(RelayCommand relayCommand, Object parameter) {
		ContainerBase container = (ContainerBase) relayCommand.getObject();

		// Enabled only for the container on top of the opened stack, and then only for a PDF whose
		// file exists or a website with a path. Every other type is disabled here, though images
		// and videos still share through selection.
		if (relayCommand == container.getCommandShare()) {
			if (container != _model.getOpenedContainers().peek())
				return false;

			if (container instanceof ContainerPDF) {
				ContainerPDF containerPDF = (ContainerPDF) container;
				return containerPDF.getFilePathPDF() != null && new File(containerPDF.getFilePathPDF()).exists();
			}

			return container instanceof ContainerWebsite && ((ContainerWebsite) container).getPath() != null;
		}

		if (container instanceof ContainerMomentsShare) {
			ContainerMomentsShare containerMomentsShare = (ContainerMomentsShare) container;
			// The Twitter and Facebook commands are always disabled.
			if (relayCommand == containerMomentsShare.getCommandTwitter())
				return false;

			if (relayCommand == containerMomentsShare.getCommandFacebook())
				return false;
		}

		return super.relayCommandCanExecute(relayCommand, parameter);
	}

	@Override
	public void relayCommandExecute(RelayCommand relayCommand, Object parameter) {
		final ContainerBase container = (ContainerBase) relayCommand.getObject();

		if (relayCommand == container.getCommandShare()) {
			shareContainer(container);
			return;
		}

		// Twitter and Facebook commands do nothing.
		if (container instanceof ContainerMomentsShare) {
			ContainerMomentsShare containerMomentsShare = (ContainerMomentsShare) container;

			if (relayCommand == containerMomentsShare.getCommandTwitter()) {
				return;
			}

			if (relayCommand == containerMomentsShare.getCommandFacebook()) {
				return;
			}
		}
	}

	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object value) {
		super.observableCollectionDidAddObject(collection, value);

		if (collection == _model.getCompletedRequests() && value instanceof RequestShares) {
			// Removing the request from the completed collection consumes it before its response
			// is read.
			collection.remove(value);

			RequestShares request = (RequestShares) value;
			if (request.getResponse() == null || !(request.getResponse() instanceof RequestShares.ResponseShares))
				return;

			RequestShares.ResponseShares response = (RequestShares.ResponseShares) request.getResponse();

			// The response is treated as the full set: all rows go, and one row per returned
			// identifier is written, so identifiers absent from it lose their stored count.
			_database.remove("Shares");

			for (String targetIdentifier : response.getShares().keySet()) {
				ContentValues cShare = new ContentValues();
				cShare.put("targetIdentifier", targetIdentifier);
				// Counts arrive as Double and are truncated with intValue: 3.0 becomes 3.
				cShare.put("count", ((Double) response.getShares().get(targetIdentifier)).intValue());
				_database.save("Shares", cShare);
			}

			// Update containers.
			for (ContainerBase container : getVisibleContainersOfClass(ContainerBase.class)) {
				if (container.getIdentifier() == null)
					continue;

				if (response.getShares().get(container.getIdentifier()) == null)
					continue;

				updateContainer(container);
			}
		}
	}

	// --------------------------------------------------------------------------
	// Events
	// --------------------------------------------------------------------------

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);

		if (_model == null)
			return;

		// Any change of isAuthenticated tries a sync; synchronize itself returns early while the
		// user is signed out.
		if (evt.getSource() == _model.getUser() && evt.getPropertyName().equals("isAuthenticated"))
			synchronize();
	}
}
