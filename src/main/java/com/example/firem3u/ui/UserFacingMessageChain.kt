/*
 * Steps one level down a throwable's cause chain, giving null when there is no cause.
 */
package com.example.firem3u.ui

internal object UserFacingMessageChain : (Throwable) -> Throwable? {
    override fun invoke(throwable: Throwable): Throwable? = throwable.cause
}
