package br.com.ixvebex.cryptoapi;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Produces the header followed by plaintext enciphered in 1024-byte chunks, each padded to a
 * multiple of 8.
 */
public class EncryptInputStream extends FilterInputStream {
	
	static final int HEADER_SIZE = 20;

	static final int LASTEST_CRYPTO_VERSION = 1;

	static final int CRYPT_BUFF_SIZE = 1024;

	private long originalLength = 0L;

	private long finalLength = 0L;
	
	private long offset = 0L;

	private int contentBufferOffSet = -1;

	private int headerBufferOffSet = 0;

	private int contentBufferLength = 0;

	private boolean done = false;

	private boolean initialized = false;

	private InputStream input;

	private Crypto crypto;

	byte[] contentBuffer = new byte[CRYPT_BUFF_SIZE];

	byte[] headerBuffer = new byte[HEADER_SIZE];

	/**
	 * Constructs an encryption filtered stream. 
	 * </p>
	 * A stream with a 20-byte header with base cryptography structure.
	 * And right after the header stores encrypted data.
	 * 
	 * @param in
	 * 		the tested underlying input stream.
	 * @param crypto
	 * 		the crypto object.
	 * @param length
	 * 		the length of the original file before encryption.
	 */
	public EncryptInputStream(InputStream in, Crypto crypto, long length) {
		super(in);
		this.input = in;
		this.crypto = crypto;
		this.originalLength = length;
	}

	/**
	 * Runs lazily on the first read, skip or available call.
	 */
	private void init() throws IOException {
		this.finalLength = HEADER_SIZE;
		finalLength += this.originalLength;

		// Example: length 13 leaves 13 % 8 = 5, so 3 padding bytes and finalLength 20 + 16 = 36.
		long spaceForPadding = (this.originalLength % 8 != 0) ? (8 - (this.originalLength % 8)) : 0;
		
		finalLength += spaceForPadding;
		
		createHeader();
		
		this.initialized = true;
	}

	private void createHeader() throws IOException {
		ByteBuffer bcrypto = ByteBuffer.allocate(HEADER_SIZE);
		bcrypto.order(ByteOrder.LITTLE_ENDIAN);
		bcrypto.put("LumCrypt".getBytes());
		bcrypto.putInt(LASTEST_CRYPTO_VERSION);
		bcrypto.putLong(this.originalLength);

		this.headerBuffer = bcrypto.array();
	}

	private int getData() throws IOException {
		if (this.done) {
			return -1;
		}
		// Offset -1 marks that no chunk has been loaded yet.
		if (!(this.contentBufferOffSet < this.contentBufferLength)
				|| this.contentBufferOffSet == -1) {
			this.contentBufferOffSet = 0;

			int result = this.input.read(contentBuffer);
			if (result == -1) {
				this.done = true;
				return -1;
			} else {
				// Chunks are padded with random bytes up to a multiple of 8 before enciphering;
				// padded length is what is returned and emitted.
				int left = result % 8;
				if (left != 0) {
					int padding = 8 - left;
					while (padding-- > 0) {
						contentBuffer[result++] = (byte) Math.round(Math
								.random() * 255);
					}
				}

				crypto.blockEncipher(contentBuffer, result);


				this.contentBufferLength = result;

				return result;
			}
		}
		return this.contentBufferLength - this.contentBufferOffSet;
	}

	@Override
	public int read() throws IOException {
		if (!initialized) {
			init();
		}

		byte curByte;

		// The first 20 bytes of output come from the header buffer, then from enciphered content.
		if (this.offset < HEADER_SIZE) {
			curByte = this.headerBuffer[this.headerBufferOffSet++];
		} 
		else {
			if (this.getData() == -1) {
				return -1;
			} else {
				curByte = contentBuffer[this.contentBufferOffSet++];
			}
		}
		int value = curByte & 255;
		offset++;
		return value;
	}

	@Override
	public int read(byte buff[]) throws IOException {
		return read(buff, 0, buff.length);
	}

	@Override
	public int read(byte buff[], int off, int len) throws IOException {
		if (!initialized) {
			init();
		}

		if (this.done) {
			return -1;
		}

		int bytesRead = 0;

		if (this.offset < HEADER_SIZE) {
			int remainingBlockBytes = (int) (HEADER_SIZE - this.offset);
			int readAmount = HEADER_SIZE;

			if (len < readAmount) {
				readAmount = len;
			}

			// Limits the copy to the header bytes not yet returned.
			if (readAmount + this.offset > HEADER_SIZE) {
				readAmount = remainingBlockBytes;
			}

			System.arraycopy(this.headerBuffer, this.headerBufferOffSet, buff,
					off, readAmount);
			this.offset += readAmount;

			bytesRead += readAmount;
			off += readAmount;
			this.headerBufferOffSet += readAmount;
		}

		while (bytesRead < len) {
			int getDataBytesRead;
			getDataBytesRead = this.getData();

			if (getDataBytesRead == -1) {
				// At end of input the partial count is returned, or -1 if nothing was left.
				return (bytesRead == 0) ? -1 : bytesRead;
			} else {
				if (bytesRead + getDataBytesRead > len) {
					getDataBytesRead = len - bytesRead;
				}
				System.arraycopy(contentBuffer, contentBufferOffSet, buff, off,
						getDataBytesRead);
				this.contentBufferOffSet += getDataBytesRead;
				bytesRead += getDataBytesRead;
				this.offset += getDataBytesRead;
				off += getDataBytesRead;
			}
		}
		return bytesRead;
	}

	@Override
	public long skip(long N) throws IOException {
		if (!initialized) {
			init();
		}

		long remaining = (int) (this.finalLength - this.offset);
		if (N > remaining) {
			N = remaining;
		}
		if (N >= 0) {
			// The skip runs from the current offset: first the header bytes not yet returned, then
			// the content.
			long headerToSkip = Math.max(0L, Math.min(N, HEADER_SIZE - this.offset));
			this.offset += N;
			
			if (N > headerToSkip) {
				long contentToSkip = N - headerToSkip;
				// Bytes of the loaded chunk not yet returned; none before the first chunk is loaded.
				int chunkLeft = (this.contentBufferOffSet == -1) ? 0 : this.contentBufferLength - this.contentBufferOffSet;
				
				if (contentToSkip <= chunkLeft) {
					this.contentBufferOffSet += (int) contentToSkip;
				} else {
					// The rest of the loaded chunk is passed over, so getData loads the next one.
					contentToSkip -= chunkLeft;
					this.contentBufferOffSet = this.contentBufferLength;
					if (contentToSkip > CRYPT_BUFF_SIZE) {
						// Example: skipping 2100 content bytes skips 2048 in the input, loads the next
						// chunk and starts at offset 52 in it.
						int bytesPartialToSkip = (int) (contentToSkip % CRYPT_BUFF_SIZE);
						// skip whole blocks, then load the block holding the new position
						this.input.skip(contentToSkip - bytesPartialToSkip);
						this.getData();
						this.contentBufferOffSet = bytesPartialToSkip;
					} else {
						this.getData();
						this.contentBufferOffSet = (int) contentToSkip;
					}
				}
				
				this.headerBufferOffSet = HEADER_SIZE;
			} else {
				this.headerBufferOffSet += (int) N;
			}
			return N;
		}
		return 0;
	}

	@Override
	public int available() throws IOException {
		if (!initialized) {
			init();
		}
		return (int) (finalLength - offset);
	}

	@Override
	public void close() throws IOException {
		input.close();
		done = true;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

}
