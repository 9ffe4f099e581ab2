/*
 * Holds one announcement's code, related object, texts and read flag; equals compares only code
 * and object, ignoring title, message and read.
 */
package com.c2.comm.model;

public class Announcement
{
	public final int code;
	public final Object object;
	public final String title;
	public final String message;

	public boolean read;

	public Announcement(int code, Object object, String title, String message, boolean read)
	{
		this.code = code;
		this.object = object;
		this.title = title;
		this.message = message;
		this.read = read;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Announcement && code == ((Announcement) obj).code
				&& ((Announcement) obj).object.equals(object);
	}
}
