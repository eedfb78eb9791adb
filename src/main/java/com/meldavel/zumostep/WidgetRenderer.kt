/*
 * Draws a step-and-level home-screen widget into a bitmap and builds a matching text description
 * from the same WidgetDisplayData. render splits the widget into three equal columns: rings for
 * today's and this week's steps, then a level ring with an avatar. A status line runs along the
 * bottom. drawText and drawRing share one Paint that each call reconfigures, so every drawing step
 * sets the style, color and size it needs instead of relying on earlier state. status supplies the
 * bottom line for both the bitmap and description.
 */
package com.meldavel.zumostep

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.SizeF
import androidx.compose.ui.graphics.toArgb
import com.meldavel.zumostep.ui.theme.ActivityGold
import com.meldavel.zumostep.ui.theme.darkNavyBackground
import com.meldavel.zumostep.ui.theme.textPrimary
import com.meldavel.zumostep.ui.theme.textSecondary
import com.meldavel.zumostep.ui.theme.trackColor
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.min

internal object WidgetRenderer {
    fun render(context: Context, size: SizeF, data: WidgetDisplayData): Bitmap {
        // Density is capped at 2 and the pixel size is clamped to 1200x600, which bounds bitmap
        // memory; e.g. a 250x110 widget at density 3 yields a 500x220 bitmap.
        val density = context.resources.displayMetrics.density.coerceAtMost(2f)
        val width = (size.width * density).toInt().coerceIn(1, 1200)
        val height = (size.height * density).toInt().coerceIn(1, 600)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Scaling maps widget units onto the clamped pixel size, so all later coordinates are in
        // widget units even when clamping changed the ratio.
        canvas.scale(width / size.width, height / size.height)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val widgetWidth = size.width
        val widgetHeight = size.height

        paint.color = darkNavyBackground.toArgb()
        canvas.drawRoundRect(0f, 0f, widgetWidth, widgetHeight, 16f, 16f, paint)

        val margin = 6f
        // The bottom 13 units are reserved for the status line drawn at widgetHeight - 4.
        val contentHeight = widgetHeight - 13f
        val segmentWidth = (widgetWidth - margin * 2f) / 3f
        // Each ring must fit its column minus 8 and the content height minus 10; for 250x110 the
        // column is (250-12)/3 = 79.33, so diameter = min(71.33, 87) = 71.33.
        val diameter = min(segmentWidth - 8f, contentHeight - 10f).coerceAtLeast(1f)
        val cy = contentHeight / 2f
        val numberFormat = NumberFormat.getIntegerInstance(context.resources.configuration.locales[0])

        listOf(
            data.steps.today to data.dailyGoal,
            data.steps.week to data.weeklyGoal
        ).forEachIndexed { index, (steps, goal) ->
            val cx = margin + segmentWidth * (index + 0.5f)
            // Missing step counts leave progress null, so the ring stays empty and both the count
            // and percent show a dash.
            val progress = steps?.let { StepProgress(it, goal) }
            drawRing(canvas, paint, cx, cy, diameter, progress?.fraction ?: 0f)
            val label = if (index == 0) context.getString(R.string.friend_today) else context.getString(R.string.friend_this_week)
            drawText(canvas, paint, diameter, label, cx, cy - diameter * 0.19f, diameter * 0.15f, textSecondary.toArgb())
            drawText(canvas, paint, diameter, steps?.let(numberFormat::format) ?: "—", cx, cy + diameter * 0.09f, diameter * 0.24f, textPrimary.toArgb(), bold = true)
            drawText(canvas, paint, diameter, progress?.let { "${it.percent}%" } ?: "—", cx, cy + diameter * 0.31f, diameter * 0.15f, ActivityGold.toArgb(), bold = true)
        }

        // The level column is the third one, centered at 2.5 column widths from the margin.
        val cx = margin + segmentWidth * 2.5f
        drawRing(canvas, paint, cx, cy, diameter, data.level.fraction)
        val avatarTarget = diameter * 0.43f
        val avatar = BitmapFactory.decodeResource(context.resources, getAlienAvatarResId(data.level.level))
        // The smaller ratio keeps the avatar's aspect ratio inside a square of 43% of the
        // diameter.
        val scale = minOf(avatarTarget / avatar.width, avatarTarget / avatar.height)
        val avatarWidth = avatar.width * scale
        val avatarHeight = avatar.height * scale
        val avatarTop = cy - diameter * 0.17f
        canvas.drawBitmap(avatar, null, RectF(cx - avatarWidth / 2f, avatarTop - avatarHeight / 2f, cx + avatarWidth / 2f, avatarTop + avatarHeight / 2f), paint)
        // The decoded avatar is only needed for this draw, so its pixel memory is released right
        // away.
        avatar.recycle()
        drawText(canvas, paint, diameter, context.getString(R.string.level_label, data.level.level), cx, cy + diameter * 0.2f, diameter * 0.16f, textPrimary.toArgb(), bold = true)
        drawText(canvas, paint, diameter, if (data.level.isMaxLevel) context.getString(R.string.max_level) else context.getString(R.string.xp_progress, data.level.currentXp), cx, cy + diameter * 0.36f, diameter * 0.115f, ActivityGold.toArgb())
        // The status text may span the widget minus 16 instead of the ring-based default width,
        // and it uses a fixed 8-unit size.
        drawText(canvas, paint, diameter, status(context, data), widgetWidth / 2f, widgetHeight - 4f, 8f, textSecondary.toArgb(), maxWidth = widgetWidth - 16f)
        return bitmap
    }

