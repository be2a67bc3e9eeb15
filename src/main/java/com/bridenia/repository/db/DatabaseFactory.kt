/*
 * Connects to an H2 database and creates the person table at startup. It also offers dbQuery,
 * which runs a suspending block inside a transaction on the IO dispatcher.
 */
package com.bridenia.repository.db

import com.bridenia.repository.models.PersonEntities
import kotlinx.coroutines.Dispatchers
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.transactions.transaction

object DatabaseFactory {
    fun init() {
        // The db.url system property, when set, replaces the default H2 URL.
        val database = Database.connect(System.getProperty("db.url", "jdbc:h2:./backend"), "org.h2.Driver")
        transaction(database) {
            SchemaUtils.create(PersonEntities)
        }
    }

    suspend fun <T> dbQuery(block: suspend () -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }
}
