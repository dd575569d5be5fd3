/*
 * Stand-in for the host's PDF renderer, which Robolectric does not serve: without it
 * PdfDocument.startPage throws "document is closed!". This shadow of PdfDocument's natives keeps a
 * document handle, gives each page the canvas of a plain Canvas, and writes a minimal PDF file of
 * blank pages, one a finished page. Registered with shadows= in src/test/resources/robolectric.properties.
 */
package shadows;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    // the canvases whose native side the pages draw on, kept while the document lives
    private static final List<Canvas> pageCanvases = new ArrayList<>();
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        Canvas canvas = new Canvas();
        pageCanvases.add(canvas);
        return ReflectionHelpers.getField(canvas, "mNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages++;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n")
                .append("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n")
                .append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages).append(" >> endobj\n");
        for (int i = 0; i < pages; i++) {
            // Each page gets a fixed 300 by 600 MediaBox and no content, whatever size it was
            // started at, unlike Android, which writes each page at its own size with what was
            // drawn on it.
            pdf.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 600] >> endobj\n");
        }
        out.write(pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
        pageCanvases.clear();
    }
}
