package com.example.firem3u.ui

import androidx.compose.runtime.State

// The getters of FireTvScreenContent's delegated holders: each reads the holder's current value.

internal fun <T> fireTvContentLambda35(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda36(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda37(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda40(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda41(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda42(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda43(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda44(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda45(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda46(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda48(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda50(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda58(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda61(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda64(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda67(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda70(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda73(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda75(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda83(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda86(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda89(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda95(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda98(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda101(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda104(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda110(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda122(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda125(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda131(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda140(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda155(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda158(holder: State<T>): T = holder.value
internal fun <T> fireTvContentLambda161(holder: State<T>): T = holder.value
