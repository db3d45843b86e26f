/*
 * Renders a card and mood into a 1080×1350 PNG, writes it to the app cache and opens the system
 * share chooser with that image plus a diagnosis text and link. share logs an analytics event,
 * optionally awards share XP in the background, and then calls render. render paints a gradient
 * background and stacks text blocks from top to bottom, using drawWrapped's returned height to
 * advance a running y offset. Every share writes to the same cache file name, so each call
 * overwrites the previous image.
 */
package ru.jalvitec.krevetka.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalvitec.krevetka.data.Analytics
import ru.jalvitec.krevetka.data.Card
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.Prefs
import ru.jalvitec.krevetka.data.Rarity
import ru.jalvitec.krevetka.data.Xp

/**
 * Diagnosis Card: a tall branded image rendered from the card data and
 * shared via the system chooser through FileProvider, together with the
 * diagnosis text and a link to the card.
 */
object ShareCard {

    fun share(context: Context, card: Card, mood: Mood, awardXp: Boolean = true) {
        Analytics.event("share_card", mapOf("rarity" to card.rarity, "mood" to mood.name.lowercase()))
        // The XP write is launched on an IO coroutine and not awaited, so sharing continues
        // whatever its outcome.
        if (awardXp) CoroutineScope(Dispatchers.IO).launch { Prefs(context).addXp(Xp.SHARE) }
        val bmp = render(card, mood)
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "krevetka.png")
        // PNG is lossless, so the quality value 95 has no effect on the output.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 95, it) }
        // The pixels are already on disk, so the bitmap's memory is freed right away.
        bmp.recycle()

        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", and the file must lie in one of its configured paths; otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            val t = card.texts(mood)
            putExtra(
                Intent.EXTRA_TEXT,
                "Мой диагноз от Креветки судьбы: ${t.diagnosis}\n" +
                        "Держи, передаю: https://fortune-app.example/card/?id=${card.id}&mood=${mood.name.lowercase()}",
            )
            // Lets the app chosen in the chooser read the content URI without holding storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(send, "Поделиться диагнозом")
        )
    }

    private fun render(card: Card, mood: Mood): Bitmap {
        val w = 1080; val h = 1350
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Only ANGRY gets the red palette; every other mood falls back to the teal one.
        val (bgTop, bgBot, accent) = if (mood == Mood.ANGRY)
            Triple(Color.parseColor("#2a020f"), Color.parseColor("#0b0210"), Color.parseColor("#ff2d55"))
        else
            Triple(Color.parseColor("#0a2a3f"), Color.parseColor("#041220"), Color.parseColor("#7fe7dc"))

        val bgPaint = Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(), bgTop, bgBot, Shader.TileMode.CLAMP)
        }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

        val t = card.texts(mood)
        // y is a text baseline for drawText calls but a top edge for drawWrapped blocks.
        var y = 170f
        val brandPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = accent; textSize = 44f; letterSpacing = 0.25f; isFakeBoldText = true
        }
        c.drawText(
            if (mood == Mood.ANGRY) "🦐 ЗЛАЯ КРЕВЕТКА СУДЬБЫ" else "🦐 КРЕВЕТКА СУДЬБЫ",
            96f, y, brandPaint,
        )
        y += 76f

        // With a label, the baseline goes 170, then 246 for the label, then 366; without one it
        // goes 246, then 290.
        val label = Rarity.label(card.rarity)
        if (label != null) {
            val rar = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#f39c12"); textSize = 40f
            }
            c.drawText(label.uppercase(), 96f, y, rar); y += 120f
        } else y += 44f

        // Big diagnosis
        val diagPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 92f; isFakeBoldText = true
        }
        // A width of w - 192 = 888 leaves a 96 px margin on each side, matching x = 96.
        y += drawWrapped(c, "«${t.diagnosis}»", diagPaint, 96f, y, w - 192) + 90f

        val hitPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#e8e8ee"); textSize = 52f
        }
        y += drawWrapped(c, t.hit, hitPaint, 96f, y, w - 192) + 70f

        val sp = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#9fb4c8"); textSize = 44f
        }
        drawWrapped(c, t.support, sp, 96f, y, w - 192)

        // Footer watermark
        val foot = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(136, 255, 255, 255); textSize = 38f
        }
        // The baseline is fixed at 1260, independent of how far the text blocks above reached.
        c.drawText("Креветка судьбы · RuStore · fortune-app.example", 96f, h.toFloat() - 90f, foot)
        return bmp
    }

    private fun drawWrapped(
        c: Canvas, text: String, paint: TextPaint, x: Float, y: Float, width: Int,
    ): Float {
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.15f)
            .build()
        // StaticLayout draws at the origin, so the canvas is translated first; restore undoes this
        // so later drawText calls keep absolute coordinates.
        c.save()
        c.translate(x, y)
        layout.draw(c)
        c.restore()
        // The height includes the 1.15 line spacing multiplier, which lets callers add it straight
        // to y.
        return layout.height.toFloat()
    }
}
