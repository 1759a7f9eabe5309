/*
 * Tests DecryptInputStream against a file that Crypto.encrypt creates fresh before each test. The
 * tests cover buffered reads, single-byte reads, a skip from the start, skips between reads, and
 * reads past the recorded length. Each result is compared with the plain sample file, either whole
 * or by byte range.
 */
package br.com.ixvebex.cryptoapi;

import br.com.ixvebex.test.util.FileCompare;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestDecryptInputStream {
    private Crypto crypto;
    File file = new File("data/sample.mp4");
    File encryptedFile = new File("out.cipher");
    File decryptedFile = new File("out.decipher");
    
	@Before
	public void setUp() throws Exception {
		crypto = new Crypto("0A0B0C0D0E0F", new File("data/sampleApplicationKey.dat"));
        
        try {
            crypto.encrypt(file,encryptedFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fail(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
	}

    @Test
    public void testReadBuffer() {        
        try {
            InputStream dis = new DecryptInputStream(new FileInputStream(encryptedFile), crypto);
            
            // 0xBD9 (3033) is not a multiple of 8, so successive reads end partway through an
            // 8-byte cipher block.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(decryptedFile), 0xBD9);
            byte[] buf = new byte[0xBD9];
            
            int r = 0;
            // The loop continues while read returns a positive count, so both 0 and -1 end it.
            while((r=dis.read(buf, 0, 0xBD9)) >0){
                bos.write(buf, 0, r);
            }
            
            dis.close();
            bos.close();
            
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
            InputStream dis = new DecryptInputStream(new FileInputStream(encryptedFile), crypto);
            
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(decryptedFile), 1024);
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

        assertEquals(file.length(), decryptedFile.length());
        assertTrue(FileCompare.isEqual(file,decryptedFile));
    }
    
    @Test
    public void testSkip() {        
        try {
            InputStream fis = new FileInputStream(file);
            InputStream dis = new DecryptInputStream(new FileInputStream(encryptedFile), crypto);
            
            // Both streams skip the same 397 plaintext bytes, so their remainders must match byte
            // for byte; 397 is not a multiple of 8.
            fis.skip(397);
            dis.skip(397);
            
            assertTrue(FileCompare.inputStreamEquals(fis, dis));
                        
            fis.close();
            dis.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            fail(e.getMessage());
        }
    }

    @Test
    public void testSkipAfterRead() throws Exception {
        byte[] plain = java.nio.file.Files.readAllBytes(file.toPath());
        byte[] buf = new byte[50];
        try (InputStream dis = new DecryptInputStream(new FileInputStream(encryptedFile), crypto)) {
            // Leaves the position at 50; each loop pass then skips and reads 50 bytes.
            dis.read(buf, 0, 50);
            // within the loaded block, across one block boundary, across two
            for (int[] skipPos : new int[][] { {100, 150}, {1000, 1200}, {2048, 3298} }) {
                // Position trace: 50 + 100 lands at 150 and the read ends at 200; 200 + 1000 lands
                // at 1200 and the read ends at 1250; 1250 + 2048 lands at 3298, matching the
                // expected offsets in the second column.
                dis.skip(skipPos[0]);
                assertEquals(50, dis.read(buf, 0, 50));
                assertArrayEquals(java.util.Arrays.copyOfRange(plain, skipPos[1], skipPos[1] + 50), buf);
            }
        }
    }

    @Test
    public void testReadPastLength() throws Exception {
        try (InputStream dis = new DecryptInputStream(new FileInputStream(encryptedFile), crypto)) {
            // After a skip of two bytes past the plaintext length, both the array read and the
            // single-byte read must report end of stream with -1.
            dis.skip(file.length() + 2);
            assertEquals(-1, dis.read(new byte[10]));
            assertEquals(-1, dis.read());
        }
    }
	
	/**
	 * Nothing to clean up here; out.cipher and out.decipher remain on disk after these tests.
	 */
	@After 
	public void teardown(){
	}
}
