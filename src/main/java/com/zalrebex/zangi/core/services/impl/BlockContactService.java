package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

/**
 * The block list: the numbers the user has blocked.
 */
public class BlockContactService {

    /** The block-list entry of the number, or null when it is not blocked. */
    public ZangiBlockNumber getBlockNumber(String number) {
        return null; // TODO(contact-info)
    }

    public ZangiBlockNumber getBlockedContact(String number) {
        return getBlockNumber(number);
    }
}
