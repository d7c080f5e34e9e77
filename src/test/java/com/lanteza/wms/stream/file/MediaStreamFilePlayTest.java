/*
 * Plays the sample FLV through MediaStreamFilePlay with a fresh stream per test and checks the
 * tags written. The checks cover their count and timecodes, the header, seeking, pausing, pacing
 * by buffer time, reset, interrupt, length and size, and the skipping of unusable items. Expected
 * timecodes come from parsing the sample file the same way as the output.
 */
package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.stream.AppInstance;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MediaStreamFilePlayTest
{
	private static final String SAMPLE_FILE = "stubs/content/sample.flv";

	private MediaStream stream;
	private MediaStreamFilePlay filePlay;
	private List<Long> sample;

	@BeforeEach
	void start() throws Exception
	{
		start("stubs/content");
		// 13 skips the file's 9-byte header and the 4-byte first previous-tag size.
		sample = timestamps(Files.readAllBytes(Paths.get(SAMPLE_FILE)), 13);
	}

	private void start(String storagePath)
	{
		MediaStreamMap streams = new MediaStreamMap(new AppInstance(storagePath));
		stream = new MediaStream(streams);
		filePlay = new MediaStreamFilePlay();
		filePlay.init(stream, streams);
	}

	private void queue(String name, int playReset)
	{
		filePlay.setName(name, "flv", "", 0, -1, playReset);
	}

	/**
	 * Checks that the count play() returns equals every byte in out, so callers pass an empty
	 * stream.
	 */
	private byte[] play(ByteArrayOutputStream out)
	{
		assertEquals(filePlay.play(out, null, null, null, null), out.size());
		return out.toByteArray();
	}

	/**
	 * Loops until a call writes nothing, as when the playlist is empty.
	 */
	private byte[] playAll()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (filePlay.play(out, null, null, null, null) > 0);
		return out.toByteArray();
	}

	/**
	 * The timestamps of the FLV tags that fill bytes from offset on.
	 */
	private static List<Long> timestamps(byte[] bytes, int offset)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		List<Long> timestamps = new ArrayList<Long>();
		while (offset < bytes.length)
		{
			// getInt at offset+4 shifted right 8 gives bytes 4 to 6 as the low 24 bits; byte 7
			// supplies the high 8.
			timestamps.add((long)(buffer.getInt(offset+4) >>> 8 | (bytes[offset+7] & 0xff) << 24));
			// Masking the first int drops the type byte and leaves the 24-bit data size; 15 more
			// cover the tag header and trailer.
			offset += 11+(buffer.getInt(offset) & 0xffffff)+4;
		}
		// Fails if the last tag is cut short, so output must end on a tag boundary.
		assertEquals(bytes.length, offset);
		return timestamps;
	}

	private long sampleAtOrAfter(long timecode)
	{
		// get() throws when no tag is that late.
		return sample.stream().filter(t -> t >= timecode).findFirst().get();
	}

	@Test
	void playsTwoItemsAsOneStream()
	{
		queue("sample", 0);
		queue("sample", 0);
		filePlay.setBufferTime(500);
		byte[] bytes = playAll();
		assertEquals("FLV", new String(bytes, 0, 3));
		List<Long> timestamps = timestamps(bytes, 13);
		assertEquals(2*sample.size(), timestamps.size());
		for (int i = 1; i < timestamps.size(); i++)
			assertTrue(timestamps.get(i) >= timestamps.get(i-1));
		// The second copy's timecodes start at the first copy's last timecode, so this holds when
		// the sample's first tag is at 0.
		assertEquals(2*sample.get(sample.size()-1), timestamps.get(timestamps.size()-1));
		assertEquals(0, filePlay.getPlaylist().size());
	}

	@Test
	void setNameReplacesOrAppendsAndKeepsInsideStorage()
	{
		queue("sample", 0);
		queue("sample", 0);
		assertEquals(2, filePlay.getPlaylist().size());
		play(new ByteArrayOutputStream());
		// playReset 1 leaves one item in place of the two; a name going up out of storage adds
		// nothing.
		queue("sample", 1);
		assertEquals(1, filePlay.getPlaylist().size());
		assertEquals("FLV", new String(play(new ByteArrayOutputStream()), 0, 3));
		queue("../sample", 0);
		assertEquals(1, filePlay.getPlaylist().size());
	}

	@Test
	void missingOrNotFlvFileIsSkipped()
	{
		// Storage "." makes names relative to the working folder; the missing file and pom.xml are
		// dropped, leaving exactly the sample's tags.
		start(".");
		queue("missing", 0);
		filePlay.setName("pom", "xml", "", 0, -1, 0);
		queue("stubs/content/sample", 0);
		assertEquals(sample, timestamps(playAll(), 13));
	}

	@Test
	void seekStopsRunningPlayAndGoesOnFromTimecode()
	{
		queue("sample", 0);
		filePlay.setBufferTime(5000);
		ByteArrayOutputStream out = new ByteArrayOutputStream()
		{
			public void write(byte[] b, int off, int len)
			{
				super.write(b, off, len);
				// The 13-byte header write leaves size at 13, so the seek comes during the first
				// tag's write.
				if (size() > 13)
					filePlay.seek(1000);
			}
		};
		assertEquals(1, timestamps(play(out), 13).size());
		// Later calls write no header, hence offset 0.
		assertEquals(sampleAtOrAfter(1000), timestamps(play(new ByteArrayOutputStream()), 0).get(0));
	}

	@Test
	void pauseAndResume()
	{
		queue("sample", 0);
		play(new ByteArrayOutputStream());
		filePlay.pause(1, 0);
		assertEquals(0, filePlay.play(new ByteArrayOutputStream(), null, null, null, null));
		filePlay.pause(0, 1500);
		assertEquals(sampleAtOrAfter(1500), timestamps(play(new ByteArrayOutputStream()), 0).get(0));
	}

	@Test
	void bufferTimePacesEachCall()
	{
		queue("sample", 0);
		filePlay.setBufferTime(500);
		List<Long> first = timestamps(play(new ByteArrayOutputStream()), 13);
		assertTrue(first.size() > 1 && first.get(first.size()-1) <= first.get(0)+500);
		// The second call's first tag is the first one past the 500 ms window.
		assertTrue(timestamps(play(new ByteArrayOutputStream()), 0).get(0) > first.get(0)+500);
	}

	@Test
	void resetThenStartPlayBeginsAgain()
	{
		queue("sample", 0);
		filePlay.setBufferTime(500);
		byte[] first = play(new ByteArrayOutputStream());
		play(new ByteArrayOutputStream());
		// reset(false) keeps the index but stops play until startPlay; playback then begins again
		// with the header, giving identical bytes.
		filePlay.reset(false);
		assertEquals(0, filePlay.play(new ByteArrayOutputStream(), null, null, null, null));
		filePlay.startPlay();
		assertArrayEquals(first, play(new ByteArrayOutputStream()));
		filePlay.resetNoLookup();
		filePlay.startPlay();
		assertArrayEquals(first, play(new ByteArrayOutputStream()));
	}

	@Test
	void interruptStopsRunningPlayAfterItsTag()
	{
		queue("sample", 0);
		filePlay.setBufferTime(5000);
		// No reader is inside before play(), so this interrupt is dropped.
		filePlay.interruptPlay();
		ByteArrayOutputStream out = new ByteArrayOutputStream()
		{
			public void write(byte[] b, int off, int len)
			{
				super.write(b, off, len);
				if (size() > 13)
					filePlay.interruptPlay();
			}
		};
		assertEquals(1, timestamps(play(out), 13).size());
		// With a 5000 ms buffer, the next call writes all the remaining tags.
		assertEquals(sample.size()-1, timestamps(play(new ByteArrayOutputStream()), 0).size());
	}

	@Test
	void lengthAndSizeThenShutdown() throws Exception
	{
		assertEquals(0, filePlay.length());
		queue("sample", 0);
		assertEquals(sample.get(sample.size()-1)/1000.0, filePlay.length());
		assertEquals(Files.size(Paths.get(SAMPLE_FILE)), filePlay.size());
		filePlay.updateLoggingValues();
		filePlay.shutdown();
		assertEquals(0, filePlay.length());
		assertEquals(0, filePlay.size());
		assertEquals(0, filePlay.play(new ByteArrayOutputStream(), null, null, null, null));
		queue("sample", 0);
		assertNull(filePlay.getPlaylist());
	}

	@Test
	void closedStreamPlaysNothing()
	{
		queue("sample", 0);
		stream.close();
		assertEquals(0, filePlay.play(new ByteArrayOutputStream(), null, null, null, null));
	}
}
