/*
 * Email and password pair, its fields marked for Gson's exposed-field serialization.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class UserRequest(
    @Expose val email: String,
    @Expose val pass: String)
