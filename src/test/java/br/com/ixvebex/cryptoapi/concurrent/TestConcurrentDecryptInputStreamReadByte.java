/*
 * Runs the same round trip as the buffered decrypt test but pulls bytes one at a time through
 * DecryptInputStream.read(), so ten concurrent tasks exercise the single-byte path of the stream.
 * Each task uses its own numbered cipher and output files and deletes them after the check.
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestConcurrentDecryptInputStreamReadByte extends ConcurrentTestUtil
{
	@Test
	public void testReadByte()
	{
		this.run(10);
	}

	List<File> files = new ArrayList<File>();

	@Override
	public ReadyByteResult processFile(int position)
	{
		File srcFile = new File("data/sample.mp4");
		File encryptedFile = new File(position + "out.cipher");
		File decryptedFile = new File(position + "out.decipher");
		long start = System.currentTimeMillis();
		try
		{
			Crypto crypto = new Crypto("000000000000", new File("data/sampleApplicationKey.dat"));
			crypto.encrypt(srcFile, encryptedFile);
			InputStream in = new DecryptInputStream(new FileInputStream(encryptedFile), crypto);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(decryptedFile), 1024);
			int b = 0;
			// read() returns -1 only at end of stream; any other value is a byte in 0..255 and is
			// passed straight to write.
			while ((b = in.read()) != -1)
				out.write(b);

			in.close();
			out.close();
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
			Assert.assertTrue(FileCompare.isEqual(srcFile, decryptedFile));
			// Besides the content check, the lengths are compared directly, so a size mismatch
			// also fails here.
			Assert.assertEquals(srcFile.length(), decryptedFile.length());
		}
		catch (Error e)
		{
			result.setSuccess(false);
			e.printStackTrace();
		}
		result.setFile(decryptedFile.getAbsolutePath());
		encryptedFile.delete();
		decryptedFile.delete();
		return result;
	}
}
