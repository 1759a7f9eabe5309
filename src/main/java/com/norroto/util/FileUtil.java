/*
 * Static file helpers: measuring free space, deleting recursively, zipping a folder tree, reading
 * text and detecting MIME types. mimeType first tries name suffixes. If none match, it reads the
 * first 16 bytes and compares them with known signatures, decrypting first when the crypto library
 * reports the file as encrypted. readFileToString makes the same encrypted-or-plain choice.
 */
package com.norroto.util;

import android.os.StatFs;

import br.com.ixvebex.cryptoapi.Crypto;
import br.com.ixvebex.cryptoapi.DecryptInputStream;

import com.norroto.NorrotoContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileUtil {
	
	public static final String MIME_TYPE_CSS = "text/css"; 
	public static final String MIME_TYPE_JS = "application/javascript"; 
	public static final String MIME_TYPE_HTML = "text/html"; 
	public static final String MIME_TYPE_SVG = "image/svg+xml";
	public static final String MIME_TYPE_MP4 = "video/mp4";
	public static final String MIME_TYPE_PNG = "image/png";
	public static final String MIME_TYPE_PDF = "application/pdf";
	public static final String MIME_TYPE_JPG = "image/jpeg";
	public static final String MIME_TYPE_GENERIC = "application/octet-stream";
	
	public static long getAvailableDiskSpace() {
		StatFs stat = new StatFs(NorrotoContext.getFileFolder(false, true));
		// The cast applies to the block count before multiplying, so the product is computed in
		// long. For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is beyond
		// int range.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
	
	/**
	 * Depth-first: children are removed before their directory, because a non-empty directory
	 * cannot be deleted. A missing path does nothing, and delete results are ignored.
	 */
	public static void deleteFolder(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				for (final File entry : file.listFiles())
					deleteFolder(entry);
				file.delete();
			} else {
				file.delete();
			}
		}
	}

    /**
     * Returns true only for an existing non-directory of length zero whose delete succeeded; in
     * every other case it returns false and leaves the file alone.
     */
    public static boolean deleteEmptyFile(File file) {
        if (!file.isDirectory() && file.exists() && file.length() == 0) {
        	return file.delete();
        }
        return false;
    }

	/**
	 * Suffix checks ignore case and look only at the end of the name, so "a.SVG" returns the SVG
	 * type without reading any bytes. Returns an empty string when nothing matches or reading
	 * throws.
	 */
	public static String mimeType(File file) {

		if (file.getName().toLowerCase().endsWith("svg"))
			return MIME_TYPE_SVG;

		if (file.getName().toLowerCase().endsWith("html"))
			return MIME_TYPE_HTML;

		if (file.getName().toLowerCase().endsWith("js"))
			return MIME_TYPE_JS;

		if (file.getName().toLowerCase().endsWith("css"))
			return MIME_TYPE_CSS;

		// The buffer starts zeroed, so a file shorter than 16 bytes leaves trailing zeros that the
		// signature checks then compare against.
		byte[] data = new byte[16];
		try {

			Crypto crypto = new Crypto();
			try (InputStream tempStream = new FileInputStream(file)) {
				// Encrypted files are decrypted before sniffing so the magic bytes are read from the
				// plain content; the stream over the file holds nothing else to close.
				InputStream stream = crypto.isEncrypted(file) ? new DecryptInputStream(tempStream, crypto) : new BufferedInputStream(tempStream);

				stream.read(data, 0, 16);
			}

			// Byte 3 is not checked here; only the three leading zeros and the four bytes at
			// offsets 4 to 7 must match.
			if (data[0] == 0 && data[1] == 0 && data[2] == 0
					&& data[4] == 0x66 && data[5] == 0x74
					&& data[6] == 0x79 && data[7] == 0x70)
				return MIME_TYPE_MP4;


			// Values above 0x7F are cast to byte because Java bytes are signed; comparing against
			// the int 0x89 would never match.
			if (data[0] == ((byte) 0x89) && data[1] == ((byte) 0x50)
					&& data[2] == ((byte) 0x4E) && data[3] == ((byte) 0x47)
					&& data[4] == ((byte) 0x0D) && data[5] == ((byte) 0x0A)
					&& data[6] == ((byte) 0x1A) && data[7] == ((byte) 0x0A))
				return MIME_TYPE_PNG;

			if (data[0] == 0x25 && data[1] == 0x50 && data[2] == 0x44
					&& data[3] == 0x46)
				return MIME_TYPE_PDF;

			if (data[0] == ((byte) 0xFF) && data[1] == ((byte) 0xD8) && data[2] == ((byte) 0xFF))
				return MIME_TYPE_JPG;

		} catch (Exception e) {
			// Ignoring error intentionally
		}
		return "";
	}

	/**
	 * Unlike mimeType, this is case-sensitive, works on a path string without opening the file,
	 * and falls back to the generic type instead of an empty string.
	 */
	public static String mimeTypeByExtension(String path) {
		if (path.endsWith("css"))
			return MIME_TYPE_CSS;
		if (path.endsWith("js"))
			return MIME_TYPE_JS;
		if (path.endsWith("html"))
			return MIME_TYPE_HTML;
		if (path.endsWith("svg"))
			return MIME_TYPE_SVG;
		return MIME_TYPE_GENERIC;
	}

	/**
	 * folderName is the entry prefix: empty at the root and ending in "/" below it, so file b.txt
	 * inside subfolder a becomes entry "a/b.txt". Each directory also gets its own "name/" entry.
	 * A file that fails to read is printed and the walk continues with the next one.
	 */
	private static void addDirectory(String folderName, ZipOutputStream zipFile, File folderToZip) throws IOException {
		File[] files = folderToZip.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				zipFile.putNextEntry(new ZipEntry(folderName + files[i].getName() + "/"));
				addDirectory(folderName + files[i].getName() + "/", zipFile, files[i]);
				continue;
			}
			try (FileInputStream in = new FileInputStream(files[i])) {
				byte[] buf = new byte[1024];
				int len;
				zipFile.putNextEntry(new ZipEntry(folderName + files[i].getName()));
				while ((len = in.read(buf)) > 0) {
					zipFile.write(buf, 0, len);
				}
				zipFile.closeEntry();
			} catch (IOException ioe) {
				System.out.println("IOException :" + ioe);
			}
		}
	}

	/**
	 * Entries are relative to folderToZip, which gets no entry of its own. Closing both streams on
	 * exit finishes the archive; errors are printed and then rethrown.
	 */
	public static void zip(File folderToZip, File zipFileName) throws IOException {
		try (FileOutputStream fileWriter = new FileOutputStream(zipFileName);
				ZipOutputStream zipFile = new ZipOutputStream(fileWriter)) {
			addDirectory("", zipFile, folderToZip);
		} catch (IOException ioe) {
			System.out.println("IOException :" + ioe);
			throw ioe;
		}
	}

	/**
	 * Uses the same isEncrypted test as mimeType to choose between a decrypting read and a plain
	 * read.
	 */
	public static String readFileToString(File file) throws IOException {
		Crypto crypto = new Crypto();
		if (crypto.isEncrypted(file)) {
			try (InputStream dis = new DecryptInputStream(new FileInputStream(file), crypto)) {
				return IOUtils.toString(dis);
			}
		} else {
			return FileUtils.readFileToString(file);
		}
	}

}
