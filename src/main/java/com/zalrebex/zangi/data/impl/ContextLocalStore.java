package com.zalrebex.zangi.data.impl;

import android.content.Context;

import com.zalrebex.zangi.data.RecordService;

public class ContextLocalStore implements RecordService {

    private final Context context;

    public ContextLocalStore(Context context) {
        this.context = context;
    }
}
