/*
 * Thrown for HTTP responses outside 2xx; statusCode keeps the server's status.
 */
package com.alvotro.foxreminder.network

import java.io.IOException

class ApiException(val statusCode: Int, message: String) : IOException(message)
