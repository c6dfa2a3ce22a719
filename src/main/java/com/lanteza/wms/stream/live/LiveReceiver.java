/*
 * Assembles audio, video and data packets from incoming fragments, stamps their timecodes and
 * sequence numbers, and queues them in tmpObjs. checkFlush moves the queue into a freshly built
 * list that replaces dataObjsRef, which players read through getPlayPackets and the getters. A
 * flush can hold packets in a time-based sort buffer, trims the list to maximumLiveLatency, and
 * can wake play clients through ThreadedNotify on the vhost thread pool. Codec configuration
 * packets are kept per timecode in sorted maps, and onMetaData frames are merged into one stored
 * packet. init must run before any add call, and every accepted packet is also handed to the live
 * stream packetizers, which are created lazily.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	private IMediaStream stream = null;

	// holds SortableAMFPacket when sorting, AMFPacket otherwise
	private List tmpObjs = new ArrayList();

	/**
	 * Sort-buffer anchor: the wall-clock time and packet timecode from which the release point is
	 * projected. -1 means not yet anchored; the anchor is set on the first sorted flush that has
	 * packets.
	 */
	private long sortRTStart = -1;
	private long sortTCStart = -1;
	/**
	 * Latest key frame queued since the last unsorted flush; checkFlush moves it to lastKeyFrame.
	 */
	private AMFPacket tmpKeyFrame = null;
	/**
	 * Packet currently being assembled from fragments for each track; null between packets and
	 * after each one completes.
	 */
	private AMFPacket videoObj = null;
	private AMFPacket audioObj = null;
	private AMFPacket dataObj = null;
	/**
	 * Counts every accepted audio, video and data packet. It is used as the packet sequence when
	 * not sorting and for the maxTC window, and only close resets it.
	 */
	private long packetSeq = 0;
	/**
	 * Sequence given to packets in timecode order as the sort buffer releases them.
	 */
	private long sortedSeq = 0;
	/**
	 * Timecode span in milliseconds that trim keeps, measured back from the newest published
	 * packet.
	 */
	private int maximumLiveLatency = 8000;
	private int src = 0;
	/**
	 * Milliseconds added to every incoming audio or video timecode before it is used anywhere
	 * else.
	 */
	private int audioLag = 0;
	private int videoLag = 0;

	/**
	 * Timecode of the last accepted packet of each type, or -1 before any.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;

	/**
	 * Copies of the flush timecodes taken when getPlayPackets hands out the published list.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * Copies of the received timecodes taken at each flush, so they match the contents of
	 * dataObjsRef.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	private ThreadPool threadPool = null;

	// loaded from the stream properties
	private boolean onFlushNotifyClients = false;
	/**
	 * When true, packets wait in the sort buffer and are released in timecode order sortBufferSize
	 * milliseconds behind a projected timeline.
	 */
	private boolean sortPackets = false;
	private int sortBufferSize = 250;
	private int sortBufferOutOfBoundsTime = 2000;	// how far a timecode can differ from realtime before the sorter is reset
	/**
	 * Milliseconds that the highest timecode, or the wall clock, must advance past the last flush
	 * before a non-forced flush happens.
	 */
	private int flushInterval = 50;
	/**
	 * Highest timecode and wall time seen by checkFlush, and their values at the last flush; -1
	 * until the first check.
	 */
	private long maxFlushTimecode = -1;
	private long lastFlushTimecode = -1;
	private long maxFlushRTTimecode = -1;
	private long lastFlushRTTimecode = -1;

	private boolean isDebugLog = false;
	/**
	 * Wall-clock time and highest timecode at the first flush, used as the base for lastTCOffset.
	 */
	private long timecodeSource = -1;
	private long timecodeRealtime = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean verboseDebug = false;
	/**
	 * Wall time elapsed minus timecode elapsed since the first flush, computed at each flush.
	 */
	private long lastTCOffset = 0;
	/**
	 * Consecutive trims that removed nothing from the front of the list; the third one triggers a
	 * deeper trim.
	 */
	private int nothingTrimmedCount = 0;
	private boolean somethingTrimmed = false;

	/**
	 * Highest recent audio or video timecode and the packetSeq at which it was set.
	 */
	private AtomicLong maxTC = new AtomicLong(-1);
	private AtomicLong maxTCSeq = new AtomicLong(-1);
	/**
	 * Published packet list. Each flush builds a new list and swaps it in, and does not modify the
	 * list it replaces.
	 */
	private AtomicReference<List> dataObjsRef = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> startupObjsRef = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest key frame published by a flush.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Last onMetaData packet built by addDataData; onStreamStart adds it to the listeners list.
	 */
	private AtomicReference<AMFPacket> metaDataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Enhanced-seek state from video command frames. Packets are dropped while inEnhancedSeek is
	 * true.
	 */
	private boolean inEnhancedSeek = false;
	private boolean hitEnhancedSeekEnd = false;
	/**
	 * AAC sequence headers keyed by timecode. A null value marks the point where a non-AAC codec
	 * took over. The map also serves as the lock for audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigPackets = new TreeMap<Long, AMFPacket>();
	/**
	 * Map size cached so that trim can test its threshold without taking the lock.
	 */
	private int audioCodecConfigPacketCount = 0;
	private AtomicReference<AMFPacket> audioCodecConfigPacketLastAdded = new AtomicReference<AMFPacket>(null);
	/**
	 * H.264 sequence headers keyed by timecode. A null value marks a switch to another codec. The
	 * map also locks videoCodecId.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigPackets = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigPacketCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigPacketLastAdded = new AtomicReference<AMFPacket>(null);
	
	private LiveStreamPacketizerRunner liveStreamPacketizerRunner = null;
	/**
	 * True until the first packet or timecode reset, which resolves the packetizers once.
	 */
	private boolean initLiveStreamPacketizers = true;
	
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean debugKeyFrameTimecodes = false;

	/**
	 * Splits the stream's packetizer list on commas, semicolons or pipes and keeps each trimmed,
	 * non-empty name that the application's packetizer control accepts and the vhost defines as a
	 * non-repeater. A runner is built only if at least one name passes. vhost is non-null then,
	 * because the count rises only inside the appInstance branch. The map values stay null, for
	 * example "a, b;c" yields keys a, b and c.
	 */
	private void initLiveStreamPacketizers()
	{
		int validPacketizerCount = 0;
		IVHost vhost = null;

		Map liveStreamPacketizers = new HashMap();
		String packetizers = stream.getLiveStreamPacketizerList();
		if (packetizers != null && packetizers.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();

				packetizers = packetizers.replace(",", "|");
				packetizers = packetizers.replace(";", "|");
				String[] packetizerArray = packetizers.split("[|]");
				for (int i = 0; i < packetizerArray.length; i++)
				{
					String packetizerName = packetizerArray[i].trim();
					if (packetizerName.length() > 0)
					{

						if(appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
						{
							LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerName);
							if(packetizerItem!=null && !packetizerItem.isRepeater())
							{
								liveStreamPacketizers.put(packetizerName, null);
								validPacketizerCount++;
							}
						}
					}
				}
			}
		}

		if (validPacketizerCount > 0)
		{
			liveStreamPacketizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			liveStreamPacketizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}

	/**
	 * Adds a token to the notify queue and schedules ThreadedNotify only when no run is in
	 * progress. Bursts of flushes therefore share one task instead of queuing many. The flag is
	 * tested and cleared under the queue lock so that a token added as a run finishes is never
	 * stranded.
	 */
	private void notifyClients()
	{
		boolean doExecute = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if(threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted=false;
				doExecute=true;
			}
		}
		
		if(doExecute)
			threadPool.execute(threadedNotify);

		if (isDebugLog)
		{
			long curTime = System.currentTimeMillis();
			long dtime = (lastNotifyTime == -1) ? 0 : curTime - lastNotifyTime;
			lastNotifyTime = curTime;
	
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug("notify: dataObjs:" + dataObjsRef.get().size() + " time:" + dtime);
		}
	}
	
	/**
	 * Pool task that wakes the clients playing this stream, once for each queued token.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		/**
		 * Takes one token per pass and calls doIdle on the client of every play stream with this
		 * stream's name. When the queue is empty, it sets processingCompleted under the lock
		 * before returning, which lets the next notifyClients schedule a new run.
		 */
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					int size = notifyQueue.size();
					if(size==0)
					{
						processingCompleted=true;
						return;
					}
					notifyQueue.remove(0);
				}

				
				List list = appInstance.getPlayStreamsByName(stream.getName());
				if (list != null)
				{
					for (IMediaStream s : (List<IMediaStream>) list)
					{
						Client client = s.getClient();
						client.doIdle();
					}
				}
			}
		}
	}
	
	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Binds the receiver to its stream, creates the notifier, takes the vhost thread pool and lets
	 * stream properties override the defaults above. It must run before packets arrive, because
	 * the add methods and notifyClients use these fields.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		threadedNotify = new ThreadedNotify(this.stream);
		threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			onFlushNotifyClients = props.getPropertyBoolean("onFlushNotifyClients", onFlushNotifyClients);
			flushInterval = props.getPropertyInt("flushInterval", flushInterval);
			verboseDebug = props.getPropertyBoolean("verboseDebug", verboseDebug);
			sortPackets = props.getPropertyBoolean("sortPackets", sortPackets);
			sortBufferSize = props.getPropertyInt("sortBufferSize", sortBufferSize);
			sortBufferOutOfBoundsTime = props.getPropertyInt("sortBufferOutOfBoundsTime", sortBufferOutOfBoundsTime);
			audioLag = props.getPropertyInt("audioLag", audioLag);
			videoLag = props.getPropertyInt("videoLag", videoLag);
			debugKeyFrameTimecodes = props.getPropertyBoolean("debugKeyFrameTimecodes", debugKeyFrameTimecodes);
			
			if (audioLag != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info("audioLag[" + this.stream.getSrc() + "]: " + audioLag);
			}
			if (videoLag != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info("videoLag[" + this.stream.getSrc() + "]: " + videoLag);
			}
			if (sortPackets)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info("sortPackets[" + this.stream.getSrc() + "]: sortBufferSize:" + sortBufferSize);
			}
		}

		isDebugLog = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		if (isDebugLog)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug("onFlushNotifyClients: " + onFlushNotifyClients);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug("flushInterval: " + flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug("verboseDebug: " + verboseDebug);
		}
	}

	/**
	 * Passes each accepted packet to the packetizer runner, if any. The packetizers are resolved
	 * on the first call here or in resetTimecodePacketizer rather than in init, and the flag
	 * limits that to once.
	 */
	protected void newPacket(AMFPacket packet)
	{
		if (initLiveStreamPacketizers)
		{
			initLiveStreamPacketizers();
			initLiveStreamPacketizers = false;
		}
		if (liveStreamPacketizerRunner != null)
		{
			liveStreamPacketizerRunner.handlePacket(packet);
		}
	}

	protected void resetTimecodePacketizer()
	{
		if (initLiveStreamPacketizers)
		{
			initLiveStreamPacketizers();
			initLiveStreamPacketizers = false;
		}
		if (liveStreamPacketizerRunner != null)
		{
			liveStreamPacketizerRunner.resetTimecodes();
		}
	}

	/**
	 * Publishes anything still queued with a forced flush, then clears the timing, sorting, codec
	 * and metadata state so that a restarted timeline starts fresh. packetSeq and sortedSeq keep
	 * counting, unlike in close. The packetizers are reset last.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug("LiveReceiver2: resetTimecodes");
		checkFlush(0L, true);
		tmpObjs.clear();
		sortRTStart = -1;
		sortTCStart = -1;
		tmpKeyFrame = null;
		maxFlushTimecode = -1;
		lastFlushTimecode = -1;
		maxFlushRTTimecode = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;

		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		lastTCOffset = 0;
		maxTC.set(-1);
		maxTCSeq.set(-1);
		nothingTrimmedCount = 0;
		somethingTrimmed = false;
		inEnhancedSeek = false;
		hitEnhancedSeekEnd = false;
		videoCodecId = -1;
		audioCodecId = -1;

		timecodeSource = -1;
		timecodeRealtime = -1;
		
		dataObjsRef.set(new ArrayList());
		lastKeyFrame.set(null);
		metaDataPacket.set(null);

		videoCodecConfigPackets.clear();
		videoCodecConfigPacketCount = 0;
		videoCodecConfigPacketLastAdded.set(null);
		audioCodecConfigPackets.clear();
		audioCodecConfigPacketCount = 0;
		audioCodecConfigPacketLastAdded.set(null);
		
		resetTimecodePacketizer();
	}

	/**
	 * Reports the bytes the packet being assembled still lacks, or the default when no packet is
	 * in progress. The audio and data versions below work the same way.
	 */
	public int getVideoMissing(int defaultValue)
	{
		if (videoObj != null)
			return videoObj.getMissing();
		return defaultValue;
	}

	public int getDataMissing(int defaultValue)
	{
		if (dataObj != null)
			return dataObj.getMissing();
		return defaultValue;
	}

	public int getAudioMissing(int defaultValue)
	{
		if (audioObj != null)
			return audioObj.getMissing();
		return defaultValue;
	}

	private void initAudioObj(int packetSize)
	{
		if (audioObj == null)
		{
			// Message type 8 is audio, 9 is video, and the data type comes from the stream. The
			// packet is sized from packetSize.
			audioObj = new AMFPacket(8, src, packetSize);
		}
	}

	private void initVideoObj(int packetSize)
	{
		if (videoObj == null)
		{
			videoObj = new AMFPacket(9, src, packetSize);
		}
	}

	private void initDataObj(int packetSize)
	{
		if (dataObj == null)
		{
			dataObj = new AMFPacket(stream.getDataType(), src, packetSize);
		}
	}

	/**
	 * A packet still in assembly when a new one starts means that its fragments never completed,
	 * so it is discarded with a warning.
	 */
	public void startVideoPacket()
	{
		if (videoObj != null)
		{
			WMSLoggerFactory.getLogger(null).warn("LiveReceiver.startVideoPacket: Video packet sync issue.");
			videoObj = null;
		}		
	}
	
	/**
	 * Adds a fragment and processes the packet only when addData returns 0, which the code treats
	 * as the packet being complete. The steps are: apply videoLag, read the FLV tag bytes, handle
	 * enhanced-seek command frames, rewrite H.264 start codes, record codec config, stamp
	 * timecodes, queue, forward to the packetizers and check for a flush.
	 */
	public void addVideoData(byte[] data, int offset, int available, int packetSize, long timecode)
	{
		initVideoObj(packetSize);

		if (videoObj.addData(data, offset, available) == 0)
		{
			try
			{
				timecode += videoLag;
				int firstByte = 0;
				boolean canAdd = true;
				boolean eseek = false;
				boolean eseekStart = false;
				boolean eseekEnd = false;
				int codecId = -1;
				int avcPacketType = 0;

				if (packetSize >= 1)
				{
					// In the FLV video header, the low nibble of the first byte is the codec id (7
					// is AVC) and the second byte is the AVC packet type.
					firstByte = videoObj.getFirstByte();
					codecId = firstByte & 0xf;
				}

				if (packetSize >= 2)
				{
					avcPacketType = videoObj.getSecondByte();
				}

				// A two-byte tag whose frame-type bits include 0x50 is a command frame: a second
				// byte of 0 starts client-side seeking and 1 ends it.
				if (packetSize == 2)
				{
					if ((firstByte & 0x50) == 0x50)
					{
						if (avcPacketType == 0 || avcPacketType == 1)
						{
							eseek = true;
							eseekStart = (avcPacketType == 0);
							eseekEnd = (avcPacketType == 1);
						}
					}
				}

				// Order matters here. The start frame sets inEnhancedSeek, so it is dropped. The
				// end frame is also dropped, because inEnhancedSeek is still true at the canAdd
				// test, and only afterwards is the flag cleared. The next packet therefore passes.
				if (eseekStart)
				{
					inEnhancedSeek = true;
					hitEnhancedSeekEnd = false;
				}

				if (eseekEnd)
					hitEnhancedSeekEnd = true;

				if (inEnhancedSeek)
					canAdd = false;	// don't add data packets in the middle eseek

				if (hitEnhancedSeekEnd)
					inEnhancedSeek = false;

				// Written under the map's lock because getVideoCodecId reads it under the same
				// lock.
				synchronized (videoCodecConfigPackets)
				{
					if (codecId != -1)
						videoCodecId = codecId;
				}

				// skip packets smaller than 1 codec byte and codecid packet
				if (packetSize >= 2 && codecId != -1)
				{
					if (codecId == 7)
					{
						// convert 4 byte nal to start code for h264
						if (!eseek)
						{
							// The AVC body starts at byte 5, after the header, packet type and
							// composition time. More than 13 bytes are needed to hold the 5-byte
							// header, a 4-byte length and a 4-byte start code. If the single
							// length covers the whole rest and the NAL data begins with 00 00 00
							// 01, the payload is Annex-B data wrapped in one length prefix.
							if (avcPacketType == 1 && packetSize > 13)
							{
								byte[] buff = videoObj.getData();
								int l = 5;
								int nalLen = BufferUtils.byteArrayToInt(buff, l, 4);
								l += 4;

								if (nalLen == packetSize - l)
								{
									boolean isStartCode = (buff[l + 0] == 0x00 && buff[l + 1] == 0x00 && buff[l + 2] == 0x00 && buff[l + 3] == 0x01);
									if (isStartCode)
									{
										// The outer 4-byte length is dropped, so the first start
										// code now sits at offset 5.
										byte[] newbuff = new byte[packetSize - 4];
										System.arraycopy(buff, 0, newbuff, 0, 5);
										System.arraycopy(buff, 9, newbuff, 5, packetSize - 9);

										videoObj.setDataBuffer(newbuff);

										// parse out the nal length and convert it to start code
										int ll = 5;
										int nallen = 0;
										for (int i = 9; i < newbuff.length - 4; i++)
										{
											isStartCode = (newbuff[i + 0] == 0x00 && newbuff[i + 1] == 0x00 && newbuff[i + 2] == 0x00 && newbuff[i + 3] == 0x01);

											if (isStartCode)
											{
												nallen = i - ll - 4;
												BufferUtils.intToByteArray(nallen, newbuff, ll, 4);
												ll = i;
											}
										}

										nallen = newbuff.length - ll - 4;
										BufferUtils.intToByteArray(nallen, newbuff, ll, 4);
									}
								}

							}
						}

						if (!eseek)
						{
							// The sequence header is stored under its lag-adjusted timecode. The
							// same timecode replaces an earlier entry.
							if (avcPacketType == 0)
							{
								synchronized (videoCodecConfigPackets)
								{
									videoCodecConfigPackets.put(new Long(timecode), videoObj);
									videoCodecConfigPacketLastAdded.set(videoObj);
									videoCodecConfigPacketCount = videoCodecConfigPackets.size();
								}
							}
						}
					}
					else
					{
						// For a non-AVC codec, one null marker is added after a stored config, so
						// that lookups at later timecodes return null rather than a stale AVC
						// header. It is added only once per switch.
						if (videoCodecConfigPacketLastAdded.get() != null)
						{
							synchronized (videoCodecConfigPackets)
							{
								videoCodecConfigPackets.put(new Long(timecode), null);
								videoCodecConfigPacketLastAdded.set(null);
								videoCodecConfigPacketCount = videoCodecConfigPackets.size();
							}
						}
					}
				}

				// Gap since the previous accepted video packet, or 0 for the first one.
				long dtime = (lastReceivedVideoTC == -1) ? 0 : timecode - lastReceivedVideoTC;

				if (isDebugLog && verboseDebug)
				{
					String size = packetSize + "";
					while (size.length() < 5)
						size = "0" + size;
					String fbyte = ",fbyte:" + videoObj.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug("MS: VID: mediadat[tp:vid,si:" + getSrc() + ",sz:" + size + ",tc:" + lastReceivedVideoTC + fbyte + "]");
				}

				if (canAdd)
				{
					packetSeq++;
					lastReceivedVideoTC = timecode;

					// maxTC follows the highest timecode, but it is also taken over after more
					// than 10 packets so that a jump backwards is adopted. For example, maxTC 5000
					// at seq 100 followed by timecodes near 0 gives maxTC 0 by seq 111.
					if (packetSeq - maxTCSeq.get() > 10 || timecode > maxTC.get())
					{
						maxTC.set(timecode);
						maxTCSeq.set(packetSeq);
					}

					videoObj.setTimecodes(dtime, timecode);
					// When sorting, the sequence is assigned at release in timecode order.
					// Otherwise it is the arrival order.
					if (sortPackets)
					{
						tmpObjs.add(new SortableAMFPacket(videoObj));
					}
					else
					{
						videoObj.setSeq(packetSeq);
						tmpObjs.add(videoObj);
					}

					if (FLVUtils.isVideoKeyFrame(videoObj))
					{
						tmpKeyFrame = videoObj;
						if (debugKeyFrameTimecodes)
						{
							WMSLoggerFactory.getLogger(null).info("Key frame[" + stream.getStreams().getAppInstance().getContextStr() + "/" + stream.getName() + "]: " + videoObj.getAbsTimecode());
						}
					}
					
					newPacket(videoObj);
					
					// Audio and video flush only when the interval threshold is reached, unlike
					// data packets.
					checkFlush(timecode, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug("LiveReceiver.addDataData2: " + e.toString());
			}

			videoObj = null;
		}
	}

	public void startDataPacket()
	{
		if (dataObj != null)
		{
			WMSLoggerFactory.getLogger(null).warn("LiveReceiver.startDataPacket: Data packet sync issue.");
			dataObj = null;
		}		
	}
	
	public void addDataData(byte[] data, int offset, int available, int packetSize, long timecode)
	{
		initDataObj(packetSize);

		if (dataObj.addData(data, offset, available) == 0)
		{
			boolean canAdd = true;

			try
			{
				data = dataObj.getData();
				if (data != null && data.length > 0)
				{
					int dl = 0;
					// A leading zero byte is skipped before AMF parsing.
					if(data[dl]==0x00)
						dl++;
					AMFDataList amfDataList = new AMFDataList(data, dl, data.length - dl);
					int listSize = amfDataList.size();
					if (listSize > 1)
					{
						// 2: string
						if (amfDataList.get(0).getType() == 2)
						{
							String onMetaDataString = amfDataList.getString(0);

							boolean mergeOnMetadata = stream.isMergeOnMetadata();

							// @setDataFrame is not queued to players. It always merges with the
							// stored metadata, and the prefix is removed so that the list reads
							// onMetaData followed by its object.
							if (onMetaDataString.equals("@setDataFrame"))
							{
								canAdd = false;
								mergeOnMetadata = true;
								amfDataList.remove(0);
							}

							listSize = amfDataList.size();
							if (listSize > 1)
							{
								if (amfDataList.get(0).getType() == 2)
								{
									if (amfDataList.getString(0).equalsIgnoreCase("onMetaData"))
									{
										// 3: object, 8: mixed array
										int dataType = amfDataList.get(1).getType();
										if (dataType == 3 || dataType == 8)
										{
											AMFDataObj newAmfMetaDataObj = new AMFDataObj();

											// Keys from the previous stored metadata are copied
											// first, so the new frame's values override them while
											// other keys are kept. An unreadable old packet is
											// silently ignored.
											if (mergeOnMetadata)
											{
												AMFPacket amfPacketOld = metaDataPacket.get();
												if (amfPacketOld != null)
												{
													AMFDataList amfDataListOld = null;
													
													try
													{
														amfDataListOld = new AMFDataList(amfPacketOld.getData());

													} catch (Exception e) {}
													
													if (amfDataListOld != null)
													{
														if (amfDataListOld.size() > 1)
														{
															int amfType = amfDataListOld.get(1).getType();
															if (amfType == 3)
															{
																AMFDataObj amfObjOld = (AMFDataObj)amfDataListOld.get(1);
																List<String> keys = amfObjOld.getKeys();

																for (String key : keys)
																{
																	newAmfMetaDataObj.put(key, amfObjOld.get(key));
																}
															}
															else if (amfType == 8)
															{
																AMFDataMixedArray amfObjOld = (AMFDataMixedArray)amfDataListOld.get(1);
																List<String> keys = amfObjOld.getKeys();

																for (String key : keys)
																{
																	newAmfMetaDataObj.put(key, amfObjOld.get(key));
																}
															}
														}
													}
												}
											}
											
											if (dataType == 3)
											{
												AMFDataObj amfObj = (AMFDataObj)amfDataList.get(1);
												List<String> keys = amfObj.getKeys();

												for (String key : keys)
												{
													newAmfMetaDataObj.put(key, amfObj.get(key));
												}
											}
											else if (dataType == 8)
											{
												AMFDataMixedArray amfObj = (AMFDataMixedArray)amfDataList.get(1);
												List<String> keys = amfObj.getKeys();

												for (String key : keys)
												{
													newAmfMetaDataObj.put(key, amfObj.get(key));
												}
											}

											AMFDataList amfDataListNew = new AMFDataList();

											amfDataListNew.add(new AMFDataItem("onMetaData"));
											amfDataListNew.add(newAmfMetaDataObj);

											// The merged result is rebuilt as a fresh type 18 data
											// packet, reported to the stream and kept for
											// onStreamStart. A plain onMetaData frame is also
											// queued unchanged, because canAdd stays true.
											byte[] bb = amfDataListNew.serialize();

											// 18: data message
											AMFPacket amfPacket =  new AMFPacket(18, 0, bb.length);
											amfPacket.addData(bb, 0, bb.length);
											stream.notifyActionOnMetaData(amfPacket);
											metaDataPacket.set(amfPacket);
										}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn("LiveReceiver2: addDataData: parse data frame: " + e.toString());
			}

			try
			{
				if (canAdd)
				{
					// Data packets do not update maxTC, and every one forces a flush.
					long dtime = (lastReceivedDataTC == -1) ? 0 : timecode - lastReceivedDataTC;
					lastReceivedDataTC = timecode;

					packetSeq++;
					dataObj.setTimecodes(dtime, timecode);
					if (sortPackets)
					{
						tmpObjs.add(new SortableAMFPacket(dataObj));
					}
					else
					{
						dataObj.setSeq(packetSeq);
						tmpObjs.add(dataObj);
					}

					newPacket(dataObj);

					checkFlush(timecode, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug("LiveReceiver.addDataData2: " + e.toString());
			}
			dataObj = null;
		}
	}

	/**
	 * FLV audio codec id 10 (AAC) sits in the high nibble, and video codec id 7 (AVC) in the low
	 * nibble.
	 */
	public boolean isAAC(int firstByte)
	{
		return (firstByte & 0xf0) == 0xa0;
	}

	public boolean isH264(int firstByte)
	{
		return (firstByte & 0x0f) == 0x07;
	}

	public void startAudioPacket()
	{
		if (audioObj != null)
		{
			WMSLoggerFactory.getLogger(null).warn("LiveReceiver.startAudioPacket: Audio packet sync issue.");
			audioObj = null;
		}
	}

	/**
	 * Same flow as addAudioData's video counterpart: audioLag is applied, the codec id is read
	 * from the high nibble, and AAC packet type 0 is stored as the sequence header.
	 */
	public void addAudioData(byte[] data, int offset, int available, int packetSize, long timecode)
	{
		initAudioObj(packetSize);

		if (audioObj.addData(data, offset, available) == 0)
		{
			try
			{
				timecode += audioLag;
				int codecId = -1;
				int aacPacketType = 0;
				boolean canAdd = true;

				if (packetSize >= 1)
				{
					codecId = (audioObj.getFirstByte() >> 4) & 0xf;
				}

				if (packetSize >= 2)
				{
					aacPacketType = audioObj.getSecondByte();
				}

				synchronized (audioCodecConfigPackets)
				{
					if (codecId != -1)
						audioCodecId = codecId;
				}

				if (packetSize >= 2 && codecId != -1)
				{
					if (codecId == 10)		// AAC
					{
						if (aacPacketType == 0)	// AAC sequence header
						{
							synchronized (audioCodecConfigPackets)
							{
								audioCodecConfigPackets.put(new Long(timecode), audioObj);
								audioCodecConfigPacketLastAdded.set(audioObj);
								audioCodecConfigPacketCount = audioCodecConfigPackets.size();
							}
						}
					}
					else
					{
						if (audioCodecConfigPacketLastAdded.get() != null)
						{
							synchronized (audioCodecConfigPackets)
							{
								audioCodecConfigPackets.put(new Long(timecode), null);
								audioCodecConfigPacketLastAdded.set(null);
								audioCodecConfigPacketCount = audioCodecConfigPackets.size();
							}
						}
					}
				}

				long dtime = (lastReceivedAudioTC == -1) ? 0 : timecode - lastReceivedAudioTC;

				if (isDebugLog && verboseDebug)
				{
					String size = packetSize + "";
					while (size.length() < 5)
						size = "0" + size;
					String fbyte = ",fbyte:" + audioObj.getFirstByte();

					WMSLoggerFactory.getLogger(null).debug("MS: AUD: mediadat[tp:aud,si:" + getSrc() + ",sz:" + size + ",tc:" + lastReceivedAudioTC + fbyte + "]");
				}

				if (canAdd)
				{
					packetSeq++;
					lastReceivedAudioTC = timecode;

					// Same rule as for video: a higher timecode or a gap of more than 10 packets
					// moves maxTC.
					if (packetSeq - maxTCSeq.get() > 10 || timecode > maxTC.get())
					{
						maxTC.set(timecode);
						maxTCSeq.set(packetSeq);
					}

					audioObj.setTimecodes(dtime, timecode);
					if (sortPackets)
					{
						tmpObjs.add(new SortableAMFPacket(audioObj));
					}
					else
					{
						audioObj.setSeq(packetSeq);
						tmpObjs.add(audioObj);
					}

					newPacket(audioObj);

					checkFlush(timecode, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug("LiveReceiver.addAudioData: " + e.toString());
			}

			audioObj = null;
		}
	}

	/**
	 * These read the list published by the last flush. Timecodes are -1 and the packet is null
	 * when it is empty.
	 */
	public int getPacketCount()
	{
		List list = dataObjsRef.get();
		return list.size();
	}

	public long getLastPacketTC()
	{
		long lastPacketTC = -1;
		
		List list = dataObjsRef.get();
		int size = list.size();
		if (size > 0)
		{
			lastPacketTC = ((AMFPacket) list.get(size - 1)).getAbsTimecode();
		}

		return lastPacketTC;
	}

	public long getFirstPacketTC()
	{
		long firstPacketTC = -1;

		List list = dataObjsRef.get();

		if (list.size() > 0)
		{
			firstPacketTC = ((AMFPacket) list.get(0)).getAbsTimecode();
		}

		return firstPacketTC;
	}

	public AMFPacket getLastPacket()
	{
		List list = dataObjsRef.get();
		int size = list.size();
		if (size > 0)
		{
			return (AMFPacket)list.get(size - 1);
		}

		return null;
	}

	/**
	 * Marks the flushed timecodes as sent and returns the published list itself.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return dataObjsRef.get();
	}

	/**
	 * Moves queued packets into a new published list. A forced call skips the threshold test and
	 * leaves the flush trackers alone. Otherwise a flush happens when the highest timecode or the
	 * wall clock has advanced flushInterval since the last one. For example, with an interval of
	 * 50, a last flush at timecode 1000 and a timecode of 1040 twenty milliseconds later, nothing
	 * happens; a timecode of 1052 flushes and moves the marks to 1052.
	 */
	private void checkFlush(long timecode, boolean alwaysFlush)
	{
		boolean doFlush = alwaysFlush;
		long curTime = System.currentTimeMillis();
		
		if(!doFlush)
		{
			maxFlushTimecode = (timecode > maxFlushTimecode) ? timecode : maxFlushTimecode;
			// The first check anchors the last-flush marks to the current values, so no flush
			// happens on that call unless it is forced.
			lastFlushTimecode = (lastFlushTimecode == -1) ? maxFlushTimecode : lastFlushTimecode;
			maxFlushRTTimecode = curTime;
			lastFlushRTTimecode = (lastFlushRTTimecode == -1) ? maxFlushRTTimecode : lastFlushRTTimecode;
	
			doFlush = doFlush || maxFlushTimecode >= lastFlushTimecode + flushInterval || maxFlushRTTimecode >= lastFlushRTTimecode + flushInterval;

			if (isDebugLog)
			{
				WMSLoggerFactory.getLogger(null).debug("checkFlush["+doFlush+","+onFlushNotifyClients+","+flushInterval+"]: tc:"
				+ maxFlushTimecode + ">" + (lastFlushTimecode + flushInterval) + " || rt:" + maxFlushRTTimecode + ">" + (lastFlushRTTimecode + flushInterval));
			}
		
			if (doFlush)
			{
				lastFlushTimecode = maxFlushTimecode;
				lastFlushRTTimecode = maxFlushRTTimecode;
			}
		}

		if (doFlush)
		{
			// The current published list is copied and then extended, so a reader holding the old
			// list sees no change.
			List list = new ArrayList();
			list.addAll(dataObjsRef.get());
	
			int tSize = 0;

			if (sortPackets)
			{
				// Collections.sort is stable, so packets with equal timecodes keep their arrival
				// order.
				Collections.sort(tmpObjs);
	
				AMFPacket lastKeyFrameObj = null;
	
				int size = tmpObjs.size();
				if (sortRTStart == -1 && size > 0)
				{
					SortableAMFPacket sortableAMFPacket = ((SortableAMFPacket) tmpObjs.get(0));
					sortRTStart = curTime;
					sortTCStart = sortableAMFPacket.getPacket().getAbsTimecode();
				}
				if (size > 0)
				{
					boolean resetSortBuffer = false;
	
					do
					{
						AMFPacket amfObj = ((SortableAMFPacket) tmpObjs.get(0)).getPacket();
						long timecode2 = amfObj.getAbsTimecode();
	
						// The release point is the anchor timecode plus the wall time since the
						// anchor, minus sortBufferSize. For example, with anchor 10000 at time R
						// and a size of 250, packets up to 10750 are released at R+1000. A head
						// packet further than sortBufferOutOfBoundsTime plus sortBufferSize (2250
						// by default) from that point means the clocks have diverged.
						long diff = Math.abs(timecode2 - (sortTCStart + (curTime - sortRTStart) - sortBufferSize));
	
						if (sortBufferOutOfBoundsTime > 0 && diff > sortBufferOutOfBoundsTime + sortBufferSize)
						{
							// check to see if we're out of sync
							WMSLoggerFactory.getLogger(null).warn(
								"LiveReceiver.resetSortBuffer[" + stream.getName() + "]: diff:" + diff + ":" + sortBufferOutOfBoundsTime + " sortRTStart:" + curTime + " sortTCStart:" + (timecode2 + sortBufferSize));
							// The buffer is re-anchored to the head packet and nothing more is
							// released on this pass.
							sortRTStart = curTime;
							sortTCStart = timecode2;
							resetSortBuffer = true;
							break;
						}
	
						// Later packets are not yet due, and because the buffer is sorted, neither
						// is anything after them.
						if (timecode2 > sortTCStart + (curTime - sortRTStart) - sortBufferSize)
						{
							break;
						}
	
						tmpObjs.remove(0);
						size--;
	
						sortedSeq++;
						amfObj.setSeq(sortedSeq);
	
						if (FLVUtils.isVideoKeyFrame(amfObj))
						{
							lastKeyFrameObj = amfObj;
						}
	
						list.add(amfObj);
						tSize++;
					}
					while (size != 0);
	
					// Right after re-anchoring, the release point is the head timecode minus
					// sortBufferSize, and buffered packets that are still out of bounds from it
					// are dropped. For example, a head of 50000 gives 49750, so 60000 is dropped
					// and 50100 kept. The anchor then moves to the newest remaining packet.
					if (resetSortBuffer)
					{
						// reset and clear sort buffer
						int clearCount = 0;
						for (int i = tmpObjs.size() - 1; i >= 0; i--)
						{
							SortableAMFPacket sortableAMFPacket = ((SortableAMFPacket) tmpObjs.get(i));
							AMFPacket amfObj2 = sortableAMFPacket.getPacket();
							long timecode3 = amfObj2.getAbsTimecode();
	
							long diff = Math.abs(timecode3 - (sortTCStart + (curTime - sortRTStart) - sortBufferSize));
							if (diff >= sortBufferOutOfBoundsTime + sortBufferSize)
							{
								tmpObjs.remove(i);
								clearCount++;
							}
						}
						if (clearCount > 0)
						{
							WMSLoggerFactory.getLogger(null).warn("LiveReceiver.resetSortBufferClean[" + stream.getName() + "]: removed:" + clearCount + " remaining:" + tmpObjs.size());
						}
	
						if (tmpObjs.size() > 0)
						{
							int indexLast = tmpObjs.size() - 1;
							long lastTC = ((SortableAMFPacket) tmpObjs.get(indexLast)).getPacket().getAbsTimecode();
							sortRTStart = curTime;
							sortTCStart = lastTC;
	
						}
					}
	
					if (lastKeyFrameObj != null)
						lastKeyFrame.set(lastKeyFrameObj);
	
				}
			}
			else
			{
				// Without sorting, everything queued is published at once in arrival order.
				list.addAll(tmpObjs);
				tSize = tmpObjs.size();
				tmpObjs.clear();
	
				if (tmpKeyFrame != null)
				{
					lastKeyFrame.set(tmpKeyFrame);
					tmpKeyFrame = null;
				}
			}
	
			// Trimming happens before the list is published, so readers never see packets beyond
			// the latency window.
			trim(list);
	
			int dataObjSize = list.size();

			lastFlushAudioTC = lastReceivedAudioTC;
			lastFlushVideoTC = lastReceivedVideoTC;
			lastFlushDataTC = lastReceivedDataTC;

			dataObjsRef.set(list);

			if (onFlushNotifyClients) {
				notifyClients();
			}
	
			long curOffset = 0;
			if (timecodeRealtime == -1)
			{
				timecodeRealtime = curTime;
				timecodeSource = maxFlushTimecode;
			}
			else
			{
				// Wall time elapsed minus timecode elapsed since the first flush. For example,
				// 10000 ms of wall time against 9800 ms of timecode gives 200. Forced calls leave
				// maxFlushTimecode unchanged and reuse it.
				curOffset = (curTime - timecodeRealtime) - (maxFlushTimecode - timecodeSource);
			}
	
			lastTCOffset = curOffset;
	
			if (isDebugLog)
			{
				long dtime = (lastFlushTime == -1) ? 0 : curTime - lastFlushTime;
				lastFlushTime = curTime;
	
				WMSLoggerFactory.getLogger(null).debug("flush: notify:" + onFlushNotifyClients + " tSize:" + tSize + " dataObjs:" + dataObjSize + " time:" + dtime + " tOffset:" + curOffset);
			}
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Removes packets older than the newest packet's timecode minus maximumLiveLatency from the
	 * front, then prunes old codec config entries. For example, with a newest packet at 20000 and
	 * a latency of 8000, anything before 12000 at the head is dropped. The loop stops at the first
	 * packet inside the window.
	 */
	public void trim(List<AMFPacket> dataObjList)
	{
		int trimCount = 0;

		int dataObjSize = dataObjList.size();
		if (dataObjSize == 0)
			return;
		int cur = 0;
		long lastTimecode = dataObjList.get(dataObjSize - 1).getAbsTimecode();
		long smallestTimecode = lastTimecode - maximumLiveLatency;
		while (dataObjSize > cur)
		{
			AMFPacket amfObj = dataObjList.get(0);
			if (amfObj.getAbsTimecode() < smallestTimecode)
			{
				dataObjList.remove(0);
				dataObjSize--;
				trimCount++;
			}
			else
				break;
		}

		if (trimCount == 0)
		{
			nothingTrimmedCount++;
		}
		else
		{
			nothingTrimmedCount = 0;
			somethingTrimmed = true;
		}

		// After three trims in a row with nothing removed from the front, the list is scanned from
		// the end for the last packet that is too old, and it is removed along with everything
		// before it. For example, [13000, 11000, 14000, 20000] with a threshold of 12000 becomes
		// [14000, 20000], so 13000 goes too.
		if (nothingTrimmedCount >= 3)
		{
			if (dataObjSize > 0)
			{
				int lastIndex = dataObjSize - 1;
				for (; lastIndex >= 0; lastIndex--)
				{
					AMFPacket amfObj = dataObjList.get(lastIndex);
					long timecode = amfObj.getAbsTimecode();
					if (timecode < smallestTimecode)
						break;
				}
				for (int i = 0; i <= lastIndex; i++)
				{
					dataObjList.remove(0);
					dataObjSize--;
				}
			}

			nothingTrimmedCount = 0;
		}

		// With more than 10 config entries, the entries keyed before the first retained packet are
		// counted and all but the two newest are removed. For example, 12 entries with 7 older
		// ones lose 5. A count below 2 removes nothing.
		if (audioCodecConfigPacketCount > 10)
		{
			try
			{
				if (dataObjList.size() > 0)
				{
					long startTimecode = dataObjList.get(0).getAbsTimecode();
					int olderCount = 0;
	
					synchronized (audioCodecConfigPackets)
					{
						Iterator<Long> iAudioCodecConfigPackets = audioCodecConfigPackets.keySet().iterator();
						while (iAudioCodecConfigPackets.hasNext())
						{
							Long timecode = iAudioCodecConfigPackets.next();
							if (timecode.longValue() < startTimecode)
								olderCount++;
							else
								break;
						}
	
						olderCount -= 2;
						for (int i = 0; i < olderCount; i++)
						{
							Long key = audioCodecConfigPackets.firstKey();
							audioCodecConfigPackets.remove(key);
	
							if (audioCodecConfigPackets.size() <= 0)
								break;
						}
	
						audioCodecConfigPacketCount = audioCodecConfigPackets.size();
					}
	
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error("LiveReceiver.trim[audioCodecConfig]: " + e.toString());
			}
		}

		if (videoCodecConfigPacketCount > 10)
		{
			try
			{
				if (dataObjList.size() > 0)
				{
					long startTimecode = dataObjList.get(0).getAbsTimecode();
					int olderCount = 0;
	
					synchronized (videoCodecConfigPackets)
					{
						Iterator<Long> iVideoCodecConfigPackets = videoCodecConfigPackets.keySet().iterator();
						while (iVideoCodecConfigPackets.hasNext())
						{
							Long timecode = iVideoCodecConfigPackets.next();
							if (timecode.longValue() < startTimecode)
								olderCount++;
							else
								break;
						}
	
						olderCount -= 2;
						for (int i = 0; i < olderCount; i++)
						{
							Long key = videoCodecConfigPackets.firstKey();
							videoCodecConfigPackets.remove(key);
	
							if (videoCodecConfigPackets.size() <= 0)
								break;
						}
	
						videoCodecConfigPacketCount = videoCodecConfigPackets.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error("LiveReceiver.trim[videoCodecConfig]: " + e.toString());
			}
		}
	}

	public void trim()
	{
	}


	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Publishes pending packets with a forced flush, which may notify clients, and then empties
	 * the published list and resets all state, including both sequence counters.
	 */
	public void close()
	{
		checkFlush(0L, true);

		dataObjsRef.set(new ArrayList());
		startupObjsRef.set(new ArrayList());
		lastKeyFrame.set(null);
		metaDataPacket.set(null);
		
		videoCodecConfigPackets.clear();
		videoCodecConfigPacketCount = 0;
		videoCodecConfigPacketLastAdded.set(null);
		audioCodecConfigPackets.clear();
		audioCodecConfigPacketCount = 0;
		audioCodecConfigPacketLastAdded.set(null);


		tmpKeyFrame = null;
		tmpObjs.clear();

		sortRTStart = -1;
		sortTCStart = -1;

		packetSeq = 0;
		sortedSeq = 0;

		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		inEnhancedSeek = false;
		hitEnhancedSeekEnd = false;
		timecodeSource = -1;
		timecodeRealtime = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		maxFlushTimecode = -1;
		lastFlushTimecode = -1;
		lastTCOffset = 0;
		maxTC.set(-1);
		maxTCSeq.set(-1);
		nothingTrimmedCount = 0;
		somethingTrimmed = false;
	}
	
	public long getMaxTimecode()
	{
		return maxTC.get();
	}

	public long getTimecodeOffset()
	{
		return lastTCOffset;
	}

	/**
	 * Records the latest received timecode across all types, floored at 0, as the global x-spos
	 * log value. It does so only if that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long xspos = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (xspos < 0)
		{
			xspos = 0;
		}
		if (!WMSLoggerFactory.isGlobalLogValueSet("x-spos"))
		{
			WMSLoggerFactory.putGlobalLogValue("x-spos", new Long(xspos));
		}
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Returns the config at exactly this timecode, otherwise the latest one before it, otherwise
	 * the earliest stored one. For example, with keys 1000 and 5000, 5000 gives its own entry,
	 * while 3000 and 500 both give 1000's. A null marker entry yields null, and an empty map also
	 * yields null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket audioCodecConfigPacket = null;

		Long timecodeObj = new Long(timecode);

		synchronized (audioCodecConfigPackets)
		{
			if (audioCodecConfigPackets.size() > 0)
			{
				SortedMap<Long, AMFPacket> tailMap = audioCodecConfigPackets.tailMap(timecodeObj);
				Long key = null;
				if (tailMap.size() > 0 && (key = tailMap.firstKey()).longValue() == timecode)
				{
					audioCodecConfigPacket = tailMap.get(key);
				}
				else
				{
					SortedMap<Long, AMFPacket> headMap = audioCodecConfigPackets.headMap(timecodeObj);
					if (headMap.size() > 0)
					{
						key = headMap.lastKey();
						audioCodecConfigPacket = headMap.get(key);
					}
					else
					{
						Long firstKey = audioCodecConfigPackets.firstKey();
						audioCodecConfigPacket = audioCodecConfigPackets.get(firstKey);
					}
				}
			}
		}

		return audioCodecConfigPacket;
	}

	/**
	 * Adds a config from outside the packet path. It replaces any entry with the same timecode and
	 * counts as the last added, which enables the null marker on a codec switch.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioCodecConfigPacket)
	{
		synchronized (audioCodecConfigPackets)
		{
			audioCodecConfigPackets.put(new Long(timecode), audioCodecConfigPacket);
			audioCodecConfigPacketLastAdded.set(audioCodecConfigPacket);
			audioCodecConfigPacketCount = audioCodecConfigPackets.size();
		}
	}

	/**
	 * Same lookup as the audio version: exact match, else latest earlier, else earliest.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoCodecConfigPacket = null;
		Long timecodeObj = new Long(timecode);

		synchronized (videoCodecConfigPackets)
		{
			if (videoCodecConfigPackets.size() > 0)
			{
				SortedMap<Long, AMFPacket> tailMap = videoCodecConfigPackets.tailMap(timecodeObj);
				Long key = null;
				if (tailMap.size() > 0 && (key = tailMap.firstKey()).longValue() == timecode)
				{
					videoCodecConfigPacket = tailMap.get(key);
				}
				else
				{
					SortedMap<Long, AMFPacket> headMap = videoCodecConfigPackets.headMap(timecodeObj);
					if (headMap.size() > 0)
					{
						key = headMap.lastKey();
						videoCodecConfigPacket = headMap.get(key);
					}
					else
					{
						Long firstKey = videoCodecConfigPackets.firstKey();
						videoCodecConfigPacket = videoCodecConfigPackets.get(firstKey);
					}
				}
			}
		}

		return videoCodecConfigPacket;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoCodecConfigPacket)
	{
		synchronized (videoCodecConfigPackets)
		{
			videoCodecConfigPackets.put(new Long(timecode), videoCodecConfigPacket);
			videoCodecConfigPacketLastAdded.set(videoCodecConfigPacket);
			videoCodecConfigPacketCount = videoCodecConfigPackets.size();
		}
	}

	/**
	 * Adds the stored merged metadata packet, if any, to the given list. The timecode is not
	 * consulted.
	 */
	public void onStreamStart(List listeners, long timecode)
	{
		AMFPacket amfPacket = metaDataPacket.get();
		if (amfPacket != null)
		{
			listeners.add(amfPacket);
		}
	}

	/**
	 * Forces a flush only when packets are queued. In sort mode, the forced flush still releases
	 * only packets that have passed the sort delay.
	 */
	public void flush()
	{
		if(tmpObjs.size()>0)
		{
			checkFlush(0L, true);
		}
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String className)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), className, false);
	}

	/**
	 * The codec ids are guarded by their config map's lock to match the writers in the add
	 * methods.
	 */
	public int getVideoCodecId()
	{
		synchronized (videoCodecConfigPackets)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (audioCodecConfigPackets)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized (videoCodecConfigPackets)
		{
			videoCodecId = codecId;
		}
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized (audioCodecConfigPackets)
		{
			audioCodecId = codecId;
		}
	}

	
	/**
	 * Ready when each checked track has reported a codec and, for AAC (10) or H.264 (7), its
	 * config map has at least one entry. Null marker entries count as entries. Other codecs need
	 * no config, and a checked track with no codec yet is not ready.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean isAVConfigPacketReady = true;

		if (checkAudio)
		{
			int codecId = getAudioCodecId();
			if (codecId != -1)
			{
				if (codecId == 10)		// AAC
				{
					int configCount = 0;
					synchronized (audioCodecConfigPackets)
					{
						configCount = audioCodecConfigPackets.size();
					}

					if (configCount <= 0)
						isAVConfigPacketReady = false;
				}
			}
			else
			{
				isAVConfigPacketReady = false;
			}
		}

		if (checkVideo)
		{
			int codecId = getVideoCodecId();
			if (codecId != -1)
			{
				if (codecId == 7)		// H.264
				{
					int configCount = 0;
					synchronized (videoCodecConfigPackets)
					{
						configCount = videoCodecConfigPackets.size();
					}
					if (configCount <= 0)
						isAVConfigPacketReady = false;
				}
			}
			else
			{
				isAVConfigPacketReady = false;
			}
		}

		return isAVConfigPacketReady;
	}
	

	/**
	 * Queue wrapper used in sort mode that orders packets by absolute timecode. Equal timecodes
	 * compare as 0, so the stable sort keeps their arrival order.
	 */
	class SortableAMFPacket implements Comparable
	{
		private AMFPacket packet = null;

		SortableAMFPacket(AMFPacket packet)
		{
			this.packet = packet;
		}

		public AMFPacket getPacket()
		{
			return packet;
		}

		public int compareTo(Object arg0)
		{
			long arg0Val = ((SortableAMFPacket) arg0).getPacket().getAbsTimecode();
			long thisVal = this.packet.getAbsTimecode();
			if (arg0Val == thisVal)
				return 0;
			else if (thisVal > arg0Val)
				return 1;
			else
				return -1;
		}
		
	}

}
