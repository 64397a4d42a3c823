// A small stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), not the real library:
// shows one page at a time with android.graphics.pdf.PdfRenderer; a tap on the right half goes to the
// next page, on the left half to the previous one.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final String TAG = PDFView.class.getSimpleName();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    private Bitmap pageBitmap;
    private PdfDocument.Meta meta = new PdfDocument.Meta();
    private int pageCount;
    private int currentPage;
    private FitPolicy fitPolicy = FitPolicy.WIDTH;
    private OnPageChangeListener onPageChangeListener;
    private OnPageErrorListener onPageErrorListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public PdfDocument.Meta getDocumentMeta() {
        return meta;
    }

    /** The bundled PDFs carry no outline. */
    public List<PdfDocument.Bookmark> getTableOfContents() {
        // Always an empty list in this stub, whereas AndroidPdfViewer's PDFView returns the
        // outline that Pdfium reads from the loaded document.
        return new ArrayList<>();
    }

    public int getPageCount() {
        return pageCount;
    }

    public void jumpTo(int page) {
        page = Math.max(0, Math.min(page, pageCount - 1));
        if (page != currentPage) {
            showPage(page);
        }
    }

    private void showPage(int page) {
        currentPage = page;
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        if (renderer != null) {
            try {
                PdfRenderer.Page p = renderer.openPage(page);
                pageBitmap = Bitmap.createBitmap(p.getWidth() * 2, p.getHeight() * 2, Bitmap.Config.ARGB_8888);
                pageBitmap.eraseColor(Color.WHITE);
                p.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                p.close();
            } catch (RuntimeException e) {
                if (onPageErrorListener != null) {
                    onPageErrorListener.onPageError(page, e);
                }
            }
        }
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(page, pageCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            jumpTo(event.getX() > getWidth() / 2f ? currentPage + 1 : currentPage - 1);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageBitmap == null) {
            return;
        }
        float sx = getWidth() / (float) pageBitmap.getWidth();
        float sy = getHeight() / (float) pageBitmap.getHeight();
        float scale = fitPolicy == FitPolicy.WIDTH ? sx : fitPolicy == FitPolicy.HEIGHT ? sy : Math.min(sx, sy);
        canvas.save();
        canvas.translate((getWidth() - pageBitmap.getWidth() * scale) / 2, Math.max(0, (getHeight() - pageBitmap.getHeight() * scale) / 2));
        canvas.scale(scale, scale);
        canvas.drawBitmap(pageBitmap, 0, 0, null);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    public void recycle() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException ignored) {
            }
            fileDescriptor = null;
        }
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
    }

    private void load(String assetName, int defaultPage, final OnLoadCompleteListener onLoad) {
        recycle();
        byte[] bytes;
        // The asset is read and copied on the calling thread here, while AndroidPdfViewer opens
        // the document in a background task; only the listener calls are posted.
        try (InputStream in = getContext().getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "load pdf error", e);
            return;
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        try {
            // PdfRenderer reads from a file descriptor, so the asset is copied to the cache first.
            File copy = new File(getContext().getCacheDir(), assetName);
            try (FileOutputStream out = new FileOutputStream(copy)) {
                out.write(bytes);
            }
            fileDescriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);
            pageCount = renderer.getPageCount();
        } catch (Throwable t) {
            // No working PdfRenderer (e.g. under Robolectric): count the page objects in the file.
            recycle();
            pageCount = 0;
            // AndroidPdfViewer takes the page count from Pdfium; here the raw text is scanned
            // instead, the lookahead counting /Type /Page objects but not /Type /Pages tree nodes.
            Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
            while (m.find()) {
                pageCount++;
            }
        }
        meta = new PdfDocument.Meta();
        meta.title = info(text, "Title");
        meta.author = info(text, "Author");
        meta.subject = info(text, "Subject");
        meta.keywords = info(text, "Keywords");
        meta.creator = info(text, "Creator");
        meta.producer = info(text, "Producer");
        meta.creationDate = info(text, "CreationDate");
        meta.modDate = info(text, "ModDate");

        final int firstPage = Math.max(0, Math.min(defaultPage, pageCount - 1));
        // Like the real view, the listeners hear of the document after load() has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onLoad != null) {
                    onLoad.loadComplete(pageCount);
                }
                showPage(firstPage);
            }
        });
    }

    /** A literal string of the document information dictionary, "" when absent. */
    private static String info(String pdf, String key) {
        // Only a literal string in parentheses found by this pattern in the raw text is read, so a
        // key written as a hex string or kept in a compressed object gives "" here, while the real
        // view fills Meta from Pdfium.
        Matcher m = Pattern.compile("/" + key + "\\s*\\(").matcher(pdf);
        if (!m.find()) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 0;
        for (int i = m.end(); i < pdf.length(); i++) {
            char c = pdf.charAt(i);
            if (c == '\\' && i + 1 < pdf.length()) {
                char n = pdf.charAt(++i);
                if (n >= '0' && n <= '7') {
                    int v = 0;
                    for (int k = 0; k < 3 && i < pdf.length() && pdf.charAt(i) >= '0' && pdf.charAt(i) <= '7'; k++, i++) {
                        v = v * 8 + pdf.charAt(i) - '0';
                    }
                    i--;
                    out.write(v);
                } else {
                    out.write(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n == 'b' ? '\b' : n == 'f' ? '\f' : n);
                }
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && depth-- == 0) {
                break;
            }
            out.write(c);
        }
        byte[] b = out.toByteArray();
        if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public class Configurator {
        private final String assetName;
        private int defaultPage;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;
        private OnPageErrorListener onPageError;
        private FitPolicy pageFitPolicy = FitPolicy.WIDTH;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoad) {
            this.onLoad = onLoad;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChange) {
            this.onPageChange = onPageChange;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageError) {
            this.onPageError = onPageError;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            this.pageFitPolicy = pageFitPolicy;
            return this;
        }

        /** PdfRenderer's display mode draws annotations already. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            // The argument is ignored; in AndroidPdfViewer annotations are drawn only after this
            // is called with true, and they are off by default.
            return this;
        }

        /** One page is shown at a time: no handle and no spacing between pages. */
        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator spacing(int spacing) {
            // Ignored here; AndroidPdfViewer puts this many dp of space between pages.
            return this;
        }

        public void load() {
            onPageChangeListener = onPageChange;
            onPageErrorListener = onPageError;
            fitPolicy = pageFitPolicy;
            PDFView.this.load(assetName, defaultPage, onLoad);
        }
    }
}
