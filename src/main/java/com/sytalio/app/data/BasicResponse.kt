/*
 * Minimal reply shape that holds only a nullable status code and an optional error.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class BasicResponse(
    @Expose val status: Int? = null,
    @Expose val error: Error? = null)
