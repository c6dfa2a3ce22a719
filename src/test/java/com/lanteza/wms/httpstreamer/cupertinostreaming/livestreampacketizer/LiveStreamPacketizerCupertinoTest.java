/*
 * Checks how LiveStreamPacketizerCupertino groups its packets into MPEG-TS chunks. Each chunk
 * opens with the PAT and PMT and is cut at the first key frame reached once the chunk duration has
 * passed, or at audio when there is no video; resetTimecodes closes the chunk still open.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.TS.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoTest
{
	@Test
	public void chunksOpenWithTablesAndAreCutAtKeyFramesPastTheDuration()
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.setChunkDuration(1000);
		packetizer.handlePacket(packet(9, 0, avcConfig()));
		packetizer.handlePacket(packet(8, 0, bytes(0xAF, 0, 0x12, 0x10)));
		long[] keyFrames = { 0, 600, 1200 };
		for (long tc = 0; tc < 2000; tc += 100)
		{
			boolean key = Arrays.binarySearch(keyFrames, tc) >= 0;
			packetizer.handlePacket(packet(9, tc, videoFrame(key ? 0x17 : 0x27, 0, bytes(key ? 0x65 : 0x41, 1, 2))));
			packetizer.handlePacket(packet(8, tc, bytes(0xAF, 1, 5, 6, 7)));
		}
		// Key frame 600 lies within the 1000 ms duration, so only the chunk ending before 1200 is
		// done, until resetTimecodes closes the rest.
		assertEquals(1, packetizer.getChunks().size());
		packetizer.resetTimecodes();

		List<byte[]> chunks = packetizer.getChunks();
		assertEquals(2, chunks.size());
		for (int i = 0; i < 2; i++)
		{
			byte[] chunk = chunks.get(i);
			assertEquals(0, pid(chunk, 0));
			assertEquals(0x1B, chunk[188 + 17]);
			assertEquals(0x0F, chunk[188 + 22]);
			// the first packet after the tables starts the key frame's PES
			assertEquals(256, pid(chunk, 376));
			// The PTS sits after the 4-byte TS header, the adaptation length byte and that many
			// adaptation bytes, and then 9 PES bytes.
			assertEquals(i == 0 ? 0 : 1200 * 90, timestamp(chunk, 376 + 5 + (chunk[380] & 0xFF) + 9));
		}
		// 12 video and 12 audio frames of one packet each, 8 and 8 in the second
		assertEquals(2 + 24, chunks.get(0).length / 188);
		assertEquals(2 + 16, chunks.get(1).length / 188);
	}

	@Test
	public void withoutVideoChunksAreCutAtAudio()
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.setChunkDuration(500);
		for (long tc = 0; tc < 1200; tc += 100)
			packetizer.handlePacket(packet(8, tc, bytes(0x2F, 0xFF, 0xFB, 1)));
		packetizer.resetTimecodes();
		List<byte[]> chunks = packetizer.getChunks();
		assertEquals(3, chunks.size());
		// 500 ms chunks hold five 100 ms MP3 packets each, 0 to 400 and 500 to 900, and the last
		// one holds only 1000 and 1100.
		assertEquals(2 + 5, chunks.get(0).length / 188);
		assertEquals(0x03, chunks.get(2)[188 + 17]);
		assertEquals(2 + 2, chunks.get(2).length / 188);
	}
}
