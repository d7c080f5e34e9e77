/*
 * Holds the mutable position and control state for one pass through a playlist: the last timecodes
 * sent per track, seek request and result, interrupt and seek flags, fast-play settings, a send
 * sequence counter and per-type packet counts. Almost every member is a plain field accessor, and
 * the logic sits in a few places. The per-track timecode setters keep lastTC as a running maximum,
 * and the fast-play adjusters map timecodes back through the play multiplier. enterReader and
 * leaveReader gate interruption, and reset clears position state while leaving control state
 * alone.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.List;

public class PlaylistCursor
{
	/**
	 * Last timecode written per track; lastTC holds the highest of the audio, video and broadcast
	 * values set so far.
	 */
	private long lastVideoTC = 0L;
	private long lastBroadcastTC = 0L;
	private long lastVideoFastTC = 0L;
	private long lastAudioTC = 0L;
	private long lastTC = 0L;
	private long startTC = 0L;
	private long endTC = 0L;
	
	private boolean sendAbsVideoTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean sendAbsAudioTC = false;

	private long seekReqLocation = 0L;
	private long seekResLocation = 0L;
	private IMediaReaderStreamPosition seekVideoStreamPos = null; 

	/**
	 * -1 is both the initial value and the value reset restores.
	 */
	private long forceVideoTC = -1L;

	private boolean isSeeking = false;
	
	/**
	 * Nesting depth of enterReader calls; interruptPlay can only be raised while this is above
	 * zero.
	 */
	private int inReader = 0;
	private boolean interruptPlay = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private int seekType = 0;
	/**
	 * Kept in order without duplicates: addSeekType moves an existing value to the end.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private boolean isPlaylistReset = false;
	private boolean isFirstStream = true;

	private long realStartTime = 0L;
	private long realStartTC;
	
	private FastPlaySettings fastPlaySettings = null;
	private boolean videoCanPFrame = false;
	private boolean videoCanDFrame = false;
	
	private boolean isRealTimeSet = false;
	
	/**
	 * Created once and never replaced; reset does not touch either object.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	
	private boolean delayedFillBuffer = false;
	
	private long startTCOffset = 0L;
	
	private boolean waitForKeyFrame = false;
	
	private int lastSendBufferTime = 0;
	
	private int sendSeqCount = 0; 
	
	private int chunkSize;

	private long audioPacketCount;
	private long videoPacketCount;
	private long dataPacketCount;
	/**
	 * -1 is the starting value and the value reset restores for both sample descriptions.
	 */
	private long audioSampleDesc = -1L;
	private long videoSampleDesc = -1L;

	private PlaylistNode node = null;
	
	/**
	 * Defaults are 1 and 3; reset leaves both of these, and seekStartStreamPos, unchanged.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private boolean lastAudioWasZero = false;

	public PlaylistCursor()
	{
	}

	/**
	 * Clears timecodes, seek locations, fast-play and frame flags, the send sequence and the
	 * sample descriptions. It leaves endTC, the seeking, interrupt, reader-depth, start-playing
	 * and fill-buffer state, the seek types, the first-stream and playlist-reset flags, the real
	 * start time and timecode, the node, the seek targets and the packet counts as they were;
	 * resetPacketCounts clears the counts separately.
	 */
	public void reset()
	{
		lastVideoTC = 0L;
		lastBroadcastTC = 0L;
		lastVideoFastTC = 0L;
		lastAudioTC = 0L;
		lastTC = 0L;

		startTC = 0L;
		startTCOffset = 0;
		
		sendAbsVideoTC = false;
		sendAbsBroadcastTC = false;
		sendAbsAudioTC = false;

		seekReqLocation = 0L;
		seekResLocation = 0L;
		seekVideoStreamPos = null;

		fastPlaySettings = null;
		videoCanPFrame = false;
		videoCanDFrame = false;
		
		isRealTimeSet = false;
		
		delayedFillBuffer = false;

		forceVideoTC = -1;
		waitForKeyFrame = false;
		
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		
		audioSampleDesc = -1L;
		videoSampleDesc = -1L;
	}
	
	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}
	
	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}
	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}
	public long getSeekResLocation()
	{
		return seekResLocation;
	}
	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}
	
	public long getLastAudioTC()
	{
		return lastAudioTC;
	}
	/**
	 * lastTC only rises here: with lastTC at 5000, an audio timecode of 4000 leaves lastTC at
	 * 5000. The video and broadcast setters do the same; only setLastTC and reset can lower it.
	 */
	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		this.lastTC = Math.max(lastAudioTC,lastTC);
	}
	public long getLastTC()
	{
		return this.lastTC;
	}
	/**
	 * Without fast-play settings the raw lastTC is returned. Otherwise the distance from the
	 * fast-play start is divided by the multiplier and added to the start. With start 1000 and
	 * multiplier 4, forward play at lastTC 5000 gives 1000 + 4000/4 = 2000, and reverse play at
	 * lastTC 200 gives 1000 + 800/4 = 1200.
	 */
	public long getLastTCAdj()
	{
		long adjTC;
		if (fastPlaySettings == null)
			adjTC = this.lastTC;
		else
		{
			long startTC = fastPlaySettings.getStartTC();
			if (fastPlaySettings.getDirection() > 0)
				adjTC = startTC+Math.round((float)(lastTC-startTC)/fastPlaySettings.getMultiplier());
			else
				adjTC = startTC+Math.round((float)(startTC-lastTC)/fastPlaySettings.getMultiplier());
		}
		return adjTC;
	}
	/**
	 * Applies the same mapping as getLastTCAdj to a caller-supplied timecode instead of lastTC;
	 * the parameter is reused to hold the result.
	 */
	public long calcTCAdj(long adjTC)
	{
		if (fastPlaySettings == null)
			return adjTC;
		long startTC = fastPlaySettings.getStartTC();
		if (fastPlaySettings.getDirection() > 0)
			adjTC = startTC+Math.round((float)(adjTC-startTC)/fastPlaySettings.getMultiplier());
		else
			adjTC = startTC+Math.round((float)(startTC-adjTC)/fastPlaySettings.getMultiplier());

		return adjTC;
	}
	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}
	
	public long getLastVideoTC()
	{
		return lastVideoTC;
	}
	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = Math.max(lastVideoTC,lastTC);
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}
	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = Math.max(lastBroadcastTC,lastTC);
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	/**
	 * Unlike the per-track setters, this does not update lastTC.
	 */
	public void incLastVideoFastTC(long delta)
	{
		this.lastVideoFastTC += delta;
	}
	
	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}
	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}
	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}
	
	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}
	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}
	public boolean isSeeking() 
	{
		return this.isSeeking;
	}
	public void setSeeking(boolean isSeeking)
	{
		this.isSeeking = isSeeking;
	}
	
	public void enterReader()
	{
		this.inReader++;
	}

	/**
	 * The interrupt is cleared only when the outermost reader leaves, so it stays visible to every
	 * nested reader still running; once the last one leaves, the next reader starts uninterrupted.
	 */
	public void leaveReader()
	{
		this.inReader--;
		if (this.inReader == 0)
			this.interruptPlay = false;
	}

	public boolean isInterruptPlay()
	{
		return interruptPlay;
	}
	
	/**
	 * True when either a seek is in progress or an interrupt is pending; leaveReader clears only
	 * the interrupt, never the seek flag.
	 */
	public boolean isBreakLoop()
	{
		return (isSeeking || interruptPlay);
	}

	/**
	 * Ignored when no reader is inside, so an interrupt cannot linger and hit a reader that has
	 * not started yet.
	 */
	public void setInterruptPlay()
	{
		if (this.inReader > 0)
			this.interruptPlay = true;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}
	public void addSeekType(int seekType)
	{
		// Boxing first makes remove take the Object overload, because an int argument would be
		// treated as a list index. Example: [1, 3] with 1 added becomes [3, 1].
		Integer iSeekType = Integer.valueOf(seekType);
		if (seekTypes.contains(iSeekType))
		{
			seekTypes.remove(iSeekType);
		}
		seekTypes.add(seekType);
	}
	
	public List<Integer> getSeekTypes()
	{
		// Returns a copy, so callers can iterate while seek types are added or cleared.
		return new ArrayList<Integer>(seekTypes);
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public boolean isPlaylistReset()
	{
		return isPlaylistReset;
	}

	public void setPlaylistReset(boolean isPlaylistReset)
	{
		this.isPlaylistReset = isPlaylistReset;
	}

	public boolean isFirstStream()
	{
		return isFirstStream;
	}

	public void setFirstStream(boolean isFirstStream)
	{
		this.isFirstStream = isFirstStream;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}
	
	public void incStartTC(long delta)
	{
		this.startTC += delta;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getRealStartTC()
	{
		return realStartTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isVideoCanPFrame()
	{
		return videoCanPFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public boolean isVideoCanDFrame()
	{
		return videoCanDFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public boolean isRealTimeSet()
	{
		return isRealTimeSet;
	}

	public void setRealTimeSet(boolean isRealTimeSet)
	{
		this.isRealTimeSet = isRealTimeSet;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Each call resets and returns the same shared instance, so values from an earlier write are
	 * lost; read them before asking again.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		this.writeResults.reset();
		return writeResults;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos() 
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos) 
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}
	
	public int getLastSendBufferTime()
	{
		return this.lastSendBufferTime;
	}

	public void setLastSendBufferTime(int sendBufferTime)
	{
		this.lastSendBufferTime = sendBufferTime;
	}

	/**
	 * Pre-increment: starting from 0, the first call returns 1.
	 */
	public int incSendSeqCount()
	{
		return ++sendSeqCount;
	}

	public int decSendSeqCount()
	{
		return --sendSeqCount;
	}

	public int getSendSeqCount()
	{
		return this.sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public PlaylistNode getNode()
	{
		return this.node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public long getAudioPacketCount()
	{
		return this.audioPacketCount;
	}

	public void setAudioPacketCount(long audioPacketCount)
	{
		this.audioPacketCount = audioPacketCount;
	}

	public void incAudioPacketCount()
	{
		this.audioPacketCount++;
	}

	public long getVideoPacketCount()
	{
		return this.videoPacketCount;
	}

	public void setVideoPacketCount(long videoPacketCount)
	{
		this.videoPacketCount = videoPacketCount;
	}

	public void incVideoPacketCount()
	{
		this.videoPacketCount++;
	}

	public long getDataPacketCount()
	{
		return this.dataPacketCount;
	}

	public void setDataPacketCount(long dataPacketCount)
	{
		this.dataPacketCount = dataPacketCount;
	}

	public void incDataPacketCount()
	{
		this.dataPacketCount++;
	}

	/**
	 * Kept apart from reset, which leaves these counts alone.
	 */
	public void resetPacketCounts()
	{
		this.audioPacketCount = 0;
		this.dataPacketCount = 0;
		this.videoPacketCount = 0;
	}

	public boolean isLastAudioWasZero()
	{
		return this.lastAudioWasZero;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public long getAudioSampleDesc()
	{
		return this.audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return this.videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

}
