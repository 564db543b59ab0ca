/*
 * One media item, known only by its uri, which is fixed at construction.
 */
package com.talsarex.android.majorforms.field;

public class MediaFieldData
{
	public final String uri;

	public MediaFieldData(String uri)
	{
		this.uri = uri;
	}
}
