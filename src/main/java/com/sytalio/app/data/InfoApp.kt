/*
 * Holds three nullable text fields: privacy, about and help.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class InfoApp(
    @Expose val privacy: String? = null,
    @Expose val about: String? = null,
    @Expose val help: String? = null
)
