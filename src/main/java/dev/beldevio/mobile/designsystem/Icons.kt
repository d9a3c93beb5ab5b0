/*
 * Draws a set of line-art icons with Compose Canvas, each in one tint on a 24 by 24 design grid
 * scaled to the canvas width. The two RdGlyph composables differ only in accessibility semantics,
 * and both hand the draw scope to drawGlyph. drawGlyph turns one scale factor into a shared stroke
 * and two small helpers, then picks the shapes for the requested RdIcon. The gear icon is traced
 * from polar points made by cogPoint rather than from fixed coordinates.
 */
package dev.beldevio.mobile.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * This variant adds no semantics, so the glyph reads as decorative. Its scale comes from the width
 * the modifier gives the canvas, so a modifier with no width leaves a zero scale and every shape
 * collapses to the origin.
 */
@Composable
public fun RdGlyph(icon: RdIcon, tint: Color, modifier: Modifier = Modifier, weight: Float = 1.8f): Unit =
  Canvas(modifier) { drawGlyph(icon, tint, weight) }

/** Semantic variant: announces [contentDescription] and exposes role Image. */
@Composable
public fun RdGlyph(icon: RdIcon, tint: Color, contentDescription: String, modifier: Modifier = Modifier, weight: Float = 1.8f): Unit =
  Canvas(modifier.semantics { this.contentDescription = contentDescription; this.role = Role.Image }) { drawGlyph(icon, tint, weight) }

