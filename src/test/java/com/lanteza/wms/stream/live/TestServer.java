/*
 * Stands in for the application instance, vhost and packetizer control around one published stream
 * named stream1, so a LiveReceiver can be built and driven in tests. Public fields let a test set
 * what the stream and server report: packetizer list, merge flag, client, refused packetizer and
 * play streams. receiver() binds a new LiveReceiver to the shared stream, and finish() stops both
 * single-thread pools once a test is done.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreams;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the rest of the server for the tests: application instance, vhost, packetizer control
 * and the published stream.
 */
public class TestServer implements IApplicationInstance, IVHost, ILiveStreamPacketizerControl
{
	public MediaStreams streams = new MediaStreams(this);
	public LiveStreamPacketizerList packetizerList = new LiveStreamPacketizerList();
	public ThreadPool threadPool = new ThreadPool(1);
	public ThreadPool handlerThreadPool = new ThreadPool(1);
	/**
	 * Returned by getPlayStreamsByName only for the name stream1; any other name gets null.
	 */
	public List<IMediaStream> players = new ArrayList<IMediaStream>();
	/**
	 * While null, isLiveStreamPacketize accepts every name, since name.equals(null) is false.
	 */
	public String refusedPacketizer = null;
	public Stream stream = new Stream();

	/**
	 * Inner, not static, so getStreams hands back the enclosing server's streams.
	 */
	public class Stream extends MediaStreamBase
	{
		public WMSProperties properties = new WMSProperties();
		public String packetizers = null;
		public boolean mergeOnMetadata = false;
		public Client client = null;
		public List<AMFPacket> metaData = new ArrayList<AMFPacket>();

		public String getName() { return "stream1"; }
		public int getSrc() { return 1; }
		public int getDataType() { return 18; }
		public WMSProperties getProperties() { return properties; }
		public MediaStreams getStreams() { return streams; }
		public Client getClient() { return client; }
		public String getLiveStreamPacketizerList() { return packetizers; }
		public boolean isMergeOnMetadata() { return mergeOnMetadata; }
		/**
		 * Each metadata notification is kept in arrival order for tests to inspect.
		 */
		public void notifyActionOnMetaData(AMFPacket packet) { metaData.add(packet); }
	}

	/**
	 * A packetizer that keeps what it is handed; null stands for resetTimecodes.
	 */
	public static class Recorder implements ILiveStreamPacketizer
	{
		public List<AMFPacket> packets = new ArrayList<AMFPacket>();
		public void handlePacket(AMFPacket packet) { packets.add(packet); }
		public void resetTimecodes() { packets.add(null); }
	}

	/**
	 * Records exactly like Recorder but is a separate class.
	 */
	public static class Other extends Recorder
	{
	}

	/**
	 * Every call makes a new receiver, but all of them share the one stream object and its
	 * settings.
	 */
	public LiveReceiver receiver()
	{
		LiveReceiver receiver = new LiveReceiver();
		receiver.init(stream);
		return receiver;
	}

	public void finish()
	{
		handlerThreadPool.shutdown();
		threadPool.shutdown();
	}

	public MediaStreams getStreams() { return streams; }
	public IVHost getVHost() { return this; }
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() { return this; }
	public List getPlayStreamsByName(String name) { return name.equals(stream.getName()) ? players : null; }
	public String getContextStr() { return "live/_definst_"; }
	public LiveStreamPacketizerList getLiveStreamPacketizerList() { return packetizerList; }
	public ThreadPool getThreadPool() { return threadPool; }
	public ThreadPool getHandlerThreadPool() { return handlerThreadPool; }
	/**
	 * With refusedPacketizer set to a name, only that name returns false.
	 */
	public boolean isLiveStreamPacketize(String name, IMediaStream stream) { return !name.equals(refusedPacketizer); }
}
