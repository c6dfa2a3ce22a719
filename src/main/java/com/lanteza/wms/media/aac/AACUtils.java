package com.lanteza.wms.media.aac;

/**
 * Reads an AAC AudioSpecificConfig and writes ADTS headers.
 */
public class AACUtils
{
	/**
	 * Object type 5 bits, sampling frequency index 4 bits, channel configuration 4 bits.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		// Example: 0x12 0x10 gives object type 2, frequency index 4 and 2 channels.
		int bits = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
		AACFrame frame = new AACFrame();
		frame.profileObjectType = (bits >> 11) & 0x1F;
		frame.sampleRateIndex = (bits >> 7) & 0x0F;
		frame.channels = (bits >> 3) & 0x0F;
		return frame;
	}

	/**
	 * Writes the 7-byte ADTS header, MPEG-4, no CRC, one raw block, buffer fullness 0x7FF.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		// Needs 7 bytes from offset. 0xFF then 0xF1 is the sync word, MPEG-4, layer 0, no CRC.
		buffer[offset] = (byte)0xFF;
		buffer[offset + 1] = (byte)0xF1;
		// The ADTS profile is the object type minus 1, so type 2 writes 1.
		buffer[offset + 2] = (byte)((((frame.profileObjectType - 1) & 0x03) << 6) | ((frame.sampleRateIndex & 0x0F) << 2) | ((frame.channels >> 2) & 0x01));
		// The 13-bit size spans bytes 3 to 5: size 371 puts 0 in byte 3's low bits, 46 in byte 4
		// and 3 in byte 5's top bits.
		buffer[offset + 3] = (byte)(((frame.channels & 0x03) << 6) | ((frame.size >> 11) & 0x03));
		buffer[offset + 4] = (byte)((frame.size >> 3) & 0xFF);
		buffer[offset + 5] = (byte)(((frame.size & 0x07) << 5) | 0x1F);
		buffer[offset + 6] = (byte)0xFC;
	}
}
