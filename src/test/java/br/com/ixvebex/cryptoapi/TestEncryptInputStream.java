/*
 * Tests EncryptInputStream, which yields encrypted bytes as it is read rather than as it is
 * written. Each test pulls the encrypted form of the sample file through a different access
 * pattern, writes it to out.cipher, runs Crypto.decrypt on it and compares the result with the
 * source. The skip tests splice together bytes from different reads or streams, so they pass only
 * if skip counts positions in the encrypted output, header included. teardown deletes both output
 * files after each test.
 */
package br.com.ixvebex.cryptoapi;

import br.com.ixvebex.test.util.FileCompare;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestEncryptInputStream {
    private Crypto crypto;
    File file = new File("data/sample.mp4");
    File encryptedFile = new File("out.cipher");
    File decryptedFile = new File("out.decipher");
    
	@Before
	public void setUp() throws Exception {
		crypto = new Crypto("0A0B0C0D0E0F", new File("data/sampleApplicationKey.dat"));
	}

    @Test
    public void testReadBuffer() {        
        try {
            InputStream dis = new EncryptInputStream(new FileInputStream(file), crypto, file.length());
            
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(encryptedFile), 0xBD9);
            byte[] buf = new byte[0xBD9];
            
            int r = 0;
            // Reads of 0xBD9 (3033) bytes align neither with 8-byte blocks nor with the 20-byte
            // header.
            while((r=dis.read(buf, 0, 0xBD9)) >0){
                bos.write(buf, 0, r);
            }
            
            dis.close();
            bos.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
        
        try {
            crypto.decrypt(encryptedFile, decryptedFile);
        } catch (FileNotFoundException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            fail(e.getMessage());
        }
        
        assertEquals(file.length(), decryptedFile.length());
        assertTrue(FileCompare.isEqual(file,decryptedFile));
    }    
    
    @Test
    public void testReadByte() {        
        try {
            InputStream dis = new EncryptInputStream(new FileInputStream(file), crypto, file.length());
            
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(encryptedFile), 1024);
            int r = 0;
            while((r=dis.read()) != -1){
                bos.write(r);
            }
            
            dis.close();
            bos.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
        
        try {
            crypto.decrypt(encryptedFile, decryptedFile);
        } catch (FileNotFoundException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            fail(e.getMessage());
        }
        
        assertEquals(file.length(), decryptedFile.length());
        assertTrue(FileCompare.isEqual(file,decryptedFile));
    } 
	
    @Test
    public void testSkip() {        
        try {
            InputStream dis = new EncryptInputStream(new FileInputStream(file), crypto, file.length());
            
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(encryptedFile), 0xBD9);
            byte[] buf = new byte[0xBD9];
            
            int r = 0;
            int written = 0;
            while((r=dis.read(buf, 0, 0xBD9)) > 0){
                // Caps the first stream's contribution at exactly 10000 bytes. With 3033-byte
                // reads, three passes write 9099 bytes and the fourth is cut to 901; every later
                // pass writes 0 while the loop drains the stream.
                if( written+r > 10000 ){
                    r = 10000-written;
                }
                bos.write(buf, 0, r);
                written+=r;
            }            
            dis.close();
            
            
            InputStream inputStream = new EncryptInputStream(new FileInputStream(file), crypto, file.length());
            // A fresh stream skips the same 10000 bytes and supplies the rest, so the joined file
            // is correct only if skip lands exactly where the first stream stopped.
            inputStream.skip(10000);
            while((r=inputStream.read(buf, 0, 0xBD9)) > 0){
                bos.write(buf, 0, r);
            }
            inputStream.close();
            
            
            bos.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
        
        try {
            crypto.decrypt(encryptedFile, decryptedFile);
        } catch (FileNotFoundException e) {
            fail(e.getMessage());
        } catch (IOException e) {
            fail(e.getMessage());
        }
        
        assertEquals(file.length(), decryptedFile.length());
        assertTrue(FileCompare.isEqual(file,decryptedFile));
    }	


    @Test
    public void testSkipAfterRead() throws Exception {
        byte[] whole;
        try (InputStream eis = new EncryptInputStream(new FileInputStream(file), crypto, file.length())) {
            // Reference copy of the complete encrypted stream, used to fill in whatever the second
            // stream skips.
            whole = IOUtils.toByteArray(eis);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1500];
        try (InputStream eis = new EncryptInputStream(new FileInputStream(file), crypto, file.length())) {
            // skips within the header, within the loaded chunk and across chunks take the skipped
            // bytes from the whole stream
            int at = 0;
            // Trace: read bytes 0-9 and skip 10-14 inside the 20-byte header; read 15-29 and skip
            // 30-129; read 130-1629 and skip 1630-3629. This leaves at at 3630 before the
            // remainder is copied. buf holds the largest read, 1500.
            for (int[] readSkip : new int[][] { {10, 5}, {15, 100}, {1500, 2000} }) {
                out.write(buf, 0, eis.read(buf, 0, readSkip[0]));
                eis.skip(readSkip[1]);
                // Copies from the reference the bytes that skip passed over, so out mirrors whole;
                // at + readSkip[0] is where the skipped range starts when the read returned the
                // full count.
                out.write(whole, at + readSkip[0], readSkip[1]);
                at += readSkip[0] + readSkip[1];
            }
            IOUtils.copy(eis, out);
        }
        // The spliced stream must decrypt to the original file.
        java.nio.file.Files.write(encryptedFile.toPath(), out.toByteArray());
        crypto.decrypt(encryptedFile, decryptedFile);
        assertTrue(FileCompare.isEqual(file, decryptedFile));
    }
	
	@After 
	public void teardown(){
		encryptedFile.delete();
        decryptedFile.delete(); 		
	}
}