    private fun drawText(
        canvas: Canvas,
        paint: Paint,
        diameter: Float,
        text: String,
        x: Float,
        y: Float,
        textSize: Float,
        color: Int,
        bold: Boolean = false,
        maxWidth: Float = diameter * 0.72f
    ) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        paint.textSize = textSize
        val measured = paint.measureText(text)
        // Oversized text is scaled down in proportion, e.g. a 60-wide measure against maxWidth 48
        // multiplies the size by 0.8; the positive check keeps the ratio defined.
        if (measured > maxWidth && measured > 0f) {
            // Shrink the text so it fits within maxWidth.
            paint.textSize *= maxWidth / measured
        }
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, x, y, paint)
    }

    private fun drawRing(canvas: Canvas, paint: Paint, cx: Float, cy: Float, diameter: Float, progress: Float) {
        // The stroke is 5.5% of the diameter with a minimum of 1. The oval is inset by half the
        // stroke so the line stays inside the diameter.
        val stroke = (diameter * 0.055f).coerceAtLeast(1f)
        val inset = stroke / 2f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = trackColor.toArgb()
        val oval = RectF(cx - diameter / 2f + inset, cy - diameter / 2f + inset, cx + diameter / 2f - inset, cy + diameter / 2f - inset)
        canvas.drawOval(oval, paint)
        if (progress > 0f) {
            paint.color = ActivityGold.toArgb()
            // Progress at or above 1 draws a full gold circle. Otherwise the arc starts at the top
            // (-90 degrees) and sweeps clockwise, e.g. 0.25 gives 90 degrees.
            if (progress >= 1f) canvas.drawOval(oval, paint)
            else canvas.drawArc(oval, -90f, 360f * progress, false, paint)
        }
        // Restoring FILL leaves the shared paint ready for fill drawing.
        paint.style = Paint.Style.FILL
    }

    private fun status(context: Context, data: WidgetDisplayData): String = when (data.syncStatus) {
        WidgetSyncStatus.LOADING -> context.getString(R.string.widget_refreshing)
        WidgetSyncStatus.PERMISSION -> context.getString(R.string.widget_permission_needed)
        WidgetSyncStatus.UNSUPPORTED -> context.getString(R.string.widget_background_unavailable)
        WidgetSyncStatus.ERROR -> context.getString(R.string.widget_refresh_failed)
        // While idle, if either count is missing the user is asked to open the app. Otherwise a
        // timestamp is required, and requireNotNull throws if it is null.
        WidgetSyncStatus.IDLE -> if (data.steps.today == null || data.steps.week == null) context.getString(R.string.widget_open_to_sync) else {
            val pattern = DateTimeFormatter.ofPattern("dd.MM. HH:mm", context.resources.configuration.locales[0])
                .withZone(ZoneId.systemDefault())
            context.getString(R.string.widget_as_of, pattern.format(Instant.ofEpochMilli(requireNotNull(data.steps.timestamp))))
        }
    }

    /**
     * Builds the same facts as the bitmap in reading order, joined with ". ".
     */
    fun description(context: Context, data: WidgetDisplayData): String {
        val numberFormat = NumberFormat.getIntegerInstance(context.resources.configuration.locales[0])
        fun steps(resId: Int, steps: Long?, goal: Long): String {
            val progress = steps?.let { StepProgress(it, goal) }
            // Yields "label: steps / goal, percent%" in locale digits, or "label: —" when the
            // count is null.
            return "${context.getString(resId)}: ${progress?.let { "${numberFormat.format(it.steps)} / ${numberFormat.format(goal)}, ${it.percent}%" } ?: "—"}"
        }
        return listOf(
            steps(R.string.friend_today, data.steps.today, data.dailyGoal),
            steps(R.string.friend_this_week, data.steps.week, data.weeklyGoal),
            context.getString(R.string.level_label, data.level.level),
            if (data.level.isMaxLevel) context.getString(R.string.max_level) else context.getString(R.string.xp_progress, data.level.currentXp),
            status(context, data)
        ).joinToString(". ")
    }
}
