package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's position in a media reader's stream.
 */
public interface IMediaReaderStreamPosition
{
}
