/*
 * Window with three scrollbars that shifts a doc thing's translation, previews the shift on its
 * DocThingView and commits it on OK. init parses the "translation" property as three
 * whitespace-separated floats into translation. Every scrollbar change recomputes
 * previewTranslation as translation minus scroll value / 100 on all three axes and hands it to
 * dTV.hook. OK applies the same offsets and writes the property back, which DocThing answers by
 * asking its model to refresh listeners. Closing the window hooks the unchanged translation back
 * onto the view.
 */
package ants.move.core.teacher.doc;

import ants.move.core.models.doc.DocThing;
import ants.move.core.views.doc.DocThingView;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class DocMoveControl extends Frame
{
    private DocThing dT;
    private DocThingView dTV;

    private Label labelTranslationX, labelTranslationY, labelTranslationZ;
    private Scrollbar scrollX, scrollY, scrollZ;
    private Button okButton;

    /**
     * translation holds the value read in init, and previewTranslation the previewed value handed to the view.
     */
    private float []translation = new float[3]; 
    private float []previewTranslation = new float[3]; 
    
    public DocMoveControl() 
    {
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        setLayout(new FlowLayout());

        labelTranslationX = new Label ("X translation:");
        labelTranslationY = new Label ("Y translation:");
        labelTranslationZ = new Label ("Z translation:");

        // Value 0, visible amount 1, range -100..100. AWT caps the value at maximum minus visible
        // amount, so X offsets run from -1.00 to 0.99.
        scrollX = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, -100, 100);
        scrollX.addAdjustmentListener(new AdjustmentListener()
        {
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                scrollX_adjustmentValueChanged(e);
            }
        });


        // Wider range: values -200..199, giving Y offsets of -2.00 to 1.99.
        scrollY = new Scrollbar(Scrollbar.VERTICAL, 0, 1, -200, 200);
        scrollY.addAdjustmentListener(new AdjustmentListener()
        {
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                scrollY_adjustmentValueChanged(e);
            }
        });

        scrollZ = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, -100, 100);
        scrollZ.addAdjustmentListener(new AdjustmentListener()
        {
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                scrollZ_adjustmentValueChanged(e);
            }
        });

        okButton = new Button("OK");
        okButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                okButton_actionPerformed(e);
            }
        });

        Panel panelX = new Panel();
        panelX.add(labelTranslationX);
        panelX.add(scrollX);
        panelX.setBackground(Color.lightGray);

        Panel panelY = new Panel();
        panelY.add(labelTranslationY);
        panelY.add(scrollY);
        panelY.setBackground(Color.lightGray);

        Panel panelZ = new Panel();
        panelZ.add(labelTranslationZ);
        panelZ.add(scrollZ);
        panelZ.setBackground(Color.lightGray);

        Panel panelOK = new Panel();
        panelOK.add(okButton);

        setSize(250, 300);
        setLocation(700, 250);
        setResizable(false);

        add(panelX);
        add(panelY);
        add(panelZ);
        add(panelOK);

        setVisible(false);
        setTitle("Move! File");
    }

    public void init(Hashtable toInit)
    {
	    try
	    {
          dT = (DocThing)toInit.get("docThing");
          dTV = (DocThingView)toInit.get("docThingView");
      
          // Fewer than three tokens throws NoSuchElementException, and a non-number throws
          // NumberFormatException. Either is caught below, and the window then never appears.
          StringTokenizer tokens = new StringTokenizer(dT.getProperty("translation"));
          translation[0] = Float.valueOf(tokens.nextToken()).floatValue();
          translation[1] = Float.valueOf(tokens.nextToken()).floatValue();
          translation[2] = Float.valueOf(tokens.nextToken()).floatValue();
	
	    	// Shown only after all three components parsed successfully.
	    	setVisible(true); 

	    } 
	    catch (Exception e)
	    {
	     e.printStackTrace();
	    }
	}

    void okButton_actionPerformed(ActionEvent e) 
    {
	    try
	    {
	      // Example: translation "1 2 3" with bars X=50, Y=0, Z=-25 gives offsets 0.5, 0 and
	      // -0.25, so the result is "0.5 2.0 3.25".
	      float tempX = scrollX.getValue()/100f;
	      float tempY = scrollY.getValue()/100f;
	      float tempZ = scrollZ.getValue()/100f;

          // Offsets are subtracted, so raising a bar lowers that coordinate. The preview handlers
          // use the same sign, so OK commits what was previewed.
          translation[0] -= tempX;
          translation[1] -= tempY;
          translation[2] -= tempZ;

          // Written in the same space-separated "x y z" form that init parses.
          dT.setProperty("translation", "" + translation[0] + " " + translation[1] + " " +translation[2]);
	    } 
	    catch (Exception ex)
	    {
	     ex.printStackTrace();
	    }	

        // Closes even if writing the property failed.
        dispose();    
    }

    /**
     * The three handlers are identical: each reads all three bars, so the preview always reflects
     * every axis, not only the one moved.
     */
    void scrollX_adjustmentValueChanged(AdjustmentEvent evt) 
    {
	    try
	    {
	      float tempX = scrollX.getValue()/100f;
	      float tempY = scrollY.getValue()/100f;
	      float tempZ = scrollZ.getValue()/100f;

          previewTranslation[0] = translation[0] - tempX;
          previewTranslation[1] = translation[1] - tempY;
          previewTranslation[2] = translation[2] - tempZ;

          // The same previewTranslation array is passed to the view on every change.
          dTV.hook(previewTranslation);
	    } 
	    catch (Exception ex)
	    {
	     ex.printStackTrace();
	    }	
    }

    void scrollY_adjustmentValueChanged(AdjustmentEvent evt) 
    {
	    try
	    {
	      float tempX = scrollX.getValue()/100f;
	      float tempY = scrollY.getValue()/100f;
	      float tempZ = scrollZ.getValue()/100f;

          previewTranslation[0] = translation[0] - tempX;
          previewTranslation[1] = translation[1] - tempY;
          previewTranslation[2] = translation[2] - tempZ;

          dTV.hook(previewTranslation);
	    } 
	    catch (Exception ex)
	    {
	     ex.printStackTrace();
	    }	
    }

    void scrollZ_adjustmentValueChanged(AdjustmentEvent evt) 
    {
	    try
	    {
	      float tempX = scrollX.getValue()/100f;
	      float tempY = scrollY.getValue()/100f;
	      float tempZ = scrollZ.getValue()/100f;

          previewTranslation[0] = translation[0] - tempX;
          previewTranslation[1] = translation[1] - tempY;
          previewTranslation[2] = translation[2] - tempZ;

          dTV.hook(previewTranslation);
	    } 
	    catch (Exception ex)
	    {
	     ex.printStackTrace();
	    }	
    }

    protected void processWindowEvent(WindowEvent e) 
    {
        super.processWindowEvent(e);

        // Closing without OK leaves the translation property unchanged and puts the previewed view
        // back where it was.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            // translation still holds the values read in init, because only OK changes it.
            dTV.hook(translation);
            dispose();
        }
    }
} // class
