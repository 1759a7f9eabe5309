/*
 * Runs the same encrypt-then-decrypt round trip as the byte-wise EncryptOutputStream test, but
 * copies the source into the stream with write(byte[],int,int) in chunks of up to 3033 bytes
 * across ten concurrent tasks. The restored file is then compared with the source by content and
 * by length.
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

public class TestConcurrentEncryptOutputStreamWriteBuffer extends ConcurrentTestUtil
{
	@Test
	public void testWriteBuffer()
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

			int read = 0;
			byte[] bytes = new byte[3033];
			// Only the read count is written, so when the file size is not a multiple of 3033, the
			// last short chunk goes out as its n bytes without padding.
			while ((read = is.read(bytes, 0, 3033)) > 0)
				out.write(bytes, 0, read);

			is.close();
			out.close();
			crypto.decrypt(dstFile, restoredFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		ReadyByteResult result = new ReadyByteResult();
		result.setTiming(System.currentTimeMillis() - start);
		result.setSuccess(true);
		try
		{
			// Prints the comparison result before the assertion below runs the same comparison
			// again.
			System.out.println(FileCompare.isEqual(srcFile, restoredFile));

			Assert.assertTrue(FileCompare.isEqual(srcFile, restoredFile));
			Assert.assertEquals(srcFile.length(), restoredFile.length());
		}
		catch (Error e)
		{
			result.setSuccess(false);
			e.printStackTrace();
		}
		result.setFile(restoredFile.getAbsolutePath());
		return result;
	}
}
