/*
 * Wraps an InfoApp result together with a nullable status and an optional error.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class InfoDataResponse(
    @Expose val status: Int? = null,
    @Expose val error: Error? = null,
    @Expose val result: InfoApp? = null)
