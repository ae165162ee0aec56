// Stand-in for Play services' API exception with its status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int, message: String? = null) : Exception(message)
