package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's stream: only the members that the file-playback module calls.
 */
public interface IMediaStream
{
	public MediaStreamMap getStreams();

	public boolean isOpen();
}
