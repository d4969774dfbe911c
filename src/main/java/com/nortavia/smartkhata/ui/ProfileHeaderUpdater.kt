/*
 * Fills the main screen's header from the business profile, using string resources when there is
 * no profile.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.R
import com.nortavia.smartkhata.core.data.BusinessProfileEntity

internal class ProfileHeaderUpdater(
    private val activity: MainActivity
) {

    suspend fun update(profile: BusinessProfileEntity?) {
        // A blank name also falls back to the app name.
        activity.tvHeaderBusinessName.text = profile?.name?.takeIf { it.isNotBlank() }
            ?: activity.getString(R.string.app_name)

        activity.tvHeaderSubtitle.text = if (profile != null) {
            "${profile.ownerName} · ${profile.city} · PKR"
        } else {
            activity.getString(R.string.brand_subtitle)
        }
    }
}
