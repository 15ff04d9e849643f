/*
 * Runs the content update for an authenticated user, started on resume or when the user's
 * isAuthenticated property changes. A first project-package request fetches the server timestamp;
 * a differing timestamp queues a file request that downloads the package, which is unzipped before
 * the new timestamp is stored. Then one request is queued per missing resource, and each completed
 * one is removed from the missing set. Completed requests arrive through the completed-requests
 * collection, and the _isUpdateInProgress flag blocks overlapping updates until the chain ends,
 * fails, or nothing is left missing.
 */
package com.alsator.p865.controller;

import com.content.ContentResource;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestProjectPackage;
import com.alsator.p865.valueObjects.RequestResource;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class UpdateHandler extends BaseHandler
{
	/**
	 * Set when an update starts; cleared on any failure, a non-package response, or when no
	 * resources remain missing.
	 */
	private boolean _isUpdateInProgress;

	public UpdateHandler()
	{
		super();
		_model.getUser().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}

	@Override
	public void dispose()
	{
		_model.getUser().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);
		super.dispose();
	}

	private void downloadContent()
	{
		if (!_model.getUser().getIsAuthenticated())
		{
			return;
		}
		if (_isUpdateInProgress)
		{
			return;
		}
		// Set before queuing so a second trigger while the request is pending returns early.
		_isUpdateInProgress = true;
		_model.getRequests().add(new RequestProjectPackage());
	}

	private void downloadMissingResources()
	{
		if (!_isUpdateInProgress)
		{
			return;
		}
		if (_model.getProject().getMissingResources().size() == 0)
		{
			// With nothing missing the update ends here. Otherwise it stays in progress until the
			// last resource completes or one fails.
			_isUpdateInProgress = false;
		}
		// The double cast goes through the raw ObservableCollection type to view the missing set
		// as ContentResource items.
		for (ContentResource resource : (ObservableCollection<ContentResource>)(ObservableCollection)_model.getProject().getMissingResources())
		{
			RequestResource resourceRequest = new RequestResource();
			resourceRequest.setContext(resource);
			// The request name is hash plus extension, e.g. hash "abc" and extension "png" give
			// "abc.png".
			resourceRequest.setHashWithExtension(resource.getHash()+"."+resource.getExtension());
			resourceRequest.setDownloadPath(new File(resource.getValue()));
			// This listener marks the request as this handler's, which the completion check tests.
			resourceRequest.addPropertyChangeListener(this);
			_model.getRequests().add(resourceRequest);
		}
	}

	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
	{
		if (collection == _model.getCompletedRequests())
		{
			if (object instanceof RequestProjectPackage)
			{
				// Removed from the completed collection so it is handled only once.
				collection.remove(object);
				RequestProjectPackage requestProjectPackage = (RequestProjectPackage)object;
				requestProjectPackage.removePropertyChangeListener(this);
				// A non-file request carries only the timestamp response; a file request means the
				// package itself was downloaded.
				if (!requestProjectPackage.getIsFileRequest())
				{
					if (requestProjectPackage.getResponse() instanceof RequestProjectPackage.ResponseProjectPackage)
					{
						RequestProjectPackage.ResponseProjectPackage response = (RequestProjectPackage.ResponseProjectPackage)requestProjectPackage.getResponse();
						if (_model.getProject().getTimestamp() != response.getTimestamp()) // ### download the package whenever the timestamps differ
						{
							requestProjectPackage = new RequestProjectPackage();
							requestProjectPackage.setDownloadPath(_model.getProject().getFilePathPackage());
							requestProjectPackage.setIsFileRequest(true);
							// The new timestamp rides on the request and is stored only after the
							// download succeeds.
							requestProjectPackage.setProperty("timestamp", response.getTimestamp());
							requestProjectPackage.addPropertyChangeListener("progress", this);
							_model.getRequests().add(requestProjectPackage);
						}
						else
						{
							downloadMissingResources();
						}
					}
					else
					{
						_isUpdateInProgress = false;
					}
				}
				else
				{
					// A status code of 0 counts as success here.
					if ((requestProjectPackage.getResponse() != null) && (requestProjectPackage.getResponse().getStatusCode() == 0))
					{
						if (_model.getProject().getFilePathPackage().exists())
						{
							baseHandlerZipUncompress(_model.getProject().getFilePathPackage(), false);
						}
						// Stored after unzipping, so a later update compares against the
						// downloaded package.
						_model.getProject().setTimestamp(requestProjectPackage.getPropertyInteger("timestamp"));
						downloadMissingResources();
					}
					else
					{
						_isUpdateInProgress = false;
					}
				}
			}
			else if (object instanceof RequestResource)
			{
				RequestResource requestResource = (RequestResource)object;
				// Resource requests queued elsewhere lack this listener and are left in the
				// collection for their owners.
				if (!requestResource.isListener(this))
				{
					return;
				}
				collection.remove(object);
				requestResource.removePropertyChangeListener(this);
				// A failed resource stays missing and ends the update, so the next update retries it.
				if ((requestResource.getResponse() == null) || (requestResource.getResponse().getStatusCode() != 0))
				{
					_isUpdateInProgress = false;
					return;
				}
				_model.getProject().getMissingResources().remove((ContentResource)requestResource.getContext());
				if (_model.getProject().getMissingResources().size() == 0)
				{
					_isUpdateInProgress = false;
				}
			}
		}
	}

	@Override
	public void applicationDidResume()
	{
		super.applicationDidResume();
		downloadContent();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		super.propertyChange(evt);
		// Skips handling when no model is set.
		if (_model == null)
		{
			return;
		}
		if ((evt.getSource() == _model.getUser()) && (evt.getPropertyName().equals("isAuthenticated")))
		{
			downloadContent();
		}
	}
}
