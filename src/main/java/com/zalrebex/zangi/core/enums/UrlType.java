package com.zalrebex.zangi.core.enums;

/**
 * Which server URL to ask the native core for; the ordinal is the type number it takes.
 */
public enum UrlType {
    SERVER
}
