package com.lanteza.wms.stream.file;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queued items in order; the player plays from the head, and an item leaves once played through.
 */
public class Playlist
{
	/**
	 * Removal goes by equals, which PlaylistNode does not override, so only this very node leaves,
	 * not another of the same name.
	 */
	private ConcurrentLinkedQueue<PlaylistNode> nodes = new ConcurrentLinkedQueue<PlaylistNode>();

	public void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public int size()
	{
		return nodes.size();
	}

	public void clear()
	{
		nodes.clear();
	}

	public PlaylistNode peek()
	{
		return nodes.peek();
	}

	public void remove(PlaylistNode node)
	{
		nodes.remove(node);
	}
}
