// A small stand-in for AndroidPdfViewer's OnPageErrorListener (com.github.barteksc.pdfviewer), not the real library.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
