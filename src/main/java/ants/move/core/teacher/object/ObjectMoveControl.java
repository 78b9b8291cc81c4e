/*
 * Shifts an object's translation in an AWT window with three scrollbars. init parses the object's
 * "translation" property into three floats. Each scrollbar move recomputes all three offsets and
 * sends a preview to the view's hook without touching the property. OK writes the shifted values
 * back to the property, while closing the window hooks the original values back and keeps nothing.
 */
package ants.move.core.teacher.object;

import ants.core.Thing;
import ants.move.core.models.object.ObjectThing;
import ants.move.core.views.object.ObjectThingView;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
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
 *  Window to move an object with three scrollbars.
 */
public class ObjectMoveControl extends Frame {
	private ObjectThing oT;
	private ObjectThingView oTV;

	private Label labelTranslationX;
	private Label labelTranslationY;
	private Label labelTranslationZ;

	private Scrollbar scrollX;
	private Scrollbar scrollY;
	private Scrollbar scrollZ;

	private Button okButton;

	// translation read from the object
	private float[] translation = new float[3];
	// translation shown while the scrollbars move
	private float[] previewTranslation = new float[3];

	public ObjectMoveControl() {

		enableEvents( AWTEvent.WINDOW_EVENT_MASK );
		setLayout( new java.awt.FlowLayout() );

		labelTranslationX = new Label( "X translation:" );
		labelTranslationY = new Label( "Y translation:" );
		labelTranslationZ = new Label( "Z translation:" );

		// AWT limits the value to the maximum minus the visible amount, so X and Z run from -100
		// to 99, an offset of -1.0 to 0.99 after dividing by 100.
		scrollX = new Scrollbar(Scrollbar.HORIZONTAL,0, 1,-100,100 );
		scrollX.addAdjustmentListener(
			new java.awt.event.AdjustmentListener() {
				public void adjustmentValueChanged( AdjustmentEvent e ) {
					scrollX_adjustmentValueChanged( e );
				}
			});

		// Vertical and twice as wide: -200 to 199, an offset of -2.0 to 1.99.
		scrollY = new Scrollbar(Scrollbar.VERTICAL,0, 1,-200,200 );
		scrollY.addAdjustmentListener(
			new java.awt.event.AdjustmentListener() {
				public void adjustmentValueChanged( AdjustmentEvent e ) {
					scrollY_adjustmentValueChanged( e );
				}
			});

		scrollZ = new Scrollbar(Scrollbar.HORIZONTAL,0, 1,-100,100 );
		scrollZ.addAdjustmentListener(
			new java.awt.event.AdjustmentListener() {
				public void adjustmentValueChanged( AdjustmentEvent e ) {
					scrollZ_adjustmentValueChanged( e );
				}
			});

		okButton = new Button( "OK" );
		okButton.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					okButton_actionPerformed( e );
				}
			});

		Panel trans = new Panel();
		trans.add( labelTranslationX );
		trans.add( scrollX );
		trans.setBackground( Color.lightGray );

		Panel trans2 = new Panel();
		trans2.add( labelTranslationY );
		trans2.add( scrollY );
		trans2.setBackground( Color.lightGray );
		
		Panel trans3 = new Panel();
		trans3.add( labelTranslationZ );
		trans3.add( scrollZ );
		trans3.setBackground( Color.lightGray );

		Panel ok = new Panel();
		ok.add( okButton );

		setSize( 250, 300 );
		setLocation( 700, 250 );
		setResizable( false );

		add( trans );
		add( trans2 );
		add( trans3 );
		add( ok );
		// Hidden until init has read the start translation.
		setVisible( false );
		setTitle( "Move! Object" );
	}


	/**
	 *  Reads the current translation of the object and shows the window.
	 *
	 *@param  data  holds "objectThing" and "objectThingView"
	 */
	public void init( Hashtable data ) {
		try {
			oT = ( ObjectThing ) data.get( "objectThing" );
			oTV = ( ObjectThingView ) data.get( "objectThingView" );

			// The default StringTokenizer delimiters are whitespace, so "1.5 0 -3" gives 1.5, 0.0
			// and -3.0; fewer than three tokens or a bad number throws before setVisible, so the
			// window never appears.
			StringTokenizer st= new StringTokenizer( ( ( Thing ) oT ).getProperty( "translation" ) );
			translation[0] = Float.valueOf( st.nextToken() ).floatValue();
			translation[1] = Float.valueOf( st.nextToken() ).floatValue();
			translation[2] = Float.valueOf( st.nextToken() ).floatValue();

			setVisible( true );
		} catch ( Exception e ){
			e.printStackTrace();
		}
	}


	/**
	 *  Stores the new translation in the object.
	 *
	 *@param  e  the button event
	 */
	void okButton_actionPerformed( ActionEvent e ) {
		try {
			// Offsets are subtracted from the start value: translation[0] 2.0 with scrollX at 50 gives 2.0
			// - 0.5 = 1.5.
			float x = scrollX.getValue();
			// Scrollbar values are integers; dividing the float by 100 keeps the fraction, so 25
			// gives 0.25.
			x = x/100;
			float y = scrollY.getValue();
			y = y/100;
			float z = scrollZ.getValue();
			z = z/100;
			
			// translation itself is overwritten here, so the start value is gone once OK runs.
			translation[0] = translation[0] - x;
			translation[1] = translation[1] - y;
			translation[2] = translation[2] - z;
			
			( ( Thing ) oT ).setProperty( "translation", "" + translation[0] + " " + translation[1] + " " + translation[2] + "" );
		}
		catch ( Exception e2 ) {
			e2.printStackTrace();
		}
		// Closes even when parsing or setProperty failed; dispose does not fire WINDOW_CLOSING, so
		// the view is not reset to the start value.
		dispose();
	}


	void scrollX_adjustmentValueChanged( AdjustmentEvent e ) {
		try {
			float x = scrollX.getValue();
			x = x/100;
			float y = scrollY.getValue();
			y = y/100;
			float z = scrollZ.getValue();
			z = z/100;
			
			// Recomputed from all three bars against the unchanged start value, so previews do not
			// add up; for example, a start X of 2.0 with scrollX at -30 gives 2.0 - (-0.3) = 2.3.
			previewTranslation[0] = translation[0] - x;
			previewTranslation[1] = translation[1] - y;
			previewTranslation[2] = translation[2] - z;
			
			// Only the view moves; the "translation" property stays as it was until OK.
			oTV.hook( previewTranslation );
		}
		catch ( Exception e2 ) {
			e2.printStackTrace();
		}
	}


	/**
	 * Same computation as the X handler, so moving any bar previews all three axes.
	 */
	void scrollY_adjustmentValueChanged( AdjustmentEvent e ) {
		try {
			float x = scrollX.getValue();
			x = x/100;
			float y = scrollY.getValue();
			y = y/100;
			float z = scrollZ.getValue();
			z = z/100;
			
			previewTranslation[0] = translation[0] - x;
			previewTranslation[1] = translation[1] - y;
			previewTranslation[2] = translation[2] - z;
			
			oTV.hook( previewTranslation );
		}
		catch ( Exception e2 ) {
			e2.printStackTrace();
		}
	}


	/**
	 * Same computation again for the Z bar.
	 */
	void scrollZ_adjustmentValueChanged( AdjustmentEvent e ) {
		try {
			float x = scrollX.getValue();
			x = x/100;
			float y = scrollY.getValue();
			y = y/100;
			float z = scrollZ.getValue();
			z = z/100;
			
			previewTranslation[0] = translation[0] - x;
			previewTranslation[1] = translation[1] - y;
			previewTranslation[2] = translation[2] - z;
			
			oTV.hook( previewTranslation );
		}
		catch ( Exception e2 ) {
			e2.printStackTrace();
		}
	}

	
	protected void processWindowEvent( WindowEvent evt ) {
		super.processWindowEvent( evt );
		if ( evt.getID() == WindowEvent.WINDOW_CLOSING ) {
			try {
				// Puts the view back at the start translation, undoing any preview before the
				// window closes.
				oTV.hook( translation );
			}
			catch ( Exception e2 ) {
				e2.printStackTrace();
			}
			dispose();
		}
	}
}
