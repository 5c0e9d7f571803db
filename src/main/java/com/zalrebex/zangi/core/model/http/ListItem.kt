package com.zalrebex.zangi.core.model.http

/**
 * A list entry of a web service answer. The share screen keeps one for the user's info.
 */
class ListItem
