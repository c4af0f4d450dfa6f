/*
 * Extracts each entry of a zip stream into the directory given by TSFileSystem.getAppDir. Each
 * entry is written to "<name>.temp" and then renamed to its final name. Entries whose canonical
 * path falls outside that directory are skipped.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TSZipToData {
	
	final static String ERR_TAG = "TSPINYIN";
	
	Context context;
	
	InputStream mSrcInputStream;

	public TSZipToData(Context context, InputStream in) {
		super();
		this.context = context;
		mSrcInputStream = in;
	}

	public void upZip() throws Exception
	{
		File zipFolder = new File(TSFileSystem.getAppDir(context));

		ZipInputStream zis = new ZipInputStream(mSrcInputStream);

		ZipEntry ze = null;

		while( (ze = zis.getNextEntry()) != null )
		{
			String filename = zipFolder.getAbsolutePath() + File.separator + ze.getName();

			// skip entries that would be extracted outside the app directory
			if (!new File(filename).getCanonicalPath().startsWith(zipFolder.getCanonicalPath() + File.separator)) {
				zis.closeEntry();
				continue;
			}

			// If the write fails, only the .temp file holds the partial data; the final name is
			// set only after the whole entry is copied.
			String tmpfilename = filename + ".temp";

			TSFileSystem.readyToWrite(context, tmpfilename);

			FileOutputStream fos = new FileOutputStream(tmpfilename);

			try {
				int len;
				byte[] buffer = new byte[1024];

				while ((len = zis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}

				// closeEntry runs only after the full copy; the finally block closes the output
				// file even when a read or write throws.
				zis.closeEntry();
			} finally {
				fos.close();
			}

			File tmpfile = new File(filename);

			File src = new File(tmpfilename);

			src.renameTo(tmpfile);
		}
	}
}
