package com.lanteza.wms.rtp.depacketizer;

/**
 * A run of bytes inside a buffer that is not copied.
 */
public class RTPPacketFragment
{
	/**
	 * Held, not copied, so later writes to the array show through this fragment.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
