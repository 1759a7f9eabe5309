/*
 * Encrypts a byte stream on its way to an underlying OutputStream: the first write emits a 20-byte
 * header, then plaintext is gathered in a 1024-byte buffer and passed to Crypto.blockEncipher each
 * time the buffer fills. The header holds an eight-byte ASCII marker, the format version and the
 * plaintext length given to the constructor, all little-endian. Only close pads the last partial
 * block to a multiple of 8 with random bytes before enciphering it, so close must be called or the
 * tail is never written.
 */
package br.com.ixvebex.cryptoapi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EncryptOutputStream extends FilterOutputStream {

    /**
     * Eight marker bytes plus a 4-byte int version and an 8-byte long length: 8 + 4 + 8 = 20.
     */
    static final int headersize = 20;
    static final int lastestcryptoversion = 1;
    
    private Crypto crypto;
    private OutputStream out;
    /**
     * Plaintext length recorded in the header; nothing here checks it against the number of bytes
     * actually written.
     */
    private long length;
    
    static final int CRYPT_BUFF_SIZE = 1024;
    byte[] buff = new byte[CRYPT_BUFF_SIZE];
    /**
     * buff[0..offset) holds plaintext not yet enciphered, and offset is also where padding starts.
     */
    private int offset=0;
    /**
     * Set by writeHeader; if nothing is ever written, the header is never emitted and close leaves
     * the output empty.
     */
    private boolean headerWritten=false;
    
    public EncryptOutputStream(OutputStream out, Crypto crypto, long length) {
        super(out);
        this.crypto=crypto;
        this.out = out;
        this.length = length;
    }

    private void writeHeader() throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(headersize);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put("LumCrypt".getBytes());
        bb.putInt(lastestcryptoversion); // crypto version;
        bb.putLong(length);
        
        byte[] data = bb.array();
        out.write(data, 0, data.length);
        
        headerWritten=true;
    }    
    
    private void writeData() throws IOException{
        if( offset > 0 ){
            // 8 byte padd for crypto operation            
            if( offset%8 != 0 ){
                // Pads up to the next multiple of 8: offset 13 gives max 3, so offset ends at 16.
                // Because 1024 is a multiple of 8, the padding always fits in buff.
                int max = (8-offset%8);
                while( max-- > 0 ){ 
                    buff[offset++] = (byte)(Math.round(Math.random()*0xFF));       
                }
            }
            // The bytes written are buff as left by blockEncipher, over the padded length;
            // resetting offset then starts a new buffer.
            crypto.blockEncipher(buff, offset);            
            out.write(buff, 0, offset);
            offset = 0;
        }
    }
    
    @Override
    public void close() throws IOException {
        writeData();
        out.close();
    }
    
    @Override
    public void flush() throws IOException {
        // can only write already written data        
        if( offset%8==0 ){ // multiples of 8 bytes are block enciphered order        
            // A nonzero remainder stays buffered so that no random padding lands mid-stream; with
            // offset 0, writeData does nothing.
            writeData();
        }
        out.flush();
    }
    
    @Override
    public void write(int b) throws IOException {
        if( !headerWritten ){writeHeader();}
        
        buff[offset++] = (byte)b;
        if( offset == buff.length ){
            writeData();
        }
    }
    
    @Override
    public void write(byte[] b) throws IOException {
        write(b,0,b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if( !headerWritten ){writeHeader();}
        
        int toRead = 0;
        int complete = 0;
        while( complete < len ){
            // Copies at most the buffer's free space per pass. With offset 1000 and len 100, 24
            // bytes are copied, the full buffer is enciphered, and then the remaining 76 are
            // copied. With len 0 the loop is skipped, but the header is still written.
            toRead = CRYPT_BUFF_SIZE-offset;
            if( toRead+complete > len ){
                toRead = len-complete;
            }            
            System.arraycopy(b, off, buff, offset, toRead);
            off+=toRead;
            complete+= toRead;            
            offset += toRead;
            if( offset == buff.length ){
                writeData();                
            }
        }
    }    
}
