/*
 * Document outline shapes, each carrying a horizontal inset fraction; only card and trapezoid
 * insets are nonzero.
 */
package com.lordevel.checkcapture.core;

public enum FrameShape {
    CREDIT_CARD(0.06),
    PAGE(0.0),
    CHECK_TRAPEZOID(0.03),
    CHECK_RECTANGLE(0.0);

    public double getShapeXInset() {
        return shapeValue;
    }

    public double shapeValue;
    FrameShape(double inset) {
        shapeValue = inset;
    }
}
