/*
 * An exception that carries only a message and no cause.
 */
package com.example.firem3u.data

internal class UpdateException(message: String) : Exception(message)
