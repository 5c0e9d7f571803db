package com.zalrebex.zangi;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.stikers.StickerBucketPreviewFragment;
import com.bibimessenger.bibi.R;

/**
 * The sticker pack screen. Whoever opens it first stores the pack (group id, package id, prefix
 * and bucket) in the preferences, and a screen state under STICKERS_SCREEN_STATE in the shared
 * arguments (3 from the packs list, 4 from a row's "get free" button); both show the pack preview.
 */
public class StickerMarketActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_market_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.stickers_store_text);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sticker_market_container, new StickerBucketPreviewFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
