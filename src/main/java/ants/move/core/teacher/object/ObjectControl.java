/*
 * Shows one object's name, description, date and owner in an AWT window with Catch, Copy, Move and
 * Remove buttons. The constructor builds the hidden frame and its buttons; init fills the data
 * panels from the ObjectThing passed in, shows the window and then decides which buttons work.
 * Catch calls the model's catchThing and relabels itself "Deploy". That label is the only record
 * of the caught state: it locks the other buttons and blocks closing until Deploy calls
 * deployThing. Move hands the object and its view to an ObjectMoveControl, and Remove opens a
 * delete page and broadcasts REMOVETHING.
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
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.URLEncoder;
import java.util.Hashtable;

import vrml.external.Browser;

/**
 *  Window with the data of an object and the buttons to catch, copy, move or remove it.
 */
public class ObjectControl extends Frame {
	private Button catchButton = new Button( "Catch" );
	private Button copyButton;
	private Button moveButton;
	private Button removeButton;

	private Label nameLabel;
	private Label descriptionLabel;
	private Label dateLabel;
	private Label ownerLabel;
	private Label name;
	private TextArea description;
	private Label date;
	private Label owner;


	private ObjectThing oT;
	private ObjectThingView oTV;
	private Browser browser;

	public ObjectControl() {
		catchButton.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					catchButton_actionPerformed( e );
				}
			});
		copyButton = new Button( "Copy" );
		copyButton.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					copyButton_actionPerformed( e );
				}
			});
		moveButton = new Button( "Move" );
		moveButton.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					moveButton_actionPerformed( e );
				}
			});
		removeButton = new Button( "Remove" );
		removeButton.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					removeButton_actionPerformed( e );
				}
			});

		nameLabel = new Label( "Name:" );
		nameLabel.setForeground( Color.blue );

		descriptionLabel = new Label( "Description:" );
		descriptionLabel.setForeground( Color.blue );

		dateLabel = new Label( "Date:" );
		dateLabel.setForeground( Color.blue );

		ownerLabel = new Label( "Owner:" );
		ownerLabel.setForeground( Color.blue );

		// Needed so processWindowEvent receives window events even though no WindowListener is
		// added.
		enableEvents( AWTEvent.WINDOW_EVENT_MASK );

		setLayout( new java.awt.FlowLayout() );

		Panel buttons = new Panel();
		buttons.add( catchButton );
		buttons.add( copyButton );
		buttons.add( moveButton );
		buttons.add( removeButton );

		buttons.setVisible( true );

		setSize( 250, 300 );
		setLocation( 700, 250 );
		setResizable( false );
		add( buttons );
		// Stays hidden until init has added the data panels.
		setVisible( false );
		setTitle( "Move! Object" );
	}


	/**
	 *  Shows the data of the object.
	 *
	 *@param  data  holds "objectThing", "browser" and "objectThingView"
	 */
	public void init( Hashtable data ) {
		try {
			// A missing "objectThing" entry makes getName below throw into the catch, so the
			// window is never shown.
			oT = ( ObjectThing ) data.get( "objectThing" );
			browser = ( Browser ) data.get( "browser" );
			oTV = ( ObjectThingView ) data.get( "objectThingView" );
			
			name = new Label( ( ( Thing ) oT ).getName() );
			// One row, ten columns and a horizontal scrollbar only, so a long description scrolls
			// sideways instead of growing the window.
			description = new TextArea( ( ( Thing ) oT ).getDescription(), 1, 10, TextArea.SCROLLBARS_HORIZONTAL_ONLY );
			description.setEditable( false );
			date = new Label( ( ( Thing ) oT ).getProperty( "date" ) );
			owner = new Label( ( ( Thing ) oT ).getProperty( "owner" ) );

			Panel name1 = new Panel();
			name1.setBackground( Color.lightGray );
			name1.add( nameLabel );
			name1.add( name );

			Panel descr1 = new Panel();
			descr1.setBackground( Color.lightGray );
			descr1.add( descriptionLabel );
			descr1.add( description );

			Panel date1 = new Panel();
			date1.setBackground( Color.lightGray );
			date1.add( dateLabel );
			date1.add( date );

			Panel owner1 = new Panel();
			owner1.setBackground( Color.lightGray );
			owner1.add( ownerLabel );
			owner1.add( owner );

			add( name1 );
			add( descr1 );
			add( date1 );
			add( owner1 );

			setVisible( true );

			// Runs after setVisible, so the window briefly appears with every button enabled.
			initButtons();

		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}


	/**
	 *  Enables the buttons allowed by the object and by the user's role.
	 */
	private void initButtons() {
		try {
			// Catch and Copy stay enabled only when the matching property is "true" in any case;
			// any other value disables them.
			if ( ( ( ( Thing ) oT ).getProperty( "catch" ) ).equalsIgnoreCase( "true" ) ) {}
			else
				catchButton.enable( false );
			if ( ( ( ( Thing ) oT ).getProperty( "copy" ) ).equalsIgnoreCase( "true" ) ) {}
			else
				copyButton.enable( false );
			// Move and Remove need the user to be the owner, compared without case, or the place
			// role to be "root".
			if ( ( ( Thing ) oT ).getPlace().getUser().equalsIgnoreCase( ( ( Thing ) oT ).getProperty( "owner" ) ) || ( ( Thing ) oT ).getPlace().getRole().equalsIgnoreCase( "root" ) ) {
				removeButton.enable();
				moveButton.enable();
			}
			else {
				removeButton.enable( false );
				moveButton.enable( false );
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	
	/**
	 *  Catches the object, or deploys it when it is already caught.
	 *
	 *@param  e  the button event
	 */
	void catchButton_actionPerformed( ActionEvent e ) {
		try {
			
			// The button label doubles as the caught state: "Deploy" means this window caught the
			// object.
			if ( catchButton.getLabel().equalsIgnoreCase( "Deploy" ) ) {
				oT.getModel().deployThing( ( ( Thing ) oT ).getThingId() );
			
				// Restores Copy, Remove and Move by the same rules as initButtons before dispose
				// closes the window.
				if ( "true".equalsIgnoreCase( ( ( Thing ) oT ).getProperty( "copy" ) ) ) {
					copyButton.enable( true );
				}
				if ( ( ( Thing ) oT ).getPlace().getUser().equalsIgnoreCase( ( ( Thing ) oT ).getProperty( "owner" ) ) || ( ( Thing ) oT ).getPlace().getRole().equalsIgnoreCase( "root" ) ) {
					removeButton.enable( true );
					moveButton.enable( true );
				}
				dispose();
			} else {
				// While the thing is caught, only the Deploy button stays usable, and
				// processWindowEvent refuses to close the window.
				oT.getModel().catchThing( ( ( Thing ) oT ).getThingId() );
				catchButton.setLabel( "Deploy" );
				copyButton.enable( false );
				moveButton.enable( false );
				removeButton.enable( false );
			}	
				
		}
		catch ( Exception err ) {
			err.printStackTrace();
		}
	}

	
	void copyButton_actionPerformed( ActionEvent e ) {
		try {
			( ( Thing ) oT ).getPlace().addToBag( ( ( Thing ) oT ).getThingId() );
			dispose();
		}
		catch ( Exception err ) {
			err.printStackTrace();
		}

	}
	
	
	void moveButton_actionPerformed( ActionEvent e ) {
		try {
			Hashtable hash = new Hashtable();
			hash.put( "objectThing", oT );
			hash.put( "objectThingView", oTV );
			ObjectMoveControl oMC = new ObjectMoveControl();
			oMC.init( hash );
		}
		catch( Exception ex ){
			ex.printStackTrace();
		}
		// Runs even when the move window could not be set up.
		dispose();
	}


	/**
	 *  Opens the delete page for the object's file and tells the others to remove it.
	 *
	 *@param  e  the button event
	 */
	void removeButton_actionPerformed( ActionEvent e ) {
		try {
			// Without the "object.v01" permission nothing is sent, but the window still closes
			// below.
			if ( ( ( Thing ) oT ).getPlace().hasPermission( "object.v01" ) ) {
			String [] url = new String[1];
			String [] target = new String[1];
			// Relative page address carrying the thing id and the UTF-8 URL-encoded "fileName"
			// property; for example, a file name "my box.wrl" becomes "my+box.wrl".
			url[0] = "../../../deleteObject.jsp?thingId=" + ( ( Thing ) oT ).getThingId() + "&name=" + URLEncoder.encode( ( ( Thing ) oT ).getProperty( "fileName" ), "UTF-8" );
			target[0] = "target=\"_blank\"";
			browser.loadURL( url , target );
			// Sent only after the page is opened; if loadURL throws, no REMOVETHING goes out.
			oT.getModel().sendRemoveThing( ( ( Thing ) oT ).getThingId() );
			}
		}
		catch ( Exception e2 ) {
				e2.printStackTrace();
		}
		dispose();
	}


	/**
	 *  Closes the window unless the object is still caught.
	 *
	 *@param  evt  the window event
	 */
	protected void processWindowEvent( WindowEvent evt ) {
		super.processWindowEvent( evt );
		// super runs first so the usual window handling still happens; a closing request while the
		// thing is caught is ignored, so the user must press Deploy first.
		if ( !catchButton.getLabel().equalsIgnoreCase( "Deploy" ) && evt.getID() == WindowEvent.WINDOW_CLOSING ) {
			dispose();
		}
	}
}
