package com.lordevel.checkcapture.core.micr;

import org.opencv.core.Rect;

/**
 * Take an input Rect, and a label (symbol char) and produce a struct
 */
public class MicrSymbol extends Rect {
    char symbol;
    double correlation;

    /**
     * Copies the box fields, so later changes to box_ do not affect this symbol.
     */
    MicrSymbol(char symbol_, Rect box_, double correlation_) {
        super(box_.x, box_.y, box_.width, box_.height);
        this.symbol = symbol_;
        this.correlation = correlation_;
    }

    public @Override
    String toString() {
        String s = "(\"" + symbol + "\" " + correlation + " " + super.toString() + ")";
        return s;
    }

    /**
     * Returns a new Rect, so editing it leaves this symbol unchanged.
     */
    public Rect box() {
        return new Rect(x, y, width, height);
    }
};
