/*
 * Static helpers for the app's files: bitmap and text reads and writes in internal storage and in
 * an external cache directory, free-space queries, and a mount-state check whose results go into
 * PrefsStore. writeInternalBitmap and saveCachedBitmap compress to JPEG at quality 85 and pass the
 * bytes through xorBytes before writing. The two load methods run xorBytes again on the bytes read
 * back, which restores them because XOR with the same values undoes itself. The public static
 * counters total the calls and milliseconds of loads and writes. saveExternalBitmap writes plain
 * JPEG into a named folder on external storage, outside the XOR scheme.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class StorageHelper {

	/**
	 * Running totals updated by the load and write methods; a time divided by its count gives the
	 * mean milliseconds per call. The load counts are doubles, so 300 ms over 4.0 loads gives 75.0
	 * without a cast.
	 */
	public static double internalLoadCount = 0.0;
	public static long internalLoadTime = 0;
	public static double externalLoadCount = 0.0;
	public static long externalLoadTime = 0;
	public static long internalWriteTime = 0;
	public static int internalWriteCount = 0;
	public static long externalWriteTime = 0;
	public static int externalWriteCount = 0;

	@SuppressWarnings("deprecation")
	public static float getExternalAvailableMb() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return (availableBlocks * blockSize) / ((float) 1024 * (float) 1024);
	}

	/**
	 * Reads a file from the external cache directory, undoes the XOR and decodes with the given
	 * sample size; a sample size of 2 halves each dimension. The timing counters are updated
	 * whether or not decoding succeeds.
	 */
	public static Bitmap loadExternalBitmap(final Context ctx,
			final String filename, int inSampleSize) {

		final long then = System.currentTimeMillis();

		File appDir = getExternalCacheDirectory(ctx);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = inSampleSize;

		final File thisFile = new File(appDir, filename);

		// the decode length is the file length taken before reading
		final int length = (int) thisFile.length();
		byte[] content = new byte[1];

		try {

			content = readAllBytes(new FileInputStream(thisFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Reverses the XOR that saveCachedBitmap applies to files in this same directory.
		xorBytes(content);

		Bitmap b = BitmapFactory.decodeByteArray(content, 0, length,
				opt);

		// A null bitmap is logged with its path and length and still returned, so callers must
		// check for null.
		if (b == null)
			Log.v("wtf", "external is null " + filename + "  "
					+ thisFile.getAbsolutePath() + "  len:" + thisFile.length());

		final long elapsedMs = System.currentTimeMillis() - then;
		externalLoadCount++;
		externalLoadTime += (elapsedMs);
		return b;
	}

	/**
	 * Returns null without touching the counters when the file is absent. Otherwise it reads
	 * through openFileInput, undoes the XOR and decodes with the caller's options.
	 */
	public static Bitmap loadInternalBitmap(final Context ctx,
			final String filename, BitmapFactory.Options opt) {
		final long then = System.currentTimeMillis();
		final File thisFile = new File(ctx.getFilesDir(), filename);

		if (!thisFile.exists()) { // this will return true if file has no
									// contents.
			Log.v("wtf", "file NOT exists:" + filename);
			return null;
		}
		// the decode length is the file length taken before reading
		final int length = (int) thisFile.length();
		byte[] content = new byte[1];

		try {
			content = readAllBytes(ctx.openFileInput(filename));
			// Inside the try, so the XOR runs only when the file was actually opened and read.
			xorBytes(content);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		Bitmap b = BitmapFactory.decodeByteArray(content, 0, length,
				opt);

		if (b == null)
			Log.v("wtf", "internal is null " + filename + "  "
					+ thisFile.getAbsolutePath() + "  len:" + thisFile.length());
		final long elapsedMs = System.currentTimeMillis() - then;
		internalLoadCount++;
		internalLoadTime += (elapsedMs);
		return b;
	}

	/**
	 * Uses the platform's external cache directory when AppHelper.getSdkVersion() is at least 800;
	 * otherwise it builds external storage/package name/cache by hand. A null result is reported
	 * to Analytics and still returned, so saveCachedBitmap, externalFileExists and
	 * deleteExternalFile check for it.
	 */
	public static File getExternalCacheDirectory(Context context) {
		File sdCardPath = null;

		if (AppHelper.getSdkVersion() >= 800)
			sdCardPath = context.getExternalCacheDir();
		else {
			final String CACHE_DIR = "cache";
			String packageName = context.getApplicationInfo().packageName;
			File externalDir = Environment.getExternalStorageDirectory();
			File dataDir = new File(externalDir, packageName);
			sdCardPath = new File(dataDir, CACHE_DIR);
		}

		if (sdCardPath == null) {
			Analytics.sendEvent(context, "error returning null sdCardPath");
		}

		return sdCardPath;
	}

	/**
	 * Writes contents to an internal text file.
	 */
	public static void writeInternalText(final Context ctx,
			final String contents, final String file_name) {
		// Overwrites the file (MODE_PRIVATE, no append) with the string's bytes in the platform
		// default charset, holding an exclusive channel lock during the write. A null string is
		// logged and nothing is opened.
		OutputStream os = null;
		FileLock lock = null;

		if (contents == null) {
			Log.e("wtf", "in util passed a null string to writeTextInternal   filename: "
					+ file_name);
			return;
		}

		try {
			os = ctx.openFileOutput(file_name, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			Log.e("wtf", "in util writeImageInternal 523 failed fnf exception "
					+ file_name);
			
			e1.printStackTrace();
		}

		if (os != null) {
			FileChannel channel = null;

			try {
				// The cast holds because openFileOutput is declared to return a FileOutputStream,
				// whose channel provides the lock.
				channel = ((FileOutputStream) os).getChannel();

				try {
					// If locking fails, lock stays null and the write still goes ahead unlocked.
					lock = channel.lock();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				try {
					os.write(contents.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}

				os.flush();
			} catch (IOException e) {
				Log.e("wtf", "in util writeTextInternal 512 failed io exception");

				e.printStackTrace();
			}

			try {
				// The lock is released while its channel is still open, before the stream is
				// closed below.
				if (lock != null)
					lock.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			if (os != null)
				os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * XORs in place with two constants that alternate by index: even positions use one and odd
	 * positions the other. Running it twice over the same array restores it. Both passes must
	 * cover the whole content from index 0, or the parity of positions would not line up.
	 */
	public static void xorBytes(final byte[] content) {
		for (int i = 0; i < content.length; i++) {
			if ((i % 2) == 0)
				content[i] ^= (byte) 0xb;
			else
				content[i] ^= (byte) 0xA7;
		}
	}

	public static void discardBitmap(Bitmap b) {
	}

	/**
	 * Compresses a bitmap and stores it in internal file storage. If it's
	 * passed a null bitmap, it will return false. Compression happens at 85%
	 * quality.
	 * 
	 * @param ctx
	 *            The application context at the time.
	 * @param bm
	 *            The bitmap to compress and store.
	 * @param file_name
	 *            The filename to use. It should be unique to the bitmap.
	 * @return Whether or not the save was successful.
	 */
	public static boolean writeInternalBitmap(final Context ctx,
			final Bitmap bm, final String file_name) {
		final long then = System.currentTimeMillis();
		if (bm == null) {
			Log.e("wtf", "in util passed a null bitmap to writeImageInternal   filename: "
					+ file_name);
			return false;
		}

		BufferedOutputStream bos = null;
		// The JPEG is built fully in memory so it can be XORed before any byte reaches the file.
		ByteArrayOutputStream bas = new ByteArrayOutputStream();

		bm.compress(Bitmap.CompressFormat.JPEG, 85, bas);
		byte[] content = bas.toByteArray();
		xorBytes(content);

		File filesDir = ctx.getFilesDir();
		File file = new File(filesDir, file_name);

		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// result starts true and any failing write, flush or close clears it. The counters below
		// are updated once the stream has opened, whatever the result.
		boolean result = true;
		try {
			bos.write(content);
		} catch (IOException e1) {
			e1.printStackTrace();
			result = false;
		}

		try {
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		try {
			bos.close();
		} catch (final IOException e) {
			e.printStackTrace();
			result = false;
		}

		final long elapsedMs = System.currentTimeMillis() - then;
		internalWriteTime += (elapsedMs);
		internalWriteCount++;

		return result;
	}

	public static boolean internalFileExists(Context ctx, String fname) {
		// Resolves the name in the app's private files directory, the same place openFileOutput
		// writes to.
		File file = ctx.getFileStreamPath(fname);
		return file.exists();
	}

	/**
	 * Same JPEG-then-XOR encoding as writeInternalBitmap, but into the external cache directory,
	 * which is created if missing. A null bitmap or a null directory returns false before anything
	 * is written or counted.
	 */
	public static boolean saveCachedBitmap(Context ctx, String filename,
			Bitmap bm) {
		final long then = System.currentTimeMillis();
		boolean result = false;

		if (bm == null) {
			return false;
		}

		File appDir = getExternalCacheDirectory(ctx);
		if(appDir == null)
			return false;
		appDir.mkdirs();
		final File thisFile = new File(appDir, filename);

		BufferedOutputStream output = null;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();

		bm.compress(Bitmap.CompressFormat.JPEG, 85, bas);
		byte[] content = bas.toByteArray();
		xorBytes(content);

		try {
			output = new BufferedOutputStream(
					new FileOutputStream(thisFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// True is returned only when every write step succeeded.
		result = true;
		try {
			output.write(content);
		} catch (IOException e1) {
			e1.printStackTrace();
			result = false;
		}

		try {
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		final long elapsedMs = System.currentTimeMillis() - then;
		externalWriteTime += (elapsedMs);
		externalWriteCount++;
		return result;
	}

	/**
	 * Maps the external storage state to flags: MEDIA_MOUNTED gives readable and writable,
	 * MEDIA_MOUNTED_READ_ONLY only readable, any other state neither. Returns true when a stored
	 * flag exists and differs from its new value; for example, stored readable true with a card
	 * now unmounted gives true. With no stored keys, as on a first run, it returns false.
	 */
	public static boolean updateStorageSettings(final PrefsStore prefs) {
		boolean sd_wasnt_mounted_but_now_it_is_or_vise_versa = false;

		final String storageState = Environment.getExternalStorageState();
		boolean storage_is_writeable = false, storage_is_readable = false;

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			// We can read and write the media
			storage_is_readable = storage_is_writeable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			// We can only read the media
			storage_is_readable = true;
			storage_is_writeable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			storage_is_readable = false;
			storage_is_writeable = false;
		}

		if (prefs.containsKey(AppHelper.sdCardReadableKey)
				&& prefs.getBoolean(AppHelper.sdCardReadableKey, false) != storage_is_readable)
			sd_wasnt_mounted_but_now_it_is_or_vise_versa = true;
		if (prefs.containsKey(AppHelper.sdCardWriteableKey)
				&& prefs.getBoolean(AppHelper.sdCardWriteableKey, false) != storage_is_writeable)
			sd_wasnt_mounted_but_now_it_is_or_vise_versa = true;

		final PrefsStore.PrefsEditor ed = prefs.edit();

		if (prefs.getBoolean(AppHelper.sdCardReadableKey, true)) {
			if (!storage_is_readable)
				Log.v("wtf", "sd card was not mounted, but now is");
		} else if (storage_is_readable) {
			Log.v("wtf", "sd card was mounted, but not anymore");
		}

		// The flags are committed first. Free space in MB for both stores is then stored under the
		// keys hasEnoughStorage reads.
		ed.putBoolean(AppHelper.sdCardReadableKey, storage_is_readable);
		ed.putBoolean(AppHelper.sdCardWriteableKey, storage_is_writeable);
		ed.commit();

		final float ext_space = getExternalAvailableMb();
		final float int_space = getInternalAvailableMb();
		ed.putFloat(AppHelper.freeExternalMegsKey, ext_space);
		ed.putFloat(AppHelper.freeInternalMegsKey, int_space);
		ed.commit();

		return sd_wasnt_mounted_but_now_it_is_or_vise_versa;
	}

	/**
	 * Reads until end of stream in 1 KB chunks; an IOException ends the loop and returns what was
	 * read so far. The stream is closed at the end.
	 */
	public static byte[] readAllBytes(final InputStream inputStream) {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		int read;
		try {
			while ((read = inputStream.read(buffer)) != -1)
				os.write(buffer, 0, read);
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return os.toByteArray();
	}

	@SuppressWarnings("deprecation")
	public static float getInternalAvailableMb() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return (availableBlocks * blockSize) / ((float) 1024 * (float) 1024);
	}

	/**
	 * A folder under the external storage root, named by the app_name_camel_case string resource.
	 */
	public static File getExternalAppDirectory(Context ctx) {
		File externalStorageDir = Environment.getExternalStorageDirectory();
		return new File(externalStorageDir, ctx.getResources().getString(R.string.app_name_camel_case));
	}

	/**
	 * Writes plain JPEG at quality 85 through a 64 KB buffer, without XOR, then recycles the
	 * bitmap, so the caller must not use it afterwards. Nothing is written, and the bitmap is not
	 * recycled, when the file cannot be opened or the bitmap is null.
	 */
	public static void saveExternalBitmap(Context ctx, String filename,
			Bitmap bitmap) {
		File appDir = getExternalAppDirectory(ctx);
		appDir.mkdirs();

		final File thisFile = new File(appDir, filename);

		BufferedOutputStream bos = null;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(thisFile),
					65536);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (bos != null && bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
			try {
				bos.flush();
			} catch (IOException e) {
				Log.e("wtf", "failed to write to external ioexception "
						+ filename);
				e.printStackTrace();
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			bitmap.recycle();
		}

		try {
			if (bos != null)
				bos.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends (MODE_APPEND) instead of overwriting, takes no lock and encodes with the writer's
	 * default charset. The file name comes before the contents here, the reverse of
	 * writeInternalText's parameter order.
	 */
	public static void writeInternalTextBuffered(final Context ctx,
			final String file_name, final String contents) {
		OutputStream os = null;
		try {
			os = ctx.openFileOutput(file_name, Context.MODE_PRIVATE
					| Context.MODE_APPEND);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		OutputStreamWriter osw;

		if (os != null) {
			osw = new OutputStreamWriter(os);

			try {
				osw.write(contents);
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				osw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks only in the external cache directory and gives false when that directory is null.
	 */
	public static boolean externalFileExists(Context ctx, String fname) {
		boolean result = false;
		final File appDir = getExternalCacheDirectory(ctx);

		if (appDir != null) {
			final File thisFile = new File(appDir, fname);
			result = thisFile.exists();
		}

		return result;
	}

	/**
	 * Reads the MB values saved by updateStorageSettings; for example, 50 external and 500
	 * internal against floors of 100 each gives true.
	 */
	public static boolean hasEnoughStorage(PrefsStore prefs) {
		float external_megs_free = prefs.getFloat(
				AppHelper.freeExternalMegsKey, 1000);
		float internal_megs_free = prefs.getFloat(
				AppHelper.freeInternalMegsKey, 1000);

		// Missing values default to 1000 MB. Storage is short only when both stores are under their
		// floors.
		return external_megs_free >= AppHelper.getMinFreeExternalMb()
				|| internal_megs_free >= AppHelper.getMinFreeInternalMb();
	}

	/**
	 * Deletes from the app's private files; any exception is logged with the name and swallowed.
	 */
	public static void deleteInternalFile(Context ctx, String filename) {
		try {
			ctx.deleteFile(filename);
		} catch (Exception e) {
			Log.v("wtf", " Util deleteInternalFile try / catch failed while deleting image from internal memory  "
					+ filename);
			e.printStackTrace();
		}
	}

	/**
	 * Returns quietly if the cache directory is null. mkdirs ensures the directory exists, and the
	 * boolean that delete returns is ignored.
	 */
	public static void deleteExternalFile(Context ctx, String fname) {
		File appDir = getExternalCacheDirectory(ctx);
		if (appDir == null)
			return;
		appDir.mkdirs();
		final File thisFile = new File(appDir, fname);

		try {
			thisFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Concatenates lines without separators and drops every line of length 0 or 1; for example,
	 * lines "ab", "x" and "cd" give "abcd". A missing file yields an empty string.
	 */
	public static String readInternalText(final Context ctx,
			final String  file_name) {
		BufferedReader br;
		InputStream is = null;
		try {
			is = ctx.openFileInput(file_name);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();

		if (is != null) {
			final InputStreamReader isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String read;

			try {
				while ((read = br.readLine()) != null) {
					if (read.length() > 1) {
						sb.append(read);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
