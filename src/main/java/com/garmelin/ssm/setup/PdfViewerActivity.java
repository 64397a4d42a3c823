/*
 * Opens the bundled help manual as a PDF from app assets, picking the Korean or English file from
 * the device language. setupViewer builds the asset name and calls loadPdf. The viewer then
 * reports back through the three listener methods. Page changes update the title and the
 * remembered current page, and load completion reads the document metadata and table of contents.
 */
package com.garmelin.ssm.setup;

import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import app.base.BaseActivity;
import com.garmelin.ssm21.R;
import com.shockwave.pdfium.PdfDocument;

import java.util.List;
import java.util.Locale;

public class PdfViewerActivity extends BaseActivity implements OnPageChangeListener,
        OnLoadCompleteListener, OnPageErrorListener {
    private static final String TAG = PdfViewerActivity.class.getSimpleName();

    PDFView pdfView;
    /**
     * Zero-based page that loadPdf passes as defaultPage and onPageChanged updates, so a reload
     * reopens the last page shown.
     */
    Integer currentPage = 0;
    String assetName;

    private void loadPdf() {
        pdfView.fromAsset(assetName).defaultPage(currentPage).onPageChange(this)
                .enableAnnotationRendering(true).onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this)).spacing(10) // in dp
                .onPageError(this).pageFitPolicy(FitPolicy.BOTH)
                .load();
    }

    /**
     * Descends depth-first into every bookmark that has children, adding one "-" to the prefix per
     * level; for example, "-" at the top becomes "--" for its children.
     */
    public void walkBookmarks(List<PdfDocument.Bookmark> bukmarks, String string) {
        for (PdfDocument.Bookmark bk : bukmarks) {
            if (bk.hasChildren()) {
                walkBookmarks(bk.getChildren(), string + "-");
            }
        }
    }

    void setupViewer() {
        pdfView.setBackgroundColor(0xFFCCCCCC);

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        assetName = "SSM_mobile_Android_";

        // getLanguage returns the lowercase language code, so only Korean devices get the KOREAN
        // file; every other language falls back to ENGLISH.
        assetName += (language.equals("ko")) ? "KOREAN" : "ENGLISH";
        assetName += "_v2_1_0304.pdf";
        loadPdf();
        setTitle(assetName);
    }

    @Override
    public void loadComplete(int nbPages) {
        PdfDocument.Meta meta = pdfView.getDocumentMeta();

        String pdfTitle = "title = " + meta.getTitle();
        String pdfAuthor = "author = " + meta.getAuthor();
        String pdfSubject = "subject = " + meta.getSubject();
        String pdfKeywords = "keywords = " + meta.getKeywords();
        String pdfCreator = "creator = " + meta.getCreator();
        String pdfProducer = "producer = " + meta.getProducer();
        String pdfCreationDate = "creationDate = " + meta.getCreationDate();
        String pdfModDate = "modDate = " + meta.getModDate();

        walkBookmarks(pdfView.getTableOfContents(), "-");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);

        pdfView = (PDFView) findViewById(R.id.pdfView);
        setupViewer();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        currentPage = page;
        // page is zero-based, so the first of 12 pages shows as "1 / 12" after the asset name.
        setTitle(String.format("%s %s / %s", assetName, page + 1, pageCount));
    }

    @Override
    public void onPageError(int page, Throwable t) {
        String error = "Cannot load page " + page;
    }
}
