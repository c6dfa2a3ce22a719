package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hands a stream's packets, in order, to its live stream packetizers on a thread pool. As with
 * LiveReceiver's ThreadedNotify, only one task runs at a time and it drains the queue; a packetizer
 * is made the first time it is needed.
 */
public class LiveStreamPacketizerRunner
{
	private IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private Map liveStreamPacketizers = null;
	// packets to hand on; null asks for resetTimecodes
	private List<AMFPacket> queue = new ArrayList<AMFPacket>();
	/**
	 * True while no task is queued or running; whoever flips it to false under the queue lock
	 * schedules the one task, so packets reach the packetizers in the order they were queued.
	 */
	private boolean processingCompleted = true;
	private Runnable threadedHandler = new Runnable()
	{
		public void run()
		{
			handleQueue();
		}
	};

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	/**
	 * Packetizer name to packetizer, null until it is made.
	 */
	public void setLiveStreamPacketizers(Map liveStreamPacketizers)
	{
		this.liveStreamPacketizers = liveStreamPacketizers;
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

	public void resetTimecodes()
	{
		queue(null);
	}

	private void queue(AMFPacket packet)
	{
		boolean doExecute = false;
		synchronized(queue)
		{
			queue.add(packet);
			if (processingCompleted)
			{
				processingCompleted = false;
				doExecute = true;
			}
		}

		// Runs outside the lock. The flag is already false, so no second task can be scheduled
		// even if this one starts and drains the queue first.
		if (doExecute)
			threadPool.execute(threadedHandler);
	}

	private void handleQueue()
	{
		while(true)
		{
			AMFPacket packet = null;
			synchronized(queue)
			{
				// The emptiness check and clearing the flag share one lock, so a packet queued
				// after this point always starts a new task.
				if (queue.size() == 0)
				{
					processingCompleted = true;
					return;
				}
				packet = queue.remove(0);
			}

			Iterator<Map.Entry> iter = liveStreamPacketizers.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = iter.next();
				try
				{
					ILiveStreamPacketizer packetizer = (ILiveStreamPacketizer)entry.getValue();
					// The packetizer is made on first use and stored back in the map. If making it
					// throws, the entry stays null and the next packet tries again.
					if (packetizer == null)
					{
						LiveStreamPacketizerItem packetizerItem = stream.getStreams().getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef((String)entry.getKey());
						packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerItem.getClassName(), true);
						entry.setValue(packetizer);
					}

					if (packet == null)
						packetizer.resetTimecodes();
					else
						packetizer.handlePacket(packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run[" + stream.getName() + "/" + entry.getKey() + "]: " + e.toString());
				}
			}
		}
	}
}
