/*
 * Uniform JSON reply used by the routes: a success flag plus a message text.
 */
package com.bridenia.repository.models

import kotlinx.serialization.Serializable

@Serializable
data class Response(val success: Boolean, val message: String)
