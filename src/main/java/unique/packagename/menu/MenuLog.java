/*
 * Copies the current logcat buffer into a text file at the root of external storage. It runs
 * logcat, reads the whole output into memory, then writes it to a fixed file name, replacing any
 * earlier export. Any IOException from starting logcat, creating the file or closing streams ends
 * the action without telling the caller.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import unique.packagename.R;

/**
 * Dummy fragment to indicate about the "Logs" slice
 * 
 */
public class MenuLog implements IMenuFragment {

	@Override
	public void performAction(FragmentActivity activity) {
		try {
			// The -d flag makes logcat print the existing buffer and exit instead of streaming,
			// which lets the read loop below reach end of stream.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
			new InputStreamReader(process.getInputStream()));

			StringBuilder log=new StringBuilder();
			String line;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line).append('\n');
				}
			} finally {
				bufferedReader.close();
				process.destroy();
			}

			File sd = Environment.getExternalStorageDirectory();
			String logFileName = "com.example.voipapp.log";
			File logFile = new File(sd, logFileName);
			OutputStream output = null;
			if(!logFile.exists())
				logFile.createNewFile();
			try
			{
				// Opened without append, so each export truncates the file and rewrites it.
				output = new FileOutputStream(logFile);
				// getBytes() with no argument encodes the text in the platform default charset.
				output.write(log.toString().getBytes());
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				if(output!=null)
					output.close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public int getIconId() {
		return R.drawable.ic_bug;
	}

	@Override
	public String getTitle(Resources resources) {
		return "Export Logs";
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
}
