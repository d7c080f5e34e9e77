package com.lanteza.wms.stream;

/**
 * Stand-in for the media server's fast-play request: start timecode, direction and multiplier.
 */
public class FastPlaySettings
{
	private long startTC;
	private int direction;
	private int multiplier;

	public FastPlaySettings(long startTC, int direction, int multiplier)
	{
		this.startTC = startTC;
		this.direction = direction;
		this.multiplier = multiplier;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public int getDirection()
	{
		return direction;
	}

	public int getMultiplier()
	{
		return multiplier;
	}
}
