package com.misaza.lib.alnemex.data.model

/**
 * One GIF as the picker shows and hands it on: a small thumbnail (Tenor's nanogif) and the
 * original (Tenor's gif), each with its size in bytes and its [width, height].
 */
data class GIF(
    val id: String,
    val title: String?,
    val url: String?,
    val thumbUrl: String,
    val thumbSize: Int,
    val thumbDims: List<Int>,
    val oriUrl: String,
    val oriSize: Int,
    val oriDims: List<Int>,
)
