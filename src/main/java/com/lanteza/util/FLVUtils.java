package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Reads the fields of the first byte of an FLV audio or video tag body.
 */
public class FLVUtils
{
	/**
	 * Upper four bits, so 0xAF gives 10.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0F;
	}

	/**
	 * Upper four bits; 1 is a key frame, so 0x17 gives frame type 1 with video codec 7.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// False for anything but a video packet with at least one byte.
		return packet.getType() == 9 && packet.getSize() >= 1 && getFrameType(packet.getFirstByte()) == 1;
	}
}
