/*
 * Checks the cursor's timecode bookkeeping, its seek-type list, interrupt handling by reader
 * count, and what reset clears.
 */
package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.stream.FastPlaySettings;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaylistCursorTest
{
	@Test
	void lastTimecodeIsRunningMaximumAndAdjustsForFastPlay()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setLastAudioTC(5000);
		cursor.setLastVideoTC(300);
		cursor.setLastBroadcastTC(400);
		assertEquals(5000, cursor.getLastTC());
		assertEquals(5000, cursor.getLastTCAdj());
		cursor.setFastPlaySettings(new FastPlaySettings(1000, 1, 4));
		// Forward fast play from 1000 at 4x: 1000+(5000-1000)/4 = 2000.
		assertEquals(2000, cursor.getLastTCAdj());
		assertEquals(2000, cursor.calcTCAdj(5000));
		cursor.setFastPlaySettings(new FastPlaySettings(1000, -1, 4));
		cursor.setLastTC(200);
		// setLastTC sets the value outright; backward from 1000: 1000+(1000-200)/4 = 1200.
		assertEquals(1200, cursor.getLastTCAdj());
		assertEquals(1200, cursor.calcTCAdj(200));
	}

	@Test
	void seekTypesInterruptsAndReset()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.addSeekType(1);
		cursor.addSeekType(2);
		List<Integer> seekTypes = cursor.getSeekTypes();
		cursor.addSeekType(1);
		// The list handed out earlier is unchanged, and re-adding 1 moves it to the end without a
		// duplicate.
		assertEquals(List.of(1, 2), seekTypes);
		assertEquals(List.of(2, 1), cursor.getSeekTypes());

		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());
		cursor.enterReader();
		cursor.enterReader();
		cursor.setInterruptPlay();
		cursor.leaveReader();
		// The interrupt counts only while a reader is inside, and is cleared when the last one
		// leaves.
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isInterruptPlay());

		cursor.setEndTC(900);
		cursor.setStartPlaying(true);
		cursor.incAudioPacketCount();
		cursor.setLastAudioTC(700);
		cursor.setStartTC(100);
		cursor.setForceVideoTC(50);
		// reset clears the timecodes and forced video timecode but keeps endTC, the started flag,
		// packet counts and seek types.
		cursor.reset();
		assertEquals(0, cursor.getLastTC());
		assertEquals(0, cursor.getStartTC());
		assertEquals(-1, cursor.getForceVideoTC());
		assertEquals(900, cursor.getEndTC());
		assertTrue(cursor.isStartPlaying());
		assertEquals(1, cursor.getAudioPacketCount());
		assertEquals(List.of(2, 1), cursor.getSeekTypes());
	}
}
