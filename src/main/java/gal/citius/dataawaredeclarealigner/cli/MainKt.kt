/*
 * Blocking entry point that parses the arguments and runs the root command.
 */
@file:JvmName("MainKt")

package gal.citius.dataawaredeclarealigner.cli

import com.github.ajalt.clikt.command.main
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    Main().main(args)
}
