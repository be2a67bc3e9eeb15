/*
 * End-to-end tests start the full module in Ktor's test host and drive it over HTTP. Results are
 * checked both in the JSON replies and directly through DAOFacadeImpl. serve boots the application
 * before each test body, and postJson and postDoc wrap the JSON and multipart requests. The DAO is
 * only used inside serve, after module has connected the database. Each test uses its own e-mail
 * address.
 */
package com.bridenia

import com.bridenia.repository.db.DAOFacadeImpl
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Expected success reply, exact to the byte, since the tests compare whole response strings.
 */
const val OK = """{"success":true,"message":"ok"}"""

fun serve(test: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
    application { module() }
    // Started explicitly so that module, and with it the database connection, is up before the
    // test body calls the DAO directly.
    startApplication()
    test()
}

suspend fun ApplicationTestBuilder.postJson(path: String, json: String): String =
    client.post(path) {
        contentType(ContentType.Application.Json)
        setBody(json)
    }.bodyAsText()

suspend fun ApplicationTestBuilder.postDoc(email: String, doc: String, bytes: ByteArray): HttpResponse =
    client.submitFormWithBinaryData("/docs", formData {
        append("email", email)
        append("doc", doc)
        // The file part gets a Content-Disposition filename of the document name plus .jpg, for
        // example passport.jpg.
        append("file", bytes, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$doc.jpg\"") })
    })

class ApplicationTest {
    // Used to create users and to inspect stored state around the HTTP calls.
    private val dao = DAOFacadeImpl()

    @Test
    fun infoIsSavedForTheUser() = serve {
        dao.addNewUser("info@mail.com", "secret")
        // The id is read back from the database and embedded in the info JSON, so the profile
        // update targets this user.
        val id = dao.getUserId("info@mail.com")
        val info = """{"id":$id,"name":"Ivan","surname":"Petrov","fathername":"Ivanovich","gender":"m",
            "phone":"+7900","birth":"2000-01-01","sum":"100","date":"2026-12-18","locale":"ru"}"""
        assertEquals(OK, postJson("/info", info))
        assertEquals("Petrov", dao.user(id)?.surname)
        // An id-only body lacks the required PersonInfo fields, so the route must answer with a
        // failure.
        assertTrue(postJson("/info", """{"id":$id}""").startsWith("""{"success":false,"message":"""))
    }

    @Test
    fun docIsStoredInTheUsersFolder() = serve {
        dao.addNewUser("docs@mail.com", "secret")
        // Folder where the docs route is expected to place this user's files, named id_ followed
        // by the user id.
        val folder = File("/root/path/to/tomcat/bin/build/docs/id_${dao.getUserId("docs@mail.com")}")
        assertEquals(OK, postDoc("docs@mail.com", "passport", byteArrayOf(1, 2, 3)).bodyAsText())
        assertTrue(File(folder, "passport.jpg").readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // A document name containing ../ must be refused with the message "Invalid document name".
        assertEquals("""{"success":false,"message":"Invalid document name"}""",
            postDoc("docs@mail.com", "../x", byteArrayOf(1)).bodyAsText())
        // Deletes the written files so a rerun starts without them.
        folder.deleteRecursively()
    }

    @Test
    fun docForAnUnknownEmailIsRefused() = serve {
        assertEquals("""{"success":false,"message":"Unknown e-mail"}""",
            postDoc("nobody@mail.com", "passport", byteArrayOf(1)).bodyAsText())
    }

    @Test
    fun registrationRefusesATakenEmail() = serve {
        val person = """{"email":"new@mail.com","password":"secret"}"""
        assertEquals(OK, postJson("/registration", person))
        // A second registration with the same e-mail must fail, with the message "error".
        assertEquals("""{"success":false,"message":"error"}""", postJson("/registration", person))
    }

    @Test
    fun loginChecksThePassword() = serve {
        // The user is registered through the HTTP route, so login is checked against a user
        // created the same way clients create one.
        postJson("/registration", """{"email":"login@mail.com","password":"secret"}""")
        assertEquals(OK, postJson("/login", """{"email":"login@mail.com","password":"secret"}"""))
        assertEquals("""{"success":false,"message":"incorrect_data_login"}""",
            postJson("/login", """{"email":"login@mail.com","password":"wrong"}"""))
    }

    @Test
    fun daoFindsAndDeletesUsers() = serve {
        assertTrue(dao.addNewUser("dao@mail.com", "secret"))
        val id = dao.getUserId("dao@mail.com")
        assertTrue(dao.allUsers().any { it.email == "dao@mail.com" })
        assertEquals("dao@mail.com", dao.user(id)?.email)
        // The stored password must differ from the plain text, yet checkUser must still accept the
        // plain text.
        assertNotEquals("secret", dao.user(id)?.password)
        assertTrue(dao.checkUser("dao@mail.com", "secret"))
        assertTrue(dao.deleteUser(id))
        assertNull(dao.user(id))
        // Deleting an id that is already gone reports false.
        assertFalse(dao.deleteUser(id))
    }
}
