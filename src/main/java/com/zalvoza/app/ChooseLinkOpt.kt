/*
 * Holds one selectable option: its icon, name and description strings, and the action it runs.
 */
package com.zalvoza.app

class ChooseLinkOpt(val icon: String, val name: String, val desc: String, val run: () -> Unit)
