/*
 * Encrypts and then decrypts a fixed two-int block in place on 100 concurrent tasks, checking that
 * each round trip restores the original values.
 */
package br.com.ixvebex.cryptoapi.concurrent;

import br.com.ixvebex.cryptoapi.Crypto;

import org.junit.Assert;
import org.junit.Test;

public class TestConcurrentBasicCrypt extends ConcurrentTestUtil
{
	@Test
	public void testReadBuffer()
	{
		this.run(100);
	}

	@Override
	public ReadyByteResult processFile(int position)
	{
		ReadyByteResult result = new ReadyByteResult();
		result.setSuccess(true);
		try
		{
			int[] in = new int[] { 348787857, 435490035 };
			Crypto crypto = new Crypto("000000000000", null);
			crypto.baseEncipher(in);
			crypto.baseDecipher(in);
			Assert.assertEquals(348787857, in[0]);
			Assert.assertEquals(435490035, in[1]);
		}
		catch (Throwable e)
		{
			result.setSuccess(false);
			e.printStackTrace();
		}
		return result;
	}
}
