package com.example.firem3u.ui

/**
 * Steps from a throwable to its cause; null ends the chain.
 */
private object UserFacingMessageChain : (Throwable) -> Throwable? {
    override fun invoke(it: Throwable): Throwable? = it.cause
}
