/*
 * Shortening services; supportsAlias marks whether a custom alias can be requested.
 */
package com.telvonex.app.tools.shorturl

enum class ServiceId(val label: String, val supportsAlias: Boolean) {
    VGd("v.gd", true),
    Custom("自定义", false)
}
