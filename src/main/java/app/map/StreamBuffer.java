package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds bytes in one of two ways: read from a stream into buf, or wrapped as given in data.
 */
public class StreamBuffer extends ByteArrayOutputStream
{
	public byte data[] = null;
	
	public StreamBuffer (InputStream stream) throws IOException
	{
		byte []buffer = new byte[4096];
		reset();
		while ( true )
		{
			int i = stream.read(buffer, 0, buffer.length);
			if ( i==-1 ) break;
			write(buffer,0,i);
		}
	}

	public StreamBuffer (byte []v)
	{
		data = v;
	}

	public InputStream toInputStream ()
	{
		if ( data!=null ) return new ByteArrayInputStream(data);
		return new ByteArrayInputStream(buf,0,count);
	}

	/**
	 * Decodes the held image bytes; null when they are no image.
	 */
	public BitmapDrawable decode ()
	{
		Bitmap bitmap = BitmapFactory.decodeStream(toInputStream());
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}

	public boolean isPng ()
	{
		// Checks bytes 1 to 3 of data when set, else of buf. buf needs at least 4 bytes.
		if ( data!=null ) return data.length>3 && (data[1]&0xff)=='P' && (data[2]&0xff)=='N' && (data[3]&0xff)=='G';
		return (buf[1]&0xff)=='P' && (buf[2]&0xff)=='N' && (buf[3]&0xff)=='G';		
	}
}
