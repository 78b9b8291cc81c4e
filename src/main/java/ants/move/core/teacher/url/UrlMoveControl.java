/*
 * A dialog that shifts a thing's stored position along three axes. The constructor builds the
 * hidden window and init reads the base position from the thing's "translation" property before
 * showing it. Each slider event computes base minus slider value over 100 for all three axes and
 * hands the result to the view's hook as a preview. OK subtracts the same offsets from the base,
 * writes the result back into the property and closes the dialog.
 */
package ants.move.core.teacher.url;

import ants.move.core.models.url.UrlThing;
import ants.move.core.views.url.UrlThingView;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Moves a thing by offsets taken from its stored translation. The sliders preview the position and
 * OK stores it.
 */
public class UrlMoveControl extends Frame {
	/**
	 * Set only by init. It is the source of the base position and the target of the final write.
	 */
	private UrlThing uT;
	/**
	 * Receives every preview. When the key is absent from the table, Hashtable.get leaves this
	 * null, so each slider event throws and only prints the error.
	 */
	private UrlThingView uTV;
	private Label labelTranslationX;
	private Label labelTranslationY;
	private Label labelTranslationZ;
	private Scrollbar scrollX;
	private Scrollbar scrollY;
	private Scrollbar scrollZ;
	private Button okButton;
	/**
	 * Holds the parsed base. OK overwrites it with the final position just before the dialog is
	 * disposed.
	 */
	private float[] translation=new float[3];
	/**
	 * The same array is passed to hook on every slider event, and its contents are overwritten
	 * each time.
	 */
	private float[] previewTranslation=new float[3];

