/*
 * Draws a line chart of ranks over time: each Line is a series of dated, ranked Dots, plotted left
 * to right by date and top to bottom by rank, with the best (lowest) rank at the top. onDraw takes
 * one pass over all lines to find the date and rank bounds, widens and pads them, then draws each
 * series as a path with circle markers. It finishes with three date labels under the graph and
 * colored rank labels in the left margin. Lines must be added through AddValues, which keeps the
 * public lines list and the private color list index-aligned.
 */
package com.DalvoVan.Controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.text.format.DateFormat;
import android.view.View;

import com.DalvoVan.Helpers.Functions;
import com.DalvoVan.R;

import java.util.ArrayList;
import java.util.Calendar;

public class GraphView extends View {


    /**
     * One point: date is epoch milliseconds, as passed to DateFormat.format and compared with
     * Calendar time; a rank of zero or below is a gap and is never plotted.
     */
    public static class Dot {
        public long date;
        public int rank;
        public Dot(long p_date, int p_rank) {
            this.date = p_date;
            this.rank = p_rank;
        }
    }

    public static class Line {
        public ArrayList<Dot> dots;
        public Line() {
            dots = new ArrayList<Dot>();
        }
        /**
         * The list is kept, not copied, so onDraw's pruning of repeated ranks also shortens the
         * caller's list.
         */
        public Line(ArrayList<Dot> p_dots) {
            this.dots = p_dots;
        }
    }

    /**
     * Index i of lines pairs with index i of line_colors; onDraw reads line_colors.get(i) for
     * every line, so a line added straight to this public list with no color makes that call
     * throw.
     */
    public ArrayList<Line> lines = new ArrayList<GraphView.Line>();
    private ArrayList<Integer> line_colors = new ArrayList<Integer>();

    /**
     * Field initializers run after super(context), so getResources() is already available here.
     */
    public float density = getResources().getDisplayMetrics().density;
    /**
     * Set on the canvas in onDraw, so every shape and text drawn gets anti-aliasing and bitmap
     * filtering.
     */
    private PaintFlagsDrawFilter filterAntialiasing = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint paintAxis = new Paint();
    private Paint paintTextMedium;
    private Paint paintTextMediumLight;
    private Paint paintTextMediumWhite;
    private Paint paintLine;
    private Paint paintDot;
    private Paint paintDotStroke;

    private Path mPath;

    public GraphView(Context context) {
        super(context);

        this.paintAxis.setColor(Color.parseColor("#d9d9d9"));
        this.paintAxis.setStrokeWidth(1 * density);
        this.paintAxis.setStyle(Paint.Style.FILL);

        this.paintTextMedium = new Paint();
        this.paintTextMedium.setTextSize(16 * density);
        this.paintTextMedium.setColor(getResources().getColor(R.color.main));

        this.paintTextMediumLight = new Paint();
        this.paintTextMediumLight.setTextSize(16 * density);
        this.paintTextMediumLight.setColor(getResources().getColor(R.color.lighter_gray));

        this.paintTextMediumWhite = new Paint();
        this.paintTextMediumWhite.setTextSize(16 * density);
        this.paintTextMediumWhite.setColor(Color.WHITE);

        this.paintLine = new Paint();
        this.paintLine.setStyle(Paint.Style.STROKE);
        this.paintLine.setStrokeWidth(2 * density);
        this.paintLine.setStrokeJoin(Paint.Join.ROUND);

        this.paintDot = new Paint();
        this.paintDot.setColor(Color.WHITE);
        this.paintDot.setStyle(Paint.Style.FILL);

        this.paintDotStroke = new Paint();
        this.paintDotStroke.setStyle(Paint.Style.STROKE);
        this.paintDotStroke.setStrokeWidth(2 * density);

        this.mPath = new Path();
    }

    /**
     * Uses R.color.se_google when no color is given.
     */
    public void AddValues(Line line) {
        this.lines.add (line);
        this.line_colors.add(getResources().getColor(R.color.se_google));
    }

