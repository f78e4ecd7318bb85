/*
 * Carries an award's id, name and description, each of them nullable.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class Award(
    @Expose val id: String? = null,
    @Expose val name: String? = null,
    @Expose val description: String? = null
)
