/*
 * Describes a website timeline item. Path, personalization flag, ZIP hash and start file live in
 * the inherited property store through readProperty and setProperty. The uncompress command,
 * uncompressed path and external-open flag are plain fields outside that store.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerWebsite extends ContainerTimelineBase
{
	public static final String PropertyPath = "Path";
	public static final String PropertyIsPersonalized = "IsPersonalized";

	private ICommand _commandUncompress;
	private String _filePathZIPUncompressed;
	private boolean _openExternal;

	public ICommand getCommandUncompress()
	{
		return _commandUncompress;
	}

	public void setCommandUncompress(ICommand c)
	{
		_commandUncompress = c;
	}

	public String getFilePathZIPUncompressed()
	{
		return _filePathZIPUncompressed;
	}

	public void setFilePathZIPUncompressed(String v)
	{
		_filePathZIPUncompressed = v;
	}

	public boolean getOpenExternal()
	{
		return _openExternal;
	}

	public void setOpenExternal(boolean v)
	{
		_openExternal = v;
	}

	/**
	 * Reads the FileHash property.
	 */
	public String getFilePathZIP()
	{
		return readProperty("FileHash");
	}

	public String getFileToLoadAtStart()
	{
		return readProperty("ZipStartFileName");
	}

	public String getPath()
	{
		return readProperty(PropertyPath);
	}

	public void setPath(String v)
	{
		setProperty(PropertyPath, v);
	}

	/**
	 * Only the exact string "1" counts as true; null, "0" or any other value gives false.
	 */
	public boolean getIsPersonalized()
	{
		return "1".equals(readProperty(PropertyIsPersonalized));
	}

	public void setIsPersonalized(boolean v)
	{
		setProperty(PropertyIsPersonalized, v ? "1" : "0");
	}
}
