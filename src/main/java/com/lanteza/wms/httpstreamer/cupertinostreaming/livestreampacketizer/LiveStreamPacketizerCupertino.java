package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A live stream's Cupertino packetizer: it turns the stream's packets into MPEG-TS with one
 * CupertinoTSPacketizer and cuts the output into chunks for HTTP streaming. Each chunk opens with
 * the PAT and PMT; a new one opens at a video key frame (at an audio packet while there is no
 * video) once the open one spans the chunk duration.
 */
public class LiveStreamPacketizerCupertino implements ILiveStreamPacketizer
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Compared with differences of absolute timecodes, so 10000 is 10 seconds for millisecond
	 * timecodes.
	 */
	private int chunkDuration = 10000;
	/**
	 * Stays -1 until the first packet of that kind arrives. While videoCodec is -1, audio packets
	 * open chunks.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	private ByteArrayOutputStream chunk = null;
	private long chunkStartTimecode = -1;
	private List<byte[]> chunks = new ArrayList<byte[]>();

	public synchronized void handlePacket(AMFPacket packet)
	{
		// Both the first and second bytes are needed, so shorter packets are dropped.
		if (packet.getSize() < 2)
			return;

		long timecode = packet.getAbsTimecode();
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, timecode * 90);
		byte[] ts = null;
		if (packet.getType() == 9)
		{
			videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			// A second byte of 0 marks codec configuration, which goes to the TS packetizer and
			// never into a chunk.
			if (packet.getSecondByte() == 0)
			{
				tsPacketizer.videoCodecConfigIngest(packet);
				return;
			}
			if (FLVUtils.isVideoKeyFrame(packet))
				checkChunk(timecode);
			ts = tsPacketizer.videoPacketToTS(holder);
		}
		else if (packet.getType() == 8)
		{
			audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
			if (packet.getSecondByte() == 0)
			{
				tsPacketizer.audioCodecConfigIngest(packet);
				return;
			}
			// Once any video packet has arrived, only key frames cut chunks.
			if (videoCodec == -1)
				checkChunk(timecode);
			List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
			packets.add(holder);
			ts = tsPacketizer.audioPacketsToTS(packets);
		}

		// Packets that arrive before the first chunk opens are converted but dropped.
		if (ts != null && chunk != null)
			chunk.write(ts, 0, ts.length);
	}

	private void checkChunk(long timecode)
	{
		// Example: a chunk opened at 0 stays open at 9999 and is cut at 10000.
		if (chunk != null && timecode - chunkStartTimecode < chunkDuration)
			return;
		resetTimecodes();
		chunk = new ByteArrayOutputStream();
		// The header lists only the codecs seen so far.
		byte[] header = tsPacketizer.getTSHeader(videoCodec, audioCodec);
		chunk.write(header, 0, header.length);
		chunkStartTimecode = timecode;
	}

	/**
	 * Closes the open chunk.
	 */
	public synchronized void resetTimecodes()
	{
		// With no chunk open, nothing is added.
		if (chunk != null)
			chunks.add(chunk.toByteArray());
		chunk = null;
	}

	/**
	 * The closed chunks, in order.
	 */
	public synchronized List<byte[]> getChunks()
	{
		// A copy of the list; the byte arrays themselves are shared.
		return new ArrayList<byte[]>(chunks);
	}

	public synchronized void setChunkDuration(int chunkDuration)
	{
		this.chunkDuration = chunkDuration;
	}
}
