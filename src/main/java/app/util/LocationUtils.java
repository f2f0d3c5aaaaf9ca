/*
 * Turns a geocoder Address into one line of text, and checks that Google Play services are usable,
 * showing the library's error dialog when not.
 */
package app.util;

import android.app.Activity;
import android.location.Address;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class LocationUtils 
{
	
	public static String formatAddress(Address address) 
	{
    	 String fullAddress = "";
    	
         // Lines are joined with a bare comma: "1 Main St" and "Springfield" give "1 Main
         // St,Springfield"; with no lines the loop does not run and the text stays empty.
         for (int i=0; i<=address.getMaxAddressLineIndex(); i++) {
        	 if (i==0) 
        	 {
        		 fullAddress = address.getAddressLine(i);
        	 }
        	 else
        	 {
        		 fullAddress = fullAddress + "," + address.getAddressLine(i); 
        	 }
         }
         
         // Region, then country, are added after ", " only if present, non-empty and not already
         // contained in the text.
         if (address.getAdminArea() != null 
        		 && !fullAddress.contains(address.getAdminArea()) 
        		 && !address.getAdminArea().equals("")) 
         {
        	 fullAddress = fullAddress + ", " + address.getAdminArea();
         }
         
         if (address.getCountryName() != null 
        		 && !fullAddress.contains(address.getCountryName()) 
        		 && !address.getCountryName().equals(""))
         {
        	 fullAddress = fullAddress + ", " + address.getCountryName();
         }
         
         return fullAddress;
    }
	
	public static boolean checkPlayServices (Activity activity) 
	{
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS)
        {
            // Returns false after showing the dialog; 10 is the request code handed to the dialog.
            googleAPI.getErrorDialog(activity, result, 10).show();
            return false;
        }
        else
        {
        	return true;
        }
    }
}
