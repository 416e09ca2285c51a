/*
 * Static file helpers: one writes a set of files into a zip archive, the other prefixes a path
 * with the file scheme.
 */
package unique.packagename.util;

import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {


	static final int BUFFER = 2048;

	/**
	 * Each file is stored under its absolute path as the entry name and copied in 2048-byte
	 * chunks. Any exception is only logged, so callers cannot tell whether the archive was
	 * completed.
	 */
	public static void zipfiles(Set<File> fileList, String destZipFile) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(destZipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			try {
			byte data[] = new byte[BUFFER];

			for (File file : fileList) {
				Log.d(String.format("FileUtils Zipping file: %s into: %s", file.getAbsoluteFile(), destZipFile));

				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER);
				try {

				ZipEntry entry = new ZipEntry(file.getAbsolutePath());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				} finally {
					// Closing each input inside the loop keeps at most one source file open at a
					// time.
					origin.close();
				}
			}
			} finally {
				out.close();
			}

			Log.d("FileUtils Zipping finished");
		} catch (Exception e) {
			Log.e("FileUtils exception during zipping files", e);
		}
	}

	public static String fixImagePath(String path){
		if (!path.startsWith("file://")){
			path = "file://" + path;
		}
		return path;
	}
}
