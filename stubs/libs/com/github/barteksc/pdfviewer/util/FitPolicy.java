// Stand-in for barteksc's FitPolicy: how a page is fitted into the PDFView.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    BOTH
}
