/*
 * AWT window that shows one doc thing's name, description, date and owner, with View, Catch, Copy,
 * Move and Remove buttons. The constructor builds the hidden frame and buttons. init(Hashtable)
 * must follow with keys "docThing", "browser" and "docThingView"; it adds the info panels, shows
 * the frame and sets which buttons are enabled from the thing's "catch", "copy" and "owner"
 * properties and the user's role. Catch turns into Deploy: the first press catches the thing
 * through its DocModel, and the second deploys it and closes. Move opens DocMoveControl; Remove
 * opens a deletion page in the VRML browser and broadcasts the removal.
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
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URLEncoder;
import java.util.Hashtable;

import vrml.external.Browser;

public class DocControl extends Frame 
{
    private Button viewButton = new Button("View");
    private Button catchButton;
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
    
    /**
     * Set only by init; a button pressed before that throws inside its handler, which only prints
     * the error.
     */
    private DocThing dT;
    private DocThingView dTV;
    private Browser browser;

    public DocControl() 
    {
        viewButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                viewButton_actionPerformed(e);
            }
        });
        
        catchButton = new Button("Catch");
        catchButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                catchButton_actionPerformed(e);
            }
        });

        copyButton = new Button("Copy");
        copyButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                copyButton_actionPerformed(e);
            }
        });

        moveButton = new Button("Move");
        moveButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                moveButton_actionPerformed(e);
            }
        });
    
        removeButton = new Button("Remove");
        removeButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                removeButton_actionPerformed(e);
            }
        });

        nameLabel = new Label("Name:");
        nameLabel.setForeground(Color.blue);

        descriptionLabel = new Label("Description:");
        descriptionLabel.setForeground(Color.blue);

        dateLabel = new Label("Date:");
        dateLabel.setForeground(Color.blue);

        ownerLabel = new Label("Owner:");
        ownerLabel.setForeground(Color.blue);

        // Lets processWindowEvent receive window events without a registered WindowListener.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        
        setLayout(new FlowLayout());        
        
        Panel buttonPanel = new Panel();
        buttonPanel.add(viewButton);
        buttonPanel.add(catchButton);
        buttonPanel.add(copyButton);
        buttonPanel.add(moveButton);
        buttonPanel.add(removeButton);
        buttonPanel.setVisible(true);
        
        setSize(250, 300);
        setLocation(700, 250);
        setResizable(false);
        add(buttonPanel);
        // Stays hidden until init has added the details and calls setVisible(true).
        setVisible(false);
        setTitle("Move! File");
    }
    
    public void init(Hashtable toInit)
    {
        try
        {
            dT = (DocThing)toInit.get("docThing");
            browser = (Browser)toInit.get("browser");
            dTV = (DocThingView)toInit.get("docThingView");

            name = new Label(dT.getName());
            // One row, ten columns, read-only; long text scrolls sideways with the horizontal
            // scrollbar.
            description = new TextArea(dT.getDescription(), 1, 10, TextArea.SCROLLBARS_HORIZONTAL_ONLY);
            description.setEditable(false);
            date = new Label(dT.getProperty("date"));
            owner = new Label(dT.getProperty("owner"));

            Panel p1 = new Panel();
            p1.setBackground(Color.lightGray);
            p1.add(nameLabel);
            p1.add(name);

            Panel p2 = new Panel();
            p2.setBackground(Color.lightGray);
            p2.add(descriptionLabel);
            p2.add(description);

            Panel p3 = new Panel();
            p3.setBackground(Color.lightGray);
            p3.add(dateLabel);
            p3.add(date);

            Panel p4 = new Panel();
            p4.setBackground(Color.lightGray);
            p4.add(ownerLabel);
            p4.add(owner);
            
            add(p1);
            add(p2);
            add(p3);
            add(p4);
            setVisible(true);

            // Runs after the frame is shown, so the buttons may appear enabled for a moment before
            // this corrects them.
            initButtons();

        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initButtons()
    {
        try
        {
            // Any value other than "true", in any case, disables the button. If the property comes
            // back null, this call throws and the remaining checks are skipped.
            if(!dT.getProperty("catch").equalsIgnoreCase("true"))
               catchButton.enable(false);
            if(!dT.getProperty("copy").equalsIgnoreCase("true"))
                copyButton.enable(false);

            // Example: user "u1" and owner "U1" match ignoring case, so Move and Remove are
            // enabled; the "root" role enables them for any owner.
            if(dT.getPlace().getUser().equalsIgnoreCase(dT.getProperty("owner")) || dT.getPlace().getRole().equalsIgnoreCase("root")) //Enable or disable move and remove button, depending if we are the owners or not. Except if we are root
            {
                removeButton.enable();
                moveButton.enable();
            }
            else
            {
                removeButton.enable(false);
                moveButton.enable(false);
            }
        } 
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    void viewButton_actionPerformed(ActionEvent e) 
    {
		try
		{
			// loadURL takes parallel arrays of URLs and parameters, here one each; the target
			// parameter asks for a new window.
			String url[] = new String[1];
			String target[] = new String[1];
			
			url[0] = dT.getProperty("fileName");
			target[0] = new String("target=\"_blank\"");
			
			browser.loadURL(url, target);
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}    
		// Closes the window even when loading the URL failed.
		dispose();
    }

    void catchButton_actionPerformed(ActionEvent e)
    {
        try
        {
            // The label doubles as state: "Catch" means nothing is caught here, and "Deploy" means
            // this window holds the catch.
            if(catchButton.getLabel().equalsIgnoreCase("Deploy"))
            {
                dT.getModel().deployThing(dT.getThingId());
                viewButton.enable(true);
                // The constant comes first, so a null "copy" property leaves the button disabled
                // instead of throwing.
                if("true".equalsIgnoreCase(dT.getProperty("copy")))
                    copyButton.enable(true);
                if(dT.getPlace().getUser().equalsIgnoreCase(dT.getProperty("owner")) || dT.getPlace().getRole().equalsIgnoreCase("root")) //Enable or disable move and remove button, depending if we are the owners or not. Except if we are root
                {
                    removeButton.enable(true);
                    moveButton.enable(true);
                }
                dispose();
            }
            else
            {
                // Every other button is disabled while the thing is caught, so it can't be viewed,
                // copied, moved or removed until it is deployed. processWindowEvent also keeps the
                // window open.
                dT.getModel().catchThing(dT.getThingId());
                catchButton.setLabel("Deploy");
                viewButton.enable(false);
                copyButton.enable(false);
                moveButton.enable(false);
                removeButton.enable(false);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void copyButton_actionPerformed(ActionEvent e)
    {
        try
        {
            // Adds only the thing id to the place's bag, then closes.
            dT.getPlace().addToBag(dT.getThingId());
            dispose();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void moveButton_actionPerformed(ActionEvent e)
    {
        try
        {
            Hashtable data = new Hashtable();
            data.put("docThing", dT);
            data.put("docThingView", dTV);
            DocMoveControl dTC = new DocMoveControl();
            // DocMoveControl shows itself in init; this window closes whether or not that
            // succeeded.
            dTC.init(data);
        } 
        catch(Exception ex)
        {
            ex.printStackTrace();
        }    
        dispose();
    }

    void removeButton_actionPerformed(ActionEvent e)
    {
        try
        {
            // Without this permission nothing is sent, and the window just closes.
            if(dT.getPlace().hasPermission("doc.v01")) //To remove physically, you must have permission
            {        
	            String url[] = new String[1];
	            String target[] = new String[1];
	            
	            // The file name is URL-encoded, so "a b.txt" becomes "a+b.txt"; the thing id is
	            // appended as it is.
	            url[0] = new String("../../../deleteDocument.jsp?thingId=" + dT.getThingId() + "&name=" + URLEncoder.encode(dT.getProperty("fileName"), "UTF-8"));
	            target[0] = new String("target=\"_blank\"");
	            
	            browser.loadURL(url, target);
	
	            // Only broadcasts; the local table drops the thing when the REMOVETHING event
	            // comes back through DocModel.eventArrived.
	            dT.getModel().sendRemoveThing(dT.getThingId());       
            }
        } 
        catch(Exception ex)
        {
            ex.printStackTrace();
        }    

        dispose();
    }

    protected void processWindowEvent(WindowEvent e)
    {
        super.processWindowEvent(e);
        // While the label reads "Deploy", a close request is ignored, so a caught thing can't be
        // left without deploying it.
        if(!catchButton.getLabel().equalsIgnoreCase("Deploy") && (e.getID() == WindowEvent.WINDOW_CLOSING))
        {
        	dispose();
        }
    }

} // class
