/*
 * Copies a named SQLite database file from the app's data directory to the root of external
 * storage. dump builds the source path under Environment.getDataDirectory(), and does nothing more
 * when external storage is not writable. Otherwise it creates the target if needed and copies the
 * bytes through FileChannel.transferFrom when the source exists. Any exception is logged and
 * swallowed, and a finish message is logged in every case.
 */
package unique.packagename.util;

import android.os.Environment;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * Database export (backup) utility.
 *
 */
public final class DbExporter {
    private static final String DUMP_FILE_EXTENSION = ".sqlite";
    private static final String OUTPUT_FILE_DATE_FORMAT = "yyyy.MM.dd_hh.mm.ss";
    /**
     * Initial capacity only; the StringBuffer grows if the path is longer.
     */
    private static final int STRINGBUFFER_SIZE = 100;

    private DbExporter() {
    }

    /**
     * Copies the given application database to external storage.
     */
    public static void dump(final String db) {
        try {
            Date nowDate = new Date(System.currentTimeMillis());

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Joined under the data directory by new File(data, ...) below; the copy goes to
            // external storage under the same name, db.
            String currentDBPath = "/data/com.norvilia.yungo/databases/" + db;
            Log.d("Exporting database: " + currentDBPath + " to: " + sd.toString() + "/" + db);
            // When storage is not writable, nothing is copied and only the debug lines appear.
            if (sd.canWrite()) {
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, db);

                // The target is created before the source is checked, so a missing source leaves
                // an empty file behind.
                if (!backupDB.exists()) {
                    backupDB.createNewFile();
                }

                if (currentDB.exists()) {
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        src = new FileInputStream(currentDB).getChannel();
                        dst = new FileOutputStream(backupDB).getChannel();
                        // A single call copies src.size() bytes into the target starting at
                        // position 0; FileOutputStream has already truncated any earlier copy.
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        // Closing in finally releases both channels even when the transfer throws.
                        if (src != null) {
                            src.close();
                        }
                        if (dst != null) {
                            dst.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, from missing permission to I/O errors, ends here and is only logged,
            // so callers get no signal.
            Log.e(e);
        } finally {
            Log.d("Exporting database finished!");
        }
    }

    /**
     * Builds the external storage path, a timestamp in OUTPUT_FILE_DATE_FORMAT, a dot, db, and
     * ".sqlite". English symbols keep the timestamp the same in every locale.
     */
    private static String generateFileName(Date date, String db) {
        final SafeSimpleDateFormat df = new SafeSimpleDateFormat(OUTPUT_FILE_DATE_FORMAT);
        final DateFormatSymbols enFormatSymbols = new DateFormatSymbols(Locale.ENGLISH);
        df.setDateFormatSymbols(enFormatSymbols);
        final Date currDate = new Date(System.currentTimeMillis());

        final StringBuffer buffer = new StringBuffer(STRINGBUFFER_SIZE);
        buffer.append(Environment.getExternalStorageDirectory() + "/");
        buffer.append(df.format(currDate));
        buffer.append(".").append(db).append(DUMP_FILE_EXTENSION);
        return buffer.toString();
    }
}
