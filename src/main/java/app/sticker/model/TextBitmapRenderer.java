/*
 * Renders a possibly multi-line text into a new bitmap, with an optional outline drawn beneath
 * each line. The constructor fixes the text size at 40 density-independent pixels and sets up a
 * fill paint and a stroke paint that share typeface and alignment. renderTextBitmap then applies
 * the current colors and stroke width, sizes a bitmap to the widest line and the line count, and
 * draws each line. Public fields can change between renders, but font and alignment are read only
 * by initPaints in the constructor.
 */
package app.sticker.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TextBitmapRenderer {
    public Context context;
    public int alignment;
    public String fontPath;
    public Paint textPaint;
    public Paint strokePaint;
    public String text;
    public int textColor;
    public int strokeColor;
    public float strokeWidth;
    private int textSize;

    public TextBitmapRenderer(Context context, String text, int alignment, String fontPath, int textColor, int strokeColor, float strokeWidth) {
        this.context = context;
        this.alignment = alignment;
        this.fontPath = fontPath;
        this.text = text;
        this.textColor = textColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        // Rounds 40 dp to pixels: density 2.75 gives 110.5, stored as 110.
        textSize = (int) ((40 * context.getResources().getDisplayMetrics().density) + 0.5f);
        initPaints();
    }

    private void initPaints() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setFilterBitmap(true);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setFilterBitmap(true);
        // "0" keeps the default typeface; any other value names a file under the fonts asset
        // folder.
        if (!fontPath.equals("0")) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPath);
            textPaint.setTypeface(tf);
            strokePaint.setTypeface(tf);
        }
        // Codes 2, 3 and 4 mean left, center and right; any other code centers.
        switch (alignment) {
            case 2:
                textPaint.setTextAlign(Paint.Align.LEFT);
                strokePaint.setTextAlign(Paint.Align.LEFT);
                break;
            case 3:
                textPaint.setTextAlign(Paint.Align.CENTER);
                strokePaint.setTextAlign(Paint.Align.CENTER);
                break;
            case 4:
                textPaint.setTextAlign(Paint.Align.RIGHT);
                strokePaint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                textPaint.setTextAlign(Paint.Align.CENTER);
                strokePaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    public Bitmap renderTextBitmap() {
        String fullText = text;
        String[] splittedText = fullText.split("\n");
        String longestLine = fullText;
        float maxWidth = 0;
        int lineSpacing;
        Bitmap bitmap;
        Canvas canvas;

        // Gap added below each line, one eighth of the text size: 110 gives 13.
        lineSpacing = textSize / 8;
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setTextSize(textSize);
        strokePaint.setColor(strokeColor);

        // ascent is negative above the baseline, so this is the distance from the top of a line to
        // its baseline.
        float textBaseY = -textPaint.ascent();

        // Keeps the line with the greatest measured width, which in a proportional font may not be
        // the one with the most characters.
        for (int n = 0; n < splittedText.length; n++) {
            float measure = textPaint.measureText(splittedText[n]);
            if (measure > maxWidth) {
                maxWidth = measure;
                longestLine = splittedText[n];
            }
        }

        // Allows four stroke widths across: stroke 3 and a 200-wide line give 212. Empty text with
        // no stroke would give width 0, which createBitmap rejects, so the width is at least 1.
        int textWidth = Math.max(1, (int) (strokeWidth * 4 + textPaint.measureText(longestLine)));
        // Height for a single line, kept when the text splits into no lines, as a text of only
        // newlines does.
        int textHeight = (int) (strokeWidth * 2 + 1 + textBaseY + textPaint.descent());

        if (splittedText.length > 0) {
            // Each line takes ascent plus descent plus spacing, then two stroke widths and one
            // pixel are added: a 40 px line, spacing 5, stroke 2 and three lines give (40 + 5) × 3
            // + 5 = 140.
            textHeight = (int) (strokeWidth * 2 + 1 + (textBaseY + textPaint.descent() + lineSpacing) * splittedText.length);
        }

        // ARGB_4444 stores 4 bits per channel, half the memory of ARGB_8888.
        bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_4444);

        canvas = new Canvas(bitmap);

        for (int i = 0; i < splittedText.length; i++) {
            if (textPaint.getTextAlign() == Paint.Align.LEFT) {
                if (strokeWidth > 0) {
                    // Baselines step down by text size plus spacing per line; the outline is drawn
                    // before the fill, so the fill covers its inner half.
                    canvas.drawText(splittedText[i], strokeWidth, strokeWidth + textBaseY + ((textSize + lineSpacing) * i), strokePaint);
                }
                canvas.drawText(splittedText[i], strokeWidth, strokeWidth + textBaseY + ((textSize + lineSpacing) * i), textPaint);
            } else if (textPaint.getTextAlign() == Paint.Align.CENTER) {
                if (strokeWidth > 0) {
                    // Center alignment anchors each line at the bitmap's middle, using
                    // integer-divided width.
                    canvas.drawText(splittedText[i], textWidth / 2, strokeWidth + textBaseY + ((textSize + lineSpacing) * i), strokePaint);
                }
                canvas.drawText(splittedText[i], textWidth / 2, strokeWidth + textBaseY + ((textSize + lineSpacing) * i), textPaint);
            } else if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
                if (strokeWidth > 0) {
                    // Right alignment ends each line two stroke widths from the right edge.
                    canvas.drawText(splittedText[i], textWidth - strokeWidth * 2, strokeWidth + textBaseY + ((textSize + lineSpacing) * i), strokePaint);
                }
                canvas.drawText(splittedText[i], textWidth - strokeWidth * 2, strokeWidth + textBaseY + ((textSize + lineSpacing) * i), textPaint);
            }
        }

        return bitmap;
    }

}
