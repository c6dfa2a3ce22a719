package com.lanteza.wms.media.aac;

/**
 * What an ADTS header says of one AAC frame: object type, sampling frequency index, channels and
 * the frame size in bytes, header included.
 */
public class AACFrame
{
	protected int profileObjectType = 0;
	protected int sampleRateIndex = 0;
	protected int channels = 0;
	/**
	 * The whole ADTS frame length in bytes, 7-byte header included. The header holds it in 13
	 * bits.
	 */
	protected int size = 0;

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}
}
