package com.obmerex.live2.player

import java.io.Serializable

/**
 * A playable card: a channel or a broadcast. Passed between screens as the "Movie" extra.
 * isPlay false marks an upcoming broadcast, which only shows its start time.
 */
data class Movie(
    val broadcastId: Long? = null,
    val channel: Long? = null,
    val mode: String? = null,
    val title: String? = null,
    val description: String? = null,
    val backgroundImageUrl: String? = null,
    val cardImageUrl: String? = null,
    val videoUrl: String? = null,
    val videoUrl2: String? = null,
    val studio: String? = null,
    val startDate: String? = null,
    val isPlay: Boolean? = true
) : Serializable
