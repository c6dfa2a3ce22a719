package com.lanteza.wms.stream.livepacketizer;

/**
 * The definition of a live stream packetizer: its name and the class that implements it.
 */
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String className = null;
	private boolean repeater = false;

	/**
	 * name is the key in LiveStreamPacketizerList and in the runner's map. className is the class
	 * the runner asks the streams to make.
	 */
	public LiveStreamPacketizerItem(String name, String className, boolean repeater)
	{
		this.name = name;
		this.className = className;
		this.repeater = repeater;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public boolean isRepeater()
	{
		return repeater;
	}
}
