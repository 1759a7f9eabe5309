package br.com.ixvebex.test.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class FileCompare
{
	private static final int BUFFSIZE = 1024;

	public static boolean isEqual(String expected, String result)
	{
		return isEqual(new File(expected), new File(result));
	}

	public static boolean isEqual(File expected, File result)
	{
		// Differing lengths short-circuit, so streams are opened only for equal-sized files.
		if (expected.length() != result.length()) return false;

		InputStream expt = null;
		InputStream rslt = null;
		try
		{
			expt = new FileInputStream(expected);
			rslt = new FileInputStream(result);

			return inputStreamEquals(expt, rslt);
		}
		catch (Exception e)
		{
			// Any I/O error, including a missing file, counts as unequal instead of propagating.
			return false;
		}
		finally
		{
			try
			{
				if (expt != null)
				{
					expt.close();
				}
				if (rslt != null)
				{
					rslt.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public static boolean inputStreamEquals(InputStream one, InputStream two)
	{
		byte[] buffer1 = new byte[BUFFSIZE];
		byte[] buffer2 = new byte[BUFFSIZE];

		// The same stream object compares equal without reading; two nulls also compare equal.
		if (one == two)
		{
			return true;
		}
		if ((one == null) && (two == null))
		{
			return true;
		}
		if ((one == null) || (two == null))
		{
			return false;
		}

		try
		{
			// streams don't always return all the data all at once
			// so we have to be prepared to call read multiple times
			int pos1 = 0;
			int pos2 = 0;

			int numRead1 = -1;
			int numRead2 = -1;
			boolean done1 = false;
			boolean done2 = false;

			while (true)
			{
				// read in data from each stream
				while (!done1 && (pos1 < BUFFSIZE) && ((numRead1 = one.read(buffer1, pos1, BUFFSIZE - pos1)) >= 0))
				{
					pos1 += numRead1;
				}
				// numRead1 holds the last read result, so a negative value means this stream
				// reached its end.
				if (numRead1 < 0)
				{
					done1 = true;
				}
				while (!done2 && (pos2 < BUFFSIZE) && ((numRead2 = two.read(buffer2, pos2, BUFFSIZE - pos2)) >= 0))
				{
					pos2 += numRead2;
				}
				if (numRead2 < 0)
				{
					done2 = true;
				}

				// same amount of data at same positions?
				if (pos1 != pos2)
				{
					return false;
				}

				// if we didn't fill up the buffer, then we hit the end
				// of one (or both) of the streams. So fill out the rest of
				// the buffer with zeros, so we can just do a fast byte check
				if (pos1 != BUFFSIZE)
				{
					Arrays.fill(buffer1, pos1, BUFFSIZE, (byte) 0);
					Arrays.fill(buffer2, pos2, BUFFSIZE, (byte) 0);
				}
				if (!Arrays.equals(buffer1, buffer2))
				{
					return false;
				}

				// Reset for the next round; a stream that is done keeps pos at 0 and cannot read
				// again.
				pos1 = pos2 = 0;

				// only exit the loop when BOTH streams have exhausted
				if ((numRead1 < 0) && (numRead2 < 0))
				{
					// we only get here when all the data in both is done
					// and we have not yet returned false
					break;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}
}
