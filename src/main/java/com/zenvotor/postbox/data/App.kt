package com.zenvotor.postbox.data

/**
 * An installed app, with the [color] its notifications are shown in and a [textColor] readable on it.
 */
data class App(val packageName: String, val label: String, val color: Int, val textColor: Int)
