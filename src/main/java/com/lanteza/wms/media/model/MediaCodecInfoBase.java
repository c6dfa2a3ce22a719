/*
 * Keeps the codec fields shared by audio and video descriptions and defines their binary layout: a
 * marker byte set to 1, type and codec id as 4 bytes each, a 3-byte config length, then the config
 * bytes. Subclasses call serialize and deserialize first and append their own fields at the
 * returned position, so the layout here fixes where every subclass field lands.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	/**
	 * Allocates a new array for the config, so later changes to the source's bytes do not reach
	 * this copy.
	 */
	public void deepCopy(MediaCodecInfoBase mediaCodecInfo)
	{
		this.type = mediaCodecInfo.type;
		this.codecId = mediaCodecInfo.codecId;
		this.codecConfig = null;
		if (mediaCodecInfo.codecConfig != null)
		{
			this.codecConfig = new byte[mediaCodecInfo.codecConfig.length];
			System.arraycopy(mediaCodecInfo.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase mediaCodecInfo)
	{
		// return true if type, codecId and codec config are equal
		return (this.type == mediaCodecInfo.type && this.codecId == mediaCodecInfo.codecId && Arrays.equals(this.codecConfig, mediaCodecInfo.codecConfig));
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}

	public boolean isAudio()
	{
		return this.type == 8;
	}

	public boolean isVideo()
	{
		return this.type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		// Stores the caller's array itself; only deepCopy produces a separate array.
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// Example: a 5-byte config gives 3 + 5 = 8, and 9 + 8 = 17 bytes in total.
		int configSize = 3; // 3 bytes to indicate length
		if (codecConfig != null)
			configSize += codecConfig.length;
		// 9 is the marker byte plus the two 4-byte ints for type and codec id.
		return 9 + configSize;
	}

	public int serialize(byte[] buf, int bPos)
	{
		buf[bPos] = 1;
		bPos++;
		BufferUtils.intToByteArray(type, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(codecId, buf, bPos, 4);
		bPos += 4;
		// An empty array and null both write a length of 0, and both read back as null.
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buf, bPos, 3);
			bPos += 3;
			System.arraycopy(codecConfig, 0, buf, bPos, codecConfig.length);
			bPos += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buf, bPos, 3);
			bPos += 3;
		}
		return bPos;
	}

	public int deserialize(byte[] buf, int bPos, int size)
	{
		// step past the marker byte
		bPos++;
		type = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		codecId = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		int codecConfigLen = BufferUtils.byteArrayToInt(buf, bPos, 3);
		bPos += 3;
		// With a zero length no bytes follow, and codecConfig is set to null.
		codecConfig = null;
		if (codecConfigLen > 0)
		{
			codecConfig = new byte[codecConfigLen];
			System.arraycopy(buf, bPos, codecConfig, 0, codecConfigLen);
			bPos += codecConfigLen;
		}
		return bPos;
	}
}
