/*
 * COMPILE BRIDGE, not app code. Link.kt and ChatNet.kt (the [start] issue) call into classes that later
 * issues write; until they land, build/filter-sources.groovy compiles this placeholder in their place.
 * It is used only while src/main/java has no file at this path: the issue that writes the real class
 * deletes this file. Members that would do that work throw; stop/nothing-stored answers are honest.
 * Real class: the [gomoku] issue (GomokuActivity; not in the manifest until then).
 */
package com.zalvoza.app

class GomokuActivity : android.app.Activity()
