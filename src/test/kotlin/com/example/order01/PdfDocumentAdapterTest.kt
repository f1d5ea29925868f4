/*
 * Calls PdfDocumentAdapter's onLayout and onWrite directly against a small file in filesDir and
 * records which result callback ran. Each helper makes a new adapter, passes a CancellationSignal
 * that is either fresh or already cancelled, and returns a word naming the callback, so the
 * assertions compare strings. The result is read right after the call returns, so these checks
 * expect the callback to run before then.
 */
package com.example.order01

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfDocumentAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Only the bytes are compared after the copy, so a short header-like text is enough.
     */
    private val pdf = File(context.filesDir, "bill.pdf").apply { writeBytes("%PDF-1.4 bill".toByteArray()) }
    /**
     * Cancelled before the adapter sees it.
     */
    private fun cancelled() = CancellationSignal().apply { cancel() }

    private fun layout(signal: CancellationSignal): String {
        // Stays "" if no callback ran by the time the call returns.
        var result = ""
        // No previous attributes and default new ones.
        PdfDocumentAdapter(context, pdf.path).onLayout(null, PrintAttributes.Builder().build(), signal, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { result = "finished ${info.contentType}" }
            override fun onLayoutCancelled() { result = "cancelled" }
        }, null)
        return result
    }

    private fun write(path: String, signal: CancellationSignal, out: File): String {
        var result = ""
        // Creates the output file and opens it for writing only.
        val descriptor = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
        PdfDocumentAdapter(context, path).onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, signal, object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<out PageRange>) { result = "finished" }
            override fun onWriteCancelled() { result = "cancelled" }
            override fun onWriteFailed(error: CharSequence?) { result = "failed" }
        })
        return result
    }

    @Test
    fun layoutFinishesWithADocumentOrCancels() {
        // A fresh signal finishes the layout as a document.
        assertEquals("finished ${PrintDocumentInfo.CONTENT_TYPE_DOCUMENT}", layout(CancellationSignal()))
        assertEquals("cancelled", layout(cancelled()))
    }

    @Test
    fun writeCopiesTheFileOrReportsCancelledOrFailed() {
        val out = File(context.filesDir, "printed.pdf")
        assertEquals("finished", write(pdf.path, CancellationSignal(), out))
        // The output holds exactly the source bytes.
        assertEquals("%PDF-1.4 bill", out.readText())
        assertEquals("cancelled", write(pdf.path, cancelled(), File(context.filesDir, "cancelled.pdf")))
        // A source path with no file reports a failure, not a cancel.
        assertEquals("failed", write(File(context.filesDir, "missing.pdf").path, CancellationSignal(), File(context.filesDir, "failed.pdf")))
    }
}
