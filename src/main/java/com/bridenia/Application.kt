/*
 * Starts a Netty HTTP server on port 8080 whose module creates the database schema, installs JSON
 * content negotiation, and hands one shared PersonRepository to the info, docs, registration and
 * login routes.
 */
package com.bridenia

import com.bridenia.repository.PersonRepository
import com.bridenia.repository.db.DatabaseFactory
import com.bridenia.route.docsRoute
import com.bridenia.route.infoRoute
import com.bridenia.route.loginRoute
import com.bridenia.route.registrationRoute
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing

fun main() {
    embeddedServer(Netty, port = 8080, module = Application::module).start(wait = true)
}

fun Application.module() {
    // Runs before routing is built, so the table exists before any handler reaches the repository.
    DatabaseFactory.init()
    install(ContentNegotiation) {
        json()
    }
    val personRepository = PersonRepository()
    routing {
        infoRoute(personRepository)
        docsRoute(personRepository)
        registrationRoute(personRepository)
        loginRoute(personRepository)
    }
}
