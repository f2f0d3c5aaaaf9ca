/*
 * Tracks the device position through the fused location provider, adds the GNSS satellite count
 * and the serving GSM cell, and publishes each accepted fix as an in-process broadcast. The
 * constructor starts the asynchronous client connection, selects WAIT mode and, when fine location
 * permission is granted, registers the satellite-status callback and the cell listener. Updates
 * for the current request are registered in onConnected. setMode rewrites the single shared
 * LocationRequest and re-registers it. setPaused forces ACTIVE mode and remembers the mode to
 * restore. Incoming fixes go through onLocationChanged into bestLocation and out via
 * broadcastLocation, until stop removes every registration.
 */
package location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import debug.DebugTrace;

import java.lang.ref.WeakReference;

public class LocationTracker implements LocationListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    android.location.LocationListener, ResultCallback<LocationSettingsResult> {
  /**
   * Location tracking based on the Google Location API
   */

  public enum TrackingMode {PASSIVE, ACTIVE, WAIT}
  public enum ConnectionState {PERMISSION_DENY, CONNECTED, NOT_CONNECTED}

  /**
   * Holds the last seen GSM cell identity; each field stays -1 until a GSM cell with an operator
   * code has been read.
   */
  public class CellInfo
  {
    public int mnc = -1;
    public int mcc = -1;
    public int cid = -1;
    public int lac = -1;
    /**
     * The order is mnc, mcc, cid, lac; receivers of the "LBS" extra depend on this order.
     */
    int[] toArray() {
      return new int[] {mnc, mcc, cid, lac};
    }
  }

  private final GoogleApiClient apiClient;
  private final LocationRequest locationRequest;
  private WeakReference<Activity> activityRef;
  private LocationSettingsRequest settingsRequest;
  private TrackingMode mode;
  /**
   * The fix most recently delivered by onLocationChanged, which updateBestLocation consumes
   * immediately.
   */
  private Location pendingLocation;
  private Location bestLocation;
  /**
   * True only after updates were handed to a connected client. setMode uses it so that it skips
   * re-registering when the mode has not changed.
   */
  private boolean updating = false;
  /**
   * Number of satellites in the last GNSS status report. It is zero until the first report
   * arrives.
   */
  private int satelliteCount = 0;

  private final Context context;
  private LocationManager locationManager;
  private android.location.GnssStatus gnssStatus;
  private android.location.GnssStatus.Callback gnssCallback;

