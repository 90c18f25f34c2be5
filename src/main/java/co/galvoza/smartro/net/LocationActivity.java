/*
 * Base activity that makes sure fine location permission is granted and a location provider is
 * switched on. Each onStart asks for the permission first, and only once it is held does it check
 * the providers and offer the location settings dialog. A denial comes back through
 * onRequestPermissionsResult. On Marshmallow and later that shows a dialog whose OK either retries
 * the request or, when the user chose never to be asked again, opens the app's settings page.
 */
package co.galvoza.smartro.net;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import co.galvoza.smartro.R;

abstract public class LocationActivity extends BaseActivity {

    /**
     * Stays null until the first onStart, so isLocationEnabled reports false before then.
     */
    private LocationManager  locationManager;

    /**
     * Shows dialog to the user for requesting for fine location permission
     * @param deniedPermanently whether the permission is denied permanently
     */
    private void showLocationPermissionDialog (boolean deniedPermanently) {
        MaterialDialog.Builder dialogBuilder =
                new MaterialDialog.Builder(this);

        // deniedPermanently picks the OK action: the settings page when asking again cannot show a
        // prompt, otherwise a fresh permission request.
        dialogBuilder.title(R.string.app_location_perm_title)
                .cancelable(true)
                .content(R.string.app_location_perm_content)
                .positiveText(R.string.app_option_ok)
                .icon(ContextCompat.getDrawable(this,
                        R.drawable.ic_wifi_tethering_grey_500_48dp))
                .onPositive(deniedPermanently ? new AppSettingsClickListener(this)
                        : new RetryLocationListener(this))
                .show();
    }

    @Override
    public void onRequestPermissionsResult (int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult (code, perms, results);

        // Only a denial of request 101 takes this branch. An empty results array, which is what an
        // interrupted request returns, falls through to the provider check instead.
        if (code == 101 && results.length > 0 &&
                results[0] == PackageManager.PERMISSION_DENIED) {
            // Below Marshmallow a denial shows nothing, and the method just returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // check if permanently denied with Android Marshmallow
                showLocationPermissionDialog (
                        !shouldShowRequestPermissionRationale(
                                Manifest.permission.ACCESS_FINE_LOCATION));
            }
            return;
        }

        // Reached when the permission was granted, when the results were empty, or when the code
        // was not 101.
        if (isLocationEnabled())
            return;

        showLocationSharingDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        locationManager = (LocationManager)
                getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Because this runs on every onStart, coming back from a settings screen checks the
        // permission and the providers again.
        requestLocationPermission();
    }

    /**
     * Request user to enable location sharing
     */
    protected void showLocationSharingDialog() {
        MaterialDialog.Builder locationSharingBuilder =
                new MaterialDialog.Builder(this);

        locationSharingBuilder.title(R.string.app_location_sharing_title)
                .cancelable(true)
                .content (R.string.app_location_sharing_content)
                .positiveText (R.string.app_option_yes)
                .negativeText (R.string.app_option_no)
                .icon(ContextCompat.getDrawable(this,
                        R.drawable.ic_wifi_tethering_grey_500_48dp))
                .onPositive(new LocationSettingsListener(this))
                .onNegative(new LocationDeclineListener(this))
                .show();
    }

    /**
     * Whether ACCESS_FINE_LOCATION permission is available
     * @return whether the user has fine location permission or not
     */
    @TargetApi(23)
    protected boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether location service is enabled from Settings or system
     * @return  If locationManager is valid and at least network or gps provider is enabled
     */
    protected boolean isLocationEnabled() {
        return locationManager != null && (locationManager.isProviderEnabled (
                LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled (
                LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Handle user permission for accessing fine location
     */
    @TargetApi(23)
    protected void requestLocationPermission() {
        // The sharing dialog waits until the permission is held. The outcome of requestPermissions
        // arrives later, in onRequestPermissionsResult with code 101.
        if (!hasFineLocationPermission()) {
            requestPermissions(
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    101);
        } else if (!isLocationEnabled()) {
            showLocationSharingDialog();
        }
    }
}
