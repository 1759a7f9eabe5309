/*
 * Checks DecryptInputStream's read(byte[],int,int) under concurrency: ten tasks each encrypt the
 * same sample file to their own numbered cipher file, stream it back through DecryptInputStream in
 * 3033-byte reads into a numbered output file, and compare that output with the source.
 */
package br.com.ixvebex.cryptoapi.concurrent;

import br.com.ixvebex.cryptoapi.Crypto;
import br.com.ixvebex.cryptoapi.DecryptInputStream;
import br.com.ixvebex.test.util.FileCompare;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class TestConcurrentDecryptInputStreamReadBuffer extends ConcurrentTestUtil
{
	@Test
	public void testReadBuffer()
	{
		this.run(10);
	}

	@Override
	public ReadyByteResult processFile(int position)
	{
		File srcFile = new File("data/sample.mp4");
		// The position prefix, such as 3out.cipher for task 3, keeps concurrent tasks from sharing
		// files.
		File encryptedFile = new File(position + "out.cipher");
		File decryptedFile = new File(position + "out.decipher");
		long start = System.currentTimeMillis();
		try
		{
			Crypto crypto = new Crypto("000000000000", new File("data/sampleApplicationKey.dat"));
			crypto.encrypt(srcFile, encryptedFile);
			InputStream in = new DecryptInputStream(new FileInputStream(encryptedFile), crypto);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(decryptedFile),
			        3033);

			int read = 0;
			byte[] bytes = new byte[3033];

			// Loops until read returns 0 or -1, and writes only the bytes actually read, since a
			// read may return fewer than 3033.
			while ((read = in.read(bytes, 0, 3033)) > 0)
				out.write(bytes, 0, read);

			in.close();
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		ReadyByteResult result = new ReadyByteResult();
		result.setTiming(System.currentTimeMillis() - start);
		result.setFile(decryptedFile.getAbsolutePath());
		// Success is assumed and cleared only if the comparison fails; an exception in the copy
		// above is only printed, so the comparison still runs.
		result.setSuccess(true);
		try
		{
			Assert.assertTrue(FileCompare.isEqual(srcFile, decryptedFile));
		}
		catch (Error e)
		{
			result.setSuccess(false);
			e.printStackTrace();
		}
		encryptedFile.delete();
		decryptedFile.delete();
		return result;
	}
}
