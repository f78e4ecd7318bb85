/*
 * Shared string constants, including the fallback site address used when a link is missing.
 */
package com.sytalio.app.utils

const val URL_WEB_SITE = "https://shop-directory.example/"
const val PARAM_ENABLED = "enable_app"
const val DEFAULT_ERROR_MSG = "Datos no disponibles"
const val SPACE = " "
