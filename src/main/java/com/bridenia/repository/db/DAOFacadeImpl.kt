/*
 * Keeps user accounts in the Exposed table PersonEntities. Every operation runs inside dbQuery,
 * and resultRowToUser turns each returned row into a PersonEntity. Passwords are never stored as
 * given: addNewUser saves the output of hash, and checkUser re-hashes the supplied password with
 * the stored salt and compares the whole string. Lookups by email use singleOrNull, so both a
 * missing email and a duplicated one count as no user.
 */
package com.bridenia.repository.db

import com.bridenia.repository.db.DatabaseFactory.dbQuery
import com.bridenia.repository.models.PersonEntities
import com.bridenia.repository.models.PersonEntity
import com.bridenia.repository.models.PersonInfo
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// Реализация Интерфейса DAOFacade DAOFacadeImpl
class DAOFacadeImpl : DAOFacade {

    /**
     * Shared row mapper for every query below; it reads each mapped column of the row into the
     * entity.
     */
    private fun resultRowToUser(row: ResultRow) = PersonEntity(
        id = row[PersonEntities.id],
        email = row[PersonEntities.email],
        password = row[PersonEntities.password],
        name = row[PersonEntities.name],
        surname = row[PersonEntities.surname],
        fathername = row[PersonEntities.fathername],
        gender = row[PersonEntities.gender],
        phone = row[PersonEntities.phone],
        birth = row[PersonEntities.birth],
        sum = row[PersonEntities.sum],
        date = row[PersonEntities.date],
        locale = row[PersonEntities.locale],
    )

    // Stored as "salt:hash", PBKDF2 of the password with a random salt
    private fun hash(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        // PBKDF2-HMAC-SHA256 with 65536 iterations produces a 256-bit key. When the default salt
        // is used, each call draws 16 fresh random bytes, so hashing one password twice gives
        // different strings. Passing the stored salt reproduces the stored string exactly.
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 65536, 256)).encoded
        // Result is Base64(salt) + ":" + Base64(key). Standard Base64 never emits ':', so the
        // first colon always separates the salt from the key.
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key)
    }

    override suspend fun allUsers(): List<PersonEntity> = dbQuery {
        PersonEntities.selectAll().map(::resultRowToUser)
    }

    /**
     * Yields null when no row matches this id.
     */
    override suspend fun user(id: Int): PersonEntity? = dbQuery {
        PersonEntities.select { PersonEntities.id eq id }
            .map(::resultRowToUser)
            .singleOrNull()
    }

    override suspend fun addNewUser(email: String, password: String): Boolean = dbQuery {

        // An id of -1 means no single row with this email was found.
        val id = dbQuery {
            PersonEntities.select{ PersonEntities.email.eq(email) }
                .map(::resultRowToUser)
                .singleOrNull()
        }?.id ?: -1

        // A user with this e-mail already exists
        if (id != -1) return@dbQuery false

        // Only email and the hashed password are written here; the other columns are filled later
        // by addInfoUser.
        val insertStatement = PersonEntities.insert {
            it[PersonEntities.email] = email
            it[PersonEntities.password] = hash(password)
        }
        // True only if the insert reports exactly one row with a non-empty email; a null
        // resultedValues gives false.
        insertStatement.resultedValues?.singleOrNull()?.let(::resultRowToUser)?.email?.isNotEmpty() ?: false
    }

    override suspend fun addInfoUser(personInfo: PersonInfo): Boolean = dbQuery {
        // The update's affected-row count decides the result, so an unknown id returns false.
        PersonEntities.update({ PersonEntities.id eq personInfo.id }) {
            it[name] = personInfo.name
            it[surname] = personInfo.surname
            it[fathername] = personInfo.fathername
            it[gender] = personInfo.gender
            it[phone] = personInfo.phone
            it[birth] = personInfo.birth
            it[sum] = personInfo.sum
            it[date] = personInfo.date
            it[locale] = personInfo.locale
        } > 0
    }

    override suspend fun deleteUser(id: Int): Boolean = dbQuery {
        PersonEntities.deleteWhere { PersonEntities.id eq id } > 0
    }

    override suspend fun checkUser(email: String, password: String): Boolean {
        val user = dbQuery {
            PersonEntities.select{
                PersonEntities.email.eq(email)
            }.map(::resultRowToUser).singleOrNull()
        }
        // A null user or a null stored password leaves salt null, so the check returns false.
        val salt = user?.password?.substringBefore(":")?.let(Base64.getDecoder()::decode)
        return salt != null && user?.password == hash(password, salt)
    }

    override suspend fun getUserId(email: String): Int {
        val user = dbQuery {
            PersonEntities.select{
                PersonEntities.email.eq(email)
            }.map(::resultRowToUser).singleOrNull()
        }
        // -1 marks an unknown email, the same marker addNewUser uses.
        return if (user == null) -1 else user.id
    }
}
