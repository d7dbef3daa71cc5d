/*
 * Stand-in for com.mlsdev.rximagepicker, which no registry here serves: the image sources that
 * PaymentFormActivity asks for.
 */
package com.mlsdev.rximagepicker;

public enum Sources {
    CAMERA, GALLERY
}
