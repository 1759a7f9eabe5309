/*
 * Crypto wraps a native cipher handle. A static block loads the native library that suits the
 * platform, and the constructors get a handle from the native init call, with an optional key.
 * Every cipher call passes that handle. File encryption and decryption stream the source through
 * EncryptInputStream or DecryptInputStream into the destination. The in-place and folder variants
 * first move each file to a ".tmp" sibling, then write the result under the original name.
 */
package br.com.ixvebex.cryptoapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Crypto {
	static {
		loadDll();
	}
	/**
	 * Handle returned by initializeCryptoAPI; it is 0 until the constructor assigns it, and every
	 * native call receives it.
	 */
	private long dataHandlerPtr;
	public Crypto() {
		this("DEVICE_DEFAULT");
	}
	
	public Crypto(String device) {
		this(device,null);
	}
	
	public Crypto(String device, File keyFile) {
		dataHandlerPtr = 0L;
		try {
			if (keyFile == null) {
				// The cast selects the native byte[] overload, so with no key file the native init
				// gets a null key.
				dataHandlerPtr = initializeCryptoAPI(device, (byte[]) null);
			} else {
				dataHandlerPtr = initializeCryptoAPI(device, keyFile);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	

	/**
	 * Contains the native code to encipher data with the base cryptography algorithm.
	 * @param buffer buffer
	 */
	public void baseEncipher(int[] buffer) {
		baseEncipher(dataHandlerPtr, buffer);
	}

	/**
	 * Contains the native code to decipher data with the base cryptography algorithm.
	 * @param buffer buffer
	 */
	public void baseDecipher(int[] buffer) {
		baseDecipher(dataHandlerPtr, buffer);
	}

	/**
	 * Package-private so the stream classes can cipher their buffers in place; pLenght is how many
	 * leading bytes of pBlock to process.
	 */
	void blockEncipher(byte[] pBlock, long pLenght) {
		blockEncipher(dataHandlerPtr, pBlock, pLenght);
	}

	void blockDecipher(byte[] pBlock, long pLenght) {
		blockDecipher(dataHandlerPtr, pBlock, pLenght);
	}
	
	/**
	 * The first 8 bytes are compared with a fixed 8-byte marker; in a file shorter than 8 bytes,
	 * the unread slots stay zero.
	 */
	public Boolean isEncrypted(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		byte[] cabecalho = new byte[8];
		in.read(cabecalho, 0, 8);
		in.close();

		byte[] lumiscrypt = { 0x4C, 0x75, 0x6D, 0x43, 0x72, 0x79, 0x70, 0x74 };
		return Arrays.equals(cabecalho, lumiscrypt);
	}

	public void encrypt(File file) throws IOException {
		// Moving the original aside lets the output take its name; if encrypt throws, the delete
		// is skipped and the ".tmp" copy remains.
		File tempFile = new File(file.getParentFile(), file.getName() + ".tmp");
		FileUtils.moveFile(file, tempFile);

		encrypt(tempFile, file);
		
		tempFile.delete();
	}

	public void decrypt(File file) throws IOException {
		File tempFile = new File(file.getParentFile(), file.getName() + ".tmp");
		FileUtils.moveFile(file, tempFile);

		decrypt(tempFile, file);
		
		tempFile.delete();
	}

	public void encrypt(File origem, File destino) throws IOException {
		// origem.length() is the plain length that EncryptInputStream stores in its header and
		// uses to size the padding.
		try (InputStream in = new EncryptInputStream(new FileInputStream(origem), this, origem.length());
				OutputStream os = new FileOutputStream(destino)) {
			IOUtils.copy(in, os);
		}
	}

	public void decrypt(File origem, File destino) throws IOException {
		try (InputStream in = new DecryptInputStream(new FileInputStream(origem), this);
				OutputStream os = new FileOutputStream(destino)) {
			IOUtils.copy(in, os);
		}
	}

	/**
	 * Directories are walked depth-first, and each plain file is handled in place; a file passed
	 * directly is simply encrypted.
	 */
	public void encryptFolder(File resourcePath) throws IOException {
		if (resourcePath.isDirectory()) {
			for (File f : resourcePath.listFiles()) {
				encryptFolder(f);
			}
		} else {
			this.encrypt(resourcePath);
		}
	}

	public void decryptFolder(File resourcePath) throws IOException {
		if (resourcePath.isDirectory()) {
			for (File f : resourcePath.listFiles()) {
				decryptFolder(f);
			}
		} else {
			this.decrypt(resourcePath);
		}
	}

	private static void loadDll() {
		// Load the native library.
		try {
			if (isAndroid()) {
				System.loadLibrary("cryptolibapi");
			} else {
				if (is64bit()) {
					System.loadLibrary("cryptoapi64");
				} else {
					System.loadLibrary("cryptoapi32");
				}
			}

		} catch (Exception ex) {
			System.out.println("Native library could not be loaded.");
		}
	}

	private static boolean isAndroid() {
		// The JVM counts as Android when the sun.arch.data.model property is absent; otherwise a
		// value of "64" selects the 64-bit library.
		return System.getProperty("sun.arch.data.model") == null;
	}

	private static boolean is64bit() {
		return System.getProperty("sun.arch.data.model")
				.equals("64");
	}

	private native long initializeCryptoAPI(String deviceName, byte[] key);
	private native void finalizeCryptoAPI(long dataHandlerPtr);
	private native void blockDecipher(long dataHandlerPtr, byte[] block, long lenght);
	private native void blockEncipher(long dataHandlerPtr, byte[] block, long lenght);
	private native void baseDecipher(long dataHandlerPtr, int[] block);
	private native void baseEncipher(long dataHandlerPtr, int[] block);

	private long initializeCryptoAPI(String deviceName, File keyFile) throws IOException {
		byte[] key = null;
		if(keyFile != null) {
			FileInputStream keyStream = new FileInputStream(keyFile);
			// Only the first 56 bytes of the key file are read as the key.
			key = new byte[56];
			keyStream.read(key, 0, 56);
			keyStream.close();
		}
		return initializeCryptoAPI(deviceName, key);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the native state tied to the handle when the object is collected.
		finalizeCryptoAPI(dataHandlerPtr);
		super.finalize();
	}
	
}
