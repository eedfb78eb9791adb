/*
 * Text lookup by integer id with format arguments, writable as a lambda.
 */
package com.meldavel.zumostep

fun interface ProgressionText {
    operator fun get(id: Int, vararg args: Any): String
}
