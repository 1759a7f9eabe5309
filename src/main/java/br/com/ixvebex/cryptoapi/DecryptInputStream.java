package br.com.ixvebex.cryptoapi;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a file written by EncryptInputStream: 8-byte marker, 4-byte version, 8-byte little-endian
 * original length, then ciphertext in 1024-byte blocks.
 */
public class DecryptInputStream extends FilterInputStream {
	static final int CRYPTO_HEADER_SIZE = 20;
	static final int BUFFER_SIZE = 1024;
	private long length = 0L;
	private long position = 0L;
	private InputStream input;
	private Crypto crypto;
	private boolean dirty = true;
	private byte[] buffer = new byte[BUFFER_SIZE];
	private boolean consumed = false;

	public DecryptInputStream(InputStream in, Crypto crypto) {
		super(in);
		this.input = in;
		this.crypto = crypto;
		// The 20-byte header is consumed up front so position 0 is the first plaintext byte.
		consumeHeader();
	}
	
	private void consumeHeader() {
		try{
			if(this.consumed) {
				return;
			}
			this.consumed = true;
			
			byte[] cabecalho = new byte[8];
			this.input.read(cabecalho, 0, 8);
			
			byte[] cryptHeader = new byte[12];
			input.read(cryptHeader);
			ByteBuffer bb = ByteBuffer.wrap(cryptHeader, 0, cryptHeader.length);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// format version, not used
			bb.getInt();
			// This length excludes padding, so reads stop before the padding bytes.
			this.length = bb.getLong();
		} catch (IOException ignore) {
			
		}
	}
	
	private int getData() throws IOException {
		// Example: position 1500 gives bufferPos 476; the count returned is the bytes held in the
		// buffer from its start, as for a freshly read block, so callers subtract bufferPos.
		int bufferPos = (int) (position % BUFFER_SIZE);
		int bytesRead = (int) Math.min(BUFFER_SIZE, bufferPos + Math.max(0L, length - position));
		
		// A new block is read and deciphered only at a block boundary or after skip; otherwise the
		// current buffer is reused.
		if((bufferPos == 0) || dirty) {
			bytesRead = this.input.read(this.buffer);
			
			if (bytesRead > 0) {
				this.crypto.blockDecipher(buffer, bytesRead);
			}
			
			dirty = false;
		}
		// Nothing is returned at or past the length, where the block only holds padding.
		return (bytesRead > bufferPos && position < length)?bytesRead:-1;
	}

	@Override
	public int read() throws IOException {
		if (this.getData() == -1) {
			return -1;
		}
		
		int bufferPos = (int) (position % BUFFER_SIZE);
		int value = buffer[bufferPos] & 0xFF;
		position++; 
		return value;
	}

	@Override
	public int read(byte buff[]) throws IOException {
		return read(buff, 0, buff.length);
	}

	@Override
	public int read(byte buff[], int off, int len) throws IOException {
		int bytesRead = 0; 
		while (bytesRead < len) {
			int getDataPosition			= 0;
			int getDataBytesRead 		= 0;
			int totalReadAmount 		= 0;
			long totalRemainAmount 		= 0;
			int totalReadableAmount 	= 0;
			int fileCopyOffSet 			= 0;
			
			getDataBytesRead 			= this.getData();
			if (getDataBytesRead == -1) {
				break;
			}
			
			//position of buffer to get data
			getDataPosition 			= (int) (position % BUFFER_SIZE);
			//Amount of bytes available to read in total
			totalReadAmount 			= Math.min(getDataBytesRead - getDataPosition, len - bytesRead);
			//this read are restricted by the length
			totalRemainAmount 			= length - position;
			//Amount that are possible to read from where I am
			totalReadableAmount 		= (int) Math.min(totalReadAmount, totalRemainAmount);
			fileCopyOffSet 				= off + bytesRead;
			
			//Copies a part or all of the content on buffer.
			System.arraycopy(this.buffer, getDataPosition, buff, fileCopyOffSet, totalReadableAmount);
			
			bytesRead 					+= totalReadableAmount;
			position += totalReadableAmount;
		}
		return (bytesRead == 0)?-1:bytesRead;
	}

	@Override
	public long skip(long n) throws IOException {
		if(n <= 0){
			return 0;
		}
		
		// The underlying stream stands at the block holding position until that block is loaded,
		// then at the block after it. Only the whole blocks up to the block of the new position are
		// skipped there; dirty forces the next read to load and decipher that block, unless the new
		// position is still in the loaded block.
		long inputBlock = dirty ? position / BUFFER_SIZE : (position + BUFFER_SIZE - 1) / BUFFER_SIZE;
		long targetBlock = (position + n) / BUFFER_SIZE;
		if (targetBlock >= inputBlock) {
			this.input.skip((targetBlock - inputBlock) * BUFFER_SIZE);// Skip in the input stream the number of blocks that will be supressed
			this.dirty = true;
		}
		position += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		return (int) (length - position);
	}

	@Override
	public void close() throws IOException {
		input.close();
		length = 0L;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

}
