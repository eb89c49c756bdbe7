/*
 * The two states of the postbox screen: holding notifications or showing a digest.
 */
package com.zenvotor.postbox.delivery

enum class DigestMode { HOLDING, DIGEST }
