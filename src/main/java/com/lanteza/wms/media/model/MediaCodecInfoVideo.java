/*
 * Holds picture size, display size, profile and level on top of the shared codec description and
 * moves them to and from a flat byte buffer. serialize and deserialize first hand the buffer to
 * the base class for its header and config block, then write or read six ints as 4 bytes each in a
 * fixed order: video width, video height, display width, display height, profile, level. Each
 * returns the position just past its last byte so callers can continue from there.
 * getSerializeSize adds those 24 bytes to the base size so a caller can allocate the buffer before
 * serializing, and deepCopy and equals cover the same six fields after the base ones.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	
	public MediaCodecInfoVideo()
	{
		// Type 9 is the value isVideo tests for; deserialize replaces it with the type stored in
		// the buffer.
		this.type = 9;
	}
	
	public void deepCopy(MediaCodecInfoVideo mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo);
		
		this.videoWidth = mediaCodecInfo.videoWidth;
		this.videoHeight = mediaCodecInfo.videoHeight;
		this.displayWidth = mediaCodecInfo.displayWidth;
		this.displayHeight = mediaCodecInfo.displayHeight;
		this.videoProfile = mediaCodecInfo.videoProfile;
		this.videoLevel = mediaCodecInfo.videoLevel;
	}
	
	public boolean equals(MediaCodecInfoVideo mediaCodecInfo)
	{
		return (super.equals(mediaCodecInfo) && 
				this.videoWidth == mediaCodecInfo.videoWidth && 
				this.videoHeight == mediaCodecInfo.videoHeight &&
				this.displayWidth == mediaCodecInfo.displayWidth && 
				this.displayHeight == mediaCodecInfo.displayHeight &&
				this.videoProfile == mediaCodecInfo.videoProfile &&
				this.videoLevel == mediaCodecInfo.videoLevel);
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize()
	{
		// Six 4-byte ints; with no codec config the total is 9 + 3 + 24 = 36 bytes.
		return super.getSerializeSize() + 24;
	}
	
	/**
	 * The buffer must have room for getSerializeSize() bytes from bPos, or the writes run past its
	 * end.
	 */
	public int serialize(byte[] buf, int bPos)
	{
		bPos = super.serialize(buf, bPos);
		BufferUtils.intToByteArray(videoWidth, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(videoHeight, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(displayWidth, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(displayHeight, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(videoProfile, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(videoLevel, buf, bPos, 4);
		bPos += 4;
		return bPos;
	}

	/**
	 * Reads the six ints in the same order serialize writes them; the display fields sit between
	 * video height and profile.
	 */
	public int deserialize(byte[] buf, int bPos, int size)
	{
		bPos = super.deserialize(buf, bPos, size);
		videoWidth = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		videoHeight= BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		displayHeight= BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		videoLevel= BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		return bPos;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}	
}
