/*
 * Holds one queued item's settings; the player opens the file at its URL's path and logs its name.
 */
package com.lanteza.wms.stream.file;

import java.net.URL;

/**
 * One queued item: playStart and playLen are in seconds.
 */
public class PlaylistNode
{
	private String name;
	/**
	 * Rounded to milliseconds by the player; zero or less starts at the file's first tag.
	 */
	private double playStart;
	/**
	 * Zero or less plays to the end of the file; otherwise the item ends before its first tag at
	 * or past start plus length.
	 */
	private double playLen;
	private int playReset;
	private String streamExt;
	private String queryStr;
	private URL url;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}
}
