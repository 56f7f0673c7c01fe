/*
 * Gson fills these classes from the answer's JSON through the serialized names, so renaming a
 * Kotlin property keeps its key. Each result holds a media list whose entries offer two formats,
 * each with a URL, a byte size and a dimension list.
 */
package com.misaza.lib.alnemex.data.repository.remote.response

import com.google.gson.annotations.SerializedName

/**
 * One result of Tenor's v1 search and trending answers.
 */
data class GIFDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String?,
    @SerializedName("url")
    val url: String?,
    @SerializedName("media")
    val media: List<MediaDto>,
) {
    data class MediaDto(
        @SerializedName("nanogif")
        val nanogif: MediaFormatDto,
        @SerializedName("gif")
        val gif: MediaFormatDto,
    )

    data class MediaFormatDto(
        @SerializedName("url")
        val url: String,
        @SerializedName("size")
        val size: Int,
        @SerializedName("dims")
        val dims: List<Int>,
    )
}
