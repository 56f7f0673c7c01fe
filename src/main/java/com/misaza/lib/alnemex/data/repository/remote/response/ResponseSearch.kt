/*
 * Gson maps a search response into its "next" string and a list of GIF DTOs.
 */
package com.misaza.lib.alnemex.data.repository.remote.response

import com.google.gson.annotations.SerializedName

data class ResponseSearch(
    @SerializedName("next")
    val next: String,
    @SerializedName("results")
    val results: List<GIFDto>,
) {
}
