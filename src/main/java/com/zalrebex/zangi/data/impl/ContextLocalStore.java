/*
 * Holds the Context it is given as a LocalStore, which declares no operations.
 */
package com.zalrebex.zangi.data.impl;

import android.content.Context;

import com.zalrebex.zangi.data.LocalStore;

public class ContextLocalStore implements LocalStore {

    private final Context context;

    public ContextLocalStore(Context context) {
        this.context = context;
    }
}
