/*
 * Runs window captures on the Android main thread. awaitViewTreeObserverReady registers a one-shot
 * pre-draw listener on the decor view and forces a draw. The listener collects scroll and
 * occlusion data, then posts a Choreographer frame callback that either captures or defers to a
 * new attempt. Shared Ref cells carry the attempt count and the live callbacks between closures,
 * and cancellation posts a cleanup that detaches them. The remaining helpers switch to the main
 * dispatcher to read view geometry, copy TextureView pixels, find SurfaceView occlusions, or draw
 * a window's root view into a scaled canvas.
 */
package capture2

import android.graphics.Bitmap
import android.os.Handler
import android.os.SystemClock
import android.view.Choreographer
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.capture.CaptureRequest
import app.capture.CaptureReporter
import app.capture.OrchestratorConfig
import app.capture.TextureViewCapture
import android.graphics.Canvas
import android.graphics.Rect
import app.capture.CaptureWindow
import app.capture.OcclusionRootSnapshot
import app.capture.PixelCopySource
import kotlin.math.max
import roots.RootData
import ue.BackedViewCollector
import viewtree.ViewTreeWalker

/**
 * Schedules window captures behind a pre-draw fence and a Choreographer frame callback,
 * with a scroll-velocity gate and bounded retries.
 */
