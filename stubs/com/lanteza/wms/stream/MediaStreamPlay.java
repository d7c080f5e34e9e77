package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's base of play handlers.
 */
public class MediaStreamPlay
{
	protected IMediaStream parent = null;
	protected int bufferTime = 0;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
}
