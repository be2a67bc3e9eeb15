/*
 * Turns database calls for sign-in, registration, profile details and email-to-id lookup into
 * Response results, and saves uploaded document images in a folder per user. Each method creates
 * its own DAOFacadeImpl, runs the call inside runBlocking and copies the result out through a
 * local var. addFiles first resolves the email to an id, so an unknown email throws before any
 * folder is created.
 */
package com.bridenia.repository

import com.bridenia.repository.db.DAOFacadeImpl
import com.bridenia.repository.models.PersonEmail
import com.bridenia.repository.models.PersonInfo
import com.bridenia.repository.models.Response
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class PersonRepository {
    suspend fun checkEmail(body: PersonEmail): Response {
        var check = false
        val dao = DAOFacadeImpl()
        runBlocking {
            check = dao.checkUser(body.email, body.password)
        }

        // A false check gives the message code "incorrect_data_login" rather than the generic
        // "error" used elsewhere.
        return Response(check, if (check) "ok" else "incorrect_data_login")
    }

    suspend fun addEmail(body: PersonEmail): Response {
        var resp = false
        val dao = DAOFacadeImpl()
        runBlocking {
            resp = dao.addNewUser(body.email, body.password)
        }
        return if (resp) Response(true, "ok") else Response(false, "error")
    }

    suspend fun addInfo(body: PersonInfo): Response {
        var saved = false
        val dao = DAOFacadeImpl()
        runBlocking {
            saved = dao.addInfoUser(body)
        }
        return if (saved) Response(true, "ok") else Response(false, "error")
    }

    suspend fun getUserId(email: String):Int{
        var id = -1
        val dao = DAOFacadeImpl()
        runBlocking {
            id = dao.getUserId(email)
        }
        // -1 marks an unknown email, so callers get an exception and never see -1 as an id.
        return if (id==-1) throw IllegalArgumentException("Unknown e-mail") else id
    }

    suspend fun addFiles(email: String, doc: String, fileBytes:ByteArray){
        val id = getUserId(email)
        // Each user id gets its own folder, e.g. id 7 maps to "id_7".
        val folder = File("/root/path/to/tomcat/bin/build/docs/id_$id")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val file = File(folder, "$doc.jpg")
        // Canonical paths resolve "..", so a doc such as "../x" lands outside the folder and is
        // rejected below.
        val baseDir = folder.canonicalFile
        val target = file.canonicalFile
        if (target == baseDir || !target.toPath().startsWith(baseDir.toPath())) {
            throw IllegalArgumentException("Invalid document name")
        }
        if(!file.exists())
            withContext(Dispatchers.IO) {
                file.createNewFile()
            }
        // writeBytes replaces any earlier content, so uploading the same doc name again overwrites
        // it.
        file.writeBytes(fileBytes)
    }
}
