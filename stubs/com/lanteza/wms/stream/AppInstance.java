package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's application instance: it only knows its storage folder.
 */
public class AppInstance
{
	private String streamStoragePath;

	public AppInstance(String streamStoragePath)
	{
		this.streamStoragePath = streamStoragePath;
	}

	public String getStreamStoragePath()
	{
		return streamStoragePath;
	}
}