  public UrlMoveControl() {
		// Without this mask, processWindowEvent would not see WINDOW_CLOSING, since no window
		// listener is registered.
		enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
		setLayout(new FlowLayout());
		this.labelTranslationX=new Label("X translation:");
		this.labelTranslationY=new Label("Y translation:");
		this.labelTranslationZ=new Label("Z translation:");
		// A scrollbar's value runs from the minimum to maximum minus the visible amount. So X and
		// Z give -100..99, that is offsets of -1.0..0.99. Y gives -200..199, that is -2.0..1.99.
		this.scrollX=new Scrollbar(Scrollbar.HORIZONTAL,0,1,-100,100);
		this.scrollX.addAdjustmentListener(new java.awt.event.AdjustmentListener(){
			public void adjustmentValueChanged(java.awt.event.AdjustmentEvent evt){
				scrollX_adjustmentValueChanged(evt);
			}
		});
		this.scrollY=new Scrollbar(Scrollbar.VERTICAL,0,1,-200,200);
		this.scrollY.addAdjustmentListener(new java.awt.event.AdjustmentListener(){
			public void adjustmentValueChanged(java.awt.event.AdjustmentEvent evt){
				scrollY_adjustmentValueChanged(evt);
			}
		});
		this.scrollZ=new Scrollbar(Scrollbar.HORIZONTAL,0,1,-100,100);
		this.scrollZ.addAdjustmentListener(new java.awt.event.AdjustmentListener(){
			public void adjustmentValueChanged(java.awt.event.AdjustmentEvent evt){
				scrollZ_adjustmentValueChanged(evt);
			}
		});
		this.okButton=new Button("OK");
		this.okButton.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent evt){
				okButton_actionPerformed(evt);
			}
		});
		Panel xPanel=new Panel();
		xPanel.add(labelTranslationX);
		xPanel.add(scrollX);
		xPanel.setBackground(Color.lightGray);
		Panel yPanel=new Panel();
		yPanel.add(labelTranslationY);
		yPanel.add(scrollY);
		yPanel.setBackground(Color.lightGray);
		Panel zPanel=new Panel();
		zPanel.add(labelTranslationZ);
		zPanel.add(scrollZ);
		zPanel.setBackground(Color.lightGray);
		Panel okPanel=new Panel();
		okPanel.add(this.okButton);
    setSize(250,300);
		setLocation(700,250);
		setResizable(false);
		add(xPanel);
		add(yPanel);
		add(zPanel);
		add(okPanel);
		// Stays hidden until init has parsed a base, so the sliders cannot act on zeroed values.
		setVisible(false);
		setTitle("Move! URL");
  }
	public void init(Hashtable h){
		try{
			this.uT=(UrlThing)h.get("urlThing");
			this.uTV=(UrlThingView)h.get("urlThingView");
			// "translation" needs at least three whitespace-separated floats. Otherwise the error
			// is printed and the window stays hidden.
			StringTokenizer st=new StringTokenizer(this.uT.getProperty("translation"));
		  // Tokens after the third are ignored. A token that is not a number throws
		  // NumberFormatException, which the catch below prints.
		  this.translation[0]=Float.valueOf(st.nextToken()).floatValue();
			this.translation[1]=Float.valueOf(st.nextToken()).floatValue();
			this.translation[2]=Float.valueOf(st.nextToken()).floatValue();
			setVisible(true);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	void okButton_actionPerformed(ActionEvent evt){
		try{
			// Offsets are subtracted from the base. With a stored "1 2 3" and X at 50, the result
			// is "0.5 2.0 3.0".
			float  x=(float) scrollX.getValue()/100;
			// The cast binds before the division, so this is float division: a value of -37 gives
			// -0.37, not 0.
			float  y=(float) scrollY.getValue()/100;
			float  z=(float) scrollZ.getValue()/100;
			this.translation[0]= this.translation[0]-x;
			this.translation[1]= this.translation[1]-y;
			this.translation[2]= this.translation[2]-z;
			// The values are joined with single spaces, the format init tokenizes, so a later move
			// dialog can read them back.
			this.uT.setProperty("translation",""+this.translation[0]+" "+this.translation[1]+" "+this.translation[2]);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Runs even when storing fails, so a failed OK still closes the dialog.
		dispose();
	}
	void scrollX_adjustmentValueChanged(AdjustmentEvent evt){
		try{
			float x=(float) scrollX.getValue()/100;
			float y=(float) scrollY.getValue()/100;
			float z=(float) scrollZ.getValue()/100;
			// The preview goes into previewTranslation, so translation keeps the base until OK. Each slider event
			// recomputes all three axes.
			this.previewTranslation[0]=this.translation[0]-x;
			this.previewTranslation[1]=this.translation[1]-y;
			this.previewTranslation[2]=this.translation[2]-z;
			this.uTV.hook(this.previewTranslation);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Same computation as the X handler. The three handlers must change together, or the axes
	 * would preview differently from what OK stores.
	 */
	void scrollY_adjustmentValueChanged(AdjustmentEvent evt){
		try{
			float x=(float) scrollX.getValue()/100;
			float y=(float) scrollY.getValue()/100;
			float z=(float) scrollZ.getValue()/100;
			this.previewTranslation[0]=this.translation[0]-x;
			this.previewTranslation[1]=this.translation[1]-y;
			this.previewTranslation[2]=this.translation[2]-z;
			this.uTV.hook(this.previewTranslation);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Identical to the X and Y handlers. Any slider recomputes every axis from the current values
	 * of all three.
	 */
	void scrollZ_adjustmentValueChanged(AdjustmentEvent evt){
		try{
			float x=(float) scrollX.getValue()/100;
			float y=(float) scrollY.getValue()/100;
			float z=(float) scrollZ.getValue()/100;
			this.previewTranslation[0]=this.translation[0]-x;
			this.previewTranslation[1]=this.translation[1]-y;
			this.previewTranslation[2]=this.translation[2]-z;
			this.uTV.hook(this.previewTranslation);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Closing without OK leaves the translation property unchanged.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// Nothing here calls hook with the base again, so only the property is sure to keep its
		// old value.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) 
			dispose();
  	}
}
