package com.zalrebex.zangi.data;

/**
 * A small local key-value store.
 */
public interface LocalStore {
}
