/*
 * Carries a login reply made of a nullable status, an optional User and an optional error.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class LoginResponse(
    @Expose val status: Int? = null,
    @Expose val user: User? = null,
    @Expose val error: Error? = null)
