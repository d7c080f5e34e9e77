package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's own stream: open until it is closed.
 */
public class MediaStream implements IMediaStream
{
	private MediaStreamMap streams;
	private boolean isOpen = true;

	public MediaStream(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void close()
	{
		isOpen = false;
	}
}
