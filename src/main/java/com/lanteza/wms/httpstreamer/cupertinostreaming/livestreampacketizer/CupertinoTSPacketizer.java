/*
 * Turns FLV-style audio and video tag payloads, carried in AMFPacket objects, into MPEG-2
 * transport stream bytes, or into raw AAC or MP3 byte streams, for segmented HTTP delivery. Codec
 * configuration has to arrive before frames, either through audioCodecConfigIngest and
 * videoCodecConfigIngest or inline in the packet lists: AAC frames are dropped until aacFrame is
 * set, and SPS/PPS injection into key frames needs h264CodecConfigPart. The audio, video and
 * PAT/PMT continuity counters persist across calls, so one instance belongs to one output stream.
 * Each conversion method ends with the same elapsed-time check, which returns null once the limit
 * set in the constructor has passed.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;
import com.lanteza.wms.server.PLims;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateful packetizer whose methods are not synchronized; the counters, codec config and timer
 * fields are shared by every call on an instance.
 */
public class CupertinoTSPacketizer
{
	// total ts packet size
	public static final int TS_PACKETLEN = 188;
	// maximum video payload bytes carried by a single PES packet
	public static final int TS_MAXLEN = 32725;
	// number of ts packets needed for TS_MAXLEN payload bytes
	public static final int TS_MAXLEN_PACKETS = 178;

	// ts payload size for first packet of video packet (has PES, PCR, etc)
	public static final int TS_VIDEO_LEN_1ST = TS_PACKETLEN - 31;

	// ts payload size for subsequent video packets
	public static final int TS_VIDEO_LEN = TS_PACKETLEN - 4;

	// ts payload size for first packet of audio packet (has PES, etc)
	public static final int TS_AUDIO_LEN_1ST = TS_PACKETLEN - 18;

	// ts payload size for subsequent audio packets
	public static final int TS_AUDIO_LEN = TS_PACKETLEN - 4;

	/**
	 * PIDs are written into the PMT by getTSHeader and into the header of every audio or video TS
	 * packet, so the two must stay consistent.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	/**
	 * PES stream ids written right after the 00 00 01 start code prefix of each PES packet.
	 */
	private byte videoStreamID = (byte)0xe0;
	private byte audioStreamID = (byte)0xc0;

	/**
	 * A value of -1 means no packet has been written yet; the first packet gets 1, and only the
	 * low 4 bits are emitted, so 15 is followed by 0 on the wire.
	 */
	private long videoCCounter = -1;
	private long audioCCounter = -1;
	/**
	 * Shared by the PAT and PMT from one getTSHeader call and incremented once per call.
	 */
	private long patCCounter = 0;

	/**
	 * Filled by videoCodecConfigIngest and read by videoPacketToTS to put SPS and PPS in front of
	 * key frames that lack them.
	 */
	private H264CodecConfigParts h264CodecConfigPart = null;
	private boolean forceH264BaselineProfile = false;
	/**
	 * -1 leaves the profile from the AAC config; any value of 0 or more overwrites the profile on
	 * aacFrame before each header is built.
	 */
	private int forceAACProfile = -1;

	/**
	 * Latest decoded AAC config, replaced by every AAC config packet; while it is null, AAC frames
	 * are skipped.
	 */
	private AACFrame aacFrame = null;

	/**
	 * ftc is -1 until the first output call records the wall-clock time; mtc is a millisecond
	 * limit where Long.MAX_VALUE turns the check off; rtc lets the warning be logged only once.
	 */
	private long ftc = -1L;
	private long mtc = Long.MAX_VALUE;
	private boolean rtc = true;

	/**
	 * Gathers the pieces of one audio batch in order; size is the sum of all fragment lengths, and
	 * timecode and lastTimecode hold the 90 kHz timecodes of the first and last frame added.
	 */
	class WaitingAudio
	{
		long timecode = -1;
		long lastTimecode = -1;
		int count = 0;
		int size = 0;
		int codec = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

		/**
		 * The codec field is not reset here, so it keeps the last value until another frame sets
		 * it.
		 */
		public void clear()
		{
			timecode = -1;
			lastTimecode = -1;
			count = 0;
			size = 0;
			fragments.clear();
		}

		public boolean isEmpty()
		{
			return size == 0;
		}

		public int size()
		{
			return size;
		}
	}

	/**
	 * Reads entries from MediaStreamBase.sinfo, and an exception anywhere in this block is
	 * swallowed, leaving mtc at Long.MAX_VALUE so the time limit stays off.
	 */
	public CupertinoTSPacketizer()
	{
		try
		{
			String s = (String)MediaStreamBase.sinfo.get("s");
			String f = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray(), s);
			String sp = (String)MediaStreamBase.sinfo.get("slp");
			int _tc = -2;
			// The decoded string is split on '|', and only entries beginning with "p" + sp + "="
			// are read; their comma-separated key:value pairs set _tc from the "c" key, and _tc
			// stays -2 when none is found.
			String fd[] = f.split("[|]");
			String pvx = "p" + sp + "=";
			for(int x = 0; x < fd.length; x++)
			{
				String ent = fd[x];
				if(!ent.startsWith(pvx))
					continue;
				String ent2[] = ent.substring(pvx.length()).split("[,]");
				for(int y = 0; y < ent2.length; y++)
				{
					String ent3[] = ent2[y].split(":");
					if(ent3[0].equals("c"))
						_tc = Integer.parseInt(ent3[1]);
				}
			}
			byte[] r2 = ((BigInteger)MediaStreamBase.sinfo.get("r2")).toByteArray();
			byte[] r1 = ((BigInteger)MediaStreamBase.sinfo.get("r1")).toByteArray();
			// Two copies of ModuleConnect.lc are made so one can be passed to PLims.check and then
			// compared against the other.
			byte[] _d0 = new byte[ModuleConnect.lc.length];
			byte[] _ds = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, _d0, 0, ModuleConnect.lc.length);
			System.arraycopy(ModuleConnect.lc, 0, _ds, 0, ModuleConnect.lc.length);
			for(int i = 0; i < _ds.length; i++)
			{
				_d0[i] = (byte)(_d0[i] ^ r1[(i + 11) % r1.length]);
			}
			// The value returned here becomes the elapsed-time limit used at the end of every
			// output method.
			this.mtc = PLims.getInstance().check(_tc, _d0);
			for(int i = 0; i < _ds.length; i++)
			{
				_ds[i] = (byte)(_ds[i] ^ r1[(i + 11) % r1.length]);
				_ds[i] = (byte)(_ds[i] ^ r2[(i + 5) % r2.length]);
			}
			// Any byte that differs between the two copies logs an error and ends the JVM with
			// System.exit(1), not only this stream.
			for(int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if(_d0[i] != _ds[i])
				{
					WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(14)));
					System.exit(1);
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * Works on a fresh copy, so the packet data and the stored SPS are left unchanged; the caller
	 * adds the returned block in place of the original bytes.
	 */
	private LiveStreamingCupertinoBlock rewriteH264Profile(byte[] b0, int offset, int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(b0, offset, b, 0, len);

		// change the H.264 profile
		if(b.length > 1)
		{
			// Byte 1, just after the NAL header, is profile_idc; 0x42 (66) is the Baseline
			// profile.
			b[1] = (byte)0x42;
		}

		// change the H.264 level
		if(b.length > 3)
		{
			// Byte 3 is level_idc; when it compares greater than 0x1e (30, level 3.0), it is
			// lowered to 0x1e.
			if(b[3] > 0x1e)
			{
				b[3] = (byte)0x1e;
			}
		}

		return new LiveStreamingCupertinoBlock(b, 0, len);
	}

