package com.zalrebex.zangi.core.model.block.number;

/**
 * A blocked number, as the block list stores it.
 */
public class ZangiBlockNumber {

    private String number;

    public ZangiBlockNumber() {
    }

    public ZangiBlockNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
