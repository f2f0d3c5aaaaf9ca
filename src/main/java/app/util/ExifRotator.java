package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExifRotator 
{
	
	/**
	 * Falls back to ORIENTATION_NORMAL whenever any reflective step fails, so rotateBitmap then
	 * leaves the bitmap untouched.
	 */
	private static int readExifOrientation (String filePath)
    {
		int result = ExifInterface.ORIENTATION_NORMAL;
		try
		{
			// ExifInterface is reached only through reflection
			Class<?> exifInterface = Class.forName( "android.media.ExifInterface" );
			// An IOException from the constructor arrives wrapped in InvocationTargetException and
			// is caught below.
			Object exif = exifInterface.getConstructor( new Class[] { String.class } ).newInstance( filePath );
			Method getAttributeInt = exifInterface.getMethod( "getAttributeInt", new Class[] { String.class, int.class } );
			Field orientation = exifInterface.getField( "TAG_ORIENTATION" );
			// A missing orientation tag also gives ORIENTATION_NORMAL.
			result = (int) getAttributeInt.invoke( exif, (String) orientation.get(null), ExifInterface.ORIENTATION_NORMAL );
			
		}
		catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e)
		{
			// Failures are only printed; the caller sees the normal orientation.
			e.printStackTrace();
		}
		return result;
    }

	/**
	 * Check orientation of jpg/jpeg image of bitmap, and then rotate if needed to have correct original orientation (i.e. as shot).
	 * This is done by using EXIF information.
	 * 
	 * NOTE : bitmap object after method call is the original object, or is re-created object and original is
	 * recycled. In any case the original object parameter SHOULD be re-assigned as return value.
	 * 
	 * @param filePath path to the file which EXIF data will be used. Have to be a path to jpg/jpeg photo.
	 * @param bitmap bitmap to rotate if possible
	 * @return rotated bitmap (or original if rotate could not be done)
	 */
	public static Bitmap rotateBitmap (String filePath, Bitmap bitmap)
	{
		try
		{
			// keeps the IOException handler below reachable for the compiler
			if (false)
			{
				throw (IOException) null;
			}
			
			int orientation = readExifOrientation(filePath);
			if (orientation == ExifInterface.ORIENTATION_NORMAL)
			{
				// normal orientation - do not modify image
				return bitmap;
			}
			else
			{
				Matrix matrix = new Matrix();
				// Each case builds the transform that brings the stored pixels back to the
				// orientation as shot.
				switch (orientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.setRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.setRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						// Minus 90 degrees is the same turn as 270.
						matrix.setRotate(-90);
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						matrix.setScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						// Turning 180 degrees and then mirroring horizontally gives a vertical
						// flip.
						matrix.setRotate(180);
						matrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						// Scaling is applied after the rotation, so the two steps cannot be
						// swapped.
						matrix.setRotate(90);
						matrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						matrix.setRotate(-90);
						matrix.postScale(-1, 1);
						break;
					default:
						return bitmap; // do not process -- not supported/recognized parameter
				}
				
				// create new bitmap with given modifications and recycle previous object
				try
				{
					// The true flag turns on filtering for the rotated or scaled copy, which is a
					// new bitmap the size of the transformed image.
					Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					// The source is recycled only after the copy exists; from here on only the
					// returned bitmap may be used.
					bitmap.recycle();
					return modifiedBitmap;
				}
				catch (OutOfMemoryError ex)
				{
					// OOM on transform - do without modifications
					ex.printStackTrace();
					// On OOM the original is returned and has not been recycled.
					return bitmap;
				}
			}
		}
		catch (IOException ex)
		{
			// IO error -- return original
			ex.printStackTrace();
			return bitmap;
		}
	}
	
}
