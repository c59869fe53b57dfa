package com.vallenex.android.utils;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * General purpose utilities for streams manipulation and files saving.
 * 
 * 
 */
public final class IOUtils {
	private static final int BUFFER_SIZE = 4096;

	private IOUtils() {

	}

	/**
	 * Saves the result of the http interaction to a given file name.
	 * 
	 * @param rawFileResult
	 *            The binary result to be saved.
	 * @param context
	 *            The bag of resources used to save the result.
	 * @param fileName
	 *            The name under which the binary should be stored.
	 * @throws IOException
	 */
	public static void save(Communicator.HttpResponse rawFileResult, Context context, String fileName) throws IOException {
		final OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		// If sink throws, output is never closed. The caller sees only the IOException.
		sink(rawFileResult, output);
		output.close();
	}

	public static void save(CharSequence rawFileResult, Context context, String fileName) throws IOException {
		final OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		// The text is always written as UTF-8, whatever the platform default charset is.
		final OutputStreamWriter writer = new OutputStreamWriter(output, "utf-8");
		writer.append(rawFileResult);
		writer.close();
	}

	public static void save(InputStream input, Context context, String fileName) throws IOException {
		final OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		sink(input, output);
		output.close();
	}

	public static long sink(Communicator.HttpResponse rawFileResult, OutputStream output) throws IOException {
		final InputStream input = rawFileResult.stream;
		try {
			final long read = sink(input, output);
			// The stream is closed on success and again in finally. A second close is harmless and
			// any error it throws is swallowed.
			input.close();
			return read;
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (final Throwable t) {
				}
			}
		}
	}

	/**
	 * Sends as many bytes as possible from another stream into this one until
	 * there is no more input available in the given stream.
	 * 
	 * @param in
	 *            The input stream to read data from.
	 * @param out
	 *            The output stream to write data to.
	 * @returns The byte amount read.
	 * 
	 * @throws IOException
	 */
	public static long sink(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		// read may return 0 without signalling the end, so only -1 stops the loop. The total is a
		// long so counts over 2 GB do not overflow.
		int read = in.read(buffer);
		long literal = 0;
		while (read != -1) {
			literal += read;
			out.write(buffer, 0, read);
			read = in.read(buffer);
		}
		return literal;
	}

	/**
	 * Sends as many bytes as possible from another stream into the single byte
	 * array stream until there is no more input available in the given stream so
	 * we can create a {@link ByteArrayInputStream}
	 * 
	 * @param rawFileResult
	 *            The result containing the data from the http server.
	 * @throws IOException
	 */
	public static ByteArrayInputStream sink(Communicator.HttpResponse rawFileResult) throws IOException {
		// The starting capacity of 8192 bytes only sizes the first allocation; the buffer grows as
		// needed.
		final ByteArrayOutputStream output = new ByteArrayOutputStream(2 * BUFFER_SIZE);
		sink(rawFileResult, output);
		return new ByteArrayInputStream(output.toByteArray());
	}

	/**
	 * Sends as many chars as possible from another stream into this one until
	 * there is no more input available in the given stream.
	 * 
	 * @param in
	 *            The input char stream to read data from.
	 * @param out
	 *            The output char stream to write data to.
	 * @returns The char amount read.
	 * 
	 * @throws IOException
	 */
	public static long sink(Reader in, Writer out) throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		int read = in.read(buffer);
		long literal = 0;
		while (read != -1) {
			literal += read;
			out.write(buffer, 0, read);
			read = in.read(buffer);
		}
		return literal;
	}

	public static byte[] toByteArray(InputStream input) throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The input is closed only after a successful copy; an exception leaves it open.
		IOUtils.sink(input, output);
		input.close();
		return output.toByteArray();
	}

	public static String toString(InputStream input, String charsetEncoding) throws IOException {
		// All decoded text is held in memory, sized from 4096 chars and grown as needed.
		final CharArrayWriter output = new CharArrayWriter(BUFFER_SIZE);
		sink(new InputStreamReader(input, charsetEncoding), output);
		output.flush();
		input.close();
		return output.toString();
	}

	public static boolean saveJSONtoFile(JSONObject j, File dir, String fileName) {
		final File file = new File(dir, fileName);
		return saveJSONtoFile(j, file);
	}

	public static boolean saveJSONtoFile(JSONObject j, File file) {

		Writer out = null;
		try {
			// FileWriter uses the platform default charset and replaces any existing file.
			out = new BufferedWriter(new FileWriter(file));
			out.write(j.toString());
			out.flush();
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return false;
	}

	public static String loadTextFile(File dir, String fileName) {
		final StringBuffer fileData = new StringBuffer();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(new File(dir, fileName)));
			String readData = null;
			while ((readData = reader.readLine()) != null) {
				// readLine drops the original line endings, so every line, including the last,
				// ends with a single newline here. An empty file gives an empty string, and an I/O
				// failure gives null.
				fileData.append(readData).append("\n");
			}
			return fileData.toString();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static boolean downloadUrl(String url, File targetDir, String targetFileName) {
		BufferedInputStream is = null;
		FileOutputStream fos = null;
		try {
			URL myFileUrl;
			myFileUrl = new URL(url);

			is = new BufferedInputStream(myFileUrl.openStream());

			File targetFile = new File(targetDir, targetFileName);
			fos = new FileOutputStream(targetFile);

			int BUFF_SIZE = 1024 * 64;

			byte[] buf = new byte[BUFF_SIZE];
			int read = -1;

			// Copies in 64 KiB chunks straight to the target file. A failure midway leaves a
			// partial file on disk while the method returns false.
			while ((read = is.read(buf, 0, BUFF_SIZE)) != -1) {
				fos.write(buf, 0, read);
			}
			fos.flush();
			return (targetFile.exists()) ? true : false;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}

			}

		}

		return false;
	}
}
