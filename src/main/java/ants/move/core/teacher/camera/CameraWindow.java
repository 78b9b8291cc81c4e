package ants.move.core.teacher.camera;

import ants.core.Place;
import ants.move.core.models.camera.CameraListener;
import ants.move.core.models.camera.CameraModel;
import ants.move.core.teacher.TeacherInterface;
import ants.move.core.teacher.Windows;

import java.awt.Button;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <p>Description: Fenetre de controle de la camera</p>
 */

public class CameraWindow extends Windows implements TeacherInterface, CameraListener {

  // Model conté dans cette fenêtre
  private CameraModel internalModel;

  // Nom de la camera
  private String cameraName;

  // Adresse de lge doweload
  private String codeBase;

  // est-ce qu'elle est bindee?
  private boolean bound = false;

  // Les bouttons de la fenetre
  private Button deployButton;
  private Button unDeployButton;
  private Button goButton;

  // Labels
  private Label posLabel;
  private Label oriLabel;
  private Label pXLabel;
  private Label pYLabel;
  private Label pZLabel;
  private Label oXLabel;
  private Label oYLabel;
  private Label oZLabel;
  private Label oALabel;

  // Les champs d'entrée de la fenetre
  private TextField pXText;
  private TextField pYText;
  private TextField pZText;
  private TextField oXText;
  private TextField oYText;
  private TextField oZText;
  private TextField oAText;

  // Position et orientation en cours
  private float[] oriNow = new float[4];
  private float[] posNow = new float[3];

  // référence au environment
  private Place conn;

  // NOM affiché (class name)
  private String dispName;

  public CameraWindow() {}


  /**
   * Initialisation de la fenetre
   */
  public void init(Hashtable hash) {

    // hash must hold "src", "place" and "dispName"; without a place, getModel below cannot be
    // reached.
    super.setNewWindow("Camera");

    // récupération du nom de la camera, de la place et du nom affiché
    cameraName = (String) hash.get("src");
    conn = (Place) hash.get("place");
    dispName = (String) hash.get("dispName");

    // on récupère le model de la camera
    internalModel = (CameraModel)conn.getModel(cameraName);
    // The model under that name must be a CameraModel, or the cast above throws.
    internalModel.addCameraListener(this);

    // internalModel must be set before init(), which reads its position, orientation and bound
    // flag.
    init();
    start();
  }

