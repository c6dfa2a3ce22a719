/*
 * Holds audio parameters on top of the shared codec description and moves them to and from a flat
 * byte buffer. serialize and deserialize first hand the buffer to the base class for its header
 * and config block, then write or read the four audio ints as 4 bytes each in one fixed order.
 * Each returns the position just past its last byte, so calls can be chained. getSerializeSize
 * adds those 16 bytes to the base size so a caller can size the buffer first, and deepCopy and
 * equals extend the base versions with the same four fields.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		// Type 8 is the value isAudio tests for; deserialize later overwrites it with whatever
		// type the buffer holds.
		this.type = 8;
	}
	
	public boolean equals(MediaCodecInfoAudio mediaCodecInfo)
	{
		 return (super.equals(mediaCodecInfo) &&
				 this.audioSampleFrequency == mediaCodecInfo.audioSampleFrequency &&
				 this.audioChannels == mediaCodecInfo.audioChannels &&
				 this.audioSamplesPerFrame == mediaCodecInfo.audioSamplesPerFrame &&
				 this.audioObjectType == mediaCodecInfo.audioObjectType);
	}
	
	public void deepCopy(MediaCodecInfoAudio mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo);
		
		this.audioSampleFrequency = mediaCodecInfo.audioSampleFrequency;
		this.audioChannels = mediaCodecInfo.audioChannels;
		this.audioSamplesPerFrame = mediaCodecInfo.audioSamplesPerFrame;
		this.audioObjectType = mediaCodecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	public int getSerializeSize()
	{
		// Four 4-byte ints; for example a 2-byte codec config gives 9 + 3 + 2 = 14 base bytes,
		// plus 16 = 30.
		return super.getSerializeSize() + 16;
	}
	
	public int serialize(byte[] buf, int bPos)
	{
		bPos = super.serialize(buf, bPos);
		BufferUtils.intToByteArray(audioSampleFrequency, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(audioChannels, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, bPos, 4);
		bPos += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, bPos, 4);
		bPos += 4;
		return bPos;
	}

	/**
	 * Fields must be read in exactly the order serialize wrote them, after the base block, or
	 * every later value shifts.
	 */
	public int deserialize(byte[] buf, int bPos, int size)
	{
		bPos = super.deserialize(buf, bPos, size);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, bPos, 4);
		bPos += 4;
		return bPos;
	}
}
