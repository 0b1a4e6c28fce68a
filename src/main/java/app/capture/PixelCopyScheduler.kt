/*
 * Routes a PixelCopyRequest to the platform PixelCopy call that matches its source kind. Surfaces
 * and windows use the classic overloads, with or without the source rectangle, and views use the
 * request builder added in API 34. Every path reports an integer PixelCopy status to the listener.
 * Results arrive through the given handler, except on the view path below API 34, which calls the
 * listener at once on the caller's thread with ERROR_SOURCE_INVALID.
 */
package app.capture

import android.os.Build
import android.os.Handler
import android.view.PixelCopy
import android.view.View
import androidx.annotation.RequiresApi

class PixelCopyScheduler : CaptureScheduler {

    override fun schedule(
        request: PixelCopyRequest,
        listenerHandler: Handler,
        listener: (Int) -> Unit
    ) {
        when (val source = request.source) {
            is PixelCopySource.SurfaceSource -> {
                // A null rectangle selects the overload that copies the whole source.
                if (request.sourceRect == null) {
                    PixelCopy.request(
                        source.surface, request.destination, { result ->
                            listener(result)
                        },
                        listenerHandler
                    )
                } else {
                    PixelCopy.request(
                        source.surface,
                        request.sourceRect,
                        request.destination,
                        { result -> listener(result) },
                        listenerHandler
                    )
                }
            }

            is PixelCopySource.WindowSource -> {
                if (request.sourceRect == null) {
                    PixelCopy.request(
                        source.window, request.destination, { result ->
                            listener(result)
                        },
                        listenerHandler
                    )
                } else PixelCopy.request(
                    source.window,
                    request.sourceRect,
                    request.destination,
                    { result -> listener(result) },
                    listenerHandler
                )
            }

            is PixelCopySource.ViewSource -> {
                // Views have no classic overload, so this path depends on the API level.
                copyViewPixels(source.view, request, listenerHandler, listener)
            }
        }
    }

    private fun copyViewPixels(
        view: android.view.View,
        request: PixelCopyRequest,
        handler: Handler,
        listener: (Int) -> Unit
    ) {
        // UPSIDE_DOWN_CAKE is API 34, where PixelCopy.Request was added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requestViewPixelCopy(view, request, handler, listener)
        } else {
            listener(PixelCopy.ERROR_SOURCE_INVALID)
        }
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun requestViewPixelCopy(
        view: View,
        request: PixelCopyRequest,
        handler: Handler,
        listener: (Int) -> Unit
    ) {
        // ofWindow(view) targets the window that the view is attached to.
        val requestBuilder = PixelCopy.Request.Builder.ofWindow(view)
            .setDestinationBitmap(request.destination)
        // Sets the rectangle only when one is present; otherwise the whole window is copied.
        request.sourceRect?.let(requestBuilder::setSourceRect)
        // The executor posts each task to the handler, so the callback runs on the handler's
        // thread like the other paths, and status carries the same integer codes.
        PixelCopy.request(
            requestBuilder.build(),
            { command -> handler.post(command) },
            { result -> listener(result.status) }
        )
    }
}
