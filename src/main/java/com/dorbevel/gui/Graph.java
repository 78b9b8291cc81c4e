/*
 * Draws a FloatTable as a line chart with Y-axis labels. paintComponent clears the panel, finds
 * the largest value, has drawGrid plot consecutive values as line segments in a bordered white box
 * 40 px from the left edge and 6 px from the others, then labels the Y axis at steps that grow by
 * magnitudeYBase. setModel swaps the data and repaints.
 */
package com.dorbevel.gui;

import com.dorbevel.FloatTable;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

public class Graph extends JPanel
{
  private FloatTable model;
  /**
   * Factor the label step is multiplied by while labels are too close; set to 2.
   */
  private int magnitudeYBase;

  public void setModel(FloatTable model)
  {
    this.model = model;
    repaint();
  }
  public void paintComponent(Graphics g)
  {
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    
    // The maximum never drops below 0; drawGrid scales a maximum of 0 against 1.
    float maxYValue = maxValue(model, 0, model.size());
    
    // The 40 px left margin leaves room for the right-aligned labels drawn left of the box.
    int x = 40, y = 6, rMargin = 6, bMargin =
      6;
    int width = getWidth() - x - rMargin, height =
      getHeight() - y - bMargin;
    drawGrid(g, x, y, width, height, (maxYValue));
    
    FontMetrics metrics = getFontMetrics(getFont());
    
    float stepwidth, stepvalue = 1f;
    
    // A maximum below 1 gets one label at most: stepvalue stays 1, so only 0 is drawn, and only
    // when the maximum is above 0.
    if (maxYValue < 1) {
      stepwidth = 100000000;
    } else {
      // The label step grows by magnitudeYBase until labels are at least 30 px apart, or the step
      // reaches the maximum on a plot too low for that. Height 200 and maximum 100 give steps 1,
      // 2, 4, 8, 16 (32 px) and labels 0, 16, ..., 96.
      while (true) {
	stepwidth = (stepvalue / maxYValue) * height;
	if (stepwidth < 30 && stepvalue < maxYValue) {
	  stepvalue *= magnitudeYBase;
	} else
	  break;
      }
    }
    // Labels start near the box bottom, height plus 10 minus half the font height, and move up
    // stepwidth pixels per label.
    float cursorY = height;
    cursorY += 10;
    
    g.setColor(Color.black);
    for (float value = 0; value < maxYValue; value += stepvalue) {
      String label = model.formatFloat(value);
      g.drawString(label, x - 2 - metrics.stringWidth(label),
		   ((int) cursorY) - (metrics.getHeight() / 2));
      
      cursorY -= stepwidth;
    }
  }
  public void drawGrid(Graphics graphics, int x, int y, int width, int height,
		       float maxYValue)
  {
    graphics.setColor(Color.white);
    graphics.fillRect(x, y, width, height);
    if (maxYValue <= 0)
      maxYValue = 1;
    
    int newPos;
    
    // n values give n-1 segments across the width; for example 5 values over 400 px give 100 px
    // each, and fewer than 2 values draw no line.
    float segmentWidth = width / (model.size() - 1f);
    
    for (int inc = 0; inc < model.size() - 1; inc++) {
      newPos = 0;
      if (inc != 0)
	newPos = (int) (segmentWidth * inc);
      int nexx = newPos;
      
      // The last segment ends exactly at width-1, so rounding cannot leave it short of the border.
      newPos = ((inc == (model.size() - 2)) ? width - 1 : ((int) (segmentWidth
	      * (inc + 1))));
      
      // Values map linearly from the bottom to maxYValue at the top; value 25 of a maximum of 100
      // in a 200 px box lands 150 px down, and negative values fall below the box.
      int nexy = (int) (height - (getValue(inc) / maxYValue) * height);
      int curx = newPos;
      int cury = (int) (height - (getValue(inc + 1) / maxYValue) * height);
      
      graphics.setColor(getForeground());
      graphics.drawLine(x + nexx, y + nexy, x + curx, y + cury);
    }
    graphics.setColor(Color.black);
    graphics.drawLine(x, y, x + width, y);
    graphics.drawLine(x, y, x, y + height);
    graphics.drawLine(x, y + height, x + width, y + height);
    graphics.drawLine(x + width, y, x + width, y + height);
  }
  
  protected float getValue(int Index)
  {
    return model.getFloat(Index);
  }
  /**
   * length is an exclusive end index, not a count from offset; starting at 0 makes an empty or
   * all-negative range return 0.
   */
  public static float maxValue(FloatTable data, int offset, int length)
  {
    float max = 0;
    for (int i = offset; i < length; i++) {
      float value = data.getFloat(i);
      if (value > max)
	max = value;
    }
    return max;
  }
  
  private final void initComponents()
  {
    magnitudeYBase = 2;
  }
  
  //--------------------------------------------------------------------------
  //-------
  //------- constructor
  //-------
  //--------------------------------------------------------------------------
  
  public Graph(FloatTable model)
  {
    initComponents();
    this.model = model;
  }
}
