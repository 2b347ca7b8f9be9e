/*
 * Draws a daily high/low temperature chart inside a FrameLayout: one column per day, with a
 * gradient bar between a high dot and a low dot, and degree labels above and below. setColumns
 * stores the data, puts swapped highs and lows in order, sizes the spacing to the scroll width and
 * flags a recalculation. The next onDraw reads the view size, finds the temperature range, derives
 * pixels per degree and writes each column's x and y back into the column objects before drawing.
 * Each draw also records icon positions and then notifies the OnDrawnListener.
 */
package com.dallavan.weatherapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.dallavan.weatherapp.StyleIds;
import com.dallavan.weatherapp.models.ItemDailyColumn;

import java.util.ArrayList;

/**
 * Custom drawn view for daily forecast data
 */
public class DailyChart extends FrameLayout {
    private static final String TAG = "DailyChart";
    /**
     * Marks a missing low temperature. lowOf treats it as the column's high, and the low label
     * prints "--" instead.
     */
    public static final int NO_TEMP = -999;
    /**
     * Static, so a size read from attributes by one instance applies to every DailyChart. It is
     * used in the vertical budget in calculateScale and in the icon x offset.
     */
    public static int iconSize = 100;

    private final int minPadding = 10;
    private final int labelPadding = 15;
    private final String degreeSymbol = "\u00B0";
    private int defaultSpacing = 190;

    /**
     * calculateScale replaces this before any column is laid out.
     */
    private int pixelsPerDegree = 20;

    // columns and state
    private ArrayList<ItemDailyColumn> columns = new ArrayList<>();
    private int contentWidth = 0;
    private int contentHeight = 0;

    // Paints
    private float textSize = 48;
    private TextPaint textPaint;
    private Paint linePaint;
    private Paint dashPaint;
    private Paint fillPaint;
    private Paint gradientPaint;

    // temperature range
    private int maxTemperature = Integer.MIN_VALUE;
    private int minTemperature = Integer.MAX_VALUE;
    private int availableHeight;
    private int topInset = 0;

    /**
     * setColumns sets this and onDraw clears it after laying out, so the layout work runs once per
     * data change rather than on every frame.
     */
    private boolean needsRecalc = false;

    // Callback listener
    private OnDrawnListener listener;

    // Colors
    private int lineColor = Color.WHITE;
    private int fillColor;
    private int dashColor = Color.GRAY;

    // fit
    private boolean fitsHeight = true;
    /**
     * Distance between column centers. Attributes can override it, and the width-fitting methods
     * can change it only when autoFit is on.
     */
    private int columnSpacing = defaultSpacing;
    /**
     * Refilled on each draw with one point per column, in column order.
     */
    private ArrayList<PointF> iconCoords = new ArrayList<>();
    private static final float STROKE_WIDTH = 2;

    private float baseOffset = 0;
    /**
     * While this is false, fitColumnWidths keeps columnSpacing and only widens contentWidth.
     */
    private boolean autoFit = false;

    public DailyChart(@NonNull Context context) {
        super(context);
        init();
    }

    public DailyChart(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init so that initPaints picks up the line color, fill color
        // and text size.
        readAttributes(context, attrs);
        init();
    }

    public DailyChart(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        init();
    }

    private void init() {
        initPaints();
    }

