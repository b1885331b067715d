/*
 * Holds one key: its symbol, and a label that falls back to the symbol.
 */
package com.youdao.calculator.model;

/**
 * One key of the "keyboard" asset: the token sent to the editor and the text shown on the key.
 */
public class KeyboardModel {
    private String symbol;
    private String label;

    public String getSymbol() {
        return symbol;
    }

    public String getLabel() {
        // A key with symbol "7" and no label shows "7".
        return label == null ? symbol : label;
    }
}
