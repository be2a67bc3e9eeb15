/*
 * Handles a multipart upload at /docs: the email and doc form fields are kept as parts stream in,
 * and each file part is read into memory and sent with them to PersonRepository.addFiles. Any
 * exception becomes a Response with false and its message.
 */
package com.bridenia.route

import com.bridenia.repository.PersonRepository
import com.bridenia.repository.models.Response
import com.bridenia.utils.response
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlin.reflect.typeOf

fun Route.docsRoute(personRepository: PersonRepository){

    post("/docs") {
        try {
            val multipartData = call.receiveNullable<MultiPartData>() ?: throw CannotTransformContentToTypeException(
                typeOf<MultiPartData>())
            // Parts are handled in order, so email and doc must come before a file part, or
            // addFiles receives these empty strings. A repeated field replaces the earlier value
            // for later files.
            var email = ""
            var doc = ""
            multipartData.forEachPart { partData ->
                when(partData) {
                    is PartData.FormItem -> {
                        if (partData.name == "email") {
                            email = partData.value
                        }
                        if (partData.name == "doc") {
                            doc = partData.value
                        }
                    }
                    is PartData.FileItem -> {
                        val fileStream = partData.streamProvider()
                        val bytes = fileStream.use { it.readBytes() }
                        try {
                            // Runs once per file part, so two files mean two calls with the same
                            // email and doc.
                            personRepository.addFiles(email, doc, bytes)
                        } catch (e: Exception) {
                            // The rethrow skips the dispose below, so the part is released here
                            // before the outer catch replies.
                            partData.dispose()
                            throw e
                        }
                    }
                    else -> {}
                }
                partData.dispose()
            }
            response(Response(true, "ok"))
        }catch (e: Exception) {
            response(Response(false, e.message ?: "error"))
        }
    }
}
