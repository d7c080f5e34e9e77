/*
 * Plays the queued FLV files as one FLV stream. The head item is opened and indexed on demand, and
 * its tags are copied from its start with timecodes shifted to follow the last one written. It is
 * closed and removed once its tags run out or reach its end. Each play() call writes the header
 * once, applies any pending seek, then writes tags covering bufferTime milliseconds.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers the playlist's stored FLV files to a client as one FLV stream. play() runs on one
 * thread; seek, pause and interruptPlay may come from another, and only set the cursor's flags.
 */
public class PlaylistPlayer
{
	/**
	 * Signature, version 1, flags 5 for audio and video, a 9-byte header size, then the four zero
	 * bytes of the first previous-tag size: 13 bytes.
	 */
	private static final byte[] FLV_HEADER = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};

	private Playlist playlist;
	private PlaylistCursor cursor = new PlaylistCursor();
	/**
	 * Milliseconds of media each play() call writes past its first tag's timecode.
	 */
	private int bufferTime = 0;
	private boolean isPaused = false;
	private RandomAccessFile file = null;
	/**
	 * The open file's tags: file offset and timecode of each.
	 */
	private List<long[]> lookup = null;
	/**
	 * Index in lookup of the next tag to write; equals lookup's size once the item is used up.
	 */
	private int tagIndex = 0;

	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
	}

	public void playStart()
	{
		cursor.reset();
		cursor.resetPacketCounts();
		cursor.setFirstStream(true);
		cursor.setStartPlaying(true);
	}

	public int play(IMediaStream parent, OutputStream os, AMFObj req, AMFObj methodDescObj, AMFObj streamNumObj, long[] streamSeekPos)
	{
		if (isPaused || !cursor.isStartPlaying() || playlist.size() == 0)
			return 0;

		PlaylistReaderWriteResults results = cursor.getWriteResults();
		// While the reader count is above zero, interruptPlay from another thread breaks the loop
		// below; the flag is cleared when the last reader leaves.
		cursor.enterReader();
		try
		{
			if (cursor.isFirstStream())
			{
				os.write(FLV_HEADER);
				results.addBytes(FLV_HEADER.length);
				cursor.setFirstStream(false);
			}
			if (cursor.isSeeking())
			{
				if (openHead())
					cursor.setSeekResLocation(moveTo(cursor.getSeekReqLocation()));
				cursor.setSeeking(false);
			}
			long untilTC = 0;
			boolean isFirstTag = true;
			while (!cursor.isBreakLoop())
			{
				PlaylistNode node = playlist.peek();
				if (node == null)
					break;
				// The head is dropped when it can't be opened, its tags are used up, or the next
				// tag's file timecode reaches endTC; continue then opens the next item, whose
				// rewind sets its start.
				if (!openHead() || tagIndex >= lookup.size() || lookup.get(tagIndex)[1] >= cursor.getEndTC())
				{
					close();
					playlist.remove(node);
					continue;
				}
				long timecode = cursor.getStartTC() + lookup.get(tagIndex)[1];
				// With bufferTime 500 and a first tag at 2000, tags through 2500 are written and
				// the first tag past 2500 ends the call; the first tag reached is written whatever
				// its timecode.
				if (isFirstTag)
					untilTC = timecode + bufferTime;
				else if (timecode > untilTC)
					break;
				isFirstTag = false;
				results.addBytes(writeTag(os, lookup.get(tagIndex)[0], timecode));
				tagIndex++;
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error("play: " + e.toString());
		}
		finally
		{
			cursor.leaveReader();
		}
		return results.getBytes();
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void seek(int timecode)
	{
		cursor.setSeekReqLocation(timecode);
		cursor.setSeeking(true);
	}

	public void pause(int command, long timeCode)
	{
		if (command == 1)
			isPaused = true;
		else if (command == 0)
		{
			isPaused = false;
			seek((int)timeCode);
		}
	}

	public void reset(boolean resetLookup)
	{
		cursor.setStartPlaying(false);
		cursor.setSeeking(false);
		cursor.reset();
		cursor.setFirstStream(true);
		isPaused = false;
		// true closes the file so the head is opened and indexed again; otherwise the index is
		// kept and rewind goes back to the item's start, based on the lastTC that cursor.reset()
		// cleared.
		if (resetLookup)
			close();
		else if (lookup != null)
			rewind();
	}

	public void startPlay()
	{
		cursor.setStartPlaying(true);
	}

	public void interruptPlay()
	{
		cursor.setInterruptPlay();
	}

	public double length()
	{
		if (!openHead() || lookup.isEmpty())
			return 0;
		return lookup.get(lookup.size()-1)[1] / 1000.0;
	}

	public long size()
	{
		try
		{
			return openHead() ? file.length() : 0;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public void updateLoggingValues()
	{
		PlaylistNode node = playlist.peek();
		WMSLoggerFactory.getLogger(PlaylistPlayer.class).info("{}: lastTC={} audio={} video={} data={}", (node == null ? "" : node.getName()),
			cursor.getLastTC(), cursor.getAudioPacketCount(), cursor.getVideoPacketCount(), cursor.getDataPacketCount());
	}

	public void shutdown()
	{
		cursor.setStartPlaying(false);
		close();
	}

	/**
	 * Opens and indexes the playlist's head item unless it is open already; false when nothing is
	 * queued or its file is missing or not FLV.
	 */
	private boolean openHead()
	{
		PlaylistNode node = playlist.peek();
		if (node == null)
			return false;
		// Compared by identity, so a second node for the same file is opened afresh.
		if (node == cursor.getNode() && lookup != null)
			return true;
		close();
		try
		{
			file = new RandomAccessFile(node.getURL().getPath(), "r");
			lookup = index(file);
			cursor.setNode(node);
			rewind();
			return true;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error("open " + node.getName() + ": " + e.toString());
			close();
			return false;
		}
	}

	private void close()
	{
		try
		{
			if (file != null)
				file.close();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error("close: " + e.toString());
		}
		file = null;
		lookup = null;
		cursor.setNode(null);
	}

	/**
	 * Goes to the open item's playStart and sets its end, so that its first tag goes on from the
	 * last timecode written.
	 */
	private void rewind()
	{
		PlaylistNode node = cursor.getNode();
		// Example: playStart 2.5 and playLen 10 give start 2500 and endTC 12500, in the file's own
		// milliseconds.
		long start = node.getPlayStart() > 0 ? Math.round(node.getPlayStart()*1000) : 0;
		cursor.setEndTC(node.getPlayLen() > 0 ? start+Math.round(node.getPlayLen()*1000) : Long.MAX_VALUE);
		// The first tag sent then goes out with lastTC: after an item ending at 8000, a tag 40 ms
		// past the next item's first tag is written as 8040.
		cursor.setStartTC(cursor.getLastTC()-moveTo(start));
	}

	/**
	 * Goes to the open item's first tag at or after timecode and returns its timecode.
	 */
	private long moveTo(long timecode)
	{
		tagIndex = 0;
		while (tagIndex < lookup.size() && lookup.get(tagIndex)[1] < timecode)
			tagIndex++;
		// Tags at 0, 40, 80: moveTo(50) sets tagIndex 2 and returns 80; moveTo(100) sets tagIndex
		// 3, past the end, and returns 100.
		return tagIndex < lookup.size() ? lookup.get(tagIndex)[1] : timecode;
	}

	private int writeTag(OutputStream os, long offset, long timecode) throws IOException
	{
		byte[] header = new byte[11];
		file.seek(offset);
		file.readFully(header);
		// 11 header bytes, the 24-bit data size from bytes 1 to 3, and the 4-byte previous-tag
		// size, so the trailer goes out too.
		byte[] tag = new byte[header.length+(int)readInt(header, 1, 3)+4];
		System.arraycopy(header, 0, tag, 0, header.length);
		file.readFully(tag, header.length, tag.length-header.length);
		// FLV keeps the low 24 bits in bytes 4 to 6 big-endian and the high 8 bits in byte 7:
		// 0x01020304 gives 02 03 04 01.
		tag[4] = (byte)(timecode >> 16);
		tag[5] = (byte)(timecode >> 8);
		tag[6] = (byte)timecode;
		tag[7] = (byte)(timecode >> 24);
		os.write(tag);
		if (tag[0] == 8)
		{
			cursor.incAudioPacketCount();
			cursor.setLastAudioTC(timecode);
		}
		else if (tag[0] == 9)
		{
			cursor.incVideoPacketCount();
			cursor.setLastVideoTC(timecode);
		}
		else
		{
			cursor.incDataPacketCount();
			cursor.setLastBroadcastTC(timecode);
		}
		return tag.length;
	}

	private static List<long[]> index(RandomAccessFile file) throws IOException
	{
		byte[] header = new byte[11];
		file.readFully(header, 0, 9);
		if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V')
			throw new IOException("not an FLV file");
		List<long[]> lookup = new ArrayList<long[]>();
		long length = file.length();
		// Bytes 5 to 8 give the header size; 4 more skip the first previous-tag size, so a 9-byte
		// header puts the first tag at 13.
		long offset = readInt(header, 5, 4)+4;
		while (offset+header.length <= length)
		{
			file.seek(offset);
			file.readFully(header);
			long next = offset+header.length+readInt(header, 1, 3)+4;
			// A tag cut short by the end of the file ends the index, so it is never played.
			if (next > length)
				break;
			lookup.add(new long[] {offset, readInt(header, 4, 3) | readInt(header, 7, 1) << 24});
			offset = next;
		}
		return lookup;
	}

	private static long readInt(byte[] bytes, int offset, int count)
	{
		long value = 0;
		for (int i = 0; i < count; i++)
			value = (value << 8) | (bytes[offset+i] & 0xff);
		return value;
	}
}
