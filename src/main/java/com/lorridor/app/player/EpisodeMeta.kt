/*
 * Carries one episode's number, title, air date and still-image URL together.
 */
package com.lorridor.app.player

data class EpisodeMeta(
    val number: Int,
    val title: String,
    val airDate: String,
    val stillUrl: String,
)
