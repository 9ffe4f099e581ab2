/*
 * Keeps a single, lazily loaded list of AvailableFirmwareInfo entries, stored as JSON in
 * app-private storage. The first call to list reads the stored file, matches each entry's md5
 * against the downloaded firmware files to set localFile, and drops entries whose file is gone;
 * later calls return the same instance. add replaces or appends an entry and rewrites the whole
 * file through save. getGson supplies one Gson instance with both custom adapters registered.
 */
package com.c2.comm.http;

import android.content.Context;

import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class AvailableFirmwareList {

	private static AvailableFirmwareList _list;
	private static Gson _gson;
	public final List<AvailableFirmwareInfo> list;
	
	private static final String FIRMWARE_LIST_FILE = "firmwareList";

	public static AvailableFirmwareList list(Context context)
	{
		if (_list == null)
		{
			try
			{
				Context applicationContext = context.getApplicationContext();

				// Checks every app file whose name contains the list name; save writes exactly
				// that name. If several files match, the last one read wins.
				for (String fileName : context.getApplicationContext().fileList()) {

					if (fileName.contains(FIRMWARE_LIST_FILE)) {
						FileInputStream inputStream = applicationContext.openFileInput(fileName);
						// The buffer is sized by available() and filled with a single read.
						byte[] buffer = new byte[inputStream.available()];
						if (inputStream.read(buffer) > 0) {
							String jsonList = new String(buffer);

							Type firmwareListType = new TypeToken<List<AvailableFirmwareInfo>>() {
							}.getType();
							List<AvailableFirmwareInfo> list = getGson().fromJson(jsonList, firmwareListType);

							_list = new AvailableFirmwareList(list);

							List<File> files = FirmwareDownloader.getFirmwareFiles(context);
							// An unreadable file maps to "", so positions in fileMd5s stay aligned
							// with files.
							List<String> fileMd5s = files.map(file -> {

								try {
									InputStream is = new FileInputStream(new File(file.toURI()));
									byte[] byteBuffer = new byte[is.available()];
									is.read(byteBuffer);
									is.close();
									return FirmwareDownloader.md5(byteBuffer);
								} catch (Exception ex) {
									return "";
								}
							});

							// Drop entries whose downloaded file is no longer present
							for (int i = _list.list.size() - 1; i >= 0; i--) {
								AvailableFirmwareInfo info = _list.list.get(i);

								if (info.md5 != null) {
									Integer index = fileMd5s.firstIndex(md5 -> md5.equals(info.md5));

									if (index != null) {
										info.localFile = files.get(index).toURI();
									} else {
										_list.list.remove(i);
									}
								}
							}

						}
					}

				}

				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			if (_list == null)
			{
				// Falls back to an empty list when no file matched or loading threw, so list never
				// returns null.
				_list = new AvailableFirmwareList(new List<AvailableFirmwareInfo>());
			}
		}
		
		return _list;
	}
	
	private AvailableFirmwareList(List<AvailableFirmwareInfo> list)
	{
		this.list = list;
	}
	
	public void add(Context context, AvailableFirmwareInfo info)
	{
		// Matches on the same image instance and an equal previousVersion, so at most one entry
		// exists per such pair added this way.
		Integer index = list.firstIndex(i -> (i.image == info.image && i.previousVersion.equals(info.previousVersion)));
		
		if (index != null)
		{
			list.set(index, info);
		}
		else
		{
			list.add(info);
		}
		
		save(context);
	}
	
	public void save(Context context)
	{
		try
		{
			// MODE_PRIVATE replaces the file's contents on each save.
			FileOutputStream outputStream = context.openFileOutput(FIRMWARE_LIST_FILE, Context.MODE_PRIVATE);
			outputStream.write(getGson().toJson(list).getBytes());
			outputStream.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static Gson getGson()
	{
		if (_gson == null)
		{
			GsonBuilder builder = new GsonBuilder();
			// One adapter handles reading and the other writing, both for AvailableFirmwareInfo.
			builder.registerTypeAdapter(AvailableFirmwareInfo.class, new AvailableFirmwareInfo.FirmwareInfoDeserializer());
			builder.registerTypeAdapter(AvailableFirmwareInfo.class, new AvailableFirmwareInfo.FirmwareInfoSerializer());
			_gson = builder.create();
		}
		return _gson;
	}
	
}
