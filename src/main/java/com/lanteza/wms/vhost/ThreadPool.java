package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of worker threads.
 */
public class ThreadPool
{
	private ExecutorService executor = null;

	public ThreadPool(int threads)
	{
		// Tasks beyond the thread count wait in the executor's unbounded queue.
		executor = Executors.newFixedThreadPool(threads);
	}

	public void execute(Runnable task)
	{
		executor.execute(task);
	}

	/**
	 * Takes no new work and returns once the queued work has finished.
	 */
	public void shutdown()
	{
		executor.shutdown();
		try
		{
			// Long.MAX_VALUE ms is in effect no time limit.
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			// Keeps the interrupt flag set for the caller; queued work may then still be running
			// when this returns.
			Thread.currentThread().interrupt();
		}
	}
}
