package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helpers: packets to feed, and a small reader of the MPEG-TS that comes out.
 */
public class TS
{
	/**
	 * High profile (0x64), level 0x28; the baseline tests expect these bytes rewritten.
	 */
	public static final byte[] SPS = { 0x67, 0x64, 0x00, 0x28, (byte)0xAC, 0x2B };
	public static final byte[] PPS = { 0x68, (byte)0xEE, 0x3C, (byte)0x80 };

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		// Types 8, 9 and 18 are audio, video and data.
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecodes(0, timecode);
		return packet;
	}

	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	public static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return b;
	}

	/**
	 * FLV video body holding an AVCDecoderConfigurationRecord with SPS and PPS.
	 */
	public static byte[] avcConfig()
	{
		// Version 1, profile 0x64, level 0x28, 0xFF for 4-byte NAL lengths, and 0xE1 for one SPS.
		return concat(bytes(0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x28, 0xFF, 0xE1, 0, SPS.length), SPS, bytes(1, 0, PPS.length), PPS);
	}

	/**
	 * FLV video body of one frame (first byte 0x17 key frame, 0x27 inter frame) with 4-byte NAL
	 * lengths.
	 */
	public static byte[] videoFrame(int firstByte, int cts, byte[]... nals)
	{
		// Byte 1 = 1 marks NAL units, followed by a 24-bit composition offset in ms.
		byte[] frame = bytes(firstByte, 1, cts >> 16, cts >> 8, cts);
		for (byte[] nal : nals)
			frame = concat(frame, bytes(nal.length >> 24, nal.length >> 16, nal.length >> 8, nal.length), nal);
		return frame;
	}

	public static byte[] filled(int first, int len)
	{
		byte[] b = new byte[len];
		Arrays.fill(b, (byte)0x33);
		b[0] = (byte)first;
		return b;
	}

	public static int pid(byte[] ts, int pos)
	{
		// The 13-bit PID.
		return ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
	}

	/**
	 * The PES packets carried on one PID; every TS packet must be whole and on that PID.
	 */
	public static List<byte[]> pes(byte[] ts, int pid)
	{
		assertEquals(0, ts.length % 188);
		List<ByteArrayOutputStream> out = new ArrayList<ByteArrayOutputStream>();
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xFF);
			assertEquals(pid, pid(ts, p));
			int start = p + 4;
			// With an adaptation field, its length byte and its body come before the payload.
			if ((ts[p + 3] & 0x20) != 0)
				start += 1 + (ts[p + 4] & 0xFF);
			// The payload unit start bit begins a new PES.
			if ((ts[p + 1] & 0x40) != 0)
				out.add(new ByteArrayOutputStream());
			out.get(out.size() - 1).write(ts, start, p + 188 - start);
		}
		List<byte[]> list = new ArrayList<byte[]>();
		for (ByteArrayOutputStream o : out)
		{
			byte[] pes = o.toByteArray();
			// The PES length counts the bytes after it, so a zero (unbounded) length fails here.
			assertEquals(pes.length - 6, ((pes[4] & 0xFF) << 8) | (pes[5] & 0xFF));
			list.add(pes);
		}
		return list;
	}

	/**
	 * The 33-bit timestamp at pos of a PES header.
	 */
	public static long timestamp(byte[] b, int pos)
	{
		// 3 + 15 + 15 bits, with marker bits between them.
		return ((long)((b[pos] >> 1) & 0x07) << 30) | ((b[pos + 1] & 0xFF) << 22) | (((b[pos + 2] & 0xFF) >> 1) << 15) | ((b[pos + 3] & 0xFF) << 7) | ((b[pos + 4] & 0xFF) >> 1);
	}

	public static byte[] payload(byte[] pes)
	{
		// 9 fixed bytes plus the header data length at byte 8.
		int start = 9 + (pes[8] & 0xFF);
		return Arrays.copyOfRange(pes, start, pes.length);
	}
}