  private ConnectionState state = ConnectionState.NOT_CONNECTED;
  private boolean paused = false;
  /**
   * The mode to restore when unpausing. While paused it also receives any mode requested through
   * setMode.
   */
  private TrackingMode savedMode;
  private final CellInfo cellInfo = new CellInfo();
  private final PhoneStateListener cellListener = new PhoneStateListener()
            {
                @Override
                public void onCellLocationChanged(CellLocation location)
                {
                    // Only GSM cells are handled; for other cell types cellInfo keeps its previous
                    // values.
                    if ((location != null) && (location instanceof GsmCellLocation))
                    {
                        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null)
                        {
                            String operator_ = tm.getNetworkOperator();
                            // The operator string must be longer than three characters so that the
                            // MNC part after the 3-digit MCC is not empty, e.g. "310260" gives mcc
                            // 310 and mnc 260.
                            if ((operator_ != null) && (operator_.length() > 3))
                            {
                                GsmCellLocation cell = (GsmCellLocation)location;
                                int cid = cell.getCid();
                                int lac = cell.getLac();

                                // Keeps the low 16 bits, so an unknown value of -1 is stored as
                                // 65535.
                                cid &= 0xFFFF;
                                lac &= 0xFFFF;
                                cellInfo.cid = cid;
                                cellInfo.lac = lac;
                                
                                cellInfo.mcc = Integer.parseInt(operator_.substring(0, 3));
								cellInfo.mnc = Integer.parseInt(operator_.substring(3));
                            }
                        }
                    }
                }
            };

  private void registerGnssCallback()
  {
      // The callback is created before the permission check, so unregisterGnssCallback always has
      // a non-null object to pass once a LocationManager has been obtained.
      gnssCallback = new android.location.GnssStatus.Callback()
      {
        @Override
        public void onFirstFix(int timeToFirstFixMillis)
        {
        }
        @Override
        public void onSatelliteStatusChanged(android.location.GnssStatus status)
        {
          gnssStatus = status;
          satelliteCount = gnssStatus.getSatelliteCount();
        }
        @Override
        public void onStarted()
        {
        }
        @Override
        public void onStopped()
        {
        }
      };
      // Without fine location permission the callback is built but not registered, and
      // satelliteCount stays at its last value.
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        return;
      locationManager.registerGnssStatusCallback(gnssCallback);
  }

  private void startGnss()
  {
      registerGnssCallback();
  }

  private void buildSettingsRequest()
  {
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    builder.addLocationRequest(locationRequest);
    settingsRequest = builder.build();
  }

  private void unregisterGnssCallback()
  {
    if (locationManager != null)
    {
      locationManager.unregisterGnssStatusCallback(gnssCallback);
    }
  }

  /**
   * The activity is held weakly so the tracker does not keep it alive while the settings check is
   * pending. The result arrives in onResult.
   */
  public void checkLocationSettings(Activity activity)
  {
    this.activityRef = new WeakReference<>(activity);

    PendingResult<LocationSettingsResult> result =
            LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest);
    result.setResultCallback(this);
  }
  
  void updateBestLocation()
  {
  	// the newest location is always taken; the comparisons below do not change that
    if (bestLocation != null)
    {
	    // 1) this.pendingLocation is newer then bestLocation
    	long timestamp = pendingLocation.getTime() - bestLocation.getTime();
    	if (timestamp > 0)
    	{
            
    	}
    	// 2) this.pendingLocation is more accuracy then bestLocation
    	int accuracy = (int)(pendingLocation.getAccuracy() - bestLocation.getAccuracy());
    	if (accuracy > 50)
    	{
    	}
    }
    
    // The new fix replaces the stored one and is broadcast together with the current cell data.
    bestLocation = pendingLocation;
    
    broadcastLocation();
  }

  /**
   * Each call replaces the location's extras with a fresh bundle holding only the current
   * satellite count. A location broadcast before this call carries whichever extras it had at that
   * time.
   */
  public Location getBestLocation()
  {
  	// attach the satellite count as an extra
    if (bestLocation != null)
    {
    	Bundle bundle = new Bundle();
    	
		bundle.putInt("com.sicuro.tracker.extra.SATELLITES", satelliteCount);

        bestLocation.setExtras( bundle );
	}
    return bestLocation;
  }

    /**
     * Returns the shared cellInfo object, refreshed from the telephony service when permission
     * allows. Without either location permission it returns the previously stored values
     * unchanged.
     */
    public CellInfo getCellInfo()
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        int fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if ((fine != PackageManager.PERMISSION_GRANTED) && (coarse != PackageManager.PERMISSION_GRANTED))
            return cellInfo;
        
        CellLocation loc = tm.getCellLocation();
        
        if ( (loc != null) && (loc instanceof GsmCellLocation))
        {
            String operator_ = tm.getNetworkOperator();
            if ((operator_ != null) && (operator_.length() > 3))
            {
                GsmCellLocation cell = (GsmCellLocation)loc;
                
                int lac = cell.getLac() & 0xFFFF;
                int cid = cell.getCid() & 0xFFFF;
                
                cellInfo.cid = cid;
                cellInfo.lac = lac;
                
				cellInfo.mcc = Integer.parseInt(operator_.substring(0, 3));
				cellInfo.mnc = Integer.parseInt(operator_.substring(3));
			}
        }
        
        return cellInfo;
    }


    public ConnectionState getState()
    {
        return state;
    }

  public LocationTracker(Context context_)
  {
    this.context = context_;

    // connect() returns before the connection is made, so the setMode call below normally finds
    // the client unconnected and registration waits for onConnected.
    apiClient = new GoogleApiClient.Builder(context.getApplicationContext())
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API).build();
    apiClient.connect();

    locationRequest = new LocationRequest();
    // Runs while mode is still null, so the request is configured for WAIT even though
    // registration cannot happen yet.
    setMode(TrackingMode.WAIT);

    // Built after setMode so the settings request is made from the WAIT configuration.
    buildSettingsRequest();

    bestLocation = null;
    
    int perm = ContextCompat.checkSelfPermission(context_, Manifest.permission.ACCESS_FINE_LOCATION);
    if (perm == PackageManager.PERMISSION_GRANTED)
    {
      locationManager = (LocationManager) context_.getSystemService(Context.LOCATION_SERVICE);
      startGnss();
      ((TelephonyManager) context_.getSystemService(Context.TELEPHONY_SERVICE))
          .listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }
  }

  /**
   * Re-registers location updates with the current request and fetches the LocationManager again.
   * The cell listener registration is left as it is.
   */
  public void restart()
  {
  	// startGnss below registers a new callback, so the one registered before is removed first.
  	unregisterGnssCallback();
  	removeLocationUpdates();
  	requestLocationUpdates();
    
	int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    if (perm == PackageManager.PERMISSION_GRANTED)
    {
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      startGnss();
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    // state is set here before requestLocationUpdates, which can overwrite it with
    // PERMISSION_DENY.
    state = ConnectionState.CONNECTED;
    // A mode set before the client connected is registered now.
    requestLocationUpdates();

    DebugTrace.instance.log("GoogleServices connected");
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    DebugTrace.instance.log("GoogleServices connection failed");
  }

  @Override
  public void onConnectionSuspended(int i) {
      
      DebugTrace.instance.log("GoogleServices disconnected");
  }

  @Override
  public void onLocationChanged(Location location) {
    // In WAIT mode fixes are dropped, so bestLocation and broadcasts change only in PASSIVE or
    // ACTIVE mode.
    if (mode == TrackingMode.WAIT)
      return;
    pendingLocation = location;
    updateBestLocation();
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  public void stop() {
    removeLocationUpdates();
    // Clearing this makes a later setMode with the same mode register updates again instead of
    // returning early.
    updating = false;
    unregisterGnssCallback();
    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
        .listen(cellListener, PhoneStateListener.LISTEN_NONE);
  }

  @Override
  public void onResult(LocationSettingsResult locationSettingsResult) {
    Status status = locationSettingsResult.getStatus();
    // Only RESOLUTION_REQUIRED is acted on; every other status code is ignored.
    switch (status.getStatusCode()) {
      case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
        try {
          Activity activity = activityRef.get();
          if (activity != null && !activity.isFinishing()) {
            // Shows the system dialog for changing location settings. The activity receives the
            // outcome under request code 1337.
            status.startResolutionForResult(activity, 1337);
          }
        } catch (IntentSender.SendIntentException e) { }
        break;
    }
  }
  
  public void broadcastLocation()
  {
  	// Sent through LocalBroadcastManager, so only receivers in this process registered for this
  	// action get it.
  	Intent intent = new Intent("gns_broadcast");
  	intent.putExtra("Location", bestLocation);
  	intent.putExtra("LBS", cellInfo.toArray());
	
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Pausing saves the current mode and switches to ACTIVE while paused is still false, so that
   * switch takes effect. Unpausing clears the flag first so that setMode applies the saved mode
   * instead of just storing it.
   */
  public void setPaused(boolean paused_)
  {
    if (paused == paused_)
      return;
    if (paused_)
    {
      savedMode = mode;
      setMode(TrackingMode.ACTIVE);
    }
    paused = paused_;
    if (!paused_ && (savedMode != mode))
      setMode(savedMode);
  }

  public void setMode(TrackingMode mode)
  {
    // While paused, a requested mode is only remembered and is applied when setPaused(false) is
    // called.
    if (paused)
    {
      savedMode = mode;
      return;
    }
    if (locationRequest == null)
      return; 
    // Re-registering is skipped only when the mode is unchanged and updates are actually
    // registered.
    if ((this.mode == mode) && updating)
      return;

    removeLocationUpdates();

    if (mode == TrackingMode.PASSIVE)
    {
        // PASSIVE: a fix roughly every 300000 ms, accepted as often as every 60000 ms, at balanced
        // power accuracy.
        locationRequest.setInterval(5 * 60 * 1000); // every 5 minutes
        locationRequest.setFastestInterval(1 * 60 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setSmallestDisplacement(0);
    }
    else if (mode == TrackingMode.ACTIVE)
    {
        // ACTIVE: a high-accuracy fix every 1000 ms.
        locationRequest.setInterval(1 * 1000);
        locationRequest.setFastestInterval(1 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(0);
    }
    else if (mode == TrackingMode.WAIT)
    {
        // do wait
        locationRequest.setInterval(15 * 60 * 1000); // every 15 minutes
        locationRequest.setFastestInterval(5 * 60 * 1000);
        // NO_POWER requests no fixes of its own and only receives fixes computed for other
        // clients.
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        locationRequest.setSmallestDisplacement(0);
    }

    // The mode is stored even when the registration below fails, so a later call with the same
    // mode retries only while updating is false.
    this.mode = mode;
    requestLocationUpdates();
  }

  public void requestLocationUpdates() {
    // Reset first so that updating is true only when this call actually registers with a connected
    // client.
    updating = false;
    int fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    int coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    if ((fine != PackageManager.PERMISSION_GRANTED) && (coarse != PackageManager.PERMISSION_GRANTED)) {
       
        // The state stays PERMISSION_DENY until the next onConnected sets it again.
        state = ConnectionState.PERMISSION_DENY;
        return;
    }

    if(apiClient.isConnected())
    {
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                locationRequest, this)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
        updating = true;
    } else
        state = ConnectionState.NOT_CONNECTED;
  }

  /**
   * Does nothing while disconnected and leaves updating unchanged. Callers that stop tracking
   * clear updating themselves.
   */
  public void removeLocationUpdates() {
    if(!apiClient.isConnected())
      return;

     LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this)
         .setResultCallback(new ResultCallback<Status>() {
          @Override
          public void onResult(Status status) {
          }
        }
      );

  }
}
