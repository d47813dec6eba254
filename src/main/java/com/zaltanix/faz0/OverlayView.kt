/*
 * Draws hand landmarks and their connecting skeleton over a camera preview from the latest
 * FrameResult. setResults stores a frame and invalidate schedules onDraw. onDraw maps each
 * normalized landmark into view pixels with one center-crop scale and offset. It draws connection
 * lines, then points, coloured per hand from physicalHandedness at the same index. clear drops the
 * frame, so the next draw shows nothing.
 */
package com.zaltanix.faz0

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import kotlin.math.max

/**
 * Kamera onizlemenin uzerine el noktalarini ve iskeleti cizer.
 *
 *  * Koordinat donusumu: goruntu ekrani "center crop" ile doldurur; bu yuzden
 *    iki eksenden tek bir olcek (max) secilir.
 *  * Renk, her elin fiziksel el bilgisine gore secilir (sol: siyan, sag: amber).
 */
class OverlayView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  /**
   * Latest frame to draw; null means onDraw draws nothing.
   */
  private var frame: FrameResult? = null

  private val leftPaint = Paint().apply {
    color = COLOR_LEFT; style = Paint.Style.FILL; isAntiAlias = true
  }
  private val rightPaint = Paint().apply {
    color = COLOR_RIGHT; style = Paint.Style.FILL; isAntiAlias = true
  }
  private val leftLine = Paint().apply {
    color = COLOR_LEFT; style = Paint.Style.STROKE; strokeWidth = LINE_WIDTH
    strokeCap = Paint.Cap.ROUND; alpha = 200; isAntiAlias = true
  }
  private val rightLine = Paint().apply {
    color = COLOR_RIGHT; style = Paint.Style.STROKE; strokeWidth = LINE_WIDTH
    strokeCap = Paint.Cap.ROUND; alpha = 200; isAntiAlias = true
  }

  fun setResults(frame: FrameResult) {
    this.frame = frame
    invalidate()
  }

  fun clear() {
    frame = null
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Nothing is drawn without a frame or when no hand was detected.
    val f = frame ?: return
    val res = f.result
    if (res.landmarks().isEmpty()) return
    // Clamped to at least 1 so a zero input size cannot divide by zero below.
    val inW = f.inputWidth.coerceAtLeast(1)
    val inH = f.inputHeight.coerceAtLeast(1)
    // center-crop: tek olcek = iki eksenin buyuk olani (tasan kisim kirpilir)
    val scale = max(width.toFloat() / inW, height.toFloat() / inH)
    // Offsets centre the scaled image, and the side that overflows gets a negative offset.
    // Example: a 1080x1920 view with 640x480 input gives scale max(1.6875, 4.0)=4.0, an image of
    // 2560x1920, ox=-740 and oy=0, so x=0.5 maps to 540.
    val ox = (width - inW * scale) / 2f
    val oy = (height - inH * scale) / 2f
    for (handIndex in 0 until res.landmarks().size) {
      val lm = res.landmarks()[handIndex]
      // A missing handedness entry falls back to the right-hand colours.
      val handed = f.physicalHandedness.getOrNull(handIndex) ?: ""
      val isLeft = handed.startsWith("Left", ignoreCase = true)
      val linePaint = if (isLeft) leftLine else rightLine
      val pointPaint = if (isLeft) leftPaint else rightPaint
      for (c in HandLandmarker.HAND_CONNECTIONS) {
        // Connections whose endpoints fall outside this hand's landmark list are skipped instead
        // of throwing.
        val a = lm.getOrNull(c.start()) ?: continue
        val b = lm.getOrNull(c.end()) ?: continue
        canvas.drawLine(
          a.x() * inW * scale + ox, a.y() * inH * scale + oy,
          b.x() * inW * scale + ox, b.y() * inH * scale + oy,
          linePaint
        )
      }
      // Points are drawn after the lines so they sit on top.
      for (p in lm) {
        canvas.drawCircle(
          p.x() * inW * scale + ox, p.y() * inH * scale + oy, POINT_RADIUS,
          pointPaint
        )
      }
    }
  }

  companion object {
    private const val POINT_RADIUS = 9f
    private const val LINE_WIDTH = 5f
    private val COLOR_LEFT  = Color.parseColor("#00E5FF") // siyan
    private val COLOR_RIGHT = Color.parseColor("#FFC400") // amber
  }
}