class OverlayCaptureRenderer(
	private val handler: Handler,
	private val pixelCopier: TextureViewCapture,
	private val config: OrchestratorConfig,
	internal val reporter: CaptureReporter,
	internal val backedViewCollector: BackedViewCollector,
) {

	// ── Private helpers ──────────────────────────────────────────────────

	/**
	 * Waits for the next pre-draw pass of the decor view, then dispatches the capture
	 * on the following frame boundary. Failed attempts are retried with a backoff of
	 * 50 ms per attempt until [maxAttempts] is reached.
	 */
	private suspend fun awaitViewTreeObserverReady(
		request: CaptureRequest,
		window: Window,
		bitmap: Bitmap,
		mainHandler: Handler,
		maxAttempts: Int,
		captureStartMs: Long,
	): PixelCopyResult = suspendCancellableCoroutine { cont ->
		val attempts = Ref.IntRef()
		// These cells are the mutable state shared by the closures below. registerPreDraw and
		// attemptCapture reach each other through refs, so each can call the other even though it
		// was assigned later.
		val preDrawRegistration = Ref.ObjectRef<PreDrawListenerRemover?>()
		val fallbackCaptureRef = Ref.ObjectRef<Runnable?>()
		val fallbackTimeoutRef = Ref.ObjectRef<Runnable?>()
		val frameCallbackRef = Ref.ObjectRef<Choreographer.FrameCallback?>()
		val registerPreDrawRef = Ref.ObjectRef<(View?) -> Unit>()
		val attemptCaptureRef = Ref.ObjectRef<() -> Unit>()

		registerPreDrawRef.element = registerPreDraw@{ decorView ->
			if (!cont.isActive) return@registerPreDraw

			// Detaching the listener from an earlier attempt keeps at most one pre-draw listener
			// registered per capture.
			preDrawRegistration.element?.detachListener()
			preDrawRegistration.element = null

			if (decorView == null) {
				failOnce(cont, fallbackCaptureRef, fallbackTimeoutRef, window, "decor_view_null")
				return@registerPreDraw
			}
			val observer = decorView.viewTreeObserver
			if (!observer.isAlive) {
				failOnce(cont, fallbackCaptureRef, fallbackTimeoutRef, window, "observer_dead")
				return@registerPreDraw
			}

			val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
				override fun onPreDraw(): Boolean {
					// Returning true lets the frame draw normally even after the capture was
					// resumed or cancelled.
					if (!cont.isActive) return true

					// One-shot listener: unregister before doing any work
					try {
						if (observer.isAlive) {
							observer.removeOnPreDrawListener(this)
						}
					} catch (ignored: Exception) {}
					// Clearing the registration here means a later registerPreDraw or cancellation
					// cleanup does not detach the listener a second time.
					preDrawRegistration.element = null

					try {
						// A bitmap whose orientation differs from the display was allocated before a rotation
						val dm = request.activity.resources.displayMetrics
						val bw = bitmap.width
						val bh = bitmap.height
						val displayWidth = dm.widthPixels
						val displayHeight = dm.heightPixels

						// Orientation is compared, not exact size: a 1080x2340 bitmap is portrait
						// (false) against a 2340x1080 display that is landscape (true), so the
						// capture fails without retrying. A zero display size skips the check, and
						// a square size counts as portrait.
						if (displayWidth > 0 && displayHeight > 0 && (bw > bh) != (displayWidth > displayHeight)) {
							if (cont.isActive) {
								cont.resumeWith(
									Result.success(
										PixelCopyResult(
											captureFailure = CaptureResult.Failure(
												CaptureException2(
													"Bitmap dimensions stale after rotation: "
														+ "bitmap=${bw}x${bh} "
														+ "display=${displayWidth}x${displayHeight}"
												),
												-1,
												attemptCount = attempts.element
											)
										)
									)
								)
							}
							return true
						}

						// A failing snapshot provider becomes null instead of aborting the
						// capture.
						val occlusionSnapshot = try {
							request.occlusionSnapshotProvider?.prepareRequest(request)
						} catch (ignored: Exception) {
							null
						}
						val fetchViewsJob = try {
							// Pre-draw runs on the UI thread, so Main.immediate lets fetchViews
							// start in place; the Deferred is passed on without being awaited
							// here.
							CoroutineScope(Dispatchers.Main.immediate).async {
								request.occlusionSnapshotProvider?.fetchViews(request)
							}
						} catch (ignored: Exception) {
							null
						}
						val frameMeasurement = createFrameMeasurement(request, occlusionSnapshot, fetchViewsJob)

						// Capture runs at the next frame boundary; the velocity gate is checked there
						val choreographer = Choreographer.getInstance()
						val frameCallback = object : Choreographer.FrameCallback {
							override fun doFrame(frameTimeNanos: Long) {
								if (!cont.isActive) return
								try {
									if (config.enableVelocityGating) {
										val frameScheduledMs = SystemClock.uptimeMillis()
										val elapsedTimeMs =
											(frameScheduledMs - frameMeasurement.startUptimeMs).coerceAtLeast(1L)
										val afterScrollPositions = try {
											captureScrollPositions(request.viewRoots)
										} catch (ignored: Exception) {
											emptyMap()
										}
										val velocity = measureVelocity(
											frameMeasurement.beforeScrollPositions,
											afterScrollPositions,
											elapsedTimeMs
										)
										// The gate only holds inside the gating interval. With
										// captureStartMs 1000 and gatingTimeoutMs 500, a frame at
										// 1600 gives 600, which is not below 500, so capture
										// proceeds whatever the velocity.
										val withinInterval = frameScheduledMs - captureStartMs < config.gatingTimeoutMs

										if (velocity > config.velocityThresholdPxPerMs && withinInterval) {
											reporter.recordFloatMetric("velocity_gate", velocity)
											// A gated frame goes back through attemptCapture,
											// which counts another attempt and re-registers
											// pre-draw. Only the elapsed-time check above ends
											// these deferrals, not maxAttempts.
											handler.post { attemptCaptureRef.element() }
											return
										}
									}
									captureFrameNow(
										cont, window, bitmap,
										attempts, maxAttempts, request,
										attemptCaptureRef,
										frameMeasurement
									)
								} catch (e: Exception) {
									if (attempts.element < maxAttempts) {
										// The backoff grows linearly with the attempt count
										// already taken. After the second attempt, the retry waits
										// 2 × 50 = 100 ms.
										handler.postDelayed({ attemptCaptureRef.element() }, attempts.element * 50L)
									} else {
										val safetyErr = CaptureException2(
											"Frame-synchronized scheduling failed " +
												"after ${attempts.element} attempts: ${e.message}",
											e
										)
										// Failures resume with a successful Result carrying a
										// failure payload, so the caller receives a
										// PixelCopyResult rather than an exception.
										cont.resumeWith(
											Result.success(
												PixelCopyResult(
													captureFailure = CaptureResult.Failure(
														safetyErr, -1, attemptCount = attempts.element
													)
												)
											)
										)
									}
								}
							}
						}
						// The callback is kept so the cancellation cleanup can remove it from the
						// Choreographer.
						frameCallbackRef.element = frameCallback
						choreographer.postFrameCallback(frameCallback)
					} catch (preDrawEx: Exception) {
						if (attempts.element < maxAttempts) {
							// Errors while preparing measurements use the same linear backoff and
							// attempt limit as frame errors.
							handler.postDelayed({ attemptCaptureRef.element() }, attempts.element * 50L)
						} else {
							val safetyErr = CaptureException2(
								"Measurement collection failed after " +
									"${attempts.element} attempts: ${preDrawEx.message}",
								preDrawEx
							)
							cont.resumeWith(
								Result.success(
									PixelCopyResult(
										captureFailure = CaptureResult.Failure(
											safetyErr, -1, attemptCount = attempts.element
										)
									)
								)
							)
						}
					}

					// Continue drawing this frame normally
					return true
				}
			}
			// The remover is stored before the listener is added, so the next registration or the
			// cancellation cleanup can always detach it.
			preDrawRegistration.element = PreDrawListenerRemover(decorView, preDrawListener)
			observer.addOnPreDrawListener(preDrawListener)

			// Force a draw pass so that onPreDraw() fires even on idle screens
			decorView.postInvalidateOnAnimation()
		}

		attemptCaptureRef.element = attemptCapture@{
			if (!cont.isActive) return@attemptCapture

			// The count rises before scheduling, so the first call runs as attempt 1 and its
			// failure backoff is 50 ms.
			attempts.element++

			try {
				mainHandler.post {
					try {
						// The decor view is looked up when the post runs, not when the attempt was
						// started.
						registerPreDrawRef.element(decorViewOf(window))
					} catch (ignored: Exception) {}
				}
			} catch (e: Exception) {
				// This branch handles the post itself throwing, not failures inside the posted
				// registration, which are swallowed there.
				if (!cont.isActive) return@attemptCapture
				if (attempts.element < maxAttempts) {
					handler.postDelayed({ attemptCaptureRef.element() }, attempts.element * 50L)
				} else {
					val errorMessage = "PixelCopy scheduling failed after ${attempts.element} attempts: ${e.message}"
					val safetyError = CaptureException2(errorMessage, e)
					cont.resumeWith(
						Result.success(
							PixelCopyResult(
								captureFailure = CaptureResult.Failure(
									safetyError, -1, attemptCount = attempts.element
								)
							)
						)
					)
				}
			}
		}

		cont.invokeOnCancellation {
			// Cleanup is posted to the main handler because the view observer belongs to the UI
			// thread, and Choreographer.getInstance is per thread. Removing the callback from
			// another thread would target a different Choreographer.
			mainHandler.post { releaseCallbacks(preDrawRegistration, fallbackCaptureRef, frameCallbackRef) }
		}

		// Starts attempt 1 as soon as the coroutine suspends.
		attemptCaptureRef.element()
	}

	/** Null until the window has created its decor view; reading decorView would create it. */
	private fun decorViewOf(window: Window): View? = window.peekDecorView()

	/** Drops the pre-draw listener, the fallback capture and the frame callback of one capture. */
	private fun releaseCallbacks(
		preDrawRegistration: Ref.ObjectRef<PreDrawListenerRemover?>,
		fallbackCaptureRef: Ref.ObjectRef<Runnable?>,
		frameCallbackRef: Ref.ObjectRef<Choreographer.FrameCallback?>,
	) {
		// Each cell is nulled after release so a repeated release does nothing.
		preDrawRegistration.element?.detachListener()
		preDrawRegistration.element = null
		fallbackCaptureRef.element?.let { handler.removeCallbacks(it) }
		fallbackCaptureRef.element = null
		frameCallbackRef.element?.let { Choreographer.getInstance().removeFrameCallback(it) }
		frameCallbackRef.element = null
	}

	/**
	 * Copies the content of a [TextureView] together with its on-screen position,
	 * or returns null if the view cannot be copied.
	 */
	private suspend fun captureTextureView(textureView: TextureView): CapturedSurface? =
		withContext(Dispatchers.Main) {
			// Invisible or zero-sized views return null before any location is read or pixels are
			// copied.
			if (!pixelCopier.isVisibleAndSized(textureView)) return@withContext null
			val location = IntArray(2)
			textureView.getLocationOnScreen(location)
			val bitmap = pixelCopier.captureBitmap(textureView) ?: return@withContext null
			CapturedSurface(bitmap, location[0], location[1], textureView.width, textureView.height)
		}

	/**
	 * Finds the SurfaceViews under the given roots and the views backed by them.
	 */
	private suspend fun collectSurfaceViewOcclusions(viewRoots: List<View>) =
		withContext(Dispatchers.Main) {
			val viewTreeWalker = ViewTreeWalker()
			// The walker is created per call. One lambda picks the SurfaceViews under a root, and
			// the other gathers the views backed by a given surface under that root.
			collectSurfaceOcclusions(
				viewRoots,
				{ root: View -> viewTreeWalker.collectViews(root).filterIsInstance<SurfaceView>() },
				{ root: View, surfaceView: View -> backedViewCollector.collect(root, surfaceView) },
			)
		}

	/**
	 * Bitmap copied from a TextureView together with its on-screen bounds.
	 */
	internal data class CapturedSurface(
		val data: Bitmap,
		val posX: Int,
		val posY: Int,
		val displayWidthPx: Int,
		val displayHeightPx: Int,
	)

	/** Grows the given size to cover the activity's decor view, once that view has been laid out. */
	private suspend fun measureDecorSize(request: CaptureRequest, width: Int, height: Int): Pair<Int, Int> {
		var maxWidth = width
		var maxHeight = height
		withContext(Dispatchers.Main) {
			// peekDecorView avoids creating a decor view when one already exists; decorView is
			// only read as a fallback. An unlaid-out view has width 0 and leaves the input
			// unchanged. Otherwise 1080x1920 against a 1080x2400 decor yields 1080x2400.
			val decorView = request.activity.window.peekDecorView() ?: request.activity.window.decorView
			if (decorView.width > 0 && decorView.height > 0) {
				maxWidth = max(maxWidth, decorView.width)
				maxHeight = max(maxHeight, decorView.height)
			}
		}
		return maxWidth to maxHeight
	}

	private suspend fun readWindowCopyInput(
		rootData: RootData,
		window: CaptureWindow,
		request: CaptureRequest
	): OverlayWindowCopyInput =
		withContext(Dispatchers.Main) {
			val view = rootData.view
			// Occlusion roots are only snapshotted when a copy source resolves; with a null source
			// they are null too.
			val source = resolvePixelCopySource(view, window.rootData.layoutParams)
			// A view-backed source is copied from the view's own area in its window.
			val contentRect =
				if (source is PixelCopySource.ViewSource) {
					val location = IntArray(2)
					view.getLocationInWindow(location)
					// The view's own area is taken in window coordinates, e.g. location (0, 200)
					// with size 1080x800 gives Rect(0, 200, 1080, 1000).
					Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
				} else {
					window.bounds
				}
			val occlusionRoots = if (source != null) snapshotOcclusionRoots(request, window) else null
			OverlayWindowCopyInput(source, contentRect, view.width, view.height, occlusionRoots)
		}

	private suspend fun drawWindow(
		request: CaptureRequest,
		window: CaptureWindow,
		canvas: Canvas,
		left: Float,
		scaleX: Float,
		top: Float,
		scaleY: Float,
		width: Int,
		height: Int
	): OcclusionRootSnapshot =
		withContext(Dispatchers.Main) {
			// The occlusion snapshot is taken before the view draws, so it reflects the tree as it
			// stood before this draw.
			val occlusionRoots = snapshotOcclusionRoots(request, window)
			// save and restoreToCount in finally undo the translate, scale and clip even if draw
			// throws.
			val saveCount = canvas.save()
			try {
				// The translation is applied before scaling, so the offset is in output pixels:
				// left 100 with scaleX 0.5 shifts by 50.
				canvas.translate(left * scaleX, top * scaleY)
				canvas.scale(scaleX, scaleY)
				// The clip is applied after scaling, so width and height are in the window's
				// unscaled pixels.
				canvas.clipRect(0, 0, width, height)
				window.rootData.view.draw(canvas)
			} finally {
				canvas.restoreToCount(saveCount)
			}
			occlusionRoots
		}

	private suspend fun measureScreenBounds(view: View, width: Int, height: Int): Rect {
		var screenX = 0
		var screenY = 0
		var measuredWidth = width
		var measuredHeight = height
		withContext(Dispatchers.Main) {
			// Measuring may fail on a view that is being torn down; the previous values are kept then.
			try {
				val location = IntArray(2)
				view.getLocationOnScreen(location)
				screenX = location[0]
				screenY = location[1]
				// A zero-sized view keeps the caller's width and height, so a view at (0, 0) with
				// no layout yields Rect(0, 0, width, height).
				if (view.width > 0 && view.height > 0) {
					measuredWidth = view.width
					measuredHeight = view.height
				}
			} catch (e: Exception) {
			}
		}
		return Rect(screenX, screenY, screenX + measuredWidth, screenY + measuredHeight)
	}

	private suspend fun findRootViewAndTarget(request: CaptureRequest) =
		withContext(Dispatchers.Main) {
			// Both lookups run on the main thread. This variant returns the root view with its
			// capture target.
			val view = findRootView(request)
			view to captureTargetFor(request, view)
		}

	private suspend fun findTargetAndWindowToken(request: CaptureRequest) =
		withContext(Dispatchers.Main) {
			// This variant drops the view and returns the capture target with the root view's
			// window token instead.
			val view = findRootView(request)
			captureTargetFor(request, view) to view.windowToken
		}
}
