/*
 * Diagnostic Swing window that connects to a PrintServer on the local host, reads its printer
 * setup over object streams and reports mismatches. The constructor reads, in a fixed order, a
 * version, the printing method name, a test-printing flag and four lists: database and local
 * printer names, plus PrinterDesc lists for display; any failure shows an error dialog and exits.
 * It then compares the name lists and writes its findings to a text area. When test printing is
 * supported, a button sends the selected local printer name over the same socket and shows the
 * string reply, so the connection stays open until the window closes.
 */
package isvu.app.standalone.console.printserver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

/**
 * Frame klijentske aplikacije za testiranje i dijagnostiku.
 */
public class CheckFrame extends JFrame {
    /**
     * Database printer names, used only for the consistency checks.
     */
    private List dbPrinterList;
    /**
     * The test button indexes this list with the selected row of the table built from
     * localDisplayPrinterList, so the two lists must be in the same order.
     */
    private List localPrinterList;
    /**
     * PrinterDesc entries shown in the database printer table.
     */
    private List dbDisplayPrinterList;
    /**
     * PrinterDesc entries shown in the local printer table; its size also decides whether the test
     * button is enabled.
     */
    private List localDisplayPrinterList;
    private JTextArea messArea;
    private JTable dbTable3;
    private int port;
    /**
     * Socket and streams are opened once in the constructor and reused by the test button for each
     * request.
     */
    private Socket socket = null;
    private ObjectOutputStream out = null;
    private ObjectInputStream in = null;

