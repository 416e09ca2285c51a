/*
 * Stores a private and a public key as PEM text in two app-private files and reads them back,
 * either by file name in app storage or from any File. Every read goes through
 * readFromInputStream, which rebuilds the text line by line. I/O failures are logged rather than
 * thrown.
 */
package unique.packagename.settings.cert;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class DtlsKeyStore {
	private static final String KEY_PRIVATE_PEM = "private_pem.data";
	private static final String KEY_PUBLIC_PEM = "public_pem.data";

	/**
	 * MODE_PRIVATE replaces any earlier content of the file. A failed write is only logged, so the
	 * caller cannot tell that it happened.
	 */
	private void writeToFile(Context context, String data, String fileName) {
		try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			Log.e("File write failed: ", e);
		}
	}

	/**
	 * Returns null when the file does not exist, unlike the Context overload, which returns an
	 * empty string.
	 */
	public String readFromFile(File file) {
		String ret = null;

		try {
			InputStream inputStream = new FileInputStream(file);

			ret = readFromInputStream(inputStream);
		}
		catch (FileNotFoundException e) {
			Log.v("Dtls file not found " + file.getAbsolutePath());
		}
		return ret;
	}

	public String readFromFile(Context context, String fileName) {
		String ret = "";

		try {
			InputStream inputStream = context.openFileInput(fileName);

			ret = readFromInputStream(inputStream);
		}
		catch (FileNotFoundException e) {
			Log.v("Dtls file not found " + fileName);
		}

		return ret;
	}

	public String readFromInputStream(InputStream inputStream) {
		String ret = "";

		if (inputStream != null) {
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// Each line gets a "\n" appended, so line endings become "\n" and a trailing one
				// is always added: "a\r\nb" comes back as "a\nb\n".
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString).append("\n");
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
			catch (FileNotFoundException e) {
				Log.v("Dtls file not found ");
			}
			catch (IOException e) {
				Log.e("Can not read file: " + e.toString());
			}
			finally {
				try {
					inputStream.close();
				}
				catch (IOException e) {
					Log.e("Can not close file: " + e.toString());
				}
			}
		}

		return ret;
	}

	public String readPrivateKey(Context context) {
		return readFromFile(context, KEY_PRIVATE_PEM);
	}

	public String readPublicKey(Context context) {
		return readFromFile(context, KEY_PUBLIC_PEM);
	}

	/**
	 * The two writes are independent: if the first fails, the second still runs.
	 */
	public void storeKeys(Context context, String privateStr, String publicStr) {
		writeToFile(context, privateStr, KEY_PRIVATE_PEM);
		writeToFile(context, publicStr, KEY_PUBLIC_PEM);
	}
}
