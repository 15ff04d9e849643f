package com.alsator.p865.valueObjects;

import java.util.List;

/**
 * Downloads several resources at once as one zip.
 */
public class RequestResources extends RequestBaseFile
{
	public static final String PropertyFiles = "Files";

	/**
	 * The requested file names, each hash.extension.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getFiles()
	{
		return (List<String>) getProperty(PropertyFiles);
	}
}
