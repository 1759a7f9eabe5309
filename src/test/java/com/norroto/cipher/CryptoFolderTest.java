/*
 * Encrypts and then decrypts a small folder tree in place. The tree has an index.html at its root
 * and a PDF of random bytes in a subfolder. After encrypting, each file must be reported as
 * encrypted and neither folder may gain entries. After decrypting, both files must match their
 * original bytes exactly.
 */
package com.norroto.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.ixvebex.cryptoapi.Crypto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/** Crypto on a unit's folder tree, in place, as DownloadQueue encrypts a downloaded unit (the first commit's tests cover the streams). */
public class CryptoFolderTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so runs do not share
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptsAndDecryptsEveryFileOfATreeInPlace() throws Exception {
        File unit = tmp.newFolder("unit");
        File index = new File(unit, "index.html");
        // The subfolder makes encryption walk more than one level of the tree.
        File pdf = new File(unit, "3/page.pdf");
        pdf.getParentFile().mkdirs();
        byte[] page = "<html><body>Contos da Beira do Rio</body></html>".getBytes(StandardCharsets.UTF_8);
        byte[] pdfBytes = new byte[2500];
        // The fixed seed 7 gives the same 2500 non-text bytes on every run.
        new Random(7).nextBytes(pdfBytes);
        Files.write(index.toPath(), page);
        Files.write(pdf.toPath(), pdfBytes);

        Crypto crypto = new Crypto();
        crypto.encryptFolder(unit);
        assertTrue(crypto.isEncrypted(index));
        assertTrue(crypto.isEncrypted(pdf));
        // The root holds index.html and folder "3", so two entries show the files were encrypted
        // in place, with no copies written beside them.
        assertEquals(2, unit.list().length);
        assertEquals(1, pdf.getParentFile().list().length);

        crypto.decryptFolder(unit);
        assertFalse(crypto.isEncrypted(index));
        // Byte-for-byte equality shows the round trip neither loses nor adds bytes.
        assertArrayEquals(page, Files.readAllBytes(index.toPath()));
        assertArrayEquals(pdfBytes, Files.readAllBytes(pdf.toPath()));
    }
}
