package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Holds bytes in one of two ways: read from a stream into buf, or wrapped as given in data.
 */
public class StreamBuffer extends ByteArrayOutputStream
{
	public byte data[] = null;
	
	public StreamBuffer (InputStream stream)
	{
		byte []buffer = new byte[4096];
		reset();
		try
		{
			while ( true )
			{
				int i = stream.read(buffer, 0, buffer.length);
				if ( i==-1 ) break;
				write(buffer,0,i);
			}
		} catch ( Exception e) { }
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
		// Checks bytes 1 to 3 of buf only, never data. buf needs at least 4 bytes.
		return (buf[1]&0xff)=='P' && (buf[2]&0xff)=='N' && (buf[3]&0xff)=='G';		
	}
}
