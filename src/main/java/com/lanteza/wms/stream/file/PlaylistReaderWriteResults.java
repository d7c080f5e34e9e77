/*
 * Running byte count: addBytes adds to it and reset sets it back to 0.
 */
package com.lanteza.wms.stream.file;

/**
 * What one play() call wrote.
 */
public class PlaylistReaderWriteResults
{
	private int bytes = 0;

	public void reset()
	{
		bytes = 0;
	}

	public int getBytes()
	{
		return bytes;
	}

	public void addBytes(int count)
	{
		bytes += count;
	}
}