	/**
	 * Counts TS packets for one audio PES: the first packet carries 170 bytes and each later one
	 * 184. For example, 500 bytes gives 1 packet, leaving 330, then 1 full packet plus 1 for the
	 * last 146 bytes, so 3 in total; 0 bytes gives 0.
	 */
	private int getNumberOfAudioTSPackets(int len)
	{
		int numTSPackets = 0;
		int remainder = len;

		if(remainder > 0)
		{
			numTSPackets++;
			remainder -= TS_AUDIO_LEN_1ST;
			if(remainder > 0)
			{
				numTSPackets += (remainder / TS_AUDIO_LEN) + ((remainder % TS_AUDIO_LEN) > 0 ? 1 : 0);
			}
		}

		return numTSPackets;
	}

	/**
	 * Counts TS packets for a video frame split into PES packets of at most TS_MAXLEN bytes. For
	 * example, 40000 bytes gives 178 packets for the first 32725, then 1 for the first 157 of the
	 * remaining 7275, then 38 full packets of 184 and 1 for the last 126, so 218 in total.
	 */
	private int getNumberOfVideoTSPackets(int len)
	{
		int numTSPackets = 0;
		int remainder = len;

		numTSPackets += (remainder / TS_MAXLEN) * TS_MAXLEN_PACKETS;
		remainder = (remainder % TS_MAXLEN);

		if(remainder > 0)
		{
			numTSPackets++;
			remainder -= TS_VIDEO_LEN_1ST;
			if(remainder > 0)
			{
				numTSPackets += (remainder / TS_VIDEO_LEN) + ((remainder % TS_VIDEO_LEN) > 0 ? 1 : 0);
			}
		}

		return numTSPackets;
	}

	/**
	 * Returns a new ID3 tag built from a fixed hex template on each call, with its last 8 bytes
	 * overwritten by the timecode.
	 */
	public byte[] getAudioID3TagHeader(long timecode)
	{
		byte[] id3TagHeader = BufferUtils.decodeHexString("4944330400000000003F50524956000000350000636F6D2E6170706C652E73747265616D696E672E7472616E73706F727453747265616D54696D657374616D700000000000018092A0");
		// The mask keeps the low 33 bits, so a timecode of 0x200000005 is stored as 5.
		BufferUtils.longToByteArray(timecode & 0x1FFFFFFFFL, id3TagHeader, id3TagHeader.length - 8, 8);
		return id3TagHeader;
	}

