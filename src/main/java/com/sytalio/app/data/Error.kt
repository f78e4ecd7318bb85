/*
 * Describes a failure with a nullable numeric code and a message text.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class Error(
    @Expose val codError: Int? = null,
    @Expose val message: String? = null)
