/*
 * Pairs a client code and a company code with a total, all three kept as non-null strings.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class Purchase(
    @Expose val codeClient: String,
    @Expose val codeCompany: String,
    @Expose val total: String
)