    private void initPaints() {
        // Fixed dash color, applied whatever the attributes say.
        dashColor = Color.parseColor("#f9d4e1");

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        linePaint.setColor(lineColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setColor(lineColor);
        textPaint.setTextSize(textSize);

        dashPaint = new Paint();
        dashPaint.setColor(dashColor);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{15, 15, 15, 15}, 0));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        gradientPaint = new Paint();
    }

    /**
     * Resets the column values to the supplied ones, calls invalidate & requestLayout
     *
     * @param newColumns Contains the values to be displayed
     */
    public void setColumns(ArrayList<ItemDailyColumn> newColumns, int scrollViewWidth) {
        // Swaps any column whose high is below its low, changing the caller's objects; for
        // example, high 12 and low 18 become high 18 and low 12. A null list is walked as empty.
        for (ItemDailyColumn m : newColumns != null ? newColumns : new ArrayList<ItemDailyColumn>()) {
            if (m.getMaxTemp() < m.getMinTemp()) {
                int t = m.getMaxTemp();
                m.setMaxTemp(m.getMinTemp());
                m.setMinTemp(t);
            }
        }
        // A null or empty list leaves the current columns and layout unchanged.
        if (newColumns != null && newColumns.size() > 0) {
            if (columns == null) {
                columns = new ArrayList<>();
            }
            columns.clear();
            columns.addAll(newColumns);
            needsRecalc = true;
            // Any exception from width fitting is printed, and layout and redraw are still
            // requested.
            try {
                fitColumnWidths(scrollViewWidth);
            } catch (Exception e) {
                e.printStackTrace();
            }
            requestLayout();
            invalidate();
        }
    }

    private void calculateScale() {
        pixelsPerDegree = 15;
        // height left after the icon and the labels above and below
        int minReqHeight = availableHeight - topInset - iconSize - measureText(22 + degreeSymbol).height() - labelPadding - measureText(22 + degreeSymbol).height() - 30;
        // Equal highs and lows give a range of 0, which is scaled as 1 degree.
        int absoluteRange = Math.max(1, maxTemperature - minTemperature);
        fitsHeight = true;
        // At least 3 px per degree counts as fitting. Both branches use the same integer quotient;
        // for example, 400 px of height over a 20-degree range gives 20 px per degree.
        if (minReqHeight >= absoluteRange * 3) {
            pixelsPerDegree = minReqHeight / absoluteRange;
            layoutColumns();

        } else {
            fitsHeight = false;
            pixelsPerDegree = minReqHeight / absoluteRange;
            layoutColumns();
        }

    }

    private void layoutColumns() {
        // Loop and lay out the columns
        ArrayList<ItemDailyColumn> cols = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            ItemDailyColumn c = columns.get(i);
            // Centers each column in its slot: with a spacing of 190, column 0 sits at x 95 and
            // column 2 at x 475.
            int centerX = (columnSpacing * i) + (columnSpacing / 2);

            c.setX(centerX);
            // One label height plus 30 px is kept free at the bottom for the low label.
            int top = measureText(22 + degreeSymbol).height();
            int dateTop = top + 30;
            // Screen y grows downward, so the offset is subtracted from the height. With a height
            // of 600, dateTop 60, minimum 10 and 15 px per degree, a low of 10 lands at y 540 and
            // a high of 20 at y 390.
            int minY = (contentHeight - (tempToY(lowOf(c)) + dateTop));
            int maxY = contentHeight - (tempToY(c.getMaxTemp()) + dateTop);

            c.setMinY(minY);
            c.setMaxY(maxY);
            cols.add(c);
        }
        columns.clear();
        columns.addAll(cols);
    }

    /**
     * Convert a temperature value to its offset from the bottom of the chart
     *
     * @param temperature the temperature to convert
     * @return the offset of the supplied temperature
     */
    private int tempToY(int temperature) {
        // Returns 0 at the range minimum; with a minimum of 10 and 15 px per degree, 18 gives 120.
        return (temperature - minTemperature) * pixelsPerDegree;
    }

    /**
     * The low used for scale and position: a missing low counts as the column's high.
     */
    private int lowOf(ItemDailyColumn c) {
        return c.getMinTemp() != NO_TEMP ? c.getMinTemp() : c.getMaxTemp();
    }

    /**
     * Uses lowOf, so a missing low widens the range only as far as that column's high.
     */
    private void computeTempRange() {
        maxTemperature = Integer.MIN_VALUE;
        minTemperature = Integer.MAX_VALUE;
        for (ItemDailyColumn c : columns) {
            int thisVal = c.getMaxTemp();
            if (maxTemperature < thisVal)
                maxTemperature = thisVal;
            thisVal = lowOf(c);
            if (minTemperature > thisVal) {
                minTemperature = thisVal;
            }
        }
    }

    /**
     * contentWidth grows to at least the scroll view width, so a few columns still fill the
     * screen.
     */
    private void fitColumnWidths(int scrollViewWidth) {
        contentWidth = (columnSpacing * columns.size());
        if (contentWidth < scrollViewWidth) {
            contentWidth = scrollViewWidth;
            if (autoFit) {
                columnSpacing = (contentWidth) / columns.size();
            }
        }

        updateColumnSpacing(scrollViewWidth);
    }

    private void updateColumnSpacing(int scrollViewWidth) {
        // check is space big enough or not
        Rect rect;
        int maxColumnWidth = 0;
        for (int idx = 0; idx < columns.size(); idx++) {
            rect = measureText(columns.get(idx).getDay());
            if (maxColumnWidth < rect.width()) {
                maxColumnWidth = rect.width();
            }
        }
        // If the widest day label is at least as wide as the spacing, contentWidth is recomputed
        // from the current spacing, which is widened first only under autoFit.
        if (maxColumnWidth >= columnSpacing) {
            if (autoFit) {
                columnSpacing = maxColumnWidth + 20;
            }
            contentWidth = (columnSpacing * columns.size());
        }
        if (autoFit) {
            fitSpacingToWidth(scrollViewWidth);
        }
    }

    private void fitSpacingToWidth(int scrollViewWidth) {
        // Rounds the number of columns that fit the width to the nearest whole number, then
        // divides the width evenly. For example, width 1000 and spacing 190 give 5 columns with
        // remainder 50, which is under 95, so the spacing becomes 200.
        int r = scrollViewWidth % columnSpacing;
        int div = scrollViewWidth / columnSpacing;
        Log.d(TAG, "remain=" + r + "_w=" + scrollViewWidth);

        columnSpacing = scrollViewWidth / (r >= columnSpacing / 2 ? div + 1 : div);

    }

    private Rect measureText(String text) {
        // Measures with a copy so the shared textPaint is not changed. It returns the actual glyph
        // bounds, not the line height.
        TextPaint textPaint = new TextPaint(this.textPaint);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layout needs the real view size, so it waits for the first draw after setColumns instead
        // of running there.
        if (needsRecalc) {
            prepareLayout();
            needsRecalc = false;
        }

        drawAllColumns(canvas);

        if (listener != null) {
            listener.onDrawn();
        }
    }

    private void prepareLayout() {
        // topInset is reset to 0, so the whole view height is available to the scale.
        contentHeight = getHeight();
        contentWidth = getWidth();
        topInset = 0;
        availableHeight = contentHeight;

        // compute limits for scale
        computeTempRange();

        calculateScale();
    }

    private void drawAllColumns(Canvas canvas) {
        iconCoords.clear();
        for (int i = 0; i < columns.size(); i++) {
            drawColumn(canvas, i);
        }
    }

    /**
     * Joins this column's high or low point to the previous column's, so colIdx must be at least
     * 1. The stroke width is restored afterwards.
     */
    private void drawConnector(int colIdx, Canvas out, boolean top) {
        ItemDailyColumn c = columns.get(colIdx);
        ItemDailyColumn cPrev = columns.get(colIdx - 1);
        float sw = linePaint.getStrokeWidth();
        linePaint.setStrokeWidth(STROKE_WIDTH);
        out.drawLine(cPrev.getX(), top ? cPrev.getMaxY() : cPrev.getMinY(),
                c.getX(), top ? c.getMaxY() : c.getMinY(),
                linePaint);
        linePaint.setStrokeWidth(sw);


    }

    private void drawGrid(Canvas canvas) {
        for (int i = 0; i < columns.size(); i++) {
            // Lines fall on the right edge of each column's slot, at multiples of the spacing.
            drawVerticalLine(canvas, columnSpacing * (i + 1));
        }
    }

    private void drawVerticalLine(Canvas canvas, int x) {
        // The color is restored afterwards, because the same paint draws the dots.
        linePaint.setColor(Color.GRAY);
        canvas.drawLine(x, 0, x, getHeight(), linePaint);
        linePaint.setColor(lineColor);
    }

    private void drawHorizontalLine(Canvas canvas, int y) {
        float sw = linePaint.getStrokeWidth();
        linePaint.setStrokeWidth(4);
        canvas.drawLine(0, y, contentWidth, y, linePaint);
        linePaint.setStrokeWidth(sw);
    }

    private void drawColumn(Canvas out, int colIdx) {
        ItemDailyColumn c = columns.get(colIdx);

        // draw circle
        out.drawCircle(c.getX(), c.getMaxY(), 8f, linePaint);
        out.drawCircle(c.getX(), c.getMinY(), 8f, linePaint);

        int l, t, b, r;
        // The bar runs from 8 px above the high dot to 8 px below the low dot and is 16 px wide,
        // matching the dot radius.
        l = (int) (c.getX() - 8f);
        t = (int) (c.getMaxY() - 8f);
        r = (int) (c.getX() + 8f);
        b = (int) (c.getMinY() + 8f);

        Path path = new Path();
        path.addRoundRect(new RectF(l, t, r, b), 8f, 8f, Path.Direction.CW);
        // The gradient spans only this bar's top to bottom, so every bar shows the full color
        // range whatever its length.
        gradientPaint.setShader(new LinearGradient(0, t, 0, b, Color.parseColor("#EF5D5C"), Color.parseColor("#E2E3BC"), Shader.TileMode.CLAMP));
        out.drawPath(path, gradientPaint);


        String high = c.getMaxTemp() + degreeSymbol;
        out.drawText(high, c.getX() - measureText(high).width() / 2,
                c.getMaxY() - labelPadding,
                textPaint);


        // A missing low prints "--", but its dot sits at the high's y, where lowOf placed it.
        String low = (c.getMinTemp() != NO_TEMP ? c.getMinTemp() : "--") + degreeSymbol;
        out.drawText(low, c.getX() - measureText(low).width() / 2,
                c.getMinY() + labelPadding + measureText(low).height(),
                textPaint);

        // position of the weather icon above the max temperature label
        float x = c.getX() - iconSize / 2;
        String maxTemp = c.getMaxTemp() + "";
        float y = c.getMaxY() - labelPadding - measureText(maxTemp).height();

        iconCoords.add(new PointF(x, y));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Requests contentWidth by contentHeight, limited by the parent's specs. contentHeight
        // stays 0 until onDraw first lays out.
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec),
                resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the columns list. onAttachedToWindow or setColumns makes a new one.
        releaseResources();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The list dropped at detach is made again, empty, for the draws before new columns.
        if (columns == null) {
            columns = new ArrayList<>();
        }
    }

    private void releaseResources() {
        if (columns != null) {
            columns.clear();
            columns = null;
        }

        discardAll(linePaint, textPaint, dashPaint, fillPaint, gradientPaint);

    }

    private void discardAll(Object... objects) {
        for (Object m : objects) {
            if (m != null)
                m = null;
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Load the styled attributes and set their properties
            TypedArray attributes = context.obtainStyledAttributes(attrs, StyleIds.Styleable.DailyChart);
            // Styleable indexes: 0 is fill color, 1 line color, 2 icon size, 3 column spacing and
            // 4 text size. Dimensions are cut to whole pixels.
            lineColor = attributes.getColor(1, Color.WHITE);
            fillColor = attributes.getColor(0, Color.parseColor("#66FFFFFF"));
            iconSize = (int) attributes.getDimension(2, 100);
            textSize = (int) attributes.getDimension(4, 48);
            columnSpacing = (int) attributes.getDimension(3, defaultSpacing);
            attributes.recycle();
        }
    }

    /**
     * The height taken at the last layout in onDraw, not the current measured height.
     */
    public int getHeightView() {
        return contentHeight;
    }

    public int getDistance2Cols() {
        return columnSpacing;
    }

    /**
     * Returns the live list, which the next draw clears and refills.
     */
    public ArrayList<PointF> getListIconCoords() {
        return iconCoords;
    }

    /**
     * Callback invoked after the chart is drawn.
     */
    public interface OnDrawnListener {
        void onDrawn();
    }

    /**
     * Returns this so calls can be chained.
     */
    public DailyChart setListener(OnDrawnListener listener) {
        this.listener = listener;
        return this;
    }

}
