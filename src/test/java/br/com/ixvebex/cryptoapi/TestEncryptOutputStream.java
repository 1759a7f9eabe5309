/*
 * Tests EncryptOutputStream by writing the sample file through it, once in 3033-byte chunks and
 * once byte by byte. Each output is then decrypted with Crypto.decrypt and checked against the
 * source for length and content. The file length goes to the constructor so the header can record
 * it, and close must run before decrypting because it writes the final padded block. teardown
 * deletes both output files after each test.
 */
package br.com.ixvebex.cryptoapi;

import br.com.ixvebex.test.util.FileCompare;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestEncryptOutputStream {

    private Crypto crypto;
    File file = new File("data/sample.mp4");
    File encryptedFile = new File("out.cipher");
    File decryptedFile = new File("out.decipher");
    
    @Before
    public void setUp() throws Exception {
        crypto = new Crypto("0A0B0C0D0E0F", new File("data/sampleApplicationKey.dat")); 
    }

    @Test
    public void testWriteBuffer() {
        
        try {
            InputStream fis = new FileInputStream(file);
            EncryptOutputStream dos = new EncryptOutputStream(new FileOutputStream(encryptedFile),
                                                              crypto,
                                                              file.length());

            // 3033 is a multiple of neither 8 nor 1024, so each write spans several 1024-byte
            // buffer fills and usually ends mid-buffer.
            byte buf[] = new byte[0xBD9];
            int r=0;
            while( (r=fis.read(buf, 0, buf.length)) > 0 ){
                dos.write(buf, 0, r);
            }
            
            fis.close();
            dos.close();
            
            crypto.decrypt(encryptedFile, decryptedFile);
            
        } catch (Exception e) {
            e.printStackTrace();
            fail(e.getMessage());
        }

        assertEquals(file.length(), decryptedFile.length());
        assertTrue(FileCompare.isEqual(file,decryptedFile));
    }
	
    @Test
    public void testReadByte() {        
        try {
            InputStream dis = new FileInputStream(file);
            
            EncryptOutputStream bos = new EncryptOutputStream(new FileOutputStream(encryptedFile), 
                                                              crypto,
                                                              file.length());
            int r = 0;
            while((r=dis.read()) != -1){
                // Goes through write(int), which fills the buffer one byte at a time and enciphers
                // it at every 1024th byte.
                bos.write(r);
            }
            
            dis.close();
            // close enciphers whatever remains in the buffer before decrypt reads the file.
            bos.close();
            
            crypto.decrypt(encryptedFile, decryptedFile);
            
        } catch (Exception e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
        
        assertEquals(file.length(), decryptedFile.length());
        assertTrue(FileCompare.isEqual(file,decryptedFile));
    }	
	
	@After 
	public void teardown(){
        encryptedFile.delete();
        decryptedFile.delete();         
	}	
}
