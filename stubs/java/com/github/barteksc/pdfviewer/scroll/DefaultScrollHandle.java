// A small stand-in for AndroidPdfViewer's DefaultScrollHandle (com.github.barteksc.pdfviewer), not the real
// library: accepted by PDFView, which pages by taps and shows no handle.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    /**
     * Empty here; the real DefaultScrollHandle is a view built from this context.
     */
    public DefaultScrollHandle(Context context) {
    }
}
