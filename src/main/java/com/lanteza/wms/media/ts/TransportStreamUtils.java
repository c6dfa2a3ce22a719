package com.lanteza.wms.media.ts;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

/**
 * Writes the program tables of a one-program MPEG transport stream: the PAT on PID 0 and the PMT
 * on PMT_PID, each in one 188-byte packet closed by a CRC-32/MPEG-2.
 */
public class TransportStreamUtils
{
	/**
	 * 0x1000, small enough for its high byte to fit the header's 5 PID bits.
	 */
	private static final int PMT_PID = 4096;

	public static void fillPAT(byte[] buffer, int pos, long cc)
	{
		// Section length 13: five fixed bytes, the four-byte program entry and the four-byte CRC.
		int end = fillTableHeader(buffer, pos, 0, cc, 0, 13);
		// program 1 is carried in the PMT
		buffer[end++] = 0x00;
		buffer[end++] = 0x01;
		buffer[end++] = (byte)(0xE0 | (PMT_PID >> 8));
		buffer[end++] = (byte)(PMT_PID & 0xFF);
		fillCRC(buffer, pos, end);
	}

	/**
	 * A stream type of -1 leaves that stream out. The PCR rides on the video PID, or on the audio
	 * PID when there is no video.
	 */
	public static void fillPMT(byte[] buffer, int pos, long cc, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int streams = (videoStreamType == -1 ? 0 : 1) + (audioStreamType == -1 ? 0 : 1);
		// Five fixed bytes, four for PCR PID and info length, five per stream, then the CRC: 23
		// with both streams.
		int end = fillTableHeader(buffer, pos, PMT_PID, cc, 2, 13 + streams * 5);
		int pcrPID = (videoStreamType == -1) ? audioPID : videoPID;
		buffer[end++] = (byte)(0xE0 | (pcrPID >> 8));
		buffer[end++] = (byte)(pcrPID & 0xFF);
		// no program descriptors
		buffer[end++] = (byte)0xF0;
		buffer[end++] = 0x00;
		if (videoStreamType != -1)
			end = fillStream(buffer, end, videoStreamType, videoPID);
		if (audioStreamType != -1)
			end = fillStream(buffer, end, audioStreamType, audioPID);
		fillCRC(buffer, pos, end);
	}

	/**
	 * The TS header, pointer field and the table's fixed fields (program or stream id 1, version
	 * 0, current, section 0 of 0); returns where the table's own fields go.
	 */
	private static int fillTableHeader(byte[] buffer, int pos, int pid, long cc, int tableId, int sectionLength)
	{
		// Stuffing is copied first so the bytes after the CRC stay 0xFF. Needs 188 bytes from pos.
		System.arraycopy(RTPMPEGTSFill.FILL, 0, buffer, pos, 188);
		buffer[pos] = 0x47;
		// 0x40 sets payload unit start; pid must stay below 8192.
		buffer[pos + 1] = (byte)(0x40 | (pid >> 8));
		buffer[pos + 2] = (byte)(pid & 0xFF);
		// Payload only, with the continuity counter in the low four bits, so cc wraps at 16.
		buffer[pos + 3] = (byte)(0x10 | (cc & 0x0F));
		// A pointer field of 0 means the table starts right after it.
		buffer[pos + 4] = 0x00;
		buffer[pos + 5] = (byte)tableId;
		buffer[pos + 6] = (byte)(0xB0 | (sectionLength >> 8));
		buffer[pos + 7] = (byte)(sectionLength & 0xFF);
		buffer[pos + 8] = 0x00;
		buffer[pos + 9] = 0x01;
		buffer[pos + 10] = (byte)0xC1;
		buffer[pos + 11] = 0x00;
		buffer[pos + 12] = 0x00;
		return pos + 13;
	}

	private static int fillStream(byte[] buffer, int pos, int streamType, int pid)
	{
		buffer[pos++] = (byte)streamType;
		buffer[pos++] = (byte)(0xE0 | (pid >> 8));
		buffer[pos++] = (byte)(pid & 0xFF);
		buffer[pos++] = (byte)0xF0;
		buffer[pos++] = 0x00;
		return pos;
	}

	/**
	 * CRC-32/MPEG-2 of the table, from its table id to end, written after it.
	 */
	private static void fillCRC(byte[] buffer, int pos, int end)
	{
		int crc = 0xFFFFFFFF;
		// Starts at the table id, after the four TS header bytes and the pointer field.
		for (int i = pos + 5; i < end; i++)
		{
			crc ^= (buffer[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc < 0) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		BufferUtils.intToByteArray(crc, buffer, end, 4);
	}

	public static int videoCodecToStreamType(int codec)
	{
		// FLV video codec 7, H.264, maps to stream type 0x1B. Any other codec is left out.
		return (codec == 7) ? 0x1B : -1;
	}

	public static int audioCodecToStreamType(int codec)
	{
		// FLV audio codec 10, AAC, maps to 0x0F, and 2, MP3, maps to 0x03.
		if (codec == 10)
			return 0x0F;
		if (codec == 2)
			return 0x03;
		return -1;
	}
}
