/*
 * Names a CustomLocation by reverse geocoding its coordinates with the platform Geocoder, asking
 * for one address. It sets an address-based name, Earth when nothing usable comes back, or an
 * empty name after an I/O or argument error.
 */
package io.brinenex.lark.model.fielddata

import android.content.Context
import android.location.Geocoder
import android.util.Log
import java.io.IOException

class CustomGeocoder(context: Context) {
    private val geocoder = Geocoder(context)

    fun setLocationName(customLocation: CustomLocation) {
        try {
            var listOfLocations = geocoder.getFromLocation(customLocation.getLatitude(), customLocation.getLongitude(),1)
            if (listOfLocations.isNullOrEmpty()) {
                customLocation.setName("Earth")
                return
            }
            val location = listOfLocations[0]
            var locationName = ""
            // Parts are appended finest first, each but the country followed by a comma: locality
            // Paris, adminArea Île-de-France and countryName France give "Paris, Île-de-France,
            // France"; with no country the text ends in a comma and space.
            if (location.subLocality != null) { locationName += location.subLocality + ", " }
            if (location.locality != null) { locationName += location.locality + ", " }
            if (location.subAdminArea != null) { locationName += location.subAdminArea + ", " }
            if (location.adminArea != null) { locationName += location.adminArea + ", " }
            if (location.countryName != null) { locationName += location.countryName }
            Log.d(LOG_TAG, "locationName = " + locationName)
            if (locationName.isNotEmpty()) {
                customLocation.setName(locationName)
                return
            }
            else {
                customLocation.setName("Earth")
                return
            }
        } catch (e: IllegalArgumentException) {
            Log.e(LOG_TAG, "IllegalArgumentException " + e)
        }

        catch (e: IOException) {
            Log.e(LOG_TAG, "IOException " + e)
        }

        // An empty name after an exception makes CustomLocation.toString show raw coordinates
        // instead.
        customLocation.setName("")
    }

    companion object {
        private const val LOG_TAG = "CustomGeocoder"
    }
}