/** Draws [icon] on a 24x24 grid scaled to the scope's width. */
public fun DrawScope.drawGlyph(icon: RdIcon, tint: Color, weight: Float = 1.8f) {
  // Only the width sets the scale and the height is ignored. On a 48 px wide canvas s is 2, so the
  // grid centre (12, 12) lands at (24, 24) even when the canvas is taller or shorter.
  val s = size.width / 24f
  // This stroke is shared by outlined paths, circles, arcs and rectangles. With the default weight
  // 1.8 and s = 2 it is 3.6 px wide, and its round caps and joins match the line helper so strokes
  // look alike.
  val stroke = Stroke(width = weight * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
  // Takes grid coordinates and scales both ends, so a branch can list points straight from the
  // 24-unit design grid.
  fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
    drawLine(tint, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), weight * s, cap = StrokeCap.Round)
  // The circle is filled because no style is passed. The radius is in grid units, so 1.1 at s = 2
  // is 2.2 px.
  fun dot(x: Float, y: Float, r: Float = 1.1f) = drawCircle(tint, r * s, Offset(x * s, y * s))

  when (icon) {
    RdIcon.Menu -> { line(4f, 6.5f, 20f, 6.5f); line(4f, 12f, 17.5f, 12f); line(4f, 17.5f, 15f, 17.5f) }
    RdIcon.Back -> { line(20f, 12f, 5f, 12f); line(11f, 6f, 5f, 12f); line(5f, 12f, 11f, 18f) }
    RdIcon.Chevron -> { line(9f, 6f, 15f, 12f); line(15f, 12f, 9f, 18f) }
    // This is the only shape placed off the grid: radius 0.3 of the smaller side at the true
    // centre, so it stays centred on a canvas that is not square. A 24 by 40 canvas gives radius
    // 7.2 at (12, 20).
    RdIcon.Dot -> drawCircle(tint, size.minDimension * 0.3f, Offset(size.width / 2f, size.height / 2f))
    RdIcon.Laptop -> { drawPath(Path().apply { moveTo(4f * s, 6f * s); lineTo(20f * s, 6f * s); lineTo(20f * s, 16f * s); lineTo(4f * s, 16f * s); close() }, tint, style = stroke); line(2f, 19f, 22f, 19f) }
    // Three cubic bulges run from the lower left around to the lower right, and close() draws the
    // flat bottom back to (7, 18).
    RdIcon.Cloud -> drawPath(Path().apply { moveTo(7f * s, 18f * s); cubicTo(4.8f * s, 18f * s, 4.8f * s, 12f * s, 7.3f * s, 10f * s); cubicTo(8f * s, 5f * s, 16f * s, 5f * s, 17f * s, 11.5f * s); cubicTo(20.5f * s, 12f * s, 20f * s, 18f * s, 16.5f * s, 18f * s); close() }, tint, style = stroke)
    // The dome is two cubics meeting at the top (12, 2.9). The flared rim is closed into one
    // outline, and the clapper is drawn as a separate short line.
    RdIcon.Bell -> { drawPath(Path().apply { moveTo(6.6f * s, 14.8f * s); lineTo(6.6f * s, 8.8f * s); cubicTo(6.6f * s, 5.54f * s, 9.02f * s, 2.9f * s, 12f * s, 2.9f * s); cubicTo(14.98f * s, 2.9f * s, 17.4f * s, 5.54f * s, 17.4f * s, 8.8f * s); lineTo(17.4f * s, 14.8f * s); lineTo(21f * s, 17.8f * s); lineTo(3f * s, 17.8f * s); close() }, tint, style = stroke); line(10f, 20.9f, 14f, 20.9f) }
    RdIcon.Clock -> { drawCircle(tint, 8f * s, Offset(12f * s, 12f * s), style = stroke); line(12f, 8f, 12f, 12f); line(12f, 12f, 15f, 14f) }
    RdIcon.Gear -> {
      // 8-tooth cog: outer radius 9.6, root radius 7.0, butt caps.
      val strokeGear = Stroke(width = 1.5f * s, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
      // The point count is four per tooth, so changing this also changes the spacing of every
      // point through step.
      val teeth = 8
      // With 8 teeth the step is 2π/8, which is 45 degrees per tooth.
      val step = (2f * PI / teeth).toFloat()
      val r2 = 9.6f; val r1 = 7.0f
      val path = Path()
      val pts = buildList {
        for (i in 0 until teeth) {
          // Screen y grows downward, so -π/2 points straight up and the first tooth is centred at
          // (12, 2.4) in grid units.
          val a = -PI.toFloat() / 2f + step * i
          // The two outer points sit 0.17 step, about 7.65 degrees, either side of the tooth
          // centre, giving a flat tooth top about 15.3 degrees wide.
          add(cogPoint(a - step * 0.17f, r2, s)); add(cogPoint(a + step * 0.17f, r2, s))
          // The root points at 0.33 and 0.67 step, about 14.85 and 30.15 degrees, form the valley
          // floor. The next tooth's first outer point at 37.35 degrees makes the rising flank.
          add(cogPoint(a + step * 0.33f, r1, s)); add(cogPoint(a + step * 0.67f, r1, s))
        }
      }
      // The path starts at the first outer point and visits all 32 points in angle order.
      path.moveTo(pts[0].x, pts[0].y)
      pts.drop(1).forEach { path.lineTo(it.x, it.y) }
      // Closing joins the last root point back to the first outer point, which draws the final
      // flank of the first tooth.
      path.close()
      // Miter joins keep the tooth corners sharp where the round-joined shared stroke would soften
      // them.
      drawPath(path, tint, style = strokeGear)
      // The hub uses the thinner gear stroke too, so the cog and hub have the same line width.
      drawCircle(tint, 3f * s, Offset(12f * s, 12f * s), style = strokeGear)
    }
    // The two cubics mirror each other about y = 12 to form an almond outline, and the pupil sits
    // at its centre.
    RdIcon.Eye -> { drawPath(Path().apply { moveTo(2f * s, 12f * s); cubicTo(5.6f * s, 5.5f * s, 18.4f * s, 5.5f * s, 22f * s, 12f * s); cubicTo(18.4f * s, 18.5f * s, 5.6f * s, 18.5f * s, 2f * s, 12f * s); close() }, tint, style = stroke); drawCircle(tint, 2.6f * s, Offset(12f * s, 12f * s), style = stroke) }
    RdIcon.Download -> { line(12f, 4f, 12f, 14f); line(8f, 11f, 12f, 15f); line(12f, 15f, 16f, 11f); line(5f, 20f, 19f, 20f) }
    // The bullets use radius 0.7, smaller than the dot default, so they stay lighter than the list
    // lines.
    RdIcon.List -> { line(8f, 6f, 20f, 6f); line(8f, 12f, 20f, 12f); line(8f, 18f, 20f, 18f); dot(4f, 6f, 0.7f); dot(4f, 12f, 0.7f); dot(4f, 18f, 0.7f) }
    RdIcon.Search -> { drawCircle(tint, 6f * s, Offset(10f * s, 10f * s), style = stroke); line(15f, 15f, 20f, 20f) }
    RdIcon.Activity -> drawPath(Path().apply { moveTo(13f * s, 2f * s); lineTo(4f * s, 14f * s); lineTo(11f * s, 14f * s); lineTo(10f * s, 22f * s); lineTo(19f * s, 10f * s); lineTo(12f * s, 10f * s); close() }, tint, style = stroke)
    // Each corner is a two-line bracket leaning slightly inward, and a horizontal line across y =
    // 12 completes the scan mark.
    RdIcon.Scan -> { line(4f, 8f, 4f, 5f); line(4f, 5f, 7f, 4f); line(20f, 8f, 20f, 5f); line(20f, 5f, 17f, 4f); line(4f, 16f, 4f, 19f); line(4f, 19f, 7f, 20f); line(20f, 16f, 20f, 19f); line(20f, 19f, 17f, 20f); line(4f, 12f, 20f, 12f) }
    // The stand arc is a single open cubic with no close(), so no chord is drawn across the bottom
    // of the cup.
    RdIcon.Mic -> { drawRoundRect(tint, Offset(9f * s, 3f * s), Size(6f * s, 11f * s), cornerRadius = CornerRadius(3f * s, 3f * s), style = stroke); line(12f, 18f, 12f, 21f); drawPath(Path().apply { moveTo(5f * s, 11f * s); cubicTo(5f * s, 18f * s, 19f * s, 18f * s, 19f * s, 11f * s) }, tint, style = stroke) }
    RdIcon.Camera -> { drawPath(Path().apply { moveTo(4f * s, 8f * s); lineTo(7f * s, 8f * s); lineTo(8.5f * s, 6f * s); lineTo(15.5f * s, 6f * s); lineTo(17f * s, 8f * s); lineTo(20f * s, 8f * s); lineTo(20f * s, 19f * s); lineTo(4f * s, 19f * s); close() }, tint, style = stroke); drawCircle(tint, 3.2f * s, Offset(12f * s, 13f * s), style = stroke) }
    RdIcon.Send -> { line(12f, 19f, 12f, 5f); line(6f, 11f, 12f, 5f); line(12f, 5f, 18f, 11f) }
    RdIcon.Plus -> { line(12f, 5f, 12f, 19f); line(5f, 12f, 19f, 12f) }
    // Both the lid handle and the bin body are open paths. The top edge comes from the separate
    // line, so no segment is drawn twice.
    RdIcon.Trash -> { line(4f, 7f, 20f, 7f); drawPath(Path().apply { moveTo(9.5f * s, 7f * s); lineTo(9.5f * s, 4.5f * s); lineTo(14.5f * s, 4.5f * s); lineTo(14.5f * s, 7f * s) }, tint, style = stroke); drawPath(Path().apply { moveTo(6f * s, 7f * s); lineTo(7.2f * s, 20f * s); lineTo(16.8f * s, 20f * s); lineTo(18f * s, 7f * s) }, tint, style = stroke) }
    RdIcon.Timer -> { drawCircle(tint, 7f * s, Offset(12f * s, 13f * s), style = stroke); line(12f, 13f, 12f, 8f); line(9f, 3f, 15f, 3f) }
    RdIcon.Lock -> { drawPath(Path().apply { moveTo(6f * s, 11f * s); lineTo(6f * s, 8f * s); cubicTo(6f * s, 4f * s, 18f * s, 4f * s, 18f * s, 8f * s); lineTo(18f * s, 11f * s) }, tint, style = stroke); drawPath(Path().apply { moveTo(5f * s, 11f * s); lineTo(19f * s, 11f * s); lineTo(19f * s, 20f * s); lineTo(5f * s, 20f * s); close() }, tint, style = stroke) }
    RdIcon.Offline -> { line(5f, 12f, 19f, 12f); line(8f, 16f, 16f, 16f); line(11f, 20f, 13f, 20f); line(6f, 6f, 18f, 18f) }
    // The arc's box at (5, 5) with size 14 centres it at (12, 12) with radius 7. Compose measures
    // angles clockwise from three o'clock, so the 260-degree sweep runs from 60 to 320 degrees.
    // With useCenter false, no wedge is drawn.
    RdIcon.Refresh -> { drawArc(tint, 60f, 260f, false, Offset(5f * s, 5f * s), Size(14f * s, 14f * s), style = stroke); drawPath(Path().apply { moveTo(19f * s, 4f * s); lineTo(19.6f * s, 9.4f * s); lineTo(14.6f * s, 7.4f * s) }, tint, style = stroke) }
    RdIcon.Close -> { line(7f, 7f, 17f, 17f); line(17f, 7f, 7f, 17f) }
    RdIcon.Copy -> { drawPath(Path().apply { moveTo(9f * s, 9f * s); lineTo(20f * s, 9f * s); lineTo(20f * s, 20f * s); lineTo(9f * s, 20f * s); close() }, tint, style = stroke); drawPath(Path().apply { moveTo(15f * s, 4f * s); lineTo(4f * s, 4f * s); lineTo(4f * s, 15f * s); lineTo(7f * s, 15f * s) }, tint, style = stroke) }
    RdIcon.Stop -> drawPath(Path().apply { moveTo(6f * s, 6f * s); lineTo(18f * s, 6f * s); lineTo(18f * s, 18f * s); lineTo(6f * s, 18f * s); close() }, tint, style = stroke)
    RdIcon.Inbox -> { drawPath(Path().apply { moveTo(3f * s, 13f * s); lineTo(7f * s, 5f * s); lineTo(17f * s, 5f * s); lineTo(21f * s, 13f * s); lineTo(21f * s, 19f * s); lineTo(3f * s, 19f * s); close() }, tint, style = stroke); line(3f, 13f, 9f, 13f); line(21f, 13f, 15f, 13f); line(9f, 13f, 11f, 16f); line(15f, 13f, 13f, 16f) }
    RdIcon.ChevronDown -> { line(6f, 9f, 12f, 15f); line(12f, 15f, 18f, 9f) }
    RdIcon.Folder -> drawPath(Path().apply { moveTo(3f * s, 18f * s); lineTo(3f * s, 7f * s); lineTo(9f * s, 7f * s); lineTo(11f * s, 9.5f * s); lineTo(21f * s, 9.5f * s); lineTo(21f * s, 18f * s); close() }, tint, style = stroke)
    RdIcon.Chat -> drawPath(Path().apply { moveTo(4f * s, 6f * s); lineTo(20f * s, 6f * s); lineTo(20f * s, 15f * s); lineTo(10f * s, 15f * s); lineTo(6f * s, 19f * s); lineTo(6f * s, 15f * s); lineTo(4f * s, 15f * s); close() }, tint, style = stroke)
    // Each quadraticBezierTo rounds a corner with a 2-unit radius. The frame stays open between
    // (11.5, 5.5) and (18.5, 12.5), leaving room for the pencil drawn second.
    RdIcon.NewNote -> { drawPath(Path().apply { moveTo(11.5f * s, 5.5f * s); lineTo(6.5f * s, 5.5f * s); quadraticBezierTo(4.5f * s, 5.5f * s, 4.5f * s, 7.5f * s); lineTo(4.5f * s, 17.5f * s); quadraticBezierTo(4.5f * s, 19.5f * s, 6.5f * s, 19.5f * s); lineTo(16.5f * s, 19.5f * s); quadraticBezierTo(18.5f * s, 19.5f * s, 18.5f * s, 17.5f * s); lineTo(18.5f * s, 12.5f * s) }, tint, style = stroke); drawPath(Path().apply { moveTo(10.8f * s, 15.6f * s); lineTo(19.6f * s, 6.8f * s); quadraticBezierTo(19.6f * s, 4.4f * s, 17.2f * s, 4.4f * s); lineTo(8.4f * s, 13.2f * s); quadraticBezierTo(8.4f * s, 15.6f * s, 10.8f * s, 15.6f * s) }, tint, style = stroke) }
    RdIcon.Flashlight -> { drawPath(Path().apply { moveTo(7.5f * s, 3f * s); lineTo(16.5f * s, 3f * s); lineTo(15f * s, 7f * s); lineTo(9f * s, 7f * s); close() }, tint, style = stroke); drawPath(Path().apply { moveTo(9f * s, 7f * s); lineTo(9f * s, 18f * s); lineTo(15f * s, 18f * s); lineTo(15f * s, 7f * s) }, tint, style = stroke); line(10.5f, 21f, 13.5f, 21f) }
    // The frame corners are rounded by 3 units, the mountain line is open, and the filled dot
    // marks the sun.
    RdIcon.Image -> { drawRoundRect(tint, Offset(3f * s, 5f * s), Size(18f * s, 14f * s), cornerRadius = CornerRadius(3f * s, 3f * s), style = stroke); drawPath(Path().apply { moveTo(5.5f * s, 16.5f * s); lineTo(10f * s, 11f * s); lineTo(13.5f * s, 15f * s); lineTo(15.5f * s, 12.5f * s); lineTo(18.5f * s, 16f * s) }, tint, style = stroke); dot(8.5f, 8.5f, 1.05f) }
    // The triangle outline, the stem and the filled dot together form the exclamation mark inside
    // it.
    RdIcon.Warn -> { drawPath(Path().apply { moveTo(12f * s, 3f * s); lineTo(21f * s, 20f * s); lineTo(3f * s, 20f * s); close() }, tint, style = stroke); line(12f, 9f, 12f, 14f); dot(12f, 17f, 0.9f) }
    RdIcon.Check -> drawPath(Path().apply { moveTo(5f * s, 12f * s); lineTo(9f * s, 16f * s); lineTo(19f * s, 6f * s) }, tint, style = stroke)
    RdIcon.Cross -> { line(6f, 6f, 18f, 18f); line(18f, 6f, 6f, 18f) }
  }
}

// Point at angle [a] (radians) and radius [r] around the grid centre (12, 12), scaled by [s].
private fun cogPoint(a: Float, r: Float, s: Float): Offset =
  Offset((12f + r * cos(a)) * s, (12f + r * sin(a)) * s)
