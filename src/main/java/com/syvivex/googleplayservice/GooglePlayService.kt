package com.syvivex.googleplayservice

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

fun connectionResult(activity: Activity): Int {
    val availability = GoogleApiAvailability.getInstance()
    return availability.isGooglePlayServicesAvailable(activity)
}

@Suppress("unused")
fun showErrorDialog(
    activity: Activity,
    requestCode: Int
) {
    // Returns early when Play services are available, so a dialog appears only for an error
    // status.
    val statusCode = connectionResult(activity)
    if (statusCode == ConnectionResult.SUCCESS) {
        return
    }

    val availability = GoogleApiAvailability.getInstance()
    val dialog = availability.getErrorDialog(activity, statusCode, requestCode)
    dialog?.show()
}
