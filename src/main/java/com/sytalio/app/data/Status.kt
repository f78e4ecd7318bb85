/*
 * The four states a Resource carries, one per factory function.
 */
package com.sytalio.app.data

enum class Status {
    SUCCESS, ERROR, LOADING, COMPLETE
}
