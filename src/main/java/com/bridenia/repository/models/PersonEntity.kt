/*
 * Defines the person table for Exposed and a plain row class mirroring its columns. E-mail and
 * password are required, while each profile column is a nullable string of up to 255 characters.
 */
package com.bridenia.repository.models

import org.jetbrains.exposed.sql.Table

data class PersonEntity(
    val id: Int,
    val email: String,
    val password: String,
    val name: String?,
    val surname: String?,
    val fathername: String?,
    val gender: String?,
    val phone: String?,
    val birth: String?,
    val sum: String?,
    val date: String?,
    val locale: String?,
)

object PersonEntities : Table() {
    /**
     * The database assigns this value on insert, and it is the table's primary key.
     */
    val id = integer("id").autoIncrement()
    val email = varchar("email", 255)
    val password = varchar("password", 255)
    val name = varchar("name", 255).nullable()
    val surname = varchar("surname", 255).nullable()
    val fathername = varchar("fathername", 255).nullable()
    val gender = varchar("gender", 255).nullable()
    val phone = varchar("phone", 255).nullable()
    val birth = varchar("birth", 255).nullable()
    /**
     * Amounts and dates are stored as text rather than numeric or date columns.
     */
    val sum = varchar("sum", 255).nullable()
    val date = varchar("date", 255).nullable()
    val locale = varchar("locale", 255).nullable()

    override val primaryKey = PrimaryKey(id)
}
