/*
 * Drives LiveReceiver through a TestServer, feeding each packet in two chunks as feed does. The
 * tests check what reaches the play list under flushing, lags, trimming by latency and sorting by
 * timecode, and they also cover codec config lookup by time, metadata merging, rewriting of H.264
 * start codes, client notification, delivery to packetizers, and clearing on reset or close.
 * server.finish runs after every test.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.TS.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LiveReceiverTest
{
	static final byte[] AAC_CONFIG = bytes(0xAF, 0, 0x12, 0x10);
	static final byte[] AAC_FRAME = bytes(0xAF, 1, 0x21, 0x22, 0x23);
	static final byte[] MP3_FRAME = bytes(0x2F, 0xFF, 0xFB, 0x90);

	TestServer server = new TestServer();

	@After
	public void finish()
	{
		server.finish();
	}

	/**
	 * Hands the packet on in two chunks, as the protocol side does.
	 */
	static void feed(LiveReceiver receiver, int type, long timecode, byte[] b)
	{
		// The first call carries b.length / 2 bytes and the second the rest, both with the full
		// length, so a 5-byte frame arrives as 2 then 3 bytes and the receiver must join them;
		// type 8 is audio, 9 video, anything else data.
		int first = b.length / 2;
		for (int i = 0; i < 2; i++)
		{
			int offset = (i == 0) ? 0 : first;
			int len = (i == 0) ? first : b.length - first;
			if (type == 8)
				receiver.addAudioData(b, offset, len, b.length, timecode);
			else if (type == 9)
				receiver.addVideoData(b, offset, len, b.length, timecode);
			else
				receiver.addDataData(b, offset, len, b.length, timecode);
		}
	}

	static long[] timecodes(List<AMFPacket> packets)
	{
		long[] timecodes = new long[packets.size()];
		for (int i = 0; i < timecodes.length; i++)
			timecodes[i] = packets.get(i).getAbsTimecode();
		return timecodes;
	}

	static byte[] metaData(String first, AMFDataObj values)
	{
		AMFDataList list = new AMFDataList();
		if (first != null)
			list.add(new AMFDataItem(first));
		list.add(new AMFDataItem("onMetaData"));
		list.add(values);
		return list.serialize();
	}

	@Test
	public void chunksBecomeWholePacketsPlayedInOrderWithLags()
	{
		// Lags may be set as a string or an Integer; they shift audio timecodes by 20 and video by
		// 10, while data keeps its own timecode.
		server.stream.properties.setProperty("audioLag", "20");
		server.stream.properties.setProperty("videoLag", Integer.valueOf(10));
		LiveReceiver receiver = server.receiver();
		byte[] keyFrame = videoFrame(0x17, 0, bytes(0x65, 1, 2, 3));

		feed(receiver, 9, 0, avcConfig());
		feed(receiver, 8, 0, AAC_CONFIG);
		feed(receiver, 9, 0, keyFrame);
		// startAudioPacket with raw addAudioData lets the test stop halfway: after 2 of 5 bytes
		// getAudioMissing reports 3, and -1 once the packet is whole.
		receiver.startAudioPacket();
		receiver.addAudioData(AAC_FRAME, 0, 2, AAC_FRAME.length, 23);
		assertEquals(3, receiver.getAudioMissing(-1));
		receiver.addAudioData(AAC_FRAME, 2, 3, AAC_FRAME.length, 23);
		assertEquals(-1, receiver.getAudioMissing(-1));
		AMFDataList cuePoint = new AMFDataList();
		cuePoint.add(new AMFDataItem("onCuePoint"));
		cuePoint.add(new AMFDataItem("x"));
		feed(receiver, 18, 30, cuePoint.serialize());

		List<AMFPacket> packets = receiver.getPlayPackets();
		// Play order follows arrival, not timecode: configs at 0 + 10 and 0 + 20, the key frame at
		// 0 + 10, the AAC frame at 23 + 20 = 43 and the cue point at its own 30.
		assertArrayEquals(new long[] { 10, 20, 10, 43, 30 }, timecodes(packets));
		assertArrayEquals(keyFrame, packets.get(2).getData());
		assertArrayEquals(AAC_FRAME, packets.get(3).getData());
		assertEquals(18, packets.get(4).getType());
		assertSame(packets.get(2), receiver.getLastKeyFrame());
		assertEquals(30, receiver.getLastFlushDataTC());
	}

	@Test
	public void trimDropsPacketsOlderThanTheLatency()
	{
		LiveReceiver receiver = server.receiver();
		receiver.setMaximumLiveLatency(1000);
		for (long tc = 0; tc <= 3000; tc += 100)
			feed(receiver, 8, tc, MP3_FRAME);
		receiver.flush();
		long[] timecodes = timecodes(receiver.getPlayPackets());
		// Of the 31 packets from 0 to 3000, a 1000 ms latency keeps those from 3000 - 1000 = 2000
		// on, 11 in all.
		assertEquals(11, timecodes.length);
		assertEquals(2000, timecodes[0]);
	}

	@Test
	public void sortedPacketsComeOutInTimecodeOrder() throws Exception
	{
		// With a sort buffer of 0 and a flush interval that never passes, the output depends on
		// flush calls and wall time: the first flush gives only the oldest packet, and after 150
		// ms the rest follow in timecode order.
		server.stream.properties.setProperty("sortPackets", "true");
		server.stream.properties.setProperty("sortBufferSize", "0");
		server.stream.properties.setProperty("flushInterval", "1000000");
		LiveReceiver receiver = server.receiver();
		feed(receiver, 8, 100, MP3_FRAME);
		feed(receiver, 8, 0, MP3_FRAME);
		feed(receiver, 9, 50, videoFrame(0x17, 0, bytes(0x65, 1)));
		receiver.flush();
		assertArrayEquals(new long[] { 0 }, timecodes(receiver.getPlayPackets()));
		Thread.sleep(150);
		receiver.flush();
		assertArrayEquals(new long[] { 0, 50, 100 }, timecodes(receiver.getPlayPackets()));
		assertEquals(50, receiver.getLastKeyFrame().getAbsTimecode());

		// a head far from the sort clock re-anchors it and drops what lies far from the head; the
		// trim then leaves only 50000
		feed(receiver, 8, 50000, MP3_FRAME);
		feed(receiver, 8, 60000, MP3_FRAME);
		receiver.flush();
		assertEquals(3, receiver.getPlayPackets().size());
		receiver.flush();
		assertArrayEquals(new long[] { 50000 }, timecodes(receiver.getPlayPackets()));
	}

	@Test
	public void codecConfigsAreFoundByTimecode()
	{
		LiveReceiver receiver = server.receiver();
		// Neither stream is ready until its config has arrived; frames alone are not enough.
		assertFalse(receiver.isPublishStreamReady(true, true));
		feed(receiver, 9, 0, videoFrame(0x27, 0, bytes(0x41, 1)));
		feed(receiver, 8, 0, AAC_FRAME);
		assertFalse(receiver.isPublishStreamReady(true, false));
		assertFalse(receiver.isPublishStreamReady(false, true));

		feed(receiver, 8, 1000, AAC_CONFIG);
		feed(receiver, 8, 5000, MP3_FRAME);
		feed(receiver, 8, 6000, MP3_FRAME);
		feed(receiver, 8, 9000, bytes(0xAF, 0, 0x11, 0x90));
		feed(receiver, 9, 2000, avcConfig());
		assertTrue(receiver.isPublishStreamReady(true, true));

		AMFPacket a = receiver.getAudioCodecConfigPacket(1000);
		assertArrayEquals(AAC_CONFIG, a.getData());
		// A lookup between configs gets the earlier one, and one before the first config still
		// gets the first; after the MP3 packets at 5000 and 6000 a lookup at 7000 finds none,
		// until the new config at 9000.
		assertSame(a, receiver.getAudioCodecConfigPacket(4999));
		assertSame(a, receiver.getAudioCodecConfigPacket(500));
		assertNull(receiver.getAudioCodecConfigPacket(7000));
		assertEquals(0x11, receiver.getAudioCodecConfigPacket(9500).getData()[2]);
		assertArrayEquals(avcConfig(), receiver.getVideoCodecConfigPacket(2000).getData());
		assertEquals(7, receiver.getVideoCodecId());
	}

	@Test
	public void metaDataIsParsedMergedAndNotified()
	{
		// With merging on, a metadata packet behind @setDataFrame is stored but not played, while
		// a later onMetaData, here behind a leading zero byte and as a mixed array, is played and
		// merged over it: keys keep their first order and later values win.
		server.stream.mergeOnMetadata = true;
		LiveReceiver receiver = server.receiver();
		AMFDataObj first = new AMFDataObj();
		first.put("width", new AMFDataItem("320"));
		first.put("height", new AMFDataItem("200"));
		byte[] data = metaData("@setDataFrame", first);
		feed(receiver, 18, 0, data);
		assertEquals(0, receiver.getPlayPackets().size());

		AMFDataMixedArray second = new AMFDataMixedArray();
		second.put("height", new AMFDataItem("240"));
		feed(receiver, 18, 10, concat(bytes(0), metaData(null, second)));
		assertEquals(1, receiver.getPlayPackets().size());

		assertEquals(2, server.stream.metaData.size());
		AMFDataList merged = new AMFDataList(server.stream.metaData.get(1).getData());
		assertEquals("onMetaData", merged.getString(0));
		AMFDataObj values = (AMFDataObj)merged.get(1);
		assertEquals("[width, height]", values.getKeys().toString());
		assertEquals("240", values.get("height").toString());

		List listeners = new ArrayList();
		// onStreamStart hands the listeners the merged metadata packet.
		receiver.onStreamStart(listeners, 0);
		assertSame(server.stream.metaData.get(1), listeners.get(0));

		// not AMF: still buffered
		feed(receiver, 18, 20, bytes(0x11, 0x22, 0x33));
		assertEquals(2, receiver.getPlayPackets().size());
		// The stored metadata stays as it was.
		assertEquals(2, server.stream.metaData.size());
	}

	@Test
	public void h264StartCodesAreRewrittenToNALLengths()
	{
		LiveReceiver receiver = server.receiver();
		byte[] annexB = bytes(0, 0, 0, 1, 0x65, 0xAA, 0xBB, 0, 0, 0, 1, 0x06, 0xCC);
		feed(receiver, 9, 0, videoFrame(0x17, 0, annexB));
		receiver.flush();
		AMFPacket packet = receiver.getPlayPackets().get(0);
		// Each 4-byte start code becomes a 4-byte big-endian NAL length, 3 for 0x65 AA BB and 2
		// for 06 CC, so the packet keeps its 18 bytes.
		assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0xAA, 0xBB, 0, 0, 0, 2, 0x06, 0xCC), packet.getData());
		assertEquals(18, packet.getSize());
	}

	@Test
	public void flushTellsEveryPlayingClient()
	{
		final int[] idles = new int[2];
		for (int i = 0; i < 2; i++)
		{
			final int n = i;
			TestServer.Stream player = server.new Stream();
			player.client = new Client()
			{
				public void doIdle()
				{
					idles[n]++;
				}
			};
			server.players.add(player);
		}
		// With onFlushNotifyClients set, a flush, not the feeding, makes each playing stream's
		// client run doIdle once; the counts are read only after server.finish().
		server.stream.properties.setProperty("onFlushNotifyClients", Boolean.TRUE);
		LiveReceiver receiver = server.receiver();
		feed(receiver, 8, 0, MP3_FRAME);
		assertEquals(0, idles[0] + idles[1]);
		receiver.flush();
		server.finish();
		assertEquals(1, idles[0]);
		assertEquals(1, idles[1]);
	}

	@Test
	public void packetsReachTheStreamsAllowedPacketizers()
	{
		server.packetizerList.addLiveStreamPacketizerDef(new LiveStreamPacketizerItem("cupertino", LiveStreamPacketizerCupertino.class.getName(), false));
		server.packetizerList.addLiveStreamPacketizerDef(new LiveStreamPacketizerItem("recorder", TestServer.Recorder.class.getName(), false));
		server.packetizerList.addLiveStreamPacketizerDef(new LiveStreamPacketizerItem("refused", TestServer.Other.class.getName(), false));
		server.packetizerList.addLiveStreamPacketizerDef(new LiveStreamPacketizerItem("repeater", TestServer.Other.class.getName(), true));
		// Names may be separated by semicolons, bars or commas, with spaces; refused is the name
		// the server refuses, repeater is defined as a repeater, and unknown has no definition, so
		// no Other instance is ever made.
		server.stream.packetizers = "cupertino; recorder|refused, repeater,unknown";
		server.refusedPacketizer = "refused";
		LiveReceiver receiver = server.receiver();
		feed(receiver, 9, 0, avcConfig());
		feed(receiver, 8, 0, AAC_CONFIG);
		feed(receiver, 9, 0, videoFrame(0x17, 0, bytes(0x65, 1)));
		feed(receiver, 8, 20, AAC_FRAME);
		receiver.flush();
		List<AMFPacket> played = receiver.getPlayPackets();
		receiver.resetTimecodes();
		server.finish();

		LiveStreamPacketizerCupertino cupertino = (LiveStreamPacketizerCupertino)receiver.getLiveStreamPacketizer(LiveStreamPacketizerCupertino.class.getName());
		List<byte[]> chunks = cupertino.getChunks();
		assertEquals(1, chunks.size());
		assertEquals(0, pid(chunks.get(0), 0));
		assertEquals(256, pid(chunks.get(0), 376));
		assertEquals(257, pid(chunks.get(0), 564));
		// The one chunk holds four TS packets: the PAT, the PMT, then one video packet on 256 and
		// one audio packet on 257.
		assertEquals(4 * 188, chunks.get(0).length);

		List<AMFPacket> recorded = ((TestServer.Recorder)receiver.getLiveStreamPacketizer(TestServer.Recorder.class.getName())).packets;
		List<AMFPacket> expected = new ArrayList<AMFPacket>(played);
		expected.add(null);
		// The recorder saw every played packet in play order and then null, the runner's token for
		// resetTimecodes.
		assertEquals(expected, recorded);
		assertNull(receiver.getLiveStreamPacketizer(TestServer.Other.class.getName()));
	}

	@Test
	public void resetTimecodesAndCloseClearTheStream()
	{
		LiveReceiver receiver = server.receiver();
		// Both reset and close must clear the buffer, configs, key frame and last video timecode,
		// and after a reset the same receiver takes a fresh stream.
		for (int i = 0; i < 2; i++)
		{
			feed(receiver, 9, 0, avcConfig());
			feed(receiver, 8, 0, AAC_CONFIG);
			feed(receiver, 9, 40, videoFrame(0x17, 0, bytes(0x65, 1)));
			receiver.flush();
			assertEquals(3, receiver.getPlayPackets().size());
			assertTrue(receiver.isPublishStreamReady(true, true));
			if (i == 0)
			{
				receiver.updateLoggingValues();
				assertTrue(WMSLoggerFactory.isGlobalLogValueSet("x-spos"));
				receiver.resetTimecodes();
			}
			else
				receiver.close();
			assertEquals(0, receiver.getPlayPackets().size());
			assertNull(receiver.getAudioCodecConfigPacket(0));
			assertNull(receiver.getVideoCodecConfigPacket(0));
			assertNull(receiver.getLastKeyFrame());
			assertEquals(-1, receiver.getLastReceivedVideoTC());
		}
	}

	@Test
	public void flushWaitsForTheInterval()
	{
		server.stream.properties.setProperty("flushInterval", "1000");
		LiveReceiver receiver = server.receiver();
		feed(receiver, 8, 0, MP3_FRAME);
		// Timecodes 0 and 999 stay under the 1000 ms interval; 1000 reaches it, and all three are
		// flushed.
		feed(receiver, 8, 999, MP3_FRAME);
		assertEquals(0, receiver.getPlayPackets().size());
		feed(receiver, 8, 1000, MP3_FRAME);
		assertEquals(3, receiver.getPlayPackets().size());
	}

	@Test
	public void trimKeepsTwoConfigEntriesOlderThanTheBuffer()
	{
		LiveReceiver receiver = server.receiver();
		receiver.setMaximumLiveLatency(1000);
		for (long tc = 0; tc < 1200; tc += 100)
			feed(receiver, 8, tc, AAC_CONFIG);
		// Before any frame arrives, every config is kept, so a lookup at 500 finds its own.
		assertEquals(500, receiver.getAudioCodecConfigPacket(500).getAbsTimecode());
		feed(receiver, 8, 3000, AAC_FRAME);
		feed(receiver, 8, 3100, AAC_FRAME);
		assertEquals(3000, receiver.getFirstPacketTC());
		// Frames at 3000 and 3100 move the buffer start to 3000; of the twelve configs from 0 to
		// 1100 only the last two survive, so a lookup at 500 falls back to 1000 and one at 2000
		// gets 1100.
		assertEquals(1000, receiver.getAudioCodecConfigPacket(500).getAbsTimecode());
		assertEquals(1100, receiver.getAudioCodecConfigPacket(2000).getAbsTimecode());
	}
}
