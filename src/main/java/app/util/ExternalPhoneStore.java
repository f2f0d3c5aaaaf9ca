/*
 * Keeps one emergency phone string in a hidden file named .EmergencyPhone under the app's external
 * files directory, written by saveEmergencyPhone and read back by loadEmergencyPhone. Both do
 * nothing when external storage is not mounted, and both log and swallow every exception. A saved
 * value reads back only if it begins with "tel:": saving "tel:112" loads as "tel:112", while
 * saving "112" loads as "".
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class ExternalPhoneStore 

{
	
	public static String loadEmergencyPhone (Context context)
	{
		Log.d("External Store", "Load Phone started");
		// Stays empty when storage is unmounted, the file is missing, its first line lacks the
		// tel: prefix, or reading fails before the assignment.
		String result = "";
	    boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	    if (isSDPresent)
	    {
	    	File root = context.getExternalFilesDir(null);
	    	if (root.exists())
	    	{
	    		Log.d("External Store", "Load Phone - getExternalFilesDir exists");
				File externalPhoneFile = new File(root+"/.EmergencyPhone");
	    		try
	    		{
		    		if (externalPhoneFile.exists()) 
		    		{
		    			BufferedReader br = new BufferedReader(new FileReader(externalPhoneFile));
		    			String oldPhone = br.readLine();
		    			// In an empty file readLine returns null and the result stays empty.
		    			if (oldPhone != null && oldPhone.startsWith("tel:"))
		    			{
		    				result = oldPhone;
		    			}
		    			br.readLine();
		    			br.close();
		    			Log.d("External Store", "Load Phone - successful");
					}
				}
	    		catch (Exception e) 
				{
	    			e.printStackTrace();
				}
	    	}
	    	Log.d("External Store", "Load Phone - return value - " + result);
	    }
	    return result;
	}
	

	public static void saveEmergencyPhone (Context context, String emergencyPhone)
	{
		Log.d("External Store", "Save Phone started");
	    boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	    if (isSDPresent)
	    {
	    	File root = context.getExternalFilesDir(null);
	    	if (!root.exists())
	    	{
	    		root.mkdirs();
	    	}
	    	Log.d("External Store", "Save Phone - directory exists");
	    	File myDir = new File(root + "/");
	    	File file = new File (myDir, ".EmergencyPhone");
	    	try
	    	{
	    		// Deleting and recreating the file means the appending writer below starts from
	    		// nothing, so each save replaces the previous number rather than adding a line.
	    		if (file.exists())
				{
	    			file.delete();
				}
				file.createNewFile();
	    		BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
	    		bw.append(emergencyPhone);
		        bw.close();
		        Log.d("External Store", "Save Phone - successful");
			}
	    	catch (Exception e)
			{
	    		e.printStackTrace();
	    		Log.d("External Store", "Exception");
			}
	    }
	}

}
