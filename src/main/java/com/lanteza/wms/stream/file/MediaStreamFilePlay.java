/*
 * Turns each requested stream name into a playlist entry that points at a file under the
 * application instance's stream storage directory. Playback is handed to a PlaylistPlayer that
 * shares that playlist. init must run first: before it, and after shutdown, the playlist is null
 * so setName does nothing. In the same states the player is null, so the delegating methods return
 * 0 or false, or do nothing. The first entry added to an empty playlist starts the player, and
 * later entries queue behind it.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	private Playlist playlist = null;
	private PlaylistPlayer player = null;
	private boolean isThrottled = true;
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		playlist = new Playlist();
		player = new PlaylistPlayer(playlist, parent);
	}

	public void setName(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;
		
		try
		{
			// A playReset of 1 or 3 resets the player and empties the playlist, so the new entry
			// replaces whatever was queued; any other value appends.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}
			
			PlaylistNode node = new PlaylistNode();
			node.setName(name);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);
			
			String streamStoragePath = parent.getStreams().getAppInstance().getStreamStoragePath();
			
			// The extension is read back from the node rather than taken from the streamExt
			// argument; with name "clip" and extension "mp4" this gives "clip.mp4".
			String fileName = name+"."+node.getStreamExt();
			Path basePath = Paths.get(streamStoragePath).toAbsolutePath().normalize();
			Path filePath = Paths.get(basePath.toString(), fileName).normalize();
			// Both paths are normalized and the file must stay under the base, which rejects names
			// with ".." segments: with base /data/content, the name "../x" resolves to /data/x, so
			// it is logged and dropped before any URL is built.
			if (!filePath.startsWith(basePath))
			{
				WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error("setName: stream name outside of storage path: " + name);
				return;
			}
			
			String storageUrl = URLUtils.pathToFileURL(streamStoragePath);
			String fileUrl = storageUrl+"/"+fileName;

			node.setURL(new URL(fileUrl));

			// The size check comes before add, so playStart runs only for the entry that fills an
			// empty playlist.
			if (playlist.size() == 0)
			{
				player.playStart();
			}
			
			playlist.add(node);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error("setName: " + e.toString());
		}
	}
	public void seek(int timecode)
	{
		if (player != null)
			player.seek(timecode);
	}

	public void pause(int command, long timeCode)
	{
		if (player != null)
			player.pause(command, timeCode);
	}
	
	public int play(OutputStream os, AMFObj req, AMFObj methodDescObj, AMFObj streamNumObj, long[] streamSeekPos)
	{
		if (!parent.isOpen())
			return 0;
					
		if (player != null)
			return player.play(parent, os, req, methodDescObj, streamNumObj, streamSeekPos);
		else
			return 0;
	}
	
	public boolean play()
	{
		if (!parent.isOpen())
			return false;

		return (player != null);
	}
	
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean resetLookup)
	{
		if (player != null)
			player.reset(resetLookup);
	}
	
	public void shutdown()
	{
		if (player != null)
			player.shutdown();
		player = null;
		if(playlist !=null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (player != null)
			player.interruptPlay();
	}
	
	public void startPlay()
	{
		if (player != null)
			player.startPlay();
	}
	
	public boolean isThrottled()
	{
		return isThrottled;
	}
	
	public void setThrottled(boolean isThrottled)
	{
		this.isThrottled = isThrottled;
	}
	
	public void updateLoggingValues() 
	{
		if (player != null)
			player.updateLoggingValues();
	}
	
	public double length()
	{
		double len = 0;
		
		if (player != null)
			len = player.length();
		
		return len;
	}
	
	public long size()
	{
		long size = 0;
		
		if (player != null)
			size = player.size();
		
		return size;
	}
}
