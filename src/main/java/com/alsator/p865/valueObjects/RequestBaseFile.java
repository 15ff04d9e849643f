package com.alsator.p865.valueObjects;

import java.io.File;

/**
 * Base for requests that upload or download a file. The paths and the progress are fields, not
 * properties, so they are never sent.
 */
public class RequestBaseFile extends RequestBase
{
	public static final String PropertyProgress = "progress";

	private File _uploadPath;
	private File _downloadPath;
	private Integer _progress;

	public File getUploadPath()
	{
		return _uploadPath;
	}

	public void setUploadPath(File v)
	{
		_uploadPath = v;
	}

	public File getDownloadPath()
	{
		return _downloadPath;
	}

	public void setDownloadPath(File v)
	{
		_downloadPath = v;
	}

	/**
	 * The transfer progress in percent. Listeners get "progress" with the old and new value when
	 * it changes.
	 */
	public void setProgress(Integer v)
	{
		Integer oldValue = _progress;
		_progress = v;
		notify(PropertyProgress, oldValue, v);
	}
}
