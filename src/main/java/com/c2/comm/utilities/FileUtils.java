/*
 * Copies the content behind a Uri into a named file in the app cache directory and returns that
 * file. Any exception passes to the caller, and try-with-resources closes every stream.
 */
package com.c2.comm.utilities;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils
{
	public static File copyFile(Context context, String destFilename, Uri src) throws Exception
	{
		try (ParcelFileDescriptor parcelFileDescriptor =
				context.getContentResolver().openFileDescriptor(src, "r", null);
			 FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor()))
		{
			File dest = new File(context.getCacheDir(),  destFilename);

			try (FileOutputStream fos = new FileOutputStream(dest))
			{
				byte[] buffer = new byte[1024];
				int len1 = 0;
				// Copies in 1 KB chunks and writes only len1 bytes, so a short final chunk is not
				// padded. FileOutputStream replaces any existing file with the same name.
				while ((len1 = fis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len1);
				}
			}

			return dest;
		}
	}
}
