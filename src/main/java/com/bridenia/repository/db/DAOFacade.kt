/*
 * Suspend contract for person records: listing, lookup, creation, deletion, credential checks and
 * email-to-id lookup.
 */
package com.bridenia.repository.db

import com.bridenia.repository.models.PersonEntity
import com.bridenia.repository.models.PersonInfo

interface DAOFacade {
    suspend fun allUsers(): List<PersonEntity>
    /**
     * Returns null when no record matches the id.
     */
    suspend fun user(id:Int):PersonEntity?
    suspend fun addNewUser(email: String, password: String):Boolean
    suspend fun addInfoUser(personInfo: PersonInfo):Boolean?
    suspend fun deleteUser(id: Int): Boolean
    suspend fun checkUser(email: String, password: String):Boolean
    /**
     * PersonRepository treats -1 here as an unknown email.
     */
    suspend fun getUserId(email:String): Int
}
