package com.zalrebex.zangi.core.model.stickers;

import java.util.HashMap;
import java.util.Map;

/**
 * A sticker pack's names by language code, read from JSON such as
 * {"default":"Cats","fr":"Chats"}. It is itself the map, so a JSON object reads straight into it.
 */
public class StickerName extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public StickerName() {
    }

    /** The names keyed by language code, with "default" for the fallback name. */
    public Map<String, String> getLocaleMap() {
        return this;
    }
}
