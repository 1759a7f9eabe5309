/*
 * Checks EncryptOutputStream under concurrency by writing the sample file into it one byte at a
 * time, then restoring the cipher file with Crypto.decrypt and comparing the result with the
 * source. Ten tasks run at once, each on its own numbered cipher and restored files, which are
 * deleted after the check.
 */
package br.com.ixvebex.cryptoapi.concurrent;

import br.com.ixvebex.cryptoapi.Crypto;
import br.com.ixvebex.cryptoapi.EncryptOutputStream;
import br.com.ixvebex.test.util.FileCompare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class TestConcurrentEncryptOutputStreamReadByte extends ConcurrentTestUtil
{
	@Test
	public void testReadByte()
	{
		this.run(10);
	}

	@Override
	public ReadyByteResult processFile(int position)
	{
		File srcFile = new File("data/sample.mp4");
		File dstFile = new File(position + "out.cipher");
		File restoredFile = new File(position + "out.decipher");
		long start = System.currentTimeMillis();
		try
		{
			Crypto crypto = new Crypto("000000000000", new File("data/sampleApplicationKey.dat"));
			InputStream is = new FileInputStream(srcFile);

			EncryptOutputStream out = new EncryptOutputStream(new FileOutputStream(dstFile), crypto, srcFile.length());

			int b = 0;
			while ((b = is.read()) != -1)
				out.write(b);
			is.close();
			out.close();
			// decrypt is called only after out is closed, so it reads the cipher file once writing
			// has ended.
			crypto.decrypt(dstFile, restoredFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		ReadyByteResult result = new ReadyByteResult();
		result.setTiming(System.currentTimeMillis() - start);
		// Success starts true and flips only when an assertion below fails; an exception in the
		// encrypt step is only printed, so these checks still run.
		result.setSuccess(true);
		try
		{
			Assert.assertTrue(FileCompare.isEqual(srcFile, restoredFile));
			Assert.assertEquals(srcFile.length(), restoredFile.length());
		}
		catch (Error e)
		{
			result.setSuccess(false);
			e.printStackTrace();
		}
		result.setFile(restoredFile.getAbsolutePath());
		dstFile.delete();
		restoredFile.delete();
		return result;
	}
}