  /**
   * Création et initialisation de l'interface
   */
  public void init() {

    Font f1 = new Font("Helvetica",Font.BOLD,14);

    super.gbLayout = new GridBagLayout();
    super.gc = new GridBagConstraints();

    super.gc.fill = GridBagConstraints.HORIZONTAL;

    // Fixed size and position, not resizable, so the absolute bounds below stay in view.
    super.window.setSize(200, 310);
    super.window.setLocation(402, 405);

    super.window.setResizable(false);
    super.window.setLayout(super.gbLayout);

    // Le panel de controle
    Panel process = new Panel();

    // Null layout so each setBounds call places its component; columns start at x 5, 45, 85 and
    // 125.
    process.setLayout(null);
    process.setSize(190, 240);

    // Ajout des labels
    posLabel = new Label("Position");
    posLabel.setBounds(5, 0, 50, 24);
    process.add(posLabel);

    pXLabel = new Label("X");
    pXLabel.setBounds(5, 24, 30, 24);
    process.add(pXLabel);

    pYLabel = new Label("Y");
    pYLabel.setBounds(45, 24, 30, 24);
    process.add(pYLabel);

    pZLabel = new Label("Z");
    pZLabel.setBounds(85, 24, 30, 24);
    process.add(pZLabel);

    pXText = new TextField(5);
    pXText.setBounds(5, 48, 40, 24);
    process.add(pXText);

    pYText = new TextField(5);
    pYText.setBounds(45, 48, 40, 24);
    process.add(pYText);

    pZText = new TextField(5);
    pZText.setBounds(85, 48, 40, 24);
    process.add(pZText);

    oriLabel = new Label("Orientation");
    oriLabel.setBounds(5, 96, 80, 24);
    process.add(oriLabel);

    oXLabel = new Label("X");
    oXLabel.setBounds(5, 120, 30, 24);
    process.add(oXLabel);

    oYLabel = new Label("Y");
    oYLabel.setBounds(45, 120, 30, 24);
    process.add(oYLabel);

    oZLabel = new Label("Z");
    oZLabel.setBounds(85, 120, 30, 24);
    process.add(oZLabel);

    oALabel = new Label("Angle");
    oALabel.setBounds(125, 120, 45, 24);
    process.add(oALabel);

    oXText = new TextField(5);
    oXText.setBounds(5, 144, 40, 24);
    process.add(oXText);

    oYText = new TextField(5);
    oYText.setBounds(45, 144, 40, 24);
    process.add(oYText);

    oZText = new TextField(5);
    oZText.setBounds(85, 144, 40, 24);
    process.add(oZText);

    oAText = new TextField(5);
    oAText.setBounds(125, 144, 40, 24);
    process.add(oAText);

    // Ajout des bouttons de controle
    deployButton = new Button("Deploy");
    deployButton.setBounds(5, 192, 55, 24);
    process.add(deployButton);

    unDeployButton = new Button("Remove");
    unDeployButton.setBounds(65, 192, 55, 24);
    process.add(unDeployButton);

    goButton = new Button("Go");
    goButton.setBounds(125, 192, 55, 24);
    process.add(goButton);

    // On ajoute le panel de controle
    super.gc.gridy = 0;
    super.gc.gridx = 0;
    super.gc.gridwidth = 3;
    super.gc.gridheight = 1;
    super.gbLayout.setConstraints(process, super.gc);
    super.window.add(process);

    // Initialisation des listeners
    deployButton.addActionListener(
        new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deployButton_actionPerformed(e);
      }
    });

    unDeployButton.addActionListener(
        new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        unDeployButton_actionPerformed(e);
      }
    });

    goButton.addActionListener(
        new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        goButton_actionPerformed(e);
      }
    });

    // Shows the model's stored arrays, which can differ from its translation and rotation
    // properties.
    pXText.setText("" + internalModel.getCamPos(0));
    pYText.setText("" + internalModel.getCamPos(1));
    pZText.setText("" + internalModel.getCamPos(2));

    oXText.setText("" + internalModel.getCamOri(0));
    oYText.setText("" + internalModel.getCamOri(1));
    oZText.setText("" + internalModel.getCamOri(2));
    oAText.setText("" + internalModel.getCamOri(3));

    // Any value but "false" is treated as bound; in both states the fields start locked.
    if (internalModel.getBound().equals("false")) {
      deployButton.setEnabled(true);
      unDeployButton.setEnabled(false);
      goButton.setEnabled(false);
      textFieldsEnabled(false);
      bound = false;
    } else {
      deployButton.setEnabled(false);
      unDeployButton.setEnabled(false);
      goButton.setEnabled(true);
      textFieldsEnabled(false);
      bound = true;
    }

    System.err.println("[MOVE] - Camera control window initialized.");
  }


  /**
   * Appelée au démarrage de la fenetre
   */
  public void start() {
    // The window begins hidden.
    super.hideWin();
  }


  /** pour une décimale */
  public float to1d(float nbr){
    // Truncates toward zero: 4.99 gives 4.9, -4.99 gives -4.9.
    return (float)((int)(nbr*10))/10;
  }

  /**
   * Permet de mettre la editabilite des champs x, y, z et angle
   */
  public void textFieldsEnabled(boolean yes) {

    pXText.setEnabled(yes);
    pYText.setEnabled(yes);
    pZText.setEnabled(yes);

    oXText.setEnabled(yes);
    oYText.setEnabled(yes);
    oZText.setEnabled(yes);
    oAText.setEnabled(yes);
  }

  /**
   * A appuyé sur le boutton "deploy"
   */
  public void deployButton_actionPerformed(ActionEvent ae) {

    // Saves the model's stored arrays; text typed into the fields is not read here.
    internalModel.lockPosition();
    // After Deploy only Remove and Go are active, and the fields are locked.
    textFieldsEnabled(false);
    deployButton.setEnabled(false);
    unDeployButton.setEnabled(true);
    goButton.setEnabled(true);
  }

  /**
   * A appuyé sur le boutton "undeploy"
   */
  public void unDeployButton_actionPerformed(ActionEvent ae) {

    // Remove unlocks the fields and leaves Deploy as the only active button.
    textFieldsEnabled(true);
    deployButton.setEnabled(true);
    unDeployButton.setEnabled(false);
    goButton.setEnabled(false);
  }

  /**
   * A appuyé sur le boutton "go"
   * indique au model si oui ou non il doit etre lié
   */
  public void goButton_actionPerformed(ActionEvent ae) {
    // bound is also changed by the bind and unBind callbacks, so it follows binding changes made
    // through the model.
    if (bound == true) {
      // Unbinding re-enables Remove; binding disables it until the camera is unbound.
      internalModel.setBind(false);
      bound = false;
      unDeployButton.setEnabled(true);
    } else {
      internalModel.setBind(true);
      bound = true;
      unDeployButton.setEnabled(false);
    }
  }

  // appelée par le modèle quand la camera est liée : affiche position et orientation
  public void bind(String pos, String ori){
        // pos needs three tokens and ori four, or StringTokenizer throws NoSuchElementException
        // partway through.
        bound = true;
        StringTokenizer st1 = new StringTokenizer(pos);
        pXText.setText(st1.nextToken());
        pYText.setText(st1.nextToken());
        pZText.setText(st1.nextToken());
       StringTokenizer st2 = new StringTokenizer(ori);
        oXText.setText(st2.nextToken());
        oYText.setText(st2.nextToken());
        oZText.setText(st2.nextToken());
        oAText.setText(st2.nextToken());

        // While bound only Go is active, so the only action left is to release the camera.
        textFieldsEnabled(false);
        deployButton.setEnabled(false);
        unDeployButton.setEnabled(false);
        goButton.setEnabled(true);
  }

  public void unBind(){
    // After unbinding the fields are editable and Deploy stays off until Remove is pressed.
    bound = false;
    textFieldsEnabled(true);
    deployButton.setEnabled(false);
    unDeployButton.setEnabled(true);
    goButton.setEnabled(true);
  }

  public String getType() {
    return "Camera";
  }

  /**
   * get the display name of the object
   * @return String
   */
  public String getName() {
    // Null when the hash held no "dispName".
    return dispName;
  }
}
