package com.sytalio.app.data

import com.google.gson.annotations.Expose

/**
 * The stored account; pass is kept locally to log in again, award is a pending one to show.
 */
data class User(
    @Expose val code: String? = null,
    @Expose val name: String? = null,
    @Expose val lastName: String? = null,
    @Expose val phone: String? = null,
    @Expose val email: String? = null,
    @Expose var pass: String? = null,
    @Expose val points: Int? = null,
    @Expose val token: String? = null,
    @Expose val isCompany: Boolean? = null,
    @Expose var award: Award? = null)
