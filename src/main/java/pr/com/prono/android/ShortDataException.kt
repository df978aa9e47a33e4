/*
 * An exception with no message or cause, visible only within this module.
 */
package pr.com.prono.android

internal class ShortDataException : Exception()
