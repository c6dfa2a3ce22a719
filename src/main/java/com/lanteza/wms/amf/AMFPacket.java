package com.lanteza.wms.amf;

/**
 * One audio, video or data message, filled from the chunks it arrives in.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private int filled = 0;
	private byte[] data = null;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		// Sized once up front; addData never grows it.
		this.data = new byte[size];
	}

	/**
	 * Copies at most the bytes still missing and returns how many are still missing, 0 once the
	 * packet is complete.
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		// Bytes past the missing count are dropped. With size 10, 6 filled and 8 offered, it
		// copies 4 and returns 0.
		int count = Math.min(len, getMissing());
		System.arraycopy(buffer, offset, data, filled, count);
		filled += count;
		return getMissing();
	}

	public int getMissing()
	{
		return size - filled;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * The buffer becomes the whole, complete packet.
	 */
	public void setDataBuffer(byte[] data)
	{
		// The array is used as is, not copied, and the packet counts as complete.
		this.data = data;
		this.size = data.length;
		this.filled = data.length;
	}

	public int getSize()
	{
		return size;
	}

	public int getType()
	{
		return type;
	}

	public int getFirstByte()
	{
		// Needs a size of at least 1; getSecondByte needs at least 2.
		return data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		return data[1] & 0xFF;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
