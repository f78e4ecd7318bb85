/*
 * Password change body: account code, current password and new password.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class UpdatePassRequest(
    @Expose val code: String,
    @Expose val pass: String,
    @Expose val passNew: String)