    public CheckFrame(int port) {
        super("PrintServer");
        this.port = port;

        // Closing the window ends the whole application after releasing the connection.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeSocket();
                System.exit(0);
            }
        });

        String printingMethod = "";
        boolean supportsPrinting = false;
        try {
            // The output stream is created before the input stream because the ObjectInputStream
            // constructor blocks until the peer's stream header arrives; creating out first sends
            // this side's header, so the server can build its own input stream.
            socket = new Socket(InetAddress.getLocalHost(), port);
            out = new ObjectOutputStream(socket.getOutputStream());
            in = new ObjectInputStream(socket.getInputStream());
            // Reads must follow the server's write order exactly; the version is only appended to
            // the title.
            Object version = in.readObject();
            setTitle(getTitle() + " ver. " + version);

            printingMethod = in.readObject().toString();
            // A value that is not a Boolean throws ClassCastException, which the catch below
            // handles like a connection failure.
            supportsPrinting = ((Boolean) in.readObject()).booleanValue();
            dbPrinterList = (ArrayList) in.readObject();
            localPrinterList = (ArrayList) in.readObject();
            dbDisplayPrinterList = (ArrayList) in.readObject();
            localDisplayPrinterList = (ArrayList) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while connecting or reading ends the application here, so the layout
            // code below never runs with unset lists.
            JOptionPane.showMessageDialog(null, "PrintServer ne odgovara na zahtjev. Mogući razlozi su:\n" +
                    "1) PrintServer se još nije obavio cijelu inicijalizacijsku proceduru\n" +
                    "   (u ovom slučaju malo pričekajte i probajte ponovo za minutu)\n" +
                    "2) PrintServer se nije uspio pokrenuti zbog pogreške\n" +
                    "   (opis pogreške se nalazi u log/app.log u direktoriju\n" +
                    "    u kojem je aplikacija instalirana)\n\n" +
                    " Izvorna pogreška: " + e.toString(),
                    "Pogreška", JOptionPane.ERROR_MESSAGE);
            closeSocket();
            System.exit(0);
        }

        JPanel p1 = new JPanel();
        BoxLayout bl = new BoxLayout(p1, BoxLayout.Y_AXIS);
        p1.setLayout(bl);
        p1.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        JPanel p11 = new JPanel();
        BoxLayout bl1 = new BoxLayout(p11, BoxLayout.X_AXIS);
        p11.setLayout(bl1);

        JLabel label1 = new JLabel("Metoda printanja: ");
        JLabel label2 = new JLabel(printingMethod);
        label2.setForeground(Color.blue);
        p11.add(label1);
        p11.add(label2);

        JPanel p12 = new JPanel();
        BoxLayout bl2 = new BoxLayout(p12, BoxLayout.X_AXIS);
        p12.setLayout(bl2);
        JLabel label3 = new JLabel("Metoda omogućava testiranje printanja: ");
        JLabel label4 = new JLabel(supportsPrinting ? "Da" : "Ne");
        label4.setForeground(Color.blue);
        p12.add(label3);
        p12.add(label4);

        p11.setAlignmentX(Component.LEFT_ALIGNMENT);
        p1.add(p11);

        p12.setAlignmentX(Component.LEFT_ALIGNMENT);
        p1.add(p12);

        JPanel p2 = new JPanel(new BorderLayout());
        p2.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        JTable dbTable2 = new JTable();
        dbTable2.setModel(new PrinterTableModel(dbDisplayPrinterList, new String[]{"Printer", "Opis"}));
        // Disabled so the database table only displays rows and cannot be selected.
        dbTable2.setEnabled(false);

        // Both tables share this 300 by 100 preferred size.
        Dimension prefTableDim = new Dimension(300, 100);
        dbTable2.setPreferredSize(prefTableDim);
        dbTable2.setPreferredScrollableViewportSize(prefTableDim);
        JScrollPane scroll2 = new JScrollPane(dbTable2);

        p2.add(new JLabel("Printeri opisani u bazi za PrintServer:"), BorderLayout.NORTH);
        p2.add(scroll2, BorderLayout.CENTER);

        JPanel p3 = new JPanel(new BorderLayout());
        p3.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        dbTable3 = new JTable();
        dbTable3.setModel(new PrinterTableModel(localDisplayPrinterList, new String[]{"Printer", "Detalji"}));
        // Preselects the first row so the test button works without a click; with no local
        // printers nothing is selected.
        if (dbTable3.getRowCount() > 0) {
            dbTable3.getSelectionModel().setSelectionInterval(0, 0);
        }
        dbTable3.setPreferredSize(prefTableDim);
        dbTable3.setPreferredScrollableViewportSize(prefTableDim);
        JScrollPane scroll3 = new JScrollPane(dbTable3);

        String txt = "";
        // Only "PDF" and "AWT" get a heading; any other method name leaves the label empty.
        if (printingMethod.equals("PDF")) {
            txt = "Lokalni printeri koji su opisani u konfiguracijskoj datoteci:";
        } else if (printingMethod.equals("AWT")) {
            txt = "Lokalni printeri koje Java vidi u svojoj okolini";
        }

        if (supportsPrinting) {
            JPanel p33 = new JPanel();
            JButton bt = new JButton("Testiraj printanje na označenom printeru");
            // Disabled when the server reports no local printers, since there is nothing to test.
            bt.setEnabled(localDisplayPrinterList.size() > 0);
            bt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // getSelectedRow returns -1 when nothing is selected, and the click is
                        // then ignored.
                        int index = dbTable3.getSelectedRow();
                        if (index < 0) {
                            return;
                        }
                        // Sends the name and blocks on the event thread until one String reply
                        // arrives, so the window does not respond until the server answers.
                        out.writeObject(localPrinterList.get(index));
                        String poruka = (String) in.readObject();
                        JOptionPane.showMessageDialog(CheckFrame.this, poruka, "Rezultat",
                                JOptionPane.INFORMATION_MESSAGE);
                    } catch (IOException ex) {
                        // Stream errors are reported but the connection is left open; a later
                        // click reuses the same streams.
                        JOptionPane.showMessageDialog(CheckFrame.this, ex.getMessage(),
                                "Pogreška", JOptionPane.ERROR_MESSAGE);

                    } catch (ClassNotFoundException ex) {
                        JOptionPane.showMessageDialog(CheckFrame.this, ex.getMessage(),
                                "Pogreška", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });
            p33.add(bt);
            p3.add(p33, BorderLayout.SOUTH);
        }
        p3.add(new JLabel(txt), BorderLayout.NORTH);
        p3.add(scroll3, BorderLayout.CENTER);

        JPanel p5 = new JPanel(new BorderLayout());
        p5.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        messArea = new JTextArea(7, 60);
        JScrollPane scroll5 = new JScrollPane(messArea);

        p5.add(new JLabel("Analiza konfiguracije:"), BorderLayout.NORTH);
        p5.add(scroll5, BorderLayout.CENTER);

        // Any finding below sets this to false; the all-clear remark is appended only when nothing
        // was found.
        boolean success = true;

        messArea.append("Provjera printera opisanih u bazi...\n");
        // Emptiness is judged on the display list, while the name comparisons below use the plain
        // name lists.
        if (dbDisplayPrinterList.size() == 0) {
            messArea.append("Niti jedan printer nije opisan u bazi!\n");
            success = false;
        }

        // For PDF the check runs both ways; for example database [A, B] and configured [B, C]
        // report A as missing from the configuration and C as missing from the database.
        if (printingMethod.equals("PDF")) {
            messArea.append("Provjera lokalnih printera opisanih u konfiguracijskoj datoteci...\n");
            if (localDisplayPrinterList.size() == 0) {
                messArea.append("Niti jedan printer nije opisan u konfiguracijskoj datoteci!\n");
                success = false;
            } else {
                for (int i = 0; i < dbPrinterList.size(); i++) {
                    String name = (String) dbPrinterList.get(i);
                    if (!localPrinterList.contains(name)) {
                        messArea.append("Printer " + name + " nije opisan u konfiguracijskoj datoteci\n");
                        success = false;
                    }
                }
                for (int i = 0; i < localPrinterList.size(); i++) {
                    String name = (String) localPrinterList.get(i);
                    if (!dbPrinterList.contains(name)) {
                        messArea.append("Printer " + name + " nije opisan u bazi\n");
                        success = false;
                    }
                }
            }
        } else {
            // For every other method only database printers are checked against the local list;
            // local printers absent from the database are not reported.
            messArea.append("Provjera lokalnih printera...\n");
            if (localDisplayPrinterList.size() == 0) {
                messArea.append("Java okruženje ne vidi niti jedan printer!\n");
                success = false;
            } else {
                for (int i = 0; i < dbPrinterList.size(); i++) {
                    String name = (String) dbPrinterList.get(i);
                    if (!localPrinterList.contains(name)) {
                        messArea.append("Printer " + name + " ne postoji lokalno\n");
                        success = false;
                    }
                }
            }
        }
        messArea.append("Provjera konfiguracije završena. ");
        if (success) {
            messArea.append("Naoko nema problema ;-)\n");
        }

        JPanel p = new JPanel();
        BoxLayout b = new BoxLayout(p, BoxLayout.Y_AXIS);
        p.setLayout(b);

        p1.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(p1);

        p2.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(p2);

        p3.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(p3);

        p5.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(p5);

        setContentPane(p);
    }

    /**
     * Each stream is checked for null because the constructor can fail before all of them are
     * created; an IOException while closing is ignored.
     */
    private void closeSocket() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Read-only table model over a list of PrinterDesc rows: column 0 shows the name, column 1 the
     * description, and any further column an empty string.
     */
    private static class PrinterTableModel extends AbstractTableModel {
        private List printerDescList;
        private String[] tableNames;

        public PrinterTableModel(List printerDescList, String[] tableNames) {
            this.printerDescList = printerDescList;
            this.tableNames = tableNames;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public int getColumnCount() {
            // The column count comes from the header array, so extra headers produce columns of
            // empty cells.
            return tableNames.length;
        }

        public int getRowCount() {
            return printerDescList.size();
        }

        public Object getValueAt(int row, int col) {
            // Every list element must be a PrinterDesc; any other type fails on this cast.
            PrinterDesc pd = (PrinterDesc) printerDescList.get(row);
            if (col == 0) {
                return pd.getName();
            } else if (col == 1) {
                return pd.getDescription();
            }
            return "";
        }

        public String getColumnName(int col) {
            return tableNames[col];
        }
    }

}
