/*
 * Checks how CupertinoTSPacketizer turns FLV-style audio and video packets into MPEG-TS. H.264
 * frames become PES packets on PID 256, with an access unit delimiter and the stored SPS and PPS
 * ahead of a key frame; AAC frames get ADTS headers and share one PES on PID 257; MP3 bodies pass
 * through bare. The PAT/PMT header and the ID3 tag are checked byte by byte. Each test builds its
 * input with the TS helpers and reads the output back through pes, payload and timestamp, which
 * also assert that every TS packet is whole and on the expected PID.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.TS.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CupertinoTSPacketizerTest
{
	static final byte[] START = { 0, 0, 0, 1 };
	static final byte[] AAC_CONFIG = bytes(0xAF, 0, 0x12, 0x10);

	/**
	 * Wraps each packet with a 90 kHz time equal to its millisecond timecode times 90, so a
	 * timecode of 100 gives 9000.
	 */
	static List<CupertinoPacketHolder> holders(AMFPacket... packets)
	{
		List<CupertinoPacketHolder> list = new ArrayList<CupertinoPacketHolder>();
		for (AMFPacket packet : packets)
			list.add(new CupertinoPacketHolder(packet, packet.getAbsTimecode() * 90));
		return list;
	}

	/**
	 * Builds a 7-byte ADTS header whose 13-bit frame length counts the header too, spread over
	 * three bytes: for 17 the fourth byte is 0x80, the fifth 17 >> 3 = 2 and the sixth (1 << 5) |
	 * 0x1F = 0x3F.
	 */
	static byte[] adts(int frameLength)
	{
		// object type 2 (profile 1), 44.1 kHz (index 4), 2 channels, no CRC
		return bytes(0xFF, 0xF1, 0x50, 0x80 | (frameLength >> 11), frameLength >> 3, ((frameLength & 7) << 5) | 0x1F, 0xFC);
	}

	@Test
	public void h264KeyFrameBecomesTSWithAUDSPSAndPPSInFront()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.videoCodecConfigIngest(packet(9, 0, avcConfig()));
		byte[] nal = bytes(0x65, 0x88, 0x84, 0x21);
		// The holder's 90000 is the DTS; the frame's composition offset of 2 ms adds 2 * 90 to it
		// to give the PTS checked below.
		byte[] ts = packetizer.videoPacketToTS(new CupertinoPacketHolder(packet(9, 1000, videoFrame(0x17, 2, nal)), 90000));

		List<byte[]> pes = pes(ts, 256);
		assertEquals(1, pes.size());
		byte[] p = pes.get(0);
		// Stream id 0xE0 marks video, and flag byte 0xC0 says both a PTS (at offset 9) and a DTS
		// (at offset 14) follow.
		assertEquals(0xE0, p[3] & 0xFF);
		assertEquals(0xC0, p[7] & 0xFF);
		assertEquals(90000 + 2 * 90, timestamp(p, 9));
		assertEquals(90000, timestamp(p, 14));
		// Ahead of the frame's own NAL unit come an access unit delimiter and the SPS and PPS
		// taken from the config ingested above, each behind a 4-byte start code.
		assertArrayEquals(concat(bytes(0, 0, 0, 1, 9, 0x10), START, SPS, START, PPS, START, nal), payload(p));
		// the first packet carries the PCR, here the DTS
		assertEquals(0x30, ts[3] & 0xF0);
		// Adaptation field control 3 means an adaptation field followed by payload, and flag 0x10
		// inside that field announces a PCR.
		assertEquals(0x10, ts[5] & 0xFF);
		// The PCR base is 33 bits: 8 from each of the four bytes after the flags, plus the top bit
		// of the fifth.
		assertEquals(90000L, ((ts[6] & 0xFFL) << 25) | ((ts[7] & 0xFF) << 17) | ((ts[8] & 0xFF) << 9) | ((ts[9] & 0xFF) << 1) | ((ts[10] & 0xFF) >> 7));

		// config packets and other codecs give nothing
		assertNull(packetizer.videoPacketToTS(new CupertinoPacketHolder(packet(9, 0, avcConfig()), 0)));
		assertNull(packetizer.videoPacketToTS(new CupertinoPacketHolder(packet(9, 0, bytes(0x12, 1, 2, 3)), 0)));
	}

	@Test
	public void largeFrameIsSplitIntoSeveralPES()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		byte[] nal = filled(0x65, 40000);
		byte[] ts = packetizer.videoPacketToTS(new CupertinoPacketHolder(packet(9, 0, videoFrame(0x17, 0, nal)), 4500));

		List<byte[]> pes = pes(ts, 256);
		// A 40000-byte NAL unit does not fit one PES, so it is split; the joined payloads must
		// rebuild the delimiter, start code and NAL exactly, and the second PES repeats the PTS
		// 4500.
		assertEquals(2, pes.size());
		assertEquals(CupertinoTSPacketizer.TS_MAXLEN, payload(pes.get(0)).length);
		assertEquals(4500, timestamp(pes.get(1), 9));
		assertArrayEquals(concat(bytes(0, 0, 0, 1, 9, 0x10), START, nal), concat(payload(pes.get(0)), payload(pes.get(1))));
		// continuity counters run 1, 2, ... across all the packets, wrapping at 16
		for (int i = 0; i < ts.length / 188; i++)
			assertEquals((i + 1) & 0x0F, ts[i * 188 + 3] & 0x0F);
	}

	@Test
	public void forcedBaselineRewritesProfileAndCapsLevel()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		// With baseline forced, the SPS profile byte is rewritten to 0x42, and the level byte is
		// lowered to 0x1E when higher, as with the config's 0x28, but kept when lower, as with the
		// in-band 0x15.
		packetizer.setForceH264BaselineProfile(true);
		AMFPacket config = packet(9, 0, avcConfig());
		packetizer.videoCodecConfigIngest(config);
		byte[] inBand = bytes(0x67, 0x4D, 0x00, 0x15);
		byte[] frame = videoFrame(0x17, 0, inBand, PPS, bytes(0x65, 1));
		// This frame carries its own SPS and PPS, so the expected payload has them once, with
		// nothing from the stored config inserted.
		byte[] ts = packetizer.videoPacketToTS(new CupertinoPacketHolder(packet(9, 0, frame), 0));

		byte[] expected = concat(bytes(0, 0, 0, 1, 9, 0x10), START, bytes(0x67, 0x42, 0x00, 0x15), START, PPS, START, bytes(0x65, 1));
		assertArrayEquals(expected, payload(pes(ts, 256).get(0)));
		// frame[10] is the in-band SPS profile byte (5 header bytes, 4 length bytes, then the NAL
		// type), so the rewrite leaves the input frame as it was.
		assertEquals(0x4D, frame[10]);

		// A key frame without in-band parameter sets gets the config's SPS instead, rewritten the
		// same way.
		ts = packetizer.videoPacketToTS(new CupertinoPacketHolder(packet(9, 0, videoFrame(0x17, 0, bytes(0x65, 1))), 0));
		byte[] sps = Arrays.copyOf(SPS, SPS.length);
		sps[1] = 0x42;
		sps[3] = 0x1E;
		assertArrayEquals(concat(bytes(0, 0, 0, 1, 9, 0x10), START, sps, START, PPS, START, bytes(0x65, 1)), payload(pes(ts, 256).get(0)));
		// Byte 14 of the config body is its SPS profile byte, after the 13-byte record header, so
		// the stored config packet is not changed either.
		assertEquals(0x64, config.getData()[14]);
	}

	@Test
	public void aacFramesBecomeOneADTSFramedPES()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		AMFPacket frame1 = packet(8, 100, concat(bytes(0xAF, 1), filled(0x21, 10)));
		AMFPacket frame2 = packet(8, 123, concat(bytes(0xAF, 1), filled(0x22, 339)));
		// frames before any config are dropped
		assertNull(packetizer.audioPacketsToTS(holders(frame1)));

		packetizer.audioCodecConfigIngest(packet(8, 0, AAC_CONFIG));
		// Once a config is ingested, both frames go into a single PES stamped with the first
		// frame's time, 100 * 90 = 9000; flag byte 0x80 means a PTS only.
		byte[] ts = packetizer.audioPacketsToTS(holders(frame1, frame2));
		// 17 + 346 = 363 bytes: 170 in the first packet, 184 in the second, 9 in the third
		assertEquals(3 * 188, ts.length);
		List<byte[]> pes = pes(ts, 257);
		assertEquals(1, pes.size());
		assertEquals(0xC0, pes.get(0)[3] & 0xFF);
		assertEquals(0x80, pes.get(0)[7] & 0xFF);
		assertEquals(9000, timestamp(pes.get(0), 9));
		// Each ADTS length adds the 7 header bytes to the frame body: 10 + 7 = 17 and 339 + 7 =
		// 346.
		assertArrayEquals(concat(adts(17), filled(0x21, 10), adts(346), filled(0x22, 339)), payload(pes.get(0)));
		// The audio PID's continuity counter starts at 1 here and carries on into the next call,
		// which is why the packet below shows 5.
		for (int i = 0; i < 3; i++)
			assertEquals(i + 1, ts[i * 188 + 3] & 0x0F);

		// 353 bytes leave one byte over in the last packet: an adaptation field of length 0
		ts = packetizer.audioPacketsToTS(holders(packet(8, 0, concat(bytes(0xAF, 1), filled(0x23, 346)))));
		assertEquals(2 * 188, ts.length);
		// 0x35 is adaptation field plus payload with continuity counter 5, and the zero adaptation
		// length uses up the one spare byte.
		assertEquals(0x35, ts[188 + 3] & 0xFF);
		assertEquals(0, ts[188 + 4]);
		assertArrayEquals(concat(adts(353), filled(0x23, 346)), payload(pes(ts, 257).get(0)));
	}

	@Test
	public void mp3FramesPassWithoutHeader()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		// MP3 bodies lose only their first FLV byte and are joined as they are; the PES time is
		// the first packet's 10 * 90 = 900.
		byte[] ts = packetizer.audioPacketsToTS(holders(packet(8, 10, concat(bytes(0x2F), filled(0xFF, 50))), packet(8, 36, concat(bytes(0x2F), filled(0xFE, 40)))));
		byte[] pes = pes(ts, 257).get(0);
		assertEquals(900, timestamp(pes, 9));
		assertArrayEquals(concat(filled(0xFF, 50), filled(0xFE, 40)), payload(pes));
	}

	@Test
	public void rawAudioAsADTSAndMP3()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		// The config packet inside the list supplies the ADTS settings, and the MP3 packet at the
		// end is skipped; 20 body bytes give a frame length of 27.
		byte[] aac = packetizer.audioPacketsToAAC(holders(packet(8, 0, AAC_CONFIG), packet(8, 0, concat(bytes(0xAF, 1), filled(0x21, 20))), packet(8, 0, bytes(0x2F, 1, 2))));
		assertArrayEquals(concat(adts(27), filled(0x21, 20)), aac);

		// audioPacketsToMP3 joins the bodies without their first byte and gives null for an empty
		// list.
		assertArrayEquals(bytes(1, 2, 3, 4), packetizer.audioPacketsToMP3(holders(packet(8, 0, bytes(0x2F, 1, 2)), packet(8, 0, bytes(0x2F, 3, 4)))));
		assertNull(packetizer.audioPacketsToMP3(new ArrayList<CupertinoPacketHolder>()));
	}

	/**
	 * Bitwise MSB-first CRC-32 with polynomial 0x04C11DB7, starting at all ones and with no final
	 * inversion, as MPEG-TS sections use; run over a section including its own trailing CRC it
	 * yields 0, which the test below relies on.
	 */
	static int crc(byte[] b, int from, int to)
	{
		int crc = 0xFFFFFFFF;
		for (int i = from; i < to; i++)
			for (int bit = 7; bit >= 0; bit--)
				crc = (((crc >>> 31) ^ ((b[i] >> bit) & 1)) != 0) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		return crc;
	}

	@Test
	public void tsHeaderHasPATAndPMTWithValidCRC()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		// The header is two TS packets of 188 bytes each, the PAT and then the PMT.
		byte[] h = packetizer.getTSHeader(7, 10);
		assertEquals(376, h.length);
		assertEquals(0, pid(h, 0));
		assertEquals(0x40, h[1] & 0x40);
		// The PAT section starts at byte 5, after the pointer field, and its program entry puts
		// the PMT PID at bytes 15 and 16; with section length 13 the section ends at 5 + 3 + 13 =
		// 21, where the 0xFF stuffing begins.
		int pmtPID = ((h[15] & 0x1F) << 8) | (h[16] & 0xFF);
		assertEquals(0, crc(h, 5, 8 + 13));
		assertEquals((byte)0xFF, h[21]);

		assertEquals(pmtPID, pid(h, 188));
		assertEquals(2, h[188 + 5]);
		int pmtLength = ((h[188 + 6] & 0x0F) << 8) | (h[188 + 7] & 0xFF);
		// 23 = 9 fixed bytes after the length field, 5 per elementary stream for two streams, and
		// a 4-byte CRC.
		assertEquals(23, pmtLength);
		assertEquals(0, crc(h, 188 + 5, 188 + 8 + pmtLength));
		// PCR PID, then video 0x1B on 256 and AAC 0x0F on 257
		assertArrayEquals(bytes(0xE1, 0x00, 0xF0, 0, 0x1B, 0xE1, 0x00, 0xF0, 0, 0x0F, 0xE1, 0x01, 0xF0, 0), Arrays.copyOfRange(h, 188 + 13, 188 + 27));
		// Both tables' continuity counters start at 0, and each call moves them on by one.
		assertEquals(0, h[3] & 0x0F);

		// no video: MP3 only, the PCR on the audio PID; the counter moves on
		h = packetizer.getTSHeader(-1, 2);
		assertEquals(1, h[3] & 0x0F);
		assertEquals(1, h[188 + 3] & 0x0F);
		// With a single stream the PMT shrinks to 9 + 5 + 4 = 18.
		assertEquals(18, ((h[188 + 6] & 0x0F) << 8) | (h[188 + 7] & 0xFF));
		assertArrayEquals(bytes(0xE1, 0x01, 0xF0, 0, 0x03, 0xE1, 0x01, 0xF0, 0), Arrays.copyOfRange(h, 188 + 13, 188 + 22));
		assertEquals(0, crc(h, 188 + 5, 188 + 8 + 18));
	}

	@Test
	public void id3TagCarriesTimecodeMaskedTo33Bits()
	{
		// The timecode is masked to 33 bits, so 0x300000005 becomes 0x100000005, written
		// big-endian as the last 8 bytes of the 73-byte tag.
		byte[] tag = new CupertinoTSPacketizer().getAudioID3TagHeader(0x300000005L);
		assertEquals(73, tag.length);
		assertEquals("ID3", new String(tag, 0, 3));
		assertEquals("PRIV", new String(tag, 10, 4));
		assertArrayEquals(bytes(0, 0, 0, 1, 0, 0, 0, 5), Arrays.copyOfRange(tag, 65, 73));
	}
}
