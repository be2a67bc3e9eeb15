/*
 * Lets route handlers send a Response; the ContentNegotiation plugin installed in module turns it
 * into JSON.
 */
package com.bridenia.utils

import com.bridenia.repository.models.Response
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

suspend fun PipelineContext<Unit, ApplicationCall>.response(response: Response) = call.respond(response)
