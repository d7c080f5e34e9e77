package com.lanteza.wms.example;

import com.lanteza.wms.stream.AppInstance;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Does the media server's part: plays stored FLV files into one output file.
 * Arguments: storage folder, output file, then one or more stream names.
 */
public class FilePlayExample
{
	public static void main(String[] args) throws Exception
	{
		MediaStreamMap streams = new MediaStreamMap(new AppInstance(args[0]));
		MediaStream stream = new MediaStream(streams);
		MediaStreamFilePlay filePlay = new MediaStreamFilePlay();
		filePlay.init(stream, streams);
		filePlay.setBufferTime(1000);
		for (int i = 2; i < args.length; i++)
			filePlay.setName(args[i], "flv", "", 0, -1, 0);
		System.out.println("length: " + filePlay.length() + " s, size: " + filePlay.size() + " bytes");
		long written = 0;
		try (OutputStream out = new FileOutputStream(args[1]))
		{
			int bytes;
			while ((bytes = filePlay.play(out, null, null, null, null)) > 0)
				written += bytes;
		}
		System.out.println("written: " + written + " bytes to " + args[1]);
		filePlay.shutdown();
	}
}
