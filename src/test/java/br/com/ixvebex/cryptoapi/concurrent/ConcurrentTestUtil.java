/*
 * Runs a subclass's processFile concurrently and asserts that every call reports success. run
 * creates one Task per requested thread, hands them all to a pool of the same size with invokeAll,
 * and checks each returned ReadyByteResult. Task forwards its number to processFile, and
 * ReadyByteResult carries the success flag, timing and file path back.
 */
package br.com.ixvebex.cryptoapi.concurrent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assert;

public abstract class ConcurrentTestUtil
{
	public void run(int threads)
	{
		try
		{
			Task[] tasks = new Task[threads];
			// Numbers start at 1, so run(10) gives positions 1 to 10, which subclasses use to
			// build per-task file names.
			for (int i = 1; i <= tasks.length; i++)
				tasks[i - 1] = new Task(i);

			ExecutorService executor = Executors.newFixedThreadPool(tasks.length);
			try
			{
				List<Future<ReadyByteResult>> futures = executor.invokeAll(Arrays.asList(tasks));

				// invokeAll has already waited for every task; an AssertionError here is an Error,
				// so it escapes the catch below and fails the test.
				for (Future<ReadyByteResult> future : futures)
					Assert.assertTrue(future.get().isSuccess());
			}
			finally
			{
				executor.shutdown();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public abstract ReadyByteResult processFile(int position);

	private final class Task implements Callable<ReadyByteResult>
	{
		private int position;

		Task(int position)
		{
			this.setPosition(position);
		}

		@Override
		public ReadyByteResult call() throws Exception
		{
			return processFile(this.position);
		}

		public void setPosition(int position)
		{
			this.position = position;
		}
	}

	public class ReadyByteResult
	{
		boolean success;
		long timing;
		String file;

		public boolean isSuccess()
		{
			return this.success;
		}

		public void setSuccess(boolean success)
		{
			this.success = success;
		}

		public long getTiming()
		{
			return this.timing;
		}

		public void setTiming(long timing)
		{
			this.timing = timing;
		}

		public String getFile()
		{
			return this.file;
		}

		public void setFile(String file)
		{
			this.file = file;
		}

		@Override
		public String toString()
		{
			return "Finished processing file: " + this.file + " at " + this.timing + " ? " + this.success;
		}

	}
}
