/*
 * Builds a Swing form that collects the inputs of a matrix route calculation and passes them to a
 * MatrixController, which then runs on its own thread. Most settings are pushed to the controller
 * as they change, through key-release and action listeners. Date, times, time zone, transport
 * type, route mode and traffic mode are read only when the start button is clicked.
 * checkSourceFileInput enables the start button only while the file path, token, date and time
 * fields are all non-empty. m_ptrCalculationThread marks a running calculation: the start button
 * starts a thread when it is null and asks the controller to stop otherwise. setStartWorking and
 * setEndWorking lock and unlock the inputs, and setEndWorking also clears the thread.
 */
package com.velvorix.matrixrouting;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Panel of input controls for one controller. Every component is created and laid out once in
 * Initialize, then only enabled, disabled or refilled.
 */
public class MatrixConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/** Link to controller */
	private MatrixController m_ptrController;
	
	/** Label to select source file */
	private JLabel m_ptrSourceFileLabel;
	
	/** Buttons to select source file */
	private JButton m_ptrSourceFileChooserBtn;
	
	/** Name and path of source file */
	private String m_strSourceFile;
	
	/** Text field to enter source file manually */
	private JTextField m_jTextSourceFile;
	
	/** Start calculation button */
	private JButton m_ptrStartCalculationBtn;
	
	/** Key input label */
	private JLabel m_ptrNlpKeyLabel;
	
	/** Key input field */
	private JPasswordField m_ptrNlpKey;
	
	/** App Id key input label */
	private JLabel m_ptrNlpAppIdLabel;
	
	/** App Id input field */
	private JPasswordField m_ptrNlpAppIdKey;
	
	/** Time input label */
	private JLabel m_ptrSelectTimeLabel;
	
	/** Date input field */
	private JTextField m_ptrDateField;
	
	/** Time input field */
	private JTextField m_ptrTimeField;
		
	/** Selection for timezone */
	private JLabel m_ptrTimezoneLabel;
	/**
	 * Holds 27 offset strings from "-12:00" to "+14:00", with "Z" for zero. Item index equals
	 * offset hours plus 12.
	 */
	private JComboBox<String> m_ptrTimezoneBox;
	
	/** Selection for car type */
	private JLabel m_ptrCarTypeLabel;
	/**
	 * The selected transport string is passed to setTransportType exactly as listed.
	 */
	private JComboBox<String> m_ptrCarTypeBox;
	
	/** Selection for route mode */
	private JLabel m_ptrRouteModeLabel;
	/**
	 * The selected route mode string is passed to setRouteMode exactly as listed.
	 */
	private JComboBox<String> m_ptrRouteModeBox;
	
	/** Selection for traffic usage */
	private JLabel m_ptrTrafficModeLabel;
	/**
	 * Holds "enabled" or "disabled", passed as text to setTrafficMode.
	 */
	private JComboBox<String> m_ptrTrafficModeBox;

	private JLabel m_ptrAlgorithmLabel;
	/**
	 * Items are added in the order of the controller's algorithm list, so the selected index is
	 * used directly as an index into that list.
	 */
	private JComboBox<String> m_ptrAlgorithmBox;
	/**
	 * Shows the CSV header that the currently selected algorithm needs.
	 */
	private JButton m_ptrAlgorithmExplanation;

	private JLabel m_ptrMatrixModeLabel;
	/**
	 * Items follow the order of the controller's matrix mode list, and the selected index picks
	 * the mode from it. Index 0 is the only mode that enables the start, destination and thread
	 * count fields.
	 */
	private JComboBox<String> m_ptrMatrixModeBox;

	
	/** Calculation thread */
	private Thread m_ptrCalculationThread;
	
	/** Calculation button text */
	private String m_strCalculationBtnText;
	
	/** Nr. of start points */
	private JLabel m_ptrNlpStartPointLabel;
	/**
	 * Text is sent to the controller unparsed after every key release and on Enter.
	 */
	private JTextField m_ptrNlpStartPoints;
	
	/** Nr. of destination points */
	private JLabel m_ptrNlpDestinationPointLabel;
	/**
	 * Sent to setNumberOfDestinationPoints as raw text in the same way as the start point count.
	 */
	private JTextField m_ptrNlpDestinationPoints;
	
	/** Nr. of threads */
	private JLabel m_ptrThreadCountLabel;
	/**
	 * Sent to setNumberOfThreads as raw text on every key release and on Enter.
	 */
	private JTextField m_ptrThreadCount;
	
	/** Url */
	private JLabel m_ptrUrlLabel;
	/**
	 * Shows the URL of the current matrix mode, and edits are written back into that mode object.
	 */
	private JTextField m_ptrUrl;
	
	/** Draw result checkbox */
	private JCheckBox m_ptrDrawResultBox;
	
	/**
	 * Construktor. Set all values
	 * @param ptrController Controller
	 */
	public MatrixConfigPanel(MatrixController ptrController) {
		// The controller must be set before Initialize, which reads its algorithm and matrix mode
		// lists right away.
		m_ptrController = ptrController;
		// A null thread means idle, so the first click on the start button starts a calculation
		// instead of sending a stop.
		m_ptrCalculationThread = null;
		// Kept in a field so that setEndWorking can restore this label after setStartWorking has
		// changed it to "Cancel".
		m_strCalculationBtnText = "Start Matrix Route Calculation (could take a while)";
		Initialize();
	}
		
	/**
	 * Initialize all components
	 */
	private void Initialize() {
		// set source file input and button
		m_jTextSourceFile = new JTextField();
		// Minimum and maximum are both 350 wide, so the path field keeps a fixed width and the
		// chooser button stays beside it.
		m_jTextSourceFile.setMinimumSize(new Dimension(350, 22));
		m_jTextSourceFile.setMaximumSize(new Dimension(350, 22));
		// keyReleased is used because by then the typed character is already in the field, so the
		// check sees the current text.
		m_jTextSourceFile.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				// Editing the path by hand can enable or disable the start button just as the
				// chooser can.
				checkSourceFileInput();		
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});
		
		
		m_ptrSourceFileLabel = new JLabel("Select CSV File for matrix routing", SwingConstants.LEFT);
		m_ptrSourceFileChooserBtn = new JButton();
		
		// file chooser
		m_strSourceFile = "";
		// The one-cell grid panel wraps the chooser button and fixes the space it takes in the
		// layout to 40 by 22.
		JPanel ptrFileChooserContent = new JPanel();
		ptrFileChooserContent.setLayout(new GridLayout(1,1));
		ptrFileChooserContent.setMinimumSize(new Dimension(40, 22));
		ptrFileChooserContent.setMaximumSize(new Dimension(40, 22));
		ptrFileChooserContent.add(m_ptrSourceFileChooserBtn);		
		// Uses the folder icon of the current look and feel, so the button has no text.
		m_ptrSourceFileChooserBtn.setIcon(UIManager.getIcon("FileView.directoryIcon"));
		m_ptrSourceFileChooserBtn.setPreferredSize(new Dimension(20, 20));
		m_ptrSourceFileChooserBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jBtnSelectSourceFileActionPerformed(evt);
			}
		});
		
		// combo box for algorithms
		m_ptrAlgorithmLabel = new JLabel();
        m_ptrAlgorithmLabel.setText("Please select algorithm:");
		m_ptrAlgorithmBox = new JComboBox<String>();
		m_ptrAlgorithmBox.setMinimumSize(new Dimension(40, 22));
		m_ptrAlgorithmBox.setMaximumSize(new Dimension(800, 22));
		boolean bAlgorithmAdded = false;
		// bAlgorithmAdded becomes true only if the list has at least one entry. With an empty list
		// the form is locked at the end of Initialize.
		for(int i=0; i<m_ptrController.getAlgorithmList().size(); i++) {			
			MatrixAlgorithm ptrAlg = m_ptrController.getAlgorithmList().get(i);
			m_ptrAlgorithmBox.addItem(ptrAlg.getAlgorithmName());
			bAlgorithmAdded = true;			
		}
		if(bAlgorithmAdded) {
			m_ptrAlgorithmBox.setSelectedIndex(0);
			// Sets the controller's algorithm right away, because the selection listener is only
			// added afterwards and so does not fire for this first selection.
			m_ptrController.setCurrentAlgorithm(m_ptrController.getAlgorithmList().get(m_ptrAlgorithmBox.getSelectedIndex()));
		}

		m_ptrAlgorithmBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Fires on every new selection and keeps the controller's current algorithm equal
				// to the box's item at the same index.
				m_ptrController.setCurrentAlgorithm(m_ptrController.getAlgorithmList().get(m_ptrAlgorithmBox.getSelectedIndex()));
			}
		});

		m_ptrAlgorithmExplanation = new JButton();
		m_ptrAlgorithmExplanation.setText("Required CSV Format");
		m_ptrAlgorithmExplanation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Only reachable with an algorithm set, because with an empty algorithm list
				// setStartWorking disables this button.
				m_ptrController.getMainComponent().showInfoMessageBox(m_ptrController.getCurrentAlgorithm().getNeededCsvHeader());
			}
		});

		// url input
		m_ptrUrlLabel = new JLabel("Url:");
		m_ptrUrl = new JTextField();
		m_ptrUrl.setMinimumSize(new Dimension(40, 22));
		m_ptrUrl.setMaximumSize(new Dimension(800, 22));
		m_ptrUrl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// On Enter the typed URL is stored in the current matrix mode object, so each mode
				// keeps its own URL.
				m_ptrController.getCurrentMatrixMode().setUrl(m_ptrUrl.getText());					
			}
		});
		m_ptrUrl.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				// Also stored on every key release, so the mode's URL is up to date without Enter.
				m_ptrController.getCurrentMatrixMode().setUrl(m_ptrUrl.getText());			
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});

		// combo box for matrix modes
		m_ptrMatrixModeLabel = new JLabel();
        m_ptrMatrixModeLabel.setText("Please select matrix mode:");
		m_ptrMatrixModeBox = new JComboBox<String>();
		m_ptrMatrixModeBox.setMinimumSize(new Dimension(40, 22));
		m_ptrMatrixModeBox.setMaximumSize(new Dimension(800, 22));
		// Unlike the algorithms, this needs at least one matrix mode: setSelectedIndex(0) and the
		// get(0) that follows both fail on an empty list.
		for(int i=0; i<m_ptrController.getMatrixModeList().size(); i++) {			
			MatrixMode ptrMode = m_ptrController.getMatrixModeList().get(i);
			m_ptrMatrixModeBox.addItem(ptrMode.getMatrixModeName());
		}
		m_ptrMatrixModeBox.setSelectedIndex(0);
		m_ptrController.setCurrentMatrixMode(m_ptrController.getMatrixModeList().get(m_ptrMatrixModeBox.getSelectedIndex()));
		// Fills the URL field from the initial mode. setText fires neither the key nor the action
		// listener of the field, so nothing is written back.
		m_ptrUrl.setText(m_ptrController.getCurrentMatrixMode().getUrl());

		m_ptrMatrixModeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The order matters: the mode is switched first, then the NLP fields are updated
				// for the new index, then the URL field is refilled from the new mode. The old
				// mode's URL stays stored in the old mode because setText fires no listener.
				m_ptrController.setCurrentMatrixMode(m_ptrController.getMatrixModeList().get(m_ptrMatrixModeBox.getSelectedIndex()));
				checkNlpRelatedGui();
				m_ptrUrl.setText(m_ptrController.getCurrentMatrixMode().getUrl());
			}
		});

		// The HTML markup lets the label wrap onto two lines.
		JLabel explainNrStartPointsLabel = new JLabel("<html>Decompose the NxN matrix into calls with Nr.Start x Nr.Dest pieces<br/>because the server accepts only matrices of limited size:</html>");

		// How to decompose matrix routing
		m_ptrNlpStartPointLabel = new JLabel();
		m_ptrNlpStartPointLabel.setText("Nr. Startpoints:");
		m_ptrNlpStartPointLabel.setMinimumSize(new Dimension(40, 22));
		m_ptrNlpStartPointLabel.setMaximumSize(new Dimension(800, 22));
		m_ptrNlpStartPoints = new JTextField("1");
		// Sends the default "1" to the controller right away, so it has a value even if the field
		// is never edited. The same is done for destination points and threads.
		m_ptrController.setNumberOfStartPoints(m_ptrNlpStartPoints.getText());
		m_ptrNlpStartPoints.setMinimumSize(new Dimension(40, 22));
		m_ptrNlpStartPoints.setMaximumSize(new Dimension(800, 22));
		m_ptrNlpStartPoints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				m_ptrController.setNumberOfStartPoints(m_ptrNlpStartPoints.getText());
			}
		});
		m_ptrNlpStartPoints.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				// Sends the raw text on each key release. An empty or non-numeric value is passed
				// on as it is.
				m_ptrController.setNumberOfStartPoints(m_ptrNlpStartPoints.getText());
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});

		m_ptrNlpDestinationPointLabel = new JLabel();
        m_ptrNlpDestinationPointLabel.setText("Nr. Destinationpoints:");
        m_ptrNlpDestinationPointLabel.setMinimumSize(new Dimension(40, 22));
        m_ptrNlpDestinationPointLabel.setMaximumSize(new Dimension(800, 22));
		m_ptrNlpDestinationPoints = new JTextField("1");
		// Sends the default "1" so the controller has a destination count before any edit.
		m_ptrController.setNumberOfDestinationPoints(m_ptrNlpDestinationPoints.getText());
		m_ptrNlpDestinationPoints.setMinimumSize(new Dimension(40, 22));
		m_ptrNlpDestinationPoints.setMaximumSize(new Dimension(800, 22));
		m_ptrNlpDestinationPoints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				m_ptrController.setNumberOfDestinationPoints(m_ptrNlpDestinationPoints.getText());
			}
		});
		m_ptrNlpDestinationPoints.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				// Sends the raw destination count text on each key release.
				m_ptrController.setNumberOfDestinationPoints(m_ptrNlpDestinationPoints.getText());
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});

		m_ptrThreadCountLabel = new JLabel();
        m_ptrThreadCountLabel.setText("Nr. Threads:");
        m_ptrThreadCountLabel.setMinimumSize(new Dimension(40, 22));
        m_ptrThreadCountLabel.setMaximumSize(new Dimension(800, 22));
		m_ptrThreadCount = new JTextField("1");
		// Sends the default thread count "1" so the controller has a value before any edit.
		m_ptrController.setNumberOfThreads(m_ptrThreadCount.getText());
		m_ptrThreadCount.setMinimumSize(new Dimension(40, 22));
		m_ptrThreadCount.setMaximumSize(new Dimension(800, 22));
		m_ptrThreadCount.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				m_ptrController.setNumberOfThreads(m_ptrThreadCount.getText());
			}
		});
		m_ptrThreadCount.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				// Sends the raw thread count text on each key release.
				m_ptrController.setNumberOfThreads(m_ptrThreadCount.getText());
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});
		
		// enable/disable the NLP related GUI text fields
		checkNlpRelatedGui();
		
		// set time and date input
		m_ptrSelectTimeLabel = new JLabel();
        m_ptrSelectTimeLabel.setText("Please select date (2011-12-15) and time (08:12;12:35:05;...):");
        
		m_ptrDateField = new JTextField();
		m_ptrDateField.setMinimumSize(new Dimension(40, 22));
		m_ptrDateField.setMaximumSize(new Dimension(800, 22));
		// One Date feeds both fields, so the date and time show the same instant, formatted in the
		// JVM's default time zone.
		Date ptrDate = new Date();
		SimpleDateFormat ptrDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		m_ptrDateField.setText(ptrDateFormat.format(ptrDate));
		m_ptrDateField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {				
			}
			
			public void keyReleased(KeyEvent e) {
				// An empty date disables the start button, so every edit rechecks it.
				checkSourceFileInput();
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});
		m_ptrDateField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				// Enter rechecks the start button in the same way as a key release does.
				checkSourceFileInput();
			}
		});
		
		m_ptrTimeField = new JTextField();
		m_ptrTimeField.setMinimumSize(new Dimension(40, 22));
		m_ptrTimeField.setMaximumSize(new Dimension(800, 22));
		// HH gives a 24-hour clock, so 14:05:00 shows as "14:05:00" rather than "02:05:00".
		SimpleDateFormat ptrTimeFormat = new SimpleDateFormat("HH:mm:ss");		
		m_ptrTimeField.setText(ptrTimeFormat.format(ptrDate));
		m_ptrTimeField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {				
			}
			
			public void keyReleased(KeyEvent e) {
				// Clearing the time field disables the start button through this check.
				checkSourceFileInput();
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});
		m_ptrTimeField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				checkSourceFileInput();
			}
		});
		
		m_ptrTimezoneLabel = new JLabel();
        m_ptrTimezoneLabel.setText("Timezone:");
        m_ptrTimezoneLabel.setMinimumSize(new Dimension(40, 22));
        m_ptrTimezoneLabel.setMaximumSize(new Dimension(800, 22));
		m_ptrTimezoneBox = new JComboBox<String>();
		// Builds 27 ISO-8601 style offsets from -12 to +14, zero-padded to two digits. For
		// example, -5 gives "-05:00", -11 gives "-11:00", 0 gives "Z", 3 gives "+03:00" and 14
		// gives "+14:00". The selected text is passed unchanged to the controller as the time
		// zone.
		for(int i=-12; i<15; i++) {
			// Each pass writes exactly one branch, so the box gets one item for each hour from -12
			// to +14.
			String strZone = "";
			if(i > -10 && i < 0) {
				// For -9 to -1 the sign is dropped by multiplying by -1 and a zero is padded in.
				// For example, -7 gives "-07:00".
				strZone = "-0" + i*-1 +":00"; 
			} else if (i < 0) {
				// -12 to -10 already have two digits and their own minus sign, so -12 gives
				// "-12:00".
				strZone = String.valueOf(i) +":00"; 
			} else if (i == 0) {
				strZone = "Z"; 
			} else if (i < 10 && i > 0) {
				// For 1 to 9 a zero is padded in, so 3 gives "+03:00". 10 to 14 take the last
				// branch, so 12 gives "+12:00".
				strZone = "+0" + i +":00"; 				
			} else {
				strZone = "+" + i +":00"; 
			}
			m_ptrTimezoneBox.addItem(strZone);
		}		
		// Hours of the default zone's raw offset, which ignores daylight saving. Integer division
		// truncates toward zero, so +05:30 gives 5 and -03:30 gives -3. The combo box holds
		// -12 to +14, the range of the zones in use.
		int iSelect = TimeZone.getDefault().getRawOffset() / 60 / 60 / 1000;
		// Adding 12 turns the offset into an index because the items start at -12. A raw offset of
		// -18,000,000 ms gives -5, which is index 7, "-05:00". An offset of 0 gives index 12, "Z".
		m_ptrTimezoneBox.setSelectedIndex(iSelect+12); 
		m_ptrTimezoneBox.setMinimumSize(new Dimension(40, 22));
		m_ptrTimezoneBox.setMaximumSize(new Dimension(800, 22));
		
		// selection for car type
		m_ptrCarTypeLabel = new JLabel();
        m_ptrCarTypeLabel.setText("Transport type:");
        m_ptrCarTypeLabel.setMinimumSize(new Dimension(40, 22));
        m_ptrCarTypeLabel.setMaximumSize(new Dimension(800, 22));
		m_ptrCarTypeBox = new JComboBox<String>();
		// The five transport types are passed to the controller as these exact strings, and the
		// first, "car", is the default.
		m_ptrCarTypeBox.addItem("car");
		m_ptrCarTypeBox.addItem("pedestrian");
		m_ptrCarTypeBox.addItem("publicTransport");
		m_ptrCarTypeBox.addItem("truck");
		m_ptrCarTypeBox.addItem("bicycle");
		m_ptrCarTypeBox.setSelectedIndex(0);
		m_ptrCarTypeBox.setMinimumSize(new Dimension(40, 22));
		m_ptrCarTypeBox.setMaximumSize(new Dimension(800, 22));
		
		
		// selection for route type
		m_ptrRouteModeLabel = new JLabel();
        m_ptrRouteModeLabel.setText("Mode:");
        m_ptrRouteModeLabel.setMinimumSize(new Dimension(40, 22));
        m_ptrRouteModeLabel.setMaximumSize(new Dimension(800, 22));
		m_ptrRouteModeBox = new JComboBox<String>();		
		// The six route modes are passed to the controller as these exact strings, and "fastest"
		// is selected by default.
		m_ptrRouteModeBox.addItem("fastest");
		m_ptrRouteModeBox.addItem("fastestNow");
		m_ptrRouteModeBox.addItem("shortest");
		m_ptrRouteModeBox.addItem("directDrive");
		m_ptrRouteModeBox.addItem("economic");
		m_ptrRouteModeBox.addItem("scenic");		
		m_ptrRouteModeBox.setSelectedIndex(0);
		m_ptrRouteModeBox.setMinimumSize(new Dimension(40, 22));
		m_ptrRouteModeBox.setMaximumSize(new Dimension(800, 22));
		
		// selection for traffic consideration
		m_ptrTrafficModeLabel  = new JLabel();
        m_ptrTrafficModeLabel.setText("Traffic:");
        m_ptrTrafficModeLabel.setMinimumSize(new Dimension(40, 22));
        m_ptrTrafficModeLabel.setMaximumSize(new Dimension(800, 22));
		m_ptrTrafficModeBox = new JComboBox<String>();		
		// Traffic defaults to "enabled".
		m_ptrTrafficModeBox.addItem("enabled");
		m_ptrTrafficModeBox.addItem("disabled");		
		m_ptrTrafficModeBox.setSelectedIndex(0);
		m_ptrTrafficModeBox.setMinimumSize(new Dimension(40, 22));
		m_ptrTrafficModeBox.setMaximumSize(new Dimension(800, 22));
		
		// NLP Key input
		m_ptrNlpKeyLabel = new JLabel();
        m_ptrNlpKeyLabel.setText("Please enter NLP Token:");                
		m_ptrNlpKey = new JPasswordField();
		m_ptrNlpKey.setMinimumSize(new Dimension(40, 22));
		m_ptrNlpKey.setMaximumSize(new Dimension(800, 22));
		// Prefills the field with the token the controller already holds, so an existing token
		// shows as masked text.
		m_ptrNlpKey.setText(m_ptrController.getNlpToken());
		m_ptrNlpKey.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				// Stores the token on every key release and rechecks the start button, because a
				// non-empty token is one of its conditions.
				m_ptrController.setNlpToken(new String(m_ptrNlpKey.getPassword()));
				checkSourceFileInput();					
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});
		m_ptrNlpKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Enter stores the token and rechecks the start button in the same way as a key
				// release.
				m_ptrController.setNlpToken(new String(m_ptrNlpKey.getPassword()));
				checkSourceFileInput();	
			}
		});

		m_ptrNlpAppIdLabel = new JLabel();
        m_ptrNlpAppIdLabel.setText("Please enter NLP AppID if neccessary:");                
		m_ptrNlpAppIdKey = new JPasswordField();
		m_ptrNlpAppIdKey.setMinimumSize(new Dimension(40, 22));
		m_ptrNlpAppIdKey.setMaximumSize(new Dimension(800, 22));
		// Prefills the App ID from the controller, masked like the token.
		m_ptrNlpAppIdKey.setText(m_ptrController.getNlpAppIdToken());
		m_ptrNlpAppIdKey.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			
			public void keyReleased(KeyEvent e) {
				// Stores the App ID on each key release. The App ID is not one of the conditions
				// in checkSourceFileInput, so the recheck here leaves the result as the other
				// fields decide.
				m_ptrController.setNlpAppIdToken(new String(m_ptrNlpAppIdKey.getPassword()));
				checkSourceFileInput();					
			}
			
			public void keyPressed(KeyEvent e) {
			}
		});
		m_ptrNlpAppIdKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Enter stores the App ID and rechecks the start button in the same way as a key
				// release.
				m_ptrController.setNlpAppIdToken(new String(m_ptrNlpAppIdKey.getPassword()));
				checkSourceFileInput();	
			}
		});

		// check box for draw result
		m_ptrDrawResultBox = new JCheckBox("Draw Result");
		m_ptrDrawResultBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Stores the flag in the model before calling redraw, so the redraw already sees
				// the new setting.
				m_ptrController.getModel().setDrawResult(m_ptrDrawResultBox.isSelected());
				m_ptrController.redraw();
			}
		});
                
		// set calculate button
		m_ptrStartCalculationBtn = new JButton();
		m_ptrStartCalculationBtn.setText(m_strCalculationBtnText);        
        // Starts disabled. checkSourceFileInput enables it once the path, token, date and time
        // fields all hold text.
        m_ptrStartCalculationBtn.setEnabled(false);
        m_ptrStartCalculationBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A null thread means idle, so the click starts a run. Otherwise the same button,
				// labelled "Cancel" by setStartWorking, asks the controller to stop.
				if(m_ptrCalculationThread == null) {
					// start calculation					
					if(m_jTextSourceFile.getText() != null) {
						// Settings without listeners are read here, at click time. Algorithm,
						// matrix mode, point counts, thread count, URL and tokens were already
						// pushed as they changed.
						m_ptrController.setInputFile(m_jTextSourceFile.getText());
						// Date and time are trimmed before they are passed on. The checks in
						// checkSourceFileInput do not trim, so a field holding only spaces enables
						// the button but arrives here empty.
						m_ptrController.setDate(m_ptrDateField.getText().trim());
						m_ptrController.setTimes(m_ptrTimeField.getText().trim());
						// Passes the offset text, such as "Z" or "+03:00", unchanged.
						m_ptrController.setTimeZone(m_ptrTimezoneBox.getSelectedItem().toString());
						m_ptrController.setTransportType(m_ptrCarTypeBox.getSelectedItem().toString());
						m_ptrController.setRouteMode(m_ptrRouteModeBox.getSelectedItem().toString());
						m_ptrController.setTrafficMode(m_ptrTrafficModeBox.getSelectedItem().toString());
						
						// The controller itself is the Runnable. A new Thread is made for every
						// run because m_ptrCalculationThread is set back to null by setEndWorking.
						m_ptrCalculationThread = new Thread(m_ptrController);
						m_ptrCalculationThread.start();
					} else {
						m_ptrController.getMainComponent().showInfoMessageBox("Please select input csv file first.");						
					}
				} else {
					// stop calculation
					m_ptrController.setStop();
				}

				
			}
		});                              
        
		// set content
		GroupLayout layout = new GroupLayout(this);
        // Each component must be placed in both the horizontal and the vertical group.
        // Horizontally everything sits in one leading-aligned column, and items shown side by side
        // are sequential sub-groups.
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(m_ptrSourceFileLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_jTextSourceFile))
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(ptrFileChooserContent)))
                    .addComponent(m_ptrAlgorithmLabel)
                    .addGroup(layout.createSequentialGroup()
                    	.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrAlgorithmBox))
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrAlgorithmExplanation)))					
					.addComponent(m_ptrMatrixModeLabel)
					.addComponent(m_ptrMatrixModeBox)
					.addComponent(explainNrStartPointsLabel)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(m_ptrNlpStartPointLabel)
						)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(m_ptrNlpDestinationPointLabel)
						)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(m_ptrThreadCountLabel)
						)
					)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(m_ptrNlpStartPoints)
						)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(m_ptrNlpDestinationPoints)
						)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(m_ptrThreadCount)
						)
					)
					.addComponent(m_ptrUrlLabel)
					.addComponent(m_ptrUrl)
                    .addComponent(m_ptrSelectTimeLabel)
                    .addComponent(m_ptrDateField)
                    .addComponent(m_ptrTimeField)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrTimezoneLabel)                            
                        )
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrCarTypeLabel)
                        )
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrRouteModeLabel)
                        )
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrTrafficModeLabel)
                        )
                    )
                    .addGroup(layout.createSequentialGroup()                                                
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrTimezoneBox)
                        )
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrCarTypeBox)
                        )
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrRouteModeBox)
                        )
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(m_ptrTrafficModeBox)
                        )
                    )
                    .addComponent(m_ptrNlpKeyLabel)
                    .addComponent(m_ptrNlpKey, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)  
					.addComponent(m_ptrNlpAppIdLabel)
                    .addComponent(m_ptrNlpAppIdKey, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)            					
					.addComponent(m_ptrDrawResultBox)
                    .addComponent(m_ptrStartCalculationBtn, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
                )            
            .addContainerGap()
        );
        // Vertically each parallel group is one row, and its components share that row. The order
        // of the rows must match the order of the column in the horizontal group.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)                
                .addComponent(m_ptrSourceFileLabel)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)                
                .addComponent(m_jTextSourceFile)
                .addComponent(ptrFileChooserContent)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)                
                .addComponent(m_ptrAlgorithmLabel)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)                
                .addComponent(m_ptrAlgorithmBox)
            	.addComponent(m_ptrAlgorithmExplanation)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrMatrixModeLabel)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrMatrixModeBox)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(explainNrStartPointsLabel)
            )            
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            	.addComponent(m_ptrNlpStartPointLabel)
                .addComponent(m_ptrNlpDestinationPointLabel)
                .addComponent(m_ptrThreadCountLabel)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            	.addComponent(m_ptrNlpStartPoints)
                .addComponent(m_ptrNlpDestinationPoints)
                .addComponent(m_ptrThreadCount)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrUrlLabel)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrUrl)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)            
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)                
                .addComponent(m_ptrSelectTimeLabel)                
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)                
                .addComponent(m_ptrDateField)                
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)                
                .addComponent(m_ptrTimeField)                
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)                        
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrTimezoneLabel)
                .addComponent(m_ptrCarTypeLabel)
                .addComponent(m_ptrRouteModeLabel)
                .addComponent(m_ptrTrafficModeLabel)
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)                
                .addComponent(m_ptrTimezoneBox)
                .addComponent(m_ptrCarTypeBox)
                .addComponent(m_ptrRouteModeBox)
                .addComponent(m_ptrTrafficModeBox)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)                        
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrNlpKeyLabel)                
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrNlpKey)                
            )
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrNlpAppIdLabel)                
            )
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrNlpAppIdKey)                
            )
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)            
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrDrawResultBox)                
            )
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(m_ptrStartCalculationBtn)                
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        );		
		if(!bAlgorithmAdded) {
			// fatal error: no algorithm available; lock the inputs once they all exist
			setStartWorking();
		}
	}                

	
	/**
	 * Event for source file select action (file chooser button)
	 * @param evt - Action event
	 */
	private void jBtnSelectSourceFileActionPerformed(java.awt.event.ActionEvent evt) {                                             
	    // Cancelling the dialog returns the earlier path. When that path is non-empty the text
	    // field is set back to it, replacing any text typed by hand.
	    m_strSourceFile = getFileByFilechooser(m_strSourceFile, "Select source file");	    
        // The first cancel before any selection returns "", so the text field is left untouched.
        if(m_strSourceFile != null && m_strSourceFile.length() > 0) {        	        
        	m_jTextSourceFile.setText(m_strSourceFile);        	     
        	checkSourceFileInput();
        }
	}                                            

    
    
    /**
     * Get file by filechooser
     * @param strActualFile - default file
     * @param strDialogTitle - Dialog title
     * @return return selected file
     */
    private String getFileByFilechooser(String strActualFile, String strDialogTitle) {    	
    	// A new chooser is made for each call, so it keeps no state between calls except the start
    	// path given here.
    	JFileChooser ptrFileChooser = new JFileChooser();
    	ptrFileChooser.setDialogTitle(strDialogTitle);
    	ptrFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
    	ptrFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    	// Only when there was an earlier selection does the chooser open at that path. Otherwise
    	// it opens in its default directory.
    	if(m_strSourceFile != null && m_strSourceFile.length() > 0) {
    		ptrFileChooser.setCurrentDirectory(new File(strActualFile));    	        		
    	}    	
    	// Single selection plus FILES_ONLY means exactly one file path comes back on approval.
    	ptrFileChooser.setMultiSelectionEnabled(false);
    	if(ptrFileChooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
    		// Returns an absolute path, so the text field and the controller get a full path
    		// whatever directory the chooser started in.
    		return ptrFileChooser.getSelectedFile().getAbsolutePath();
    	}
    	return strActualFile;
    }
    
    
	/** 
	 * Enable / disable start button by check user´s input of source file
	 */
	private void checkSourceFileInput() {
		// check if source file was choosen, NLP key filled and date / time set
		if(m_jTextSourceFile.getText() != null && m_jTextSourceFile.getText().length() > 0
			&& m_ptrNlpKey.getPassword() != null && m_ptrNlpKey.getPassword().length > 0
			&& m_ptrDateField.getText() != null && m_ptrDateField.getText().length() > 0
			&& m_ptrTimeField.getText() != null && m_ptrTimeField.getText().length() > 0) {
			// All four fields must be non-empty. Whitespace counts as text, because the lengths
			// are not taken after trimming.
			m_ptrStartCalculationBtn.setEnabled(true);
		} else {
			m_ptrStartCalculationBtn.setEnabled(false);
		}			    		    		
	}


	/**
	 * Set start working; disable Buttons, ...
	 */
	public void setStartWorking() {
		// The button is not disabled here, only relabelled, so that it stays available to trigger
		// setStop through its listener.
		m_ptrStartCalculationBtn.setText("Cancel");
		m_ptrSourceFileLabel.setEnabled(false);
		m_ptrSourceFileChooserBtn.setEnabled(false);
		m_jTextSourceFile.setEnabled(false);
		m_ptrNlpKeyLabel.setEnabled(false);
		m_ptrNlpKey.setEnabled(false);
		m_ptrNlpAppIdLabel.setEnabled(false);
		m_ptrNlpAppIdKey.setEnabled(false);
		m_ptrSelectTimeLabel.setEnabled(false);
		m_ptrDateField.setEnabled(false);
		m_ptrTimeField.setEnabled(false);
		m_ptrTimezoneLabel.setEnabled(false);
		m_ptrTimezoneBox.setEnabled(false);
		m_ptrCarTypeLabel.setEnabled(false);
		m_ptrCarTypeBox.setEnabled(false);
		m_ptrRouteModeLabel.setEnabled(false);
		m_ptrRouteModeBox.setEnabled(false);
		m_ptrTrafficModeLabel.setEnabled(false);
		m_ptrTrafficModeBox.setEnabled(false);
		m_ptrAlgorithmLabel.setEnabled(false);
		m_ptrAlgorithmBox.setEnabled(false);
		m_ptrAlgorithmExplanation.setEnabled(false);
		m_ptrMatrixModeLabel.setEnabled(false);
		m_ptrMatrixModeBox.setEnabled(false);
		m_ptrUrlLabel.setEnabled(false);
		m_ptrUrl.setEnabled(false);
		m_ptrDrawResultBox.setEnabled(false);
		// Disables the decomposition fields only if m_ptrCalculationThread is already set. If it
		// is null, they follow the mode index as usual.
		checkNlpRelatedGui();
	}
	
	
	/**
	 * Set end working; enable Button, ...
	 */
	public void setEndWorking() {
		// Cleared first so that the next click starts a new run and so that checkNlpRelatedGui
		// below can enable the decomposition fields again.
		m_ptrCalculationThread = null;
		// Restores the label saved by the constructor, replacing "Cancel".
		m_ptrStartCalculationBtn.setText(m_strCalculationBtnText);
		m_ptrSourceFileLabel.setEnabled(true);
		m_ptrSourceFileChooserBtn.setEnabled(true);
		m_jTextSourceFile.setEnabled(true);
		m_ptrNlpKeyLabel.setEnabled(true);
		m_ptrNlpKey.setEnabled(true);
		m_ptrNlpAppIdLabel.setEnabled(true);
		m_ptrNlpAppIdKey.setEnabled(true);
		m_ptrSelectTimeLabel.setEnabled(true);
		m_ptrDateField.setEnabled(true);
		m_ptrTimeField.setEnabled(true);
		m_ptrTimezoneLabel.setEnabled(true);
		m_ptrTimezoneBox.setEnabled(true);
		m_ptrCarTypeLabel.setEnabled(true);
		m_ptrCarTypeBox.setEnabled(true);
		m_ptrRouteModeLabel.setEnabled(true);
		m_ptrRouteModeBox.setEnabled(true);
		m_ptrTrafficModeLabel.setEnabled(true);
		m_ptrTrafficModeBox.setEnabled(true);
		m_ptrAlgorithmLabel.setEnabled(true);
		m_ptrAlgorithmBox.setEnabled(true);
		m_ptrAlgorithmExplanation.setEnabled(true);
		m_ptrMatrixModeLabel.setEnabled(true);
		m_ptrMatrixModeBox.setEnabled(true);
		m_ptrUrlLabel.setEnabled(true);
		m_ptrUrl.setEnabled(true);
		m_ptrDrawResultBox.setEnabled(true);
		// Enables the start point, destination point and thread count fields again only if matrix
		// mode 0 is still selected.
		checkNlpRelatedGui();
	}

	/**
	 * Enable/disable the NLP related GUI text fields
	 * The NLP related fields are only enabled for matrix mode #0
	 */
	private void checkNlpRelatedGui() {
		boolean bEnable = false;
		// Both conditions must hold. For example, with mode 1 selected, or with mode 0 during a
		// run, all six components are disabled.
		if (m_ptrMatrixModeBox.getSelectedIndex() == 0 && m_ptrCalculationThread == null) {
			bEnable = true;
		}
		m_ptrNlpStartPointLabel.setEnabled(bEnable);
		m_ptrNlpStartPoints.setEnabled(bEnable);
		m_ptrNlpDestinationPointLabel.setEnabled(bEnable);
		m_ptrNlpDestinationPoints.setEnabled(bEnable);
		m_ptrThreadCountLabel.setEnabled(bEnable);
		m_ptrThreadCount.setEnabled(bEnable);
	}
}
