/*
 * Top-level ifBlank returns the fallback's result for blank strings, empty ones included.
 */
@file:JvmName("SubscriptionParserKt")

package ru.fenmera.app.data

fun String.ifBlank(fallback: () -> String): String = if (this.isBlank()) fallback() else this
