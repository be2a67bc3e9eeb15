/*
 * Profile JSON for a person; every field is non-null, so a body missing any of them fails to
 * deserialize.
 */
package com.bridenia.repository.models

import kotlinx.serialization.Serializable

@Serializable
data class PersonInfo(
    val id: Int,
    val name: String,
    val surname: String,
    val fathername: String,
    val gender: String,
    val phone: String,
    val birth: String,
    val sum: String,
    val date: String,
    val locale: String,
)