	/**
	 * Builds two TS packets in one 376-byte array, a PAT at offset 0 and a PMT at offset 188. The
	 * PMT maps the video and audio PIDs to stream types taken from the FLV codec ids.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		byte[] tsHeader = null;
		try
		{
			int pos = 0;
			// The array is allocated first, so a failure during filling logs the error and returns
			// a partly filled header instead of null.
			tsHeader = new byte[TS_PACKETLEN * 2];

			// fill PAT
			TransportStreamUtils.fillPAT(tsHeader, pos, patCCounter);

			// fill PMT
			int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
			// These stream types end up in the PMT, so a player reads the elementary streams
			// through them.
			int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);

			pos += TS_PACKETLEN;
			TransportStreamUtils.fillPMT(tsHeader, pos, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);

			patCCounter++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.getProgramTable: " + e.toString());
		}
		return tsHeader;
	}

	/**
	 * Joins each packet's data after dropping its first byte, the FLV audio tag header. For
	 * example, packets of 418 and 419 bytes give 835 bytes. The codec byte is not checked, and an
	 * empty or all-header list returns null.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> packets)
	{
		byte[] bytes = null;
		try
		{
			int size = 0;
			for(CupertinoPacketHolder packet : packets)
			{
				int len = packet.getPacket().getSize();
				size += len - 1;
			}
			if(size > 0)
			{
				int offset = 0;
				bytes = new byte[size];
				for(CupertinoPacketHolder packet : packets)
				{
					AMFPacket amfPacket = packet.getPacket();
					int len = amfPacket.getSize();
					System.arraycopy(amfPacket.getData(), 1, bytes, offset, len - 1);
					offset += len - 1;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.audioPacketsToMP3: " + e.toString());
		}
		// Time gate shared by all output methods: the first call on an instance starts the clock,
		// and later calls made more than mtc milliseconds after it get null, logging the warning
		// once.
		if(this.mtc < Long.MAX_VALUE)
		{
			long ctm = System.currentTimeMillis();
			if(this.ftc == -1)
				this.ftc = ctm;
			else
			{
				long diff = ctm - this.ftc;
				if(diff > this.mtc)
				{
					// time limit exceeded, stop producing output
					bytes = null;
					if(this.rtc == true)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(121)));
						this.rtc = false;
					}
				}
			}
		}
		return bytes;
	}

	/**
	 * Produces a raw AAC stream in which every frame gets a 7-byte header built from aacFrame.
	 * Config packets in the list update aacFrame for this call and for later ones, and frames that
	 * come before any config, or that are not AAC, are dropped.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> packets)
	{
		byte[] bytes = null;
		try
		{
			WaitingAudio waitingAudio = new WaitingAudio();
			for(CupertinoPacketHolder packet : packets)
			{
				AMFPacket amfPacket = packet.getPacket();
				long timecode90 = packet.getTimecode90();

				int b0 = amfPacket.getFirstByte();
				int b1 = amfPacket.getSecondByte();
				int codec = FLVUtils.getAudioCodec(b0);
				byte[] data = amfPacket.getData();
				int dataSize = amfPacket.getSize();

				// codec 10 is AAC; second byte 0 is codec config, 1 is raw frame
				if(codec == 10 && b1 != 1)
				{
					if(b1 == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					}
					continue;
				}
				else if(codec != 10 || aacFrame == null)
				{
					continue;
				}
				// The frame length covers the header plus the payload after the 2-byte FLV audio
				// header, so a 300-byte packet gives 298 + 7 = 305.
				aacFrame.setSize((dataSize - 2) + 7);

				byte[] dtsHeader = new byte[7];
				// setProfileObjectType changes the shared aacFrame, so the forced profile stays on
				// it until the next config packet replaces the object.
				if(forceAACProfile >= 0)
					aacFrame.setProfileObjectType(forceAACProfile);
				AACUtils.frameToDTSBuffer(aacFrame, dtsHeader, 0);
				// Header and payload are stored as separate fragments that point into existing
				// buffers, and they are copied only when the output is assembled below.
				waitingAudio.fragments.add(new RTPPacketFragment(dtsHeader, 0, dtsHeader.length));
				waitingAudio.size += dtsHeader.length;
				waitingAudio.fragments.add(new RTPPacketFragment(data, 2, dataSize - 2));
				waitingAudio.size += dataSize - 2;
				waitingAudio.codec = codec;
				waitingAudio.count++;
				if(waitingAudio.timecode == -1)
					waitingAudio.timecode = timecode90;
				waitingAudio.lastTimecode = timecode90;
			}

			int totalSize = waitingAudio.size;
			if(totalSize > 0)
			{
				int offset = 0;
				bytes = new byte[totalSize];
				for(RTPPacketFragment fragment : waitingAudio.fragments)
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, offset, fragment.getLen());
					offset += fragment.getLen();
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.audioPacketsToAAC: " + e.toString());
		}
		if(this.mtc < Long.MAX_VALUE)
		{
			long ctm = System.currentTimeMillis();
			if(this.ftc == -1)
				this.ftc = ctm;
			else
			{
				long diff = ctm - this.ftc;
				if(diff > this.mtc)
				{
					// time limit exceeded, stop producing output
					bytes = null;
					if(this.rtc == true)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(121)));
						this.rtc = false;
					}
				}
			}
		}

		return bytes;
	}

	/**
	 * Packs a whole batch of AAC or MP3 frames into a single audio PES packet split across TS
	 * packets. The PTS is the first frame's 90 kHz timecode, and no DTS is written because dts
	 * equals pts. AAC frames get the same 7-byte headers as in audioPacketsToAAC, MP3 frames lose
	 * their 1-byte FLV header, and other codecs are dropped.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> packets)
	{
		byte[] bytes = null;
		try
		{
			WaitingAudio waitingAudio = new WaitingAudio();
			for(CupertinoPacketHolder packet : packets)
			{
				AMFPacket amfPacket = packet.getPacket();
				long timecode90 = packet.getTimecode90();

				int b0 = amfPacket.getFirstByte();
				int b1 = amfPacket.getSecondByte();
				int codec = FLVUtils.getAudioCodec(b0);
				byte[] data = amfPacket.getData();
				int dataSize = amfPacket.getSize();

				// codec 10 is AAC; second byte 0 is codec config, 1 is raw frame
				if(codec == 10 && b1 != 1)
				{
					if(b1 == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					}
					continue;
				}
				else if(codec == 10 && aacFrame == null)
				{
					continue;
				}
				else if(codec == 10)
				{
					aacFrame.setSize(dataSize - 2 + 7);
					byte[] dtsHeader = new byte[7];
					if(forceAACProfile >= 0)
						aacFrame.setProfileObjectType(forceAACProfile);
					AACUtils.frameToDTSBuffer(aacFrame, dtsHeader, 0);
					waitingAudio.fragments.add(new RTPPacketFragment(dtsHeader, 0, dtsHeader.length));
					waitingAudio.size += dtsHeader.length;
					waitingAudio.fragments.add(new RTPPacketFragment(data, 2, dataSize - 2));
					waitingAudio.size += dataSize - 2;
					waitingAudio.codec = codec;
					waitingAudio.count++;
					if(waitingAudio.timecode == -1)
						waitingAudio.timecode = timecode90;
					waitingAudio.lastTimecode = timecode90;
				}
				// codec 2 is MP3
				else if(codec == 2)
				{
					// MP3 payload follows the 1 byte FLV audio header
					int offset = 1;

					waitingAudio.fragments.add(new RTPPacketFragment(data, offset, dataSize - offset));
					waitingAudio.size += dataSize - offset;
					waitingAudio.codec = codec;
					waitingAudio.count++;
					if(waitingAudio.timecode == -1)
						waitingAudio.timecode = timecode90;
					waitingAudio.lastTimecode = timecode90;
				}
			}

			int totalSize = waitingAudio.size;
			if(totalSize > 0)
			{
				// One PTS covers the whole batch; the timestamps of later frames in it are not
				// written.
				long pts = waitingAudio.timecode;
				long dts = pts;
				boolean pcrOnly = false;
				boolean discontinuity = false;

				// calculate the number of TS packets needed for this payload
				// and create empty byte array to fill
				int numTSPackets = getNumberOfAudioTSPackets(totalSize);
				// The buffer is sized exactly, so the copy loop has to fill every packet
				// completely, using adaptation-field padding on the last one.
				bytes = new byte[numTSPackets * TS_PACKETLEN];

				int sourceBytesWrittenTotal = 0;

				// get the first audio fragment
				RTPPacketFragment fragment = waitingAudio.fragments.remove(0);
				int sourcePosition = 0;
				int sourceOffset = fragment.getOffset();
				int sourceBufferLen = fragment.getLen();
				byte[] sourceBuffer = fragment.getBuffer();

				boolean isFirstByteInPayload = true;
				// start of the current ts packet in the destination buffer
				int packetTemp = 0;
				do
				{
					int destinationPosition = 0;

					// ts packet header 4 bytes
					// pes header 9 bytes
					// pes timestamp data 5 or 10 bytes (part of pes header)

					// sync byte for packet header
					bytes[packetTemp + destinationPosition] = 0x47;
					destinationPosition++;

					// packet id
					bytes[packetTemp + destinationPosition] = (byte)(((isFirstByteInPayload ? 0x40 : 0) + ((0x1F & (audioPID >> 8)))));
					destinationPosition++;
					bytes[packetTemp + destinationPosition] = (byte)((audioPID & 0xFF));
					destinationPosition++;

					// continuity counter; next 4 bits
					if(audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;
					// 0x10 marks payload-only, and the low nibble is the continuity counter; the
					// adaptation-field bit is ORed in later when padding is needed.
					bytes[packetTemp + destinationPosition] = (byte)(0x10 + (audioCCounter & 0x0F));
					destinationPosition++;

					// if packet is the first packet in payload reserve room for the pes header
					int pesHeaderLength = 0;
					if(isFirstByteInPayload)
					{
						// 9 fixed PES header bytes plus a 5-byte PTS, or 10 bytes for PTS and DTS,
						// which leaves 188 - 4 - 14 = 170 bytes in the first packet, matching
						// TS_AUDIO_LEN_1ST.
						pesHeaderLength = 9 + ((dts != pts) ? 10 : 5);
					}

					// payload bytes that fit in this ts packet
					int numBytesLeftToWriteToPacket = TS_PACKETLEN - destinationPosition - pesHeaderLength;
					if(numBytesLeftToWriteToPacket > totalSize - sourceBytesWrittenTotal)
						numBytesLeftToWriteToPacket = totalSize - sourceBytesWrittenTotal;

					if(pcrOnly)
					{
						// adaptation field flag
						bytes[packetTemp + 3] |= 0x20;

						int adaptationFields = 8;

						int numBytesInPacketTemp = TS_PACKETLEN - destinationPosition - pesHeaderLength - adaptationFields;
						if(numBytesInPacketTemp > totalSize - sourceBytesWrittenTotal)
						{
							numBytesInPacketTemp = totalSize - sourceBytesWrittenTotal;
						}

						int numPcrFill = TS_PACKETLEN - (destinationPosition + numBytesInPacketTemp + pesHeaderLength + adaptationFields);
						if(numPcrFill < 0)
							numPcrFill = 0;

						// adaptation field length
						bytes[packetTemp + destinationPosition] = (byte)((adaptationFields - 1 + numPcrFill) & 0xFF);
						destinationPosition++;

						// random_access_indicator and PCR_flag
						bytes[packetTemp + destinationPosition] = (byte)((discontinuity ? 0x90 : 0x10));
						destinationPosition++;

						// PCR base is 33 bits, ext is 9 bits
						long p = pts;
						System.out.println("audioPCR: " + p);
						byte[] pcr_bytes = BufferUtils.longToByteArray(p << 7);
						bytes[packetTemp + destinationPosition + 4] = (byte)(0x7E + (pcr_bytes[7] & 0x80));
						bytes[packetTemp + destinationPosition + 3] = (byte)((pcr_bytes[6] & 0xFF));
						bytes[packetTemp + destinationPosition + 2] = (byte)(pcr_bytes[5] & 0xFF);
						bytes[packetTemp + destinationPosition + 1] = (byte)(pcr_bytes[4] & 0xFF);
						bytes[packetTemp + destinationPosition + 0] = (byte)(pcr_bytes[3] & 0xFF);
						destinationPosition += 6;

						if(numPcrFill > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, packetTemp + destinationPosition, numPcrFill);
							destinationPosition += numPcrFill;
						}

						// recalculate bytes in this TS packet
						numBytesLeftToWriteToPacket = TS_PACKETLEN - destinationPosition - pesHeaderLength;
						if(numBytesLeftToWriteToPacket > totalSize - sourceBytesWrittenTotal)
						{
							numBytesLeftToWriteToPacket = totalSize - sourceBytesWrittenTotal;
						}
					}
					else if(destinationPosition + numBytesLeftToWriteToPacket + pesHeaderLength < TS_PACKETLEN)
					{
						// A short final packet is padded with an adaptation field. For example,
						// 100 payload bytes in a later packet leave 84 spare bytes, written as a
						// length byte of 83, a flags byte of 0 and 82 fill bytes.
						int numPadding = TS_PACKETLEN - (destinationPosition + numBytesLeftToWriteToPacket + pesHeaderLength);
						// adaptation_field_control
						bytes[packetTemp + 3] |= 0x20;

						if(numPadding > 1)
						{
							numPadding--;
							// adaptation field size
							bytes[packetTemp + destinationPosition] = (byte)(numPadding & 0xFF);
							destinationPosition++;
							// adaptation field flags
							bytes[packetTemp + destinationPosition] = (byte)0x00;
							destinationPosition++;
							numPadding--;

							// fill remaining padding with FF
							if(numPadding > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, packetTemp + destinationPosition, numPadding);
							}
							destinationPosition += numPadding;
						}
						else // compensate 1 byte
						{
							// With a single spare byte, it becomes an adaptation field of length
							// 0.
							bytes[packetTemp + destinationPosition] = (byte)0x00;
							destinationPosition++;
						}
					}

					// if we are on the first packet
					if(isFirstByteInPayload)
					{
						// pes start code prefix
						bytes[packetTemp + destinationPosition] = (byte)0;
						destinationPosition++;
						bytes[packetTemp + destinationPosition] = (byte)0;
						destinationPosition++;
						bytes[packetTemp + destinationPosition] = (byte)1;
						destinationPosition++;

						// stream id
						bytes[packetTemp + destinationPosition] = audioStreamID;
						destinationPosition++;

						// pes optional data bytecount (length)
						int pesHeaderDataOptionalLength = (dts != pts) ? (5 * 2) : 5;

						// pes packet length
						BufferUtils.intToByteArray(totalSize + pesHeaderDataOptionalLength + 3, bytes, packetTemp + destinationPosition, 2);
						destinationPosition += 2;

						// pes header data flags
						bytes[packetTemp + destinationPosition] = (byte)0x80;
						destinationPosition++;

						// flags for pts only, or both pts and dts
						bytes[packetTemp + destinationPosition] = (byte)((dts != pts) ? 0xC0 : 0x80);
						destinationPosition++;

						// header length remaining (5/10)
						bytes[packetTemp + destinationPosition] = (byte)((pesHeaderDataOptionalLength));
						destinationPosition++;

						// pts
						long p = pts;
						bytes[packetTemp + destinationPosition + 4] = (byte)(((p & 0x7F) << 1) + 0x01);
						p >>= 7;
						bytes[packetTemp + destinationPosition + 3] = (byte)(p & 0xFF);
						p >>= 8;
						bytes[packetTemp + destinationPosition + 2] = (byte)(((p & 0x7F) << 1) + 0x01);
						p >>= 7;
						bytes[packetTemp + destinationPosition + 1] = (byte)(p & 0xFF);
						p >>= 8;
						bytes[packetTemp + destinationPosition + 0] = (byte)(((p & 0x07) << 1) + 0x01 + ((dts != pts) ? 0x30 : 0x20));

						destinationPosition += 5;

						// dts if necessary
						if(dts != pts)
						{
							p = dts;
							bytes[packetTemp + destinationPosition + 4] = (byte)(((p & 0x7F) << 1) + 0x01);
							p >>= 7;
							bytes[packetTemp + destinationPosition + 3] = (byte)(p & 0xFF);
							p >>= 8;
							bytes[packetTemp + destinationPosition + 2] = (byte)(((p & 0x7F) << 1) + 0x01);
							p >>= 7;
							bytes[packetTemp + destinationPosition + 1] = (byte)(p & 0xFF);
							p >>= 8;
							bytes[packetTemp + destinationPosition + 0] = (byte)(((p & 0x07) << 1) + 0x01 + ((dts != pts) ? 0x10 : 0x20));

							destinationPosition += 5;
						}
					}

					// Copies from the current fragment into the current packet until the packet is
					// full or all bytes are written, pulling the next fragment whenever one runs
					// out.
					do
					{
						int numBytesInPacketTemp = numBytesLeftToWriteToPacket;

						if(numBytesInPacketTemp > sourceBufferLen - sourcePosition)
							numBytesInPacketTemp = sourceBufferLen - sourcePosition;

						System.arraycopy(sourceBuffer, sourceOffset + sourcePosition, bytes, packetTemp + destinationPosition, numBytesInPacketTemp);

						sourcePosition += numBytesInPacketTemp;
						destinationPosition += numBytesInPacketTemp;
						sourceBytesWrittenTotal += numBytesInPacketTemp;
						numBytesLeftToWriteToPacket -= numBytesInPacketTemp;

						// if the current source buffer is all copied, get the next buffer
						if(sourcePosition >= sourceBufferLen)
						{
							sourcePosition = 0;
							if(waitingAudio.fragments.size() > 0)
							{
								fragment = waitingAudio.fragments.remove(0);
								sourceOffset = fragment.getOffset();
								sourceBufferLen = fragment.getLen();
								sourceBuffer = fragment.getBuffer();
							}
						}
					}
					while((destinationPosition < TS_PACKETLEN) && (sourceBytesWrittenTotal < totalSize));

					isFirstByteInPayload = false;
					discontinuity = false;

					packetTemp += TS_PACKETLEN;
				}
				// keep going until all bytes written
				while(sourceBytesWrittenTotal < totalSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.audioPacketsToTS: " + e.toString());
		}
		if(this.mtc < Long.MAX_VALUE)
		{
			long ctm = System.currentTimeMillis();
			if(this.ftc == -1)
				this.ftc = ctm;
			else
			{
				long diff = ctm - this.ftc;
				if(diff > this.mtc)
				{
					// time limit exceeded, stop producing output
					bytes = null;
					if(this.rtc == true)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(121)));
						this.rtc = false;
					}
				}
			}
		}

		return bytes;
	}

	/**
	 * Converts one H.264 FLV video tag into TS packets. Only coded frames (AVC packet type 1) are
	 * handled, and config packets and other codecs return null. The length-prefixed NAL units
	 * become Annex B units with 4-byte start codes; an access unit delimiter is added when the
	 * frame has none, and key frames without SPS/PPS get them from h264CodecConfigPart.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public byte[] videoPacketToTS(CupertinoPacketHolder packet)
	{
		// variables for writing destination ts byte buffer
		byte[] bytes = null;
		try
		{
			AMFPacket amfPacket = packet.getPacket();
			long timecode90 = packet.getTimecode90();

			int dataSize = amfPacket.getSize();
			if(dataSize >= 2)
			{
				int b0 = amfPacket.getFirstByte();
				int b1 = amfPacket.getSecondByte();
				int codec = FLVUtils.getVideoCodec(b0);
				byte[] data = amfPacket.getData();

				// only H.264 (codec 7) coded frames are packetized, codec config packets are not
				if(codec == 7 && b1 == 1)
				{
					// signed 24-bit composition time offset, converted to 90kHz units
					int ctso = (BufferUtils.byteArrayToInt(data, 2, 3) << 8) >> 8;
					int totalCts = ctso * 90;

					// total byte size of video payload
					int totalBytes = 0;
					// dts 90kHz units
					long dts = timecode90;
					long pts = dts + totalCts;
					// the pes header always carries both pts and dts
					boolean writeDTS = true;
					boolean discontinuity = false;

					List<RTPPacketFragment> waitingVideo = new ArrayList<RTPPacketFragment>();

					// start code prefix, 4 bytes
					byte[] sb = new byte[4];
					// One 00 00 00 01 start code array is shared by every NAL fragment, so it must
					// not be changed after being added.
					sb[3] = 0x01;

					// get the number of nals
					int numNALS = 0;
					// NAL parsing begins after the 5-byte FLV video header: frame/codec byte, AVC
					// packet type and 3-byte composition offset.
					int data0Position = 5;
					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAUD = false;

					while(true)
					{
						// 4 bytes for length
						if(data0Position + 4 > dataSize)
							break;

						int nalLen = BufferUtils.byteArrayToInt(data, data0Position, 4);
						// increment past 4 byte length prefix
						data0Position += 4;

						// double check the length
						if((nalLen <= 0) || (data0Position + nalLen > dataSize))
							break;

						// nal unit types: 7 SPS, 8 PPS, 9 AUD
						int nalu = (data[data0Position] & 0x1F);
						if(nalu == 7)
							hasSPS = true;
						else if(nalu == 8)
							hasPPS = true;
						else if(nalu == 9)
							hasAUD = true;

						// add start code prefix
						waitingVideo.add(new RTPPacketFragment(sb, 0, sb.length));

						byte[] nalBytes = data;
						int nalLength = nalLen;
						int nalFragmentOffset = data0Position;
						if((nalu == 7) && this.forceH264BaselineProfile)
						{
							LiveStreamingCupertinoBlock block = rewriteH264Profile(nalBytes, nalFragmentOffset, nalLength);
							nalBytes = block.buffer;
							nalFragmentOffset = block.offset;
							nalLength = block.len;
						}

						waitingVideo.add(new RTPPacketFragment(nalBytes, nalFragmentOffset, nalLength));

						// increase byte count
						totalBytes += nalLen + sb.length;
						numNALS++;
						data0Position += nalLen;

						if(data0Position >= dataSize)
							break;
					}

					int frameType = FLVUtils.getFrameType(b0);

					// insert AUD, SPS and PPS ahead of the frame NAL units when they are missing
					int destinationFragmentID = 0;

					if(!hasAUD)
					{
						// Synthesized AUD: start code, NAL type 9, then a byte whose top three
						// bits give primary_pic_type 0 for key frames (type 1), 2 for frame type 3
						// and 1 otherwise.
						byte[] ba = new byte[] { 0, 0, 0, 0x01, 9, 0 };

						if(frameType == 1)
						{
							ba[5] = 0x10;
						}
						else if(frameType == 3)
						{
							ba[5] = 0x50;
						}
						else
						{
							ba[5] = 0x30;
						}
						waitingVideo.add(destinationFragmentID++, new RTPPacketFragment(ba, 0, ba.length));
						totalBytes += ba.length;
						numNALS++;
						hasAUD = true;
					}
					else
					{
						// insert after the existing AUD start code and NAL unit
						destinationFragmentID = 2;
					}

					// Only key frames get parameter sets, and only those missing from the frame
					// are added; they are inserted in order at destinationFragmentID.
					if(frameType == 1 && !(hasPPS && hasSPS))
					{
						if(frameType == 1 && !hasSPS && this.h264CodecConfigPart != null && this.h264CodecConfigPart.sps != null)
						{
							waitingVideo.add(destinationFragmentID++, new RTPPacketFragment(sb, 0, sb.length));

							// if we have to rewrite the profile, do it to a new buffer
							byte[] nalBytes = this.h264CodecConfigPart.sps;
							int nalFragmentOffset = 0;
							int nalLength = this.h264CodecConfigPart.sps.length;
							if(this.forceH264BaselineProfile)
							{
								LiveStreamingCupertinoBlock block = rewriteH264Profile(nalBytes, nalFragmentOffset, nalLength);
								nalBytes = block.buffer;
								nalFragmentOffset = block.offset;
								nalLength = block.len;
							}

							waitingVideo.add(destinationFragmentID++, new RTPPacketFragment(nalBytes, nalFragmentOffset, nalLength));

							totalBytes += h264CodecConfigPart.sps.length + sb.length;
							numNALS++;
							hasSPS = true;
						}

						if(frameType == 1 && !hasPPS && this.h264CodecConfigPart != null && this.h264CodecConfigPart.ppss != null)
						{
							// Every stored PPS is inserted, each with its own start code.
							for(byte[] b : (List<byte[]>)this.h264CodecConfigPart.ppss)
							{
								waitingVideo.add(destinationFragmentID++, new RTPPacketFragment(sb, 0, sb.length));
								waitingVideo.add(destinationFragmentID++, new RTPPacketFragment(b, 0, b.length));

								totalBytes += b.length + sb.length;
								numNALS++;
								hasPPS = true;
							}
						}
					}

					// write the ts packet
					if(numNALS > 0)
					{
						int sourceOffset = 0;
						int sourceLength = 0;
						byte[] sourceBuffer = null;

						// calculate the number of TS packets needed for this payload
						// and create empty byte array to fill
						int numTSPackets = getNumberOfVideoTSPackets(totalBytes);
						// Sized exactly by getNumberOfVideoTSPackets, so the per-PES first-packet
						// layout below must use 157 payload bytes, matching TS_VIDEO_LEN_1ST.
						bytes = new byte[numTSPackets * TS_PACKETLEN];

						int sourceSizeTotal = 0;

						// get the first video fragment
						RTPPacketFragment fragment = waitingVideo.remove(0);
						int sourcePosition = 0;
						sourceOffset = fragment.getOffset();
						sourceLength = fragment.getLen();
						sourceBuffer = fragment.getBuffer();

						// maximum ts fragment size, then must write new packet starting with PES
						int tsMaxFragmentSize = TS_MAXLEN;
						// start of the current ts packet in the destination buffer
						int packetTemp = 0;
						do
						{
							boolean isFirstByteInPayload = true;
							boolean setPCR = true;
							int fragmentBytesWritten = 0;

							// payload bytes carried by this pes packet
							int maxFragmentLen = (totalBytes - sourceSizeTotal);
							// Bytes for this PES: what is left of the frame, up to
							// tsMaxFragmentSize.
							if(maxFragmentLen > tsMaxFragmentSize)
								maxFragmentLen = tsMaxFragmentSize;

							do
							{
								int destinationPosition = 0;

								// ts packet header 4 bytes
								// pes header 9 bytes
								// pes timestamp data 5 or 10 bytes (part of pes header)

								// sync byte for packet header
								bytes[packetTemp + destinationPosition++] = 0x47;

								// packet id
								bytes[packetTemp + destinationPosition++] = (byte)((0x1F & (videoPID >> 8)) + (isFirstByteInPayload ? 0x40 : 0));
								bytes[packetTemp + destinationPosition++] = (byte)((videoPID & 0xFF));

								// continuity counter; next 4 bits
								if(videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								bytes[packetTemp + destinationPosition++] = (byte)(0x10 + (videoCCounter & 0x0F));

								// set pes variables if first byte of the payload to write to packet
								int pesHeaderLength = 0;
								if(isFirstByteInPayload)
								{
									// Video always writes PTS and DTS, so the header is 19 bytes;
									// with the 8-byte PCR adaptation field, the first packet
									// carries 188 - 4 - 8 - 19 = 157 bytes.
									pesHeaderLength = 9 + (writeDTS ? 10 : 5);
								}

								int numBytesInPacketTemp = TS_PACKETLEN - destinationPosition - pesHeaderLength;
								if(numBytesInPacketTemp > maxFragmentLen - fragmentBytesWritten)
									numBytesInPacketTemp = maxFragmentLen - fragmentBytesWritten;

								// if set pcr, put parts in pcr here
								if(setPCR)
								{
									// adaptation field flag
									bytes[packetTemp + 3] |= 0x20;

									int adaptationFields = 8;

									// pcr payload
									int numPcrPayload = TS_PACKETLEN - destinationPosition - pesHeaderLength - adaptationFields;
									if(numPcrPayload > maxFragmentLen - fragmentBytesWritten)
										numPcrPayload = maxFragmentLen - fragmentBytesWritten;

									// pcr padding
									int numPcrFill = 0;
									if(destinationPosition + numPcrPayload + pesHeaderLength + adaptationFields < TS_PACKETLEN)
									{
										numPcrFill = TS_PACKETLEN - (destinationPosition + numPcrPayload + pesHeaderLength + adaptationFields);
									}

									// adaptation field length
									bytes[packetTemp + destinationPosition++] = (byte)((adaptationFields - 1 + numPcrFill) & 0xFF);

									// random_access_indicator and PCR_flag
									bytes[packetTemp + destinationPosition++] = (byte)((discontinuity ? 0x90 : 0x10));

									// insert pcr, 33bit base pcr, then 9bit extended
									long p = dts;
									byte[] pcr_bytes = BufferUtils.longToByteArray(p << 7);
									bytes[packetTemp + destinationPosition + 4] = (byte)(0x7E + (pcr_bytes[7] & 0x80));
									bytes[packetTemp + destinationPosition + 3] = (byte)(pcr_bytes[6] & 0xFF);
									bytes[packetTemp + destinationPosition + 2] = (byte)(pcr_bytes[5] & 0xFF);
									bytes[packetTemp + destinationPosition + 1] = (byte)(pcr_bytes[4] & 0xFF);
									bytes[packetTemp + destinationPosition + 0] = (byte)(pcr_bytes[3] & 0xFF);
									destinationPosition += 6;

									// adaptation field padding
									if(numPcrFill > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, packetTemp + destinationPosition, numPcrFill);
										destinationPosition += numPcrFill;
									}

									// recalculate space available
									numBytesInPacketTemp = TS_PACKETLEN - destinationPosition - pesHeaderLength;
									if(numBytesInPacketTemp > maxFragmentLen - fragmentBytesWritten)
										numBytesInPacketTemp = maxFragmentLen - fragmentBytesWritten;

									// reset flag
									setPCR = false;
								}
								else if(destinationPosition + numBytesInPacketTemp + pesHeaderLength < TS_PACKETLEN)
								{
									// Same padding scheme as in audioPacketsToTS, applied to the
									// last packet of a PES that the payload does not fill.
									int numPadding = TS_PACKETLEN - (destinationPosition + numBytesInPacketTemp + (pesHeaderLength));
									// adaptation_field_control
									bytes[packetTemp + 3] |= 0x20;

									if(numPadding > 1)
									{
										numPadding--;
										// adaptation field size
										bytes[packetTemp + destinationPosition++] = (byte)(numPadding & 0xFF);

										// adaptation field flags
										bytes[packetTemp + destinationPosition++] = (byte)0x00;
										numPadding--;

										// fill remaining padding with FF
										if(numPadding > 0)
											System.arraycopy(RTPMPEGTSFill.FILL, 0, bytes, packetTemp + destinationPosition, numPadding);
										destinationPosition += numPadding;
									}
									else // compensate 1 byte
									{
										bytes[packetTemp + destinationPosition++] = (byte)0x00;
									}
								}

								// if we are on the first packet
								if(isFirstByteInPayload)
								{
									// pes start code prefix
									bytes[packetTemp + destinationPosition++] = (byte)0;
									bytes[packetTemp + destinationPosition++] = (byte)0;
									bytes[packetTemp + destinationPosition++] = (byte)1;
									// stream id
									bytes[packetTemp + destinationPosition++] = videoStreamID;

									// pes optional data bytecount (length)
									int pesHeaderDataOptionalLength = writeDTS ? (5 * 2) : 5;

									// pes packet length
									int pesPacketLength = maxFragmentLen + pesHeaderDataOptionalLength + 3;
									if(pesPacketLength >= 65536)
										System.out.println("toolong: " + pesPacketLength);
									BufferUtils.intToByteArray(pesPacketLength, bytes, packetTemp + destinationPosition, 2);
									destinationPosition += 2;

									// pes header data flags (data alignment indicator set)
									bytes[packetTemp + destinationPosition++] = (byte)0x84;

									// flags for pts only, or both pts and dts
									bytes[packetTemp + destinationPosition++] = (byte)(writeDTS ? 0xC0 : 0x80);

									// header length remaining (5/10)
									bytes[packetTemp + destinationPosition++] = (byte)((pesHeaderDataOptionalLength));

									// pts
									long p = pts;
									bytes[packetTemp + destinationPosition + 4] = (byte)(((p & 0x7F) << 1) + 0x01);
									p >>= 7;
									bytes[packetTemp + destinationPosition + 3] = (byte)(p & 0xFF);
									p >>= 8;
									bytes[packetTemp + destinationPosition + 2] = (byte)(((p & 0x7F) << 1) + 0x01);
									p >>= 7;
									bytes[packetTemp + destinationPosition + 1] = (byte)(p & 0xFF);
									p >>= 8;
									bytes[packetTemp + destinationPosition + 0] = (byte)(((p & 0x07) << 1) + 0x01 + (writeDTS ? 0x30 : 0x20));
									destinationPosition += 5;

									// dts if necessary
									if(writeDTS)
									{
										p = dts;
										bytes[packetTemp + destinationPosition + 4] = (byte)(((p & 0x7F) << 1) + 0x01);
										p >>= 7;
										bytes[packetTemp + destinationPosition + 3] = (byte)(p & 0xFF);
										p >>= 8;
										bytes[packetTemp + destinationPosition + 2] = (byte)(((p & 0x7F) << 1) + 0x01);
										p >>= 7;
										bytes[packetTemp + destinationPosition + 1] = (byte)(p & 0xFF);
										p >>= 8;
										bytes[packetTemp + destinationPosition + 0] = (byte)(((p & 0x07) << 1) + 0x01 + (writeDTS ? 0x10 : 0x20));

										destinationPosition += 5;
									}
								}

								// Stops at the end of the TS packet, the end of this PES's share,
								// or the end of the frame, whichever comes first, so one fragment
								// can span two PES packets.
								do
								{
									int numBytesToCopy = numBytesInPacketTemp;
									if(numBytesToCopy > sourceLength - sourcePosition)
										numBytesToCopy = sourceLength - sourcePosition;

									System.arraycopy(sourceBuffer, sourceOffset + sourcePosition, bytes, packetTemp + destinationPosition, numBytesToCopy);

									sourcePosition += numBytesToCopy;
									destinationPosition += numBytesToCopy;
									sourceSizeTotal += numBytesToCopy;
									numBytesInPacketTemp -= numBytesToCopy;
									fragmentBytesWritten += numBytesToCopy;

									// if the current source buffer is all copied, get the next buffer
									if(sourcePosition >= sourceLength)
									{
										sourcePosition = 0;
										if(waitingVideo.size() > 0)
										{
											fragment = waitingVideo.remove(0);
											sourceOffset = fragment.getOffset();
											sourceLength = fragment.getLen();
											sourceBuffer = fragment.getBuffer();
										}
									}
								}
								while((destinationPosition < TS_PACKETLEN) && (fragmentBytesWritten < maxFragmentLen) && (sourceSizeTotal < totalBytes));

								isFirstByteInPayload = false;
								discontinuity = false;

								// continue with next ts packet
								packetTemp += TS_PACKETLEN;
							}
							// stop when finished with this pes fragment
							while((fragmentBytesWritten < maxFragmentLen) && (sourceSizeTotal < totalBytes));
						}
						// keep going until all bytes written
						while(sourceSizeTotal < totalBytes);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.videoPacketToTS: " + e.toString());
		}
		if(this.mtc < Long.MAX_VALUE)
		{
			long ctm = System.currentTimeMillis();
			if(this.ftc == -1)
				this.ftc = ctm;
			else
			{
				long diff = ctm - this.ftc;
				if(diff > this.mtc)
				{
					// time limit exceeded, stop producing output
					bytes = null;
					if(this.rtc == true)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(121)));
						this.rtc = false;
					}
				}
			}
		}
		return bytes;
	}

	/**
	 * Stores the AAC config from a config tag in aacFrame for later audio conversions; tags
	 * shorter than 2 bytes and non-config tags are ignored.
	 */
	public void audioCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			int dataSize = packet.getSize();
			if(dataSize < 2)
				return;
			int b0 = packet.getFirstByte();
			int b1 = packet.getSecondByte();
			int codec = FLVUtils.getAudioCodec(b0);
			byte[] data = packet.getData();

