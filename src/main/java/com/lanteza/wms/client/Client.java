package com.lanteza.wms.client;

/**
 * A player's connection. The server's protocol side extends it and, in doIdle, sends the
 * packets flushed since the last call.
 */
public abstract class Client
{
	public abstract void doIdle();
}
