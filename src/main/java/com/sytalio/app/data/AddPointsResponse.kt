/*
 * Holds the Gson-mapped reply to adding points: status, client name, point counts, card flag,
 * optional error and award.
 */
package com.sytalio.app.data

import com.google.gson.annotations.Expose

data class AddPointsResponse(
    @Expose val status: Int? = null,
    @Expose val points: Int = 0,
    @Expose val clientName: String? = null,
    @Expose val totalPoints: Int = 0,
    @Expose val addedPoints: Int = 0,
    @Expose val physicalCard: Boolean? = false,
    @Expose val error: Error? = null,
    @Expose val award: Award? = null)
