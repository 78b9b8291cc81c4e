/*
 * Draws a line chart of a GraphDataSource's values with a labelled vertical axis. paintComponent
 * clears the panel, finds the largest value across all points and scales the plot to it inside
 * fixed insets. It then chooses a label step that doubles until labels sit at least 30 pixels
 * apart. setDataSource swaps the source and repaints.
 */
package com.dorbevel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

public class GraphPanel extends JPanel
{
    private GraphDataSource dataSource;

    public GraphPanel(GraphDataSource dataSource)
    {
        this.dataSource = dataSource;
    }
    /**
     * This is the factor by which the axis label step grows while the labels are too close
     * together.
     */
    private int zoomStep = 2;



    public void drawPlot(Graphics graphics, int x0, int y0,
                         int width, int height, float maxValue)
    {
        graphics.setColor(Color.white);
        graphics.fillRect(x0, y0, width, height);

        // With 5 points and a width of 400 pixels, the step is 100 pixels per segment.
        float xStep =  width/(dataSource.getCount()-1.0f);

        for (int i=0;i<dataSource.getCount()-1;i++)
        {
            // The first and last segment ends are pinned to 0 and width-1, so float truncation
            // never leaves a gap at either edge.
            int x = i==0 ? 0 : (int)(xStep*i)  ;
            int x2 = i==dataSource.getCount()-2 ? width-1 : (int)(xStep*(i+1)) ;

            // The y axis is inverted: a value equal to maxValue maps to 0, the top, and 0 maps to
            // height. maxValue is expected to be positive.
            int y = (int)(height - (valueAt(i) / maxValue)*height);
            int y2 = (int)(height - (valueAt(i+1) / maxValue)*height);

            graphics.setColor(getForeground());


            graphics.drawLine(x0+x, y0+y,
                              x0+x2, y0+y2);
        }

        // The frame is drawn after the line, so it overlays any segment touching the edges.
        graphics.setColor(Color.black);
        graphics.drawLine(x0,y0,x0+width,y0);
        graphics.drawLine(x0,y0, x0, y0+height);
        graphics.drawLine(x0,y0+height, x0+width, y0+height);
        graphics.drawLine(x0+width, y0, x0+width, y0+height);
    }

    protected float valueAt(int index)
    {
        return dataSource.valueAt(index);
    }

    /**
     * toIndex is exclusive. The running maximum starts at 0, so an empty or all-negative range
     * returns 0.
     */
    public static float maxValue(GraphDataSource dataSource, int fromIndex, int toIndex)
    {
        float value = 0;

        for (int i=fromIndex;i<toIndex;i++)
        {
            float current = dataSource.valueAt(i);

            if (current > value)
            {
                value = current;
            }
        }

        return value;
    }

    public void paintComponent(Graphics graphics)
    {
        graphics.setColor(getBackground());

        graphics.fillRect(0,0, getWidth(), getHeight());

        float maxValue = maxValue(dataSource, 0, dataSource.getCount());

        // The wide left inset leaves room for the right-aligned axis labels.
        int leftInset = 40;
        int bottomInset = 6;
        int rightInset = 6;
        int topInset = 6;

        int drawHeight = getHeight()-topInset-bottomInset;

        drawPlot(graphics, leftInset, topInset,
                 this.getWidth()-(leftInset+rightInset), drawHeight,
                 maxValue);

        FontMetrics fontMetrics = getFontMetrics(getFont());

        float currentLabel = 0;

        float markerStep = 1.0F;
        float markerSpacing;

        if (maxValue<1.0f)
        {
            // Below 1, only the 0 label can be drawn, because the loop stops after one step of 1.
            // The huge spacing keeps anything else out of view.
            markerSpacing = 100000000;
        }
        else
        {
            // With maxValue 100 and drawHeight 200, a step of 1 gives 2 pixels. The step doubles
            // to 16, which gives 32 pixels, so labels read 0, 16, 32 and so on up to 96.
            markerSpacing = markerStep/maxValue * drawHeight;

            while (markerSpacing < 30 && markerStep < maxValue)
            {
                markerStep*=zoomStep;
                markerSpacing = markerStep/maxValue * drawHeight;
            }
        }

        // The first label, for 0, sits near the bottom of the plot and is raised by half the font
        // height when drawn.
        float labelY = 10 + drawHeight;

        graphics.setColor(Color.black);

        while (currentLabel <maxValue)
        {
            String label = dataSource.formatLabel(currentLabel);

            // Labels are right-aligned 2 pixels left of the plot area.
            graphics.drawString(label,
                                 leftInset - 2 -  fontMetrics.stringWidth(label), (int)labelY - fontMetrics.getHeight()/2 );
            currentLabel+=markerStep;
            labelY-=markerSpacing;
        }
    }

    public void setDataSource(GraphDataSource dataSource)
    {
        this.dataSource = dataSource;
        repaint();
    }

}
