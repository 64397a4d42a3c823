// A small stand-in for PdfiumAndroid's PdfDocument (com.shockwave.pdfium), not the real library: holds the
// document information and outline that PDFView reads from the file.
package com.shockwave.pdfium;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {

    public static class Meta {
        public String title = "";
        public String author = "";
        public String subject = "";
        public String keywords = "";
        public String creator = "";
        public String producer = "";
        public String creationDate = "";
        public String modDate = "";

        public String getTitle() { return title; }

        public String getAuthor() { return author; }

        public String getSubject() { return subject; }

        public String getKeywords() { return keywords; }

        public String getCreator() { return creator; }

        public String getProducer() { return producer; }

        public String getCreationDate() { return creationDate; }

        public String getModDate() { return modDate; }
    }

    /**
     * Unlike PdfiumAndroid's Bookmark, this one carries no title or page index (getTitle,
     * getPageIdx); only the child list is kept.
     */
    public static class Bookmark {
        private final List<Bookmark> children = new ArrayList<>();

        public List<Bookmark> getChildren() { return children; }

        public boolean hasChildren() { return !children.isEmpty(); }
    }
}
