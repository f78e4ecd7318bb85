/*
 * Enumerates four access modes: login, register, forgot and update.
 */
package com.sytalio.app.data

enum class AccessType {
    LOGIN, REGISTER, FORGOT, UPDATE
}
