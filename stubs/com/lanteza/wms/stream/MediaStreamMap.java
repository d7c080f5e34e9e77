package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's map of an application instance's streams.
 */
public class MediaStreamMap
{
	private AppInstance appInstance;

	public MediaStreamMap(AppInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public AppInstance getAppInstance()
	{
		return appInstance;
	}
}
