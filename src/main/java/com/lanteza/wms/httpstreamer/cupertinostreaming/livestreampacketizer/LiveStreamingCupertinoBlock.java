package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A run of bytes inside a buffer.
 */
public class LiveStreamingCupertinoBlock
{
	/**
	 * The buffer is held, not copied; the run is len bytes from offset.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