    public void AddValues(Line line, int lineColor) {
        this.lines.add(line);
        this.line_colors.add(lineColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drawing uses a software layer only while the view is attached; onDetachedFromWindow
        // switches back to no layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setLayerType(View.LAYER_TYPE_NONE, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();

        // Rank labels fill the 40 dp left margin; the plot starts paddingY further right, and
        // keeps paddingY free at the top and right and 26 dp at the bottom for date labels.
        final float paddingLeft = 40 * density;
        final float paddingY = 15 * density;
        final float paddingX = paddingLeft + paddingY;
        final float paddingBottom = 26 * density;

        final float graphWidth = width - paddingX - paddingY;
        final float graphHeight = height - paddingBottom - paddingY;

        canvas.setDrawFilter(filterAntialiasing);

        // The label separators at the end of the last draw left the shared paint translucent black.
        paintAxis.setColor(Color.parseColor("#d9d9d9"));

        // Bottom axis, left axis, and grid lines at 0, 1/4, 1/2 and 3/4 of the plot height; the
        // bottom grid line is the axis itself.
        canvas.drawLine(paddingLeft, height - paddingBottom, width , height - paddingBottom, paintAxis);
        canvas.drawLine(paddingLeft, 0, paddingLeft, height - paddingBottom, paintAxis);
        canvas.drawLine(paddingLeft, paddingY + graphHeight * 0.0f, width , paddingY + graphHeight * 0.0f, paintAxis);
        canvas.drawLine(paddingLeft, (float) (paddingY + graphHeight * 0.25) , width , (float) (paddingY + graphHeight * 0.25), paintAxis);
        canvas.drawLine(paddingLeft, (float) (paddingY + graphHeight * 0.5) , width, (float) (paddingY + graphHeight * 0.5), paintAxis);
        canvas.drawLine(paddingLeft, (float) (paddingY + graphHeight * 0.75) , width, (float) (paddingY + graphHeight * 0.75), paintAxis);

        // rank1/rank2 collect the lowest and highest positive rank, date1/date2 the latest and
        // earliest date of positive-rank dots; -1 and 0 mean nothing found yet.
        int rank1 = -1;
        int rank2 = -1;

        long date1 = 0;
        long date2 = 0;

        for (int i = 0; i < lines.size(); i++) {
            for (int k = 0; k < lines.get(i).dots.size(); k++) {
                if (lines.get(i).dots.get(k).rank > 0) {
                    if (date1 == 0 || lines.get(i).dots.get(k).date > date1) date1 = lines.get(i).dots.get(k).date;
                    if (date2 == 0 || lines.get(i).dots.get(k).date < date2) date2 = lines.get(i).dots.get(k).date;
                    if (lines.get(i).dots.get(k).rank > 0)
                    {
                        if (rank1 == -1 || lines.get(i).dots.get(k).rank < rank1) rank1 = lines.get(i).dots.get(k).rank;
                        if (rank2 == -1 || lines.get(i).dots.get(k).rank > rank2) rank2 = lines.get(i).dots.get(k).rank;
                    }
                }
            }
        }

        // With no positive-rank dot, the range is today ±2 days (4 days), so the widening below
        // leaves it unchanged.
        if (date2 == 0 || date1 == 0) {
            long offset = 24 * 60 * 60 * 1000 * 2;
            long today = Calendar.getInstance().getTimeInMillis();
            date2 = today - offset;
            date1 = today + offset;
        }

        // Integer division already drops partial days: a span of 1.9 days gives 1.
        int dayDuration = (int) Math.floor((date1 - date2) / (long) (24 * 60 * 60 * 1000));

        // widen the date range to at least four days
        if (dayDuration < 4) {
            // Example: a 1-day span gives dayDiff 3, so the start moves back 1 day and the end
            // forward 2, making 4 days; an odd remainder goes to the end.
            int dayDiff = 4 - dayDuration;
            int dayDiff1 = (int) Math.floor(dayDiff / 2);
            int dayDiff2 = dayDiff - dayDiff1;

            date2 -= dayDiff1 * 24 * 60 * 60 * 1000;
            date1 += dayDiff2 * 24 * 60 * 60 * 1000;
        }

        // rank1 is at least 1, rank2 at least 5 and the span at least 4. A span over 4 gets one
        // extra rank below the worst: ranks 3..12 become 3..13, ranks 2..4 become 2..6. rankRange is
        // therefore never below 4.
        if (rank1 <= 1) rank1 = 1;
        if (rank2 < 5) rank2 = 5;
        if (rank2 - rank1 < 4) rank2 = rank1 + 4;
        if (rank2 != rank1 + 4) rank2++;

        long dateRange = date1 - date2;
        int rankRange = rank2 - rank1;
        // dateQuarter is a quarter of the date range, and the middle date label uses 2 × dateQuarter, the
        // midpoint.
        long dateParts = 4;
        long dateQuarter = (long) Math.floor(dateRange / dateParts);
        // Decides whether any line has a plottable dot, which picks whether the placeholder text
        // is drawn.
        Boolean hasValues = false;
        for (int i=0; i<lines.size(); i++)
        {
            for (int k=0; k<lines.get(i).dots.size(); k++)
            {
                if (lines.get(i).dots.get(k).rank > 0) {
                    hasValues=true;
                    break;
                }
            }
            if (hasValues)
                break;
        }

        String emptyMessage = "Nothing to show yet.";
        int emptyMessageWidth = Functions.getTextWidth(emptyMessage, paintTextMediumLight);
        // Centered across the plot width; the text is still drawn under the axes and labels.
        if (!hasValues)
            canvas.drawText (emptyMessage, paddingX + ((graphWidth - emptyMessageWidth) / 2), paddingY + (graphHeight / 2) - paddingY, paintTextMediumLight);

        for (int i=0; i<lines.size(); i++)
        {
            // Line and marker strokes take the color of the series being drawn.
            int lineColor = line_colors.get(i);
            paintLine.setColor(lineColor);
            paintDotStroke.setColor(lineColor);

            // Drops each dot whose neighbors on both sides have its rank, since it lies on a flat
            // segment; k-- re-checks the dot shifted into its place. The first and last dots
            // always stay.
            for (int k = 1; k < lines.get(i).dots.size() - 1; k++)
            {
                if (lines.get(i).dots.get(k).rank == lines.get(i).dots.get(k - 1).rank && lines.get(i).dots.get(k).rank == lines.get(i).dots.get(k + 1).rank)
                {
                    lines.get(i).dots.remove(k);
                    k--;
                }
            }

            this.mPath.reset();
            // point_previous is null at the start and after each gap, so the next positive dot
            // starts a new subpath with moveTo instead of joining across the gap.
            Dot point_previous = null;

            for (int k = 0; k < lines.get(i).dots.size(); k++) {

                // x = paddingX + graphWidth × (date − date2) / dateRange and y = paddingY +
                // graphHeight × (rank − rank1) / rankRange, so rank1 lies on the top edge.
                if (point_previous != null && lines.get(i).dots.get(k).rank > 0)
                    mPath.lineTo(paddingX + (graphWidth * (lines.get(i).dots.get(k).date - date2)) / dateRange, paddingY + (graphHeight * (lines.get(i).dots.get(k).rank - rank1)) / rankRange);
                if (lines.get(i).dots.get(k).rank > 0 && point_previous == null)
                    mPath.moveTo(paddingX + (graphWidth * (lines.get(i).dots.get(k).date - date2)) / dateRange, paddingY + (graphHeight * (lines.get(i).dots.get(k).rank - rank1)) / rankRange);

                if (lines.get(i).dots.get(k).rank > 0)
                    point_previous = lines.get(i).dots.get(k);
                else
                    point_previous = null;
            }

            canvas.drawPath(this.mPath, paintLine);

            // Series with over 20 dots get smaller markers, and the check below draws only some of
            // their dots.
            int dotRadius = 4;

            if (lines.get(i).dots.size() > 20)
                dotRadius = 3;

            for (int k = 0; k < lines.get(i).dots.size(); k++) {
                // A dot gets a marker if the series has 20 dots or fewer, or if it is the first,
                // the last, or next to a gap. The white fill circle, 1.5× the radius, is drawn
                // before the colored ring so the line is hidden inside the marker.
                if (lines.get(i).dots.get(k).rank > 0 && (lines.get(i).dots.size() <= 20 || k == 0 || k == lines.get(i).dots.size() - 1 || (k > 0 && lines.get(i).dots.get(k-1).rank <= 0) || (k < lines.get(i).dots.size() - 1 && lines.get(i).dots.get(k+1).rank <= 0)))
                    canvas.drawCircle(paddingX + (graphWidth * (lines.get(i).dots.get(k).date - date2)) / dateRange, paddingY + (graphHeight * (lines.get(i).dots.get(k).rank - rank1)) / rankRange, dotRadius * 1.5f * density, paintDot);
                if (lines.get(i).dots.get(k).rank > 0 && (lines.get(i).dots.size() <= 20 || k == 0 || k == lines.get(i).dots.size() - 1 || (k > 0 && lines.get(i).dots.get(k-1).rank <= 0) || (k < lines.get(i).dots.size() - 1 && lines.get(i).dots.get(k+1).rank <= 0)))
                    canvas.drawCircle(paddingX + (graphWidth * (lines.get(i).dots.get(k).date - date2)) / dateRange, paddingY + (graphHeight * (lines.get(i).dots.get(k).rank - rank1)) / rankRange, dotRadius * density, paintDotStroke);
            }
        }

        // Half the width of a sample date string is turned into time: with a 300 px plot, a 45 px
        // half-width and a 4-day range, that is 0.6 days. The left label, drawn from paddingX,
        // shows the date under its middle, not under its left edge.
        long dateDiff = (long) Functions.getTextWidth("MM.dd.yyyy", paintTextMedium) / 2;
        dateDiff = Math.round(dateDiff / graphWidth * dateRange);
        long dateStart = date2 + dateDiff;

        // The same offset pulls the right-aligned end label's date inward by half a label width.
        dateDiff = (long) Functions.getTextWidth("MM.dd.yyyy", paintTextMedium) / 2;
        dateDiff = Math.round(dateDiff / graphWidth * dateRange);
        long dateEnd = date1 - dateDiff;

        // Left, middle and right date labels: the start label is left-aligned at the plot's left
        // edge, the middle one centered, the end one right-aligned to the plot's right edge.
        String sdate2 = DateFormat.format("MMM d", dateStart).toString();
        String sdate_mid = DateFormat.format("MMM d", date2 + (2 * dateQuarter)).toString();
        String sdate1 = DateFormat.format("MMM d", dateEnd).toString();

        canvas.drawText (sdate2, paddingX, height - 7f * density, paintTextMedium);
        canvas.drawText (sdate_mid, paddingX + (0.5f * graphWidth) - (Functions.getTextWidth(sdate_mid, paintTextMedium) / 2), height - 7f * density, paintTextMedium);
        canvas.drawText (sdate1, width - paddingY - (Functions.getTextWidth(sdate1, paintTextMedium)), height - 7f * density, paintTextMedium);

        int level1;
        int level2;
        int level3;

        // Above 200 dp there are three label levels at a quarter, a half and three quarters of
        // rankRange + 1. Below that there are two, at thirds, and level3 = -1 drops the third. With rank1
        // 1 and rankRange 4 this gives 2, 3, 4 when tall and 2, 4 when short.
        if (canvas.getHeight() > Math.round(200f * density)){
            level1 = (int) Math.floor(rank1 + ((rankRange + 1) * 0.25));
            level2 = (int) Math.floor(rank1 + ((rankRange + 1) * 0.5));
        }
        else{
            level1 = (int) Math.floor(rank1 + ((rankRange + 1) * 0.33));
            level2 = (int) Math.floor(rank1 + ((rankRange + 1) * 0.66));
        }

        if (canvas.getHeight() > Math.round(200f * density))
            level3 = (int) Math.floor(rank1 + ((rankRange + 1) * 0.75));
        else
            level3 = -1;

        // Color of the top rank label: the last line in list order with a dot at rank1, else light
        // gray.
        int rank1_color = getResources().getColor(R.color.lighter_gray);
        for (int i=0; i<lines.size(); i++)
        {
            for (int k = 0; k < lines.get(i).dots.size(); k++) {
                if (lines.get(i).dots.get(k).rank == rank1)
                    rank1_color = line_colors.get(i);
            }
        }

        // each label shows the rank closest to its level, skipping the lowest and highest ranks
        int label1 = level1;
        int label1_color = rank1_color;

        // 9999 is a "not found" distance. Because the test is strictly smaller, the first dot
        // found at the closest distance keeps the label. Dots at rank1 or rank2 are never chosen;
        // with no candidate, the label stays at level1 and uses rank1_color.
        int minDistance = 9999;
        for (int i=0; i<lines.size(); i++)
        {
            for (int k=0; k<lines.get(i).dots.size(); k++)
            {
                int rank = lines.get(i).dots.get(k).rank;
                if (rank > 0)
                {
                    rank -= level1;
                    if (Math.abs(rank) < minDistance)
                    {
                        if (rank + level1 != rank1 && rank + level1 != rank2)
                        {
                            minDistance = Math.abs(rank);
                            label1_color = line_colors.get(i);
                            label1 = rank + level1;
                        }
                    }
                }
            }
        }

        int label2 = level2;
        int label2_color = rank1_color;

        minDistance = 9999;
        for (int i=0; i<lines.size(); i++)
        {
            for (int k=0; k<lines.get(i).dots.size(); k++)
            {
                int rank = lines.get(i).dots.get(k).rank;
                if (rank > 0)
                {
                    // Only ranks below label1 on screen (greater numbers) can become label2, so
                    // labels stay in top-to-bottom order.
                    if (rank > label1) {
                        rank -= level2;
                        if (Math.abs(rank) < minDistance) {
                            if (rank + level2 != rank1 && rank + level2 != rank2) {
                                minDistance = Math.abs(rank);
                                label2_color = line_colors.get(i);
                                label2 = rank + level2;
                            }
                        }
                    }
                }
            }
        }

        int label3 = level3;
        int label3_color = rank1_color;

        minDistance = 9999;
        for (int i=0; i<lines.size(); i++)
        {
            for (int k=0; k<lines.get(i).dots.size(); k++)
            {
                int rank = lines.get(i).dots.get(k).rank;
                if (rank > 0) {
                    // Same search again, limited to ranks past label2; on a short canvas level3 is
                    // -1 and this label is not drawn.
                    if (rank > label2) {
                        rank -= level3;
                        if (Math.abs(rank) < minDistance) {
                            if (rank + level3 != rank1 && rank + level3 != rank2) {
                                minDistance = Math.abs(rank);
                                label3_color = line_colors.get(i);
                                label3 = rank + level3;
                            }
                        }
                    }
                }
            }
        }

        // Keeps the third label above the bottom row of the plot, which maps to rank2.
        if (label3 >= rank2) label3 = rank2 - 1;

        // Translucent black for the separator lines along the top edge of the lower label boxes;
        // the start of onDraw sets the gray axis color again.
        paintAxis.setColor(Color.argb(30, 0,0,0));

        Paint paintLabel = new Paint();
        paintLabel.setColor(rank1_color);

        // rank1 - rank1 is zero, so this 24 dp box sits centered on the plot's top edge, and its
        // number is drawn in white on it.
        canvas.drawRect(0f, paddingY + (graphHeight * (rank1 - rank1) / rankRange) - (12f * density), paddingLeft, paddingY + (graphHeight * (rank1 - rank1) / rankRange) + (12f * density), paintLabel);
        int rank1Width = Functions.getTextWidth(Integer.toString(rank1), paintTextMedium);
        canvas.drawText (Integer.toString(rank1), ((paddingLeft - rank1Width) / 2), paddingY + (graphHeight * (rank1 - rank1) / rankRange) + (6 * density), paintTextMediumWhite);

        paintLabel.setColor(label1_color);

        // Each label is a 24 dp box of its series color, centered on the rank's y, with the number
        // roughly centered inside.
        canvas.drawRect(0f, paddingY + (graphHeight * (label1 - rank1) / rankRange) - (12f * density), paddingLeft, paddingY + (graphHeight * (label1 - rank1) / rankRange) + (12f * density), paintLabel);

        canvas.drawLine(0, paddingY + (graphHeight * (label1 - rank1) / rankRange) - (12 * density), paddingLeft, paddingY + (graphHeight * (label1 - rank1) / rankRange) - (12 * density), paintAxis);

        int label1Width = Functions.getTextWidth(Integer.toString(label1), paintTextMedium);
        canvas.drawText (Integer.toString(label1), ((paddingLeft - label1Width) / 2), paddingY + (graphHeight * (label1 - rank1) / rankRange) + (6 * density), paintTextMediumWhite);

        paintLabel.setColor(label2_color);

        canvas.drawRect(0f, paddingY + (graphHeight * (label2 - rank1) / rankRange) - (12f * density), paddingLeft, paddingY + (graphHeight * (label2 - rank1) / rankRange) + (12f * density), paintLabel);

        canvas.drawLine(0, paddingY + (graphHeight * (label2 - rank1) / rankRange) - (12 * density), paddingLeft, paddingY + (graphHeight * (label2 - rank1) / rankRange) - (12 * density), paintAxis);

        int label2Width = Functions.getTextWidth(Integer.toString(label2), paintTextMedium);
        canvas.drawText (Integer.toString(label2), ((paddingLeft - label2Width) / 2), paddingY + (graphHeight * (label2 - rank1) / rankRange) + (6 * density), paintTextMediumWhite);

        // level3 is -1 only when the canvas is 200 dp tall or less, so the third label appears
        // only on taller graphs.
        if (level3 != -1) {
            paintLabel.setColor(label3_color);

            canvas.drawRect(0f, paddingY + (graphHeight * (label3 - rank1) / rankRange) - (12f * density), paddingLeft, paddingY + (graphHeight * (label3 - rank1) / rankRange) + (12f * density), paintLabel);

            canvas.drawLine(0, paddingY + (graphHeight * (label3 - rank1) / rankRange) - (12 * density), paddingLeft, paddingY + (graphHeight * (label3 - rank1) / rankRange) - (12 * density), paintAxis);

            int label3Width = Functions.getTextWidth(Integer.toString(label3), paintTextMedium);
            canvas.drawText (Integer.toString(label3), ((paddingLeft - label3Width) / 2), paddingY + (graphHeight * (label3 - rank1) / rankRange) + (6 * density), paintTextMediumWhite);
        }
    }
}
