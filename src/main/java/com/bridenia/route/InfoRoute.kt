/*
 * Accepts a PersonInfo body at /info, passes it to PersonRepository.addInfo and replies with the
 * Response that call returns. Any exception, including an unreadable body, becomes a Response with
 * false and the exception message, or "error" when there is none.
 */
package com.bridenia.route

import com.bridenia.repository.PersonRepository
import com.bridenia.repository.models.PersonInfo
import com.bridenia.repository.models.Response
import com.bridenia.utils.response
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlin.reflect.typeOf

const val INFO = "/info"

fun Route.infoRoute(personRepository: PersonRepository){

    post(INFO) {
        try {
            val body =
                call.receiveNullable<PersonInfo>() ?: throw CannotTransformContentToTypeException(typeOf<PersonInfo>())
            val response = personRepository.addInfo(body)
            response(response)
        }catch (e: Exception) {
            response(Response(false, e.message ?: "error"))
        }
    }
}
