package com.example.firem3u.quality

/** Declares the quality scenario ids covered by the annotated class or function. */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class QualityScenario(vararg val ids: String)
