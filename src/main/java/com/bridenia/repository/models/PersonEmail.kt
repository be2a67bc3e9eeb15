/*
 * Request body for registration and login: the e-mail and password sent as JSON.
 */
package com.bridenia.repository.models

import kotlinx.serialization.Serializable

@Serializable
data class PersonEmail(val email: String, val password: String)
