// A small stand-in for AndroidPdfViewer's FitPolicy (com.github.barteksc.pdfviewer), not the real library.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
