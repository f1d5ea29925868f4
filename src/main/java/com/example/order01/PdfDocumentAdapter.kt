/*
 * Feeds an existing PDF file at a given path to the Android print framework. onLayout reports a
 * document with an unknown page count, and onWrite then copies the file's bytes unchanged into the
 * descriptor the framework supplies. Cancellation is checked before either step reports a result,
 * and both streams are closed whatever the outcome.
 */
package com.example.order01

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class PdfDocumentAdapter(context: Context, path: String) : PrintDocumentAdapter() {
    internal var path = ""
    internal var context: Context? = null
    init {
        this.context = context
        this.path = path
    }

    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, layoutResultCallback: LayoutResultCallback, bundle: Bundle?) {
        if (cancellationSignal!!.isCanceled()) {
            layoutResultCallback.onLayoutCancelled()
        } else {
            var pdi: PrintDocumentInfo = PrintDocumentInfo.Builder("filename").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build()
            // The second argument tells the framework the layout changed only when the attributes
            // differ from the previous ones; otherwise it can reuse earlier output.
            layoutResultCallback.onLayoutFinished(pdi, newAttributes != oldAttributes)
        }
    }

    override fun onWrite(pageRanges: Array<PageRange>?, parcelFileDescriptor: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, writeResultCallback: WriteResultCallback?) {
        var input: InputStream? = null
        var output: OutputStream? = null
        try {
            val file = File(path)
            input = FileInputStream(file)
            if (parcelFileDescriptor !== null) {
                output = FileOutputStream(parcelFileDescriptor.getFileDescriptor())
            }
            // This check comes after the file is opened, so a missing path fails through
            // onWriteFailed even when the job was already cancelled.
            if (cancellationSignal!!.isCanceled()) {
                writeResultCallback!!.onWriteCancelled()
            } else {
                if (output != null) {
                    input.copyTo(output)
                }
                // ALL_PAGES is reported whatever ranges were requested, because the whole file is
                // copied.
                writeResultCallback!!.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }
        catch (e: Exception) {
            writeResultCallback!!.onWriteFailed(e.message)
            Log.e("MM", e.message.toString());
        }
        finally {
            try {
                input?.close()
                output?.close()
            }
            catch (e: IOException) {
                Log.e("MM", e.message.toString());
            }
        }
    }


}
