/*
 * Round-trip tests for Crypto: one enciphers and deciphers a pair of ints in place and expects the
 * original values back; the other encrypts a sample file to disk, decrypts it again and compares
 * its size and content with the source.
 */
package br.com.ixvebex.cryptoapi;

import br.com.ixvebex.test.util.FileCompare;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

public class TestCrypto {

	private Crypto crypto;
	
	@Before
	public void setUp() throws Exception {
		// Rebuilt before each test from a fixed key string and a key file, the same arguments the
		// other test classes use.
		crypto = new Crypto("0A0B0C0D0E0F", new File("data/sampleApplicationKey.dat"));
	}

	@Test
	public void testBasicCrypt(){
		int arr[] = new int[2];
		arr[0] = 348787857; arr[1] = 435490035;
		
		crypto.baseEncipher(arr);
		crypto.baseDecipher(arr);
		
		assertEquals(348787857, arr[0]);
		assertEquals(435490035, arr[1]);
	}
	
	@Test
	public void testStreamCrypt(){
		File originalFile = new File("data/sample.mp4");
		File encryptedFile = new File("out.cipher");
		File decryptedFile = new File("out.decipher");
		
		try {
			crypto.encrypt(originalFile,encryptedFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fail(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
		
		try {
			crypto.decrypt(encryptedFile, decryptedFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fail(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			fail(e.getMessage());
		}
		
		assertEquals(originalFile.length(), decryptedFile.length());
		assertTrue(FileCompare.isEqual(originalFile, decryptedFile));
		
		// Reached only when both assertions pass.
		encryptedFile.delete();
		decryptedFile.delete();
	}
}