			// codec 10 is AAC; second byte 0 is codec config
			if(codec == 10 && b1 != 1)
			{
				if(b1 == 0)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.audioCodecConfigIngest: " + e.toString());
		}
	}

	/**
	 * Splits the AVC decoder configuration record, read from offset 5, into SPS and PPS kept in
	 * h264CodecConfigPart, which replaces any earlier config.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		try
		{
			int dataSize = packet.getSize();
			if(dataSize < 2)
				return;
			int b0 = packet.getFirstByte();
			int b1 = packet.getSecondByte();
			int codec = FLVUtils.getVideoCodec(b0);
			byte[] data = packet.getData();

			// codec 7 is H.264; second byte 0 is the AVC decoder configuration record
			if(codec == 7 && b1 != 1)
			{
				if(b1 == 0)
				{
					this.h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, dataSize - 5);
					H264Utils.decodeAVCC(data, 5);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.videoCodecConfigIngest: " + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isForceH264BaselineProfile()
	{
		return forceH264BaselineProfile;
	}

	/**
	 * Applies to SPS units found in frames and to injected SPS units, from the next
	 * videoPacketToTS call on.
	 */
	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public int getForceAACProfile()
	{
		return forceAACProfile;
	}

	/**
	 * Takes effect at the next AAC header built; setting -1 afterwards does not undo a profile
	 * already written into the current aacFrame.
	 */
	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

}
