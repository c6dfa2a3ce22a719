/*
 * Reads an FLV file tag by tag and publishes it through a LiveReceiver, then writes the Cupertino
 * chunks that come out as numbered .ts files. Server answers as application instance, vhost and
 * packetizer control at once, and Stream is the publishing stream whose packetizer list names the
 * Cupertino packetizer registered in Server. Each audio, video or data tag body goes to the
 * receiver in two parts, each part carrying the full body size and the tag timecode. Once input
 * ends, the receiver is flushed, its chunk closed and the receiver and both thread pools shut
 * before the chunks are read and written.
 */
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreams;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Publishes an FLV file as a live stream through LiveReceiver and writes the stream's Cupertino
 * MPEG-TS chunks. It plays the rest of the server: the application instance, its vhost and the
 * publishing stream.
 *
 * Usage: java PublishFLV input.flv outputFolder
 */
public class PublishFLV
{
	/**
	 * The same name is registered in Server's packetizer list and returned by
	 * Stream.getLiveStreamPacketizerList, so the two stay tied together.
	 */
	static final String PACKETIZER = "cupertinostreamingpacketizer";

	/**
	 * One object plays three roles, which is why getVHost and getLiveStreamPacketizerControl
	 * return this; both thread pools hold one thread.
	 */
	static class Server implements IApplicationInstance, IVHost, ILiveStreamPacketizerControl
	{
		MediaStreams streams = new MediaStreams(this);
		LiveStreamPacketizerList packetizerList = new LiveStreamPacketizerList();
		ThreadPool threadPool = new ThreadPool(1);
		ThreadPool handlerThreadPool = new ThreadPool(1);

		Server()
		{
			packetizerList.addLiveStreamPacketizerDef(new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName(), false));
		}

		public MediaStreams getStreams() { return streams; }
		public IVHost getVHost() { return this; }
		public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() { return this; }
		/**
		 * No players are ever attached, so a fresh empty list is returned.
		 */
		public List getPlayStreamsByName(String name) { return new ArrayList(); }
		public String getContextStr() { return "live/_definst_"; }
		public LiveStreamPacketizerList getLiveStreamPacketizerList() { return packetizerList; }
		public ThreadPool getThreadPool() { return threadPool; }
		public ThreadPool getHandlerThreadPool() { return handlerThreadPool; }
		/**
		 * Every stream, whatever its name, is packetized.
		 */
		public boolean isLiveStreamPacketize(String name, IMediaStream stream) { return true; }
	}

	/**
	 * The publishing stream: fixed name, src 1 and data type 18, with no client connection; its
	 * streams are the server's, so packetizers made for it live there.
	 */
	static class Stream extends MediaStreamBase
	{
		Server server;

		Stream(Server server) { this.server = server; }

		public String getName() { return "myStream"; }
		public int getSrc() { return 1; }
		public int getDataType() { return 18; }
		public WMSProperties getProperties() { return new WMSProperties(); }
		public MediaStreams getStreams() { return server.streams; }
		public Client getClient() { return null; }
		public String getLiveStreamPacketizerList() { return PACKETIZER; }
		public boolean isMergeOnMetadata() { return false; }

		public void notifyActionOnMetaData(AMFPacket metaDataPacket)
		{
			// The second AMF value of the metadata message is taken as the object; fewer than two
			// values, or a non-object there, throws.
			AMFDataObj metaData = (AMFDataObj)new AMFDataList(metaDataPacket.getData()).get(1);
			for (String key : metaData.getKeys())
				System.out.println("metadata: " + key + " = " + metaData.get(key));
		}
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println(ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + " build " + ReleaseInfo.getBuildNumber());
		Server server = new Server();
		LiveReceiver receiver = new LiveReceiver();
		receiver.init(new Stream(server));

		DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
		byte[] header = new byte[9];
		in.readFully(header);
		// Bytes 5 to 8 of the header hold the big-endian offset of the first tag; the 9 bytes
		// already read are taken off and the 4-byte PreviousTagSize added, so an offset of 9 skips
		// 4 bytes.
		in.skipBytes(((header[5] & 0xFF) << 24 | (header[6] & 0xFF) << 16 | (header[7] & 0xFF) << 8 | (header[8] & 0xFF)) - 9 + 4);
		byte[] tag = new byte[11];
		// A one-byte read tells end of file apart from a tag; the other 10 header bytes must then
		// all be there, or readFully throws EOFException.
		while (in.read(tag, 0, 1) == 1)
		{
			in.readFully(tag, 1, 10);
			// Type bytes other than 8, 9 and 18 are read and dropped.
			int type = tag[0];
			int size = (tag[1] & 0xFF) << 16 | (tag[2] & 0xFF) << 8 | (tag[3] & 0xFF);
			// Bytes 4 to 6 are the low 24 bits and byte 7 the upper 8; bytes 00 01 00 01 give
			// 0x01000100, 16777472 ms.
			long timecode = ((tag[7] & 0xFFL) << 24) | (tag[4] & 0xFF) << 16 | (tag[5] & 0xFF) << 8 | (tag[6] & 0xFF);
			byte[] body = new byte[size];
			in.readFully(body);
			// Skips the PreviousTagSize that follows every tag body.
			in.skipBytes(4);
			// hand the body on in two chunks, as a network reader would
			int first = size / 2;
			// With size 5 the parts are 2 and 3 bytes; for size 0 or 1 the first part is empty.
			if (type == 8)
			{
				receiver.startAudioPacket();
				receiver.addAudioData(body, 0, first, size, timecode);
				receiver.addAudioData(body, first, size - first, size, timecode);
			}
			else if (type == 9)
			{
				receiver.startVideoPacket();
				receiver.addVideoData(body, 0, first, size, timecode);
				receiver.addVideoData(body, first, size - first, size, timecode);
			}
			else if (type == 18)
			{
				receiver.startDataPacket();
				receiver.addDataData(body, 0, first, size, timecode);
				receiver.addDataData(body, first, size - first, size, timecode);
			}
		}
		in.close();

		// Flushed before the play buffer is counted, so the count includes the last packets.
		receiver.flush();
		System.out.println("packets in the play buffer: " + receiver.getPlayPackets().size());
		// the publisher has gone: the open chunk is closed
		receiver.resetTimecodes();
		receiver.close();
		server.handlerThreadPool.shutdown();
		server.threadPool.shutdown();

		// The packetizer is looked up by its class name, the same name Server registered.
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)receiver.getLiveStreamPacketizer(LiveStreamPacketizerCupertino.class.getName());
		// Only closed chunks are returned, in order; the list is a copy.
		List<byte[]> chunks = packetizer.getChunks();
		File folder = new File(args[1]);
		folder.mkdirs();
		// Chunk i is written to i.ts, so file names follow chunk order from 0.ts.
		for (int i = 0; i < chunks.size(); i++)
		{
			FileOutputStream out = new FileOutputStream(new File(folder, i + ".ts"));
			out.write(chunks.get(i));
			out.close();
		}
		System.out.println("chunks written: " + chunks.size());
	}
}
