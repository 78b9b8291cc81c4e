/*
 * Builds the control window for a place's 3D simulation model and routes its buttons to that
 * model. init(Hashtable) reads the model name, place and display name, and looks the model up on
 * the place. It then lists the place's things of type "s3d.v01" in the choice, lays out the
 * controls through init(), and finally copies the model's translation and scale into the text
 * fields. actionPerformed turns a button label into a model call; the window keeps no simulation
 * state beyond the thing list.
 */
package ants.move.core.teacher.simulation3D;

import ants.core.Place;
import ants.core.Thing;
import ants.move.core.models.simulation3D.Simulation3DModel;
import ants.move.core.teacher.TeacherInterface;
import ants.move.core.teacher.Windows;

import java.awt.Button;
import java.awt.Choice;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class offers a window to choose the 3D simulation of a place, step through its slides,
 * and move, scale or remove it.
 */
public class Simulation3DWindow extends Windows implements TeacherInterface, ActionListener {

    private Choice s3dChoice = new Choice();
    private TextField translationField = new TextField();
    private TextField scaleField = new TextField();

    private Simulation3DModel internalModel;
    private Place conn;
    private String dispName;

    Vector s3dThings = new Vector();

    /**
     * Expects "src" (the model name), "place" and "dispName" in p, then builds the window.
     */
    public void init(Hashtable p) {
        super.setNewWindow("Simulation3D: " + (String)p.get("src"));
        this.conn = (Place)p.get("place");
        dispName = (String)p.get("dispName");
        // A null model is only logged; the text fields below are then left empty.
        this.internalModel = (Simulation3DModel)this.conn.getModel((String)p.get("src"));
        if (this.internalModel == null) {
            System.err.println("EXCEPTION CAPTURING MODEL: S3D (from Simulation3DWindow)");
        }
        // Choice item i names s3dThings element i.
        this.s3dThings = conn.getThings("s3d.v01");
        for (int i = 0; i < s3dThings.size(); i++) {
            s3dChoice.addItem(((Thing)s3dThings.elementAt(i)).getName());
        }
        init();
        if (this.internalModel != null) {
            translationField.setText(internalModel.getTranslation());
            scaleField.setText(internalModel.getScale());
        }
        System.err.println("[MOVE] - Simulation3D control window initialized.");
    }

    public void init() {
        window.setSize(260, 175);
        window.setLocation(190, 0);
        window.setResizable(false);
        // Zero rows means as many rows as needed in four columns. The 14 cells added here give
        // four rows: the Scale label ends row three, and its field and button open row four.
        window.setLayout(new GridLayout(0, 4));
        window.add(new Label("Simulations:"));
        window.add(s3dChoice);
        String[] buttons = {"Load", "Remove", "<<", "<", ">", ">>", "Move", "Scale"};
        for (int i = 0; i < buttons.length; i++) {
            // Each label and text field is added just before its button, so Move and Scale each
            // follow the value they act on.
            if (i == 6) {
                window.add(new Label("Translation:"));
                window.add(translationField);
            }
            if (i == 7) {
                window.add(new Label("Scale:"));
                window.add(scaleField);
            }
            // With no action command set, the button reports its label, so actionPerformed matches
            // these exact strings; a renamed label must be renamed there too.
            Button b = new Button(buttons[i]);
            b.addActionListener(this);
            window.add(b);
        }
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                window.dispose();
            }
        });
    }

    /**
     * Every button only asks the model; the view changes when the model notifies its listeners.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // The choice index doubles as the index into s3dThings; -1 means the choice is empty, and
        // then nothing is loaded.
        if (command.equals("Load") && s3dChoice.getSelectedIndex() != -1) {
            internalModel.setS3DThing(((Thing)s3dThings.elementAt(s3dChoice.getSelectedIndex())).getThingId());
        } else if (command.equals("Remove")) {
            internalModel.removeS3D();
        } else if (command.equals("<<")) {
            internalModel.firstS3D();
        } else if (command.equals("<")) {
            internalModel.prevS3D();
        } else if (command.equals(">")) {
            internalModel.nextS3D();
        } else if (command.equals(">>")) {
            internalModel.lastS3D();
        } else if (command.equals("Move")) {
            // The field text goes to the model as typed, without parsing.
            internalModel.moveS3D(translationField.getText());
        } else if (command.equals("Scale")) {
            internalModel.scaleS3D(scaleField.getText());
        }
    }

    public String getType() {
        return "Simulation3D";
    }

    public String getName() {
        return dispName;
    }
}
