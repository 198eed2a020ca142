/*
 * Exception subclass for parse failures that carries only message text.
 */
package com.telvonex.app.core

class ParseException(message: String) : Exception(message)
