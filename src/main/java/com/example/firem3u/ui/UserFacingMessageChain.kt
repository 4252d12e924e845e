package com.example.firem3u.ui

/**
 * Steps from a throwable to its cause; null ends the chain.
 */
internal object UserFacingMessageChain : (Throwable) -> Throwable? {
    override fun invoke(it: Throwable): Throwable? = it.cause
}
