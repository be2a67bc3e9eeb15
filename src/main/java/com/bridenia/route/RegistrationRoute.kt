/*
 * Handles POST /registration by decoding an e-mail and password and passing them to the repository
 * to add. The repository's Response is returned, and exceptions become negative replies.
 */
package com.bridenia.route

import com.bridenia.repository.PersonRepository
import com.bridenia.repository.models.PersonEmail
import com.bridenia.repository.models.Response
import com.bridenia.utils.response
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlin.reflect.typeOf

const val REGISTRATION = "/registration"

fun Route.registrationRoute(personRepository: PersonRepository){

    post(REGISTRATION) {
        try {
            // receiveNullable gives null for an absent body, and throwing here routes that case
            // into the catch below.
            val body =
                call.receiveNullable<PersonEmail>() ?: throw CannotTransformContentToTypeException(typeOf<PersonEmail>())
            response(personRepository.addEmail(body))
        }catch (e: Exception) {
            // Any exception is answered with success=false and its message, falling back to
            // "error" when it has none.
            response(Response(false, e.message ?: "error"))
        }
    }
}
