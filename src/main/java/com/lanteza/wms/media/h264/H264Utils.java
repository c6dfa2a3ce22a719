package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an AVCDecoderConfigurationRecord: version, profile, compatibility, level, length size, then
 * the SPS and PPS units, each behind a 2-byte length.
 */
public class H264Utils
{
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		H264CodecConfigParts parts = new H264CodecConfigParts();
		parts.ppss = new ArrayList();
		// Skips the five fixed bytes; the next byte holds the SPS count.
		int pos = offset + 5;
		// first the SPS units (their count is the low 5 bits), then the PPS units
		for (int count = 0; count < 2; count++)
		{
			int units = data[pos++] & (count == 0 ? 0x1F : 0xFF);
			for (int i = 0; i < units; i++)
			{
				int unitLen = BufferUtils.byteArrayToInt(data, pos, 2);
				pos += 2;
				// A unit running past offset + len throws. SPS units after the first are read but
				// dropped.
				if (pos + unitLen > offset + len)
					throw new IllegalArgumentException("H264Utils.breakApartAVCC: unit runs past end of record");
				byte[] unit = new byte[unitLen];
				System.arraycopy(data, pos, unit, 0, unitLen);
				pos += unitLen;
				if (count == 1)
					((List<byte[]>)parts.ppss).add(unit);
				else if (parts.sps == null)
					parts.sps = unit;
			}
		}
		return parts;
	}

	public static MediaCodecInfoVideo decodeAVCC(byte[] data, int offset)
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		// 7 is the FLV codec id for H.264.
		info.setCodecId(7);
		// Byte 1 is the profile and byte 3 the level; byte 2 is skipped.
		info.setVideoProfile(data[offset + 1] & 0xFF);
		info.setVideoLevel(data[offset + 3] & 0xFF);
		return info;
	}
}
