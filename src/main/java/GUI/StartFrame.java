/*
 * Builds the application's start window: a left panel of actions (job queue, help, license info,
 * change log, combining result files, opening earlier results, settings, update check) and a
 * center analysis pane where the user picks a protein sequence file and one or more MS-data files
 * and starts a background run. The inner ProgressBar panel keeps the chosen files and creates a
 * fresh Task, a SwingWorker, for every run. The task reports through "progress" and "infoText"
 * property events that the panel copies into its bar and text area, and its done method opens the
 * result window and re-enables the controls. Result windows opened from the frame or from a
 * finished task are collected in openFrames, which the close handler and the load warning check.
 * Most menu items replay the first action listener of the matching button, and chosen folders are
 * remembered through Settings keys such as RESDIR, MASSDIR and FASTADIR, each falling back to DIR
 * when empty.
 */
package GUI;

import FileHandler.FileHandler;
import FileHandler.MassDataHandler;

import Main.JMeroX;
import Main.Merger;
import Main.Settings;
import Main.Update;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

/**
 * Only classes in this package can construct the frame; the constructor wires the close handler,
 * the one-time change log, the menu bar, every button listener and the layout in a single pass.
 */
public class StartFrame extends JFrame {
	private static final long serialVersionUID = 1950848493858214323L;
	/**
	 * Built-in version string; it appears in the panel label, the info text and the change log
	 * titles, and it is written to the VERSION setting after the first start of a newer version.
	 */
	private static final String version ="2.0.1.2";
	private JPanel panel = new JPanel();
	private JButton combineDataButton = new JButton("Combine result-files");
	private JButton loadDataButton = new JButton("Previous Data");
	private JButton loadSettingsButton = new JButton("Settings");
	private JButton updateButton = new JButton("Check for Updates");
	private JButton queueButton = new JButton("Job Queue");
	private JButton helpButton = new JButton("Help");
	private JButton changeLogButton = new JButton("Change Log");
	/**
	 * Analysis pane placed in the frame's center; the menu bar and the old-result conversion call
	 * into it directly.
	 */
	private ProgressBar progressBar = new ProgressBar();
	private JButton versionInfo = new JButton("Info");
	/**
	 * Every result window opened here or by a finished Task is added, and the shown code never
	 * removes one, so closed windows stay listed and every check goes by isVisible rather than by
	 * membership.
	 */
	private ArrayList<MainFrame> openFrames = new ArrayList<MainFrame>();

	/**
	 * The menu bar is built before the button listeners are added, which works because its items
	 * only look up those listeners when clicked, after the constructor has finished.
	 */
	StartFrame(String title) {
		super(title);
		combineDataButton.setToolTipText("Combine several result-files (*.ZHRM)");
		loadDataButton.setToolTipText("Load already analysed dataset (*.ZHRM-files)");
		loadSettingsButton.setToolTipText("Change or load settings that will be used for analysis");
		queueButton.setToolTipText("Define several analyses at the same time. Jobs will be processed consecutively");
		helpButton.setToolTipText("open website for help");
		changeLogButton.setToolTipText("Show changelog of this version");

		
		addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(WindowEvent e) {
				// MainMeroXWindow.endProgramm runs on every close request, before it is known
				// whether the program actually exits.
				MainMeroXWindow.endProgramm();
					boolean allClosed = true;
					
					// One visible result window is enough to turn the silent exit into a
					// confirmation question.
					for(MainFrame frame:openFrames){
						if (frame.isVisible()){
							allClosed = false;
						}
					}
					if (allClosed){
						System.exit(0);
					}else{
						//ask for closing all result windows.
						int choice = JOptionPane.showConfirmDialog(	null,
													"<HTML><center>There are still Result-files opened. Please close Result-Windows before closing the software!" +
															"<br>Do you wish to close without saving?</center>", 
													"Close without saving?",
													JOptionPane.YES_NO_OPTION);
						// Only a Yes answer exits; No or closing the question leaves the program
						// running with its result windows.
						if (choice == JOptionPane.YES_OPTION){
							System.exit(0);
						}
					}
			}

		});
		
		// When Update.isNewer ranks the built-in version against the stored VERSION property as
		// newer, the change log is shown once and VERSION is overwritten afterwards, so later
		// starts of the same version skip the dialog.
		if (Update.isNewer(version, Settings.getProperty("VERSION"))){
			MessageWindow.showScrollableMessageDialog(VersionInfo.getChangeLog(),"First start of version "+version, JOptionPane.INFORMATION_MESSAGE);
			Settings.updateIni("VERSION", version);
		}
		
		this.setMinimumSize(new Dimension(600, 600));
		//Create the menu bar.
		setJMenuBar(createMenuBar());
		//create file filter for results
        UniversalFilter resultFilter = new UniversalFilter("Result-files","zhrm","zhrs");

		
        //load data button
		loadDataButton.addActionListener(new ActionListener() {

		
			// Opens one result file; the chooser filters on the zhrm and zhrs extensions and is
			// parented to this frame.
			@Override
			public void actionPerformed(ActionEvent event){
				String directory = Settings.getProperty("RESDIR");
				// An empty RESDIR makes the chooser start in the general DIR folder instead.
				if (directory.equals("")){
					directory = Settings.getProperty("DIR");
				}
		         JFileChooser fc = new JFileChooser(directory);
		         fc.setFileFilter(resultFilter);

				// The warning appears only when IGNORE_LOAD_MULTIPLE_RESULTS_WARNING is not TRUE
				// in any letter case and at least one result window is still visible.
				if (!Settings.getProperty("IGNORE_LOAD_MULTIPLE_RESULTS_WARNING").equalsIgnoreCase("TRUE")){
					boolean allClosed = true;
					for (MainFrame frame:openFrames){
						if (frame.isVisible()){
							allClosed = false;
						}
					}
					if (!allClosed){
						//show dialog box before loading results
						JLabel textArea =new JLabel("<HTML> Opening several result files, created with different settings might result in unexpected behaviour."
								+"<br>To avoid any problems, be advised to open results by starting MeroX again and opening the result file there."
								+"<br><br>");
						JCheckBox checkBox = new JCheckBox("Do not show this message again.");
						// The checkbox writes the setting on every toggle, before the dialog
						// closes, so ticking and unticking again stores FALSE.
						checkBox.addActionListener(new ActionListener() {
							@Override
				            public void actionPerformed(ActionEvent e) {
								if (checkBox.isSelected()){
									Settings.updateIni("IGNORE_LOAD_MULTIPLE_RESULTS_WARNING", "TRUE");
								}else{
									Settings.updateIni("IGNORE_LOAD_MULTIPLE_RESULTS_WARNING", "FALSE");

								}
							}

						});
						// This local panel only holds the warning text and checkbox; inside this
						// block it hides the frame's panel field.
						JPanel panel = new JPanel();
						panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
						panel.add(textArea);
						panel.add(checkBox);
				        Object[] options = new Object[] {"OK"};
				        // With a single OK option the dialog only informs; its return value is
				        // ignored and the file chooser opens afterwards in any case.
				        JOptionPane.showOptionDialog(	null,
				        								panel,
				        								"Warning - opening several Result files",
				        								JOptionPane.DEFAULT_OPTION,
				        								JOptionPane.WARNING_MESSAGE,
				        								null,
				        								options,
				        								options[0]);
				    }
				}

	            // The chooser appears after the warning, so the user can still cancel loading at
	            // this point.
	            int returnVal = fc.showOpenDialog(StartFrame.this);

	            if (returnVal == JFileChooser.APPROVE_OPTION) {
	                File file = fc.getSelectedFile();
	            	//Automatic convert from old version
	                String ext = FileHandler.getExtension(file.getAbsolutePath());
	                // Files with the hrm extension, in any letter case, are not opened directly
	                // but handed to the analysis pane's convertFile, which runs a CONVERT_RESULTS
	                // Task in the background.
	                if (ext.equalsIgnoreCase("hrm")){
	                	MessageWindow.showMessageDialog("The "+MainMeroXWindow.getSoftwareName()+" filesystem has changed. *.hrm Files have to be converted" +
	                    							" to *.zhrm files before opening. \n A new result file will be created. The original files will not be changed!","convert results to new file format", JOptionPane.INFORMATION_MESSAGE);
	                	String fileName = file.getAbsolutePath();
	                	progressBar.convertFile(fileName);
	                	
	                }else{
	                	// Any other extension opens straight in a result window, and RESDIR
	                	// becomes the file's folder so the next chooser starts there.
	                	MainFrame frame = new MainFrame(file);
	                    Settings.updateIni("RESDIR", file.getParent());
	                	frame.setSize(1100, 700);
	    				frame.setVisible(true);
	    				frame.setIconImage(MainMeroXWindow.SoftwareIcon);
	    				// With DO_NOTHING_ON_CLOSE the window system neither hides nor disposes
	    				// the result window on a close request by itself.
	    				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	    	            // Tracked so that the exit check and the multiple-results warning can see
	    	            // this window.
	    	            openFrames.add(frame);
	                }
	            }
			}
		});
		
		//combine data button
		combineDataButton.addActionListener(new ActionListener() {

			
			@Override
			public void actionPerformed(ActionEvent e) {
				combineDataFiles();
			}
		});
		
		//settings button
		loadSettingsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// The settings file is the home directory joined with properties.mxf;
				// setStandardSettings receives that path before the dialog is constructed with it.
				SettingsFrame.setStandardSettings(Settings.getHomeDir()+"properties.mxf");
        		final JDialog  dialog = new SettingsFrame(Settings.getHomeDir()+"properties.mxf");
                dialog.setIconImage(MainMeroXWindow.SoftwareIcon);
        		// Application modal, so setVisible blocks until the settings dialog closes and the
        		// other windows take no input meanwhile.
        		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setVisible(true);
			}
		});
		
		//info button
		versionInfo.addActionListener(new ActionListener() {

			
			@Override
			public void actionPerformed(ActionEvent event) {
				MessageWindow.showMessageDialog(getInfo(), "License Info", JOptionPane.PLAIN_MESSAGE);
			}
		});
		
		//help button
		helpButton.addActionListener(new ActionListener() {

			
			@Override
			public void actionPerformed(ActionEvent e) {
				openHelp();
			}
		});
		
		//update button
		updateButton.addActionListener(new ActionListener() {

			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// A status of 0 reports that no update was found; every other value leads to
					// the download question.
					int status = Update.check();
					if (status == 0){
						MessageWindow.showMessageDialog("You are running the most recent version of MeroX!","No update found.",JOptionPane.INFORMATION_MESSAGE);
					}else{
						int returnVal = JOptionPane.showConfirmDialog(	null,
								"<HTML><BODY>There is an update available!<br>You can download the newest version from http://www.software-site.example/ or you can directly download it. <br><br>Do you want to directly download the most recent version to your computer?",
								"Update available",
								JOptionPane.YES_NO_OPTION);
						// OK_OPTION and YES_OPTION are both 0, so a Yes answer opens the page
						// returned by Update.getDownloadSite in the default browser.
						if (returnVal == JOptionPane.OK_OPTION) {
							String url = Update.getDownloadSite();
							Desktop.getDesktop().browse(URI.create(url));
						}
						
					}
				} catch (IOException error) {
					// Failures from the update check and from opening the browser both end here
					// and are shown together with the exception.
					MessageWindow.showErrorDialog("<HTML><BODY>There was a Problem downloading the version info from the internet.<br>" +
												"Please check your internet connection and firewall or visit www.software-site.example!", error);
				}
			}
		});
		
		//queue button
			queueButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Each click builds a new job queue window; windows from earlier clicks stay
					// open alongside it.
					final JobQueue jobQueue = new JobQueue();
	                jobQueue.setIconImage(MainMeroXWindow.SoftwareIcon);
					jobQueue.setVisible(true);

				}
			});
		
		changeLogButton.addActionListener(new ActionListener() {

			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Shows the same change log text that the first start of a new version displays,
				// on demand.
				MessageWindow.showScrollableMessageDialog(VersionInfo.getChangeLog(), "Change log of version "+version,JOptionPane.INFORMATION_MESSAGE);
			}
		});
			
			
	        JLabel picture;
	        
	        setLayout(new GridBagLayout());
	        GridBagConstraints gc = new GridBagConstraints();
	        
	        panel.setBorder(BorderFactory.createTitledBorder(new StringBuilder().append(MainMeroXWindow.getSoftwareName()).toString()));
	        panel.setLayout(new GridBagLayout());
	        panel.setMinimumSize(new Dimension(300,300));

	        
	        // try to import image
	          try
	          {
	            BufferedImage myPicture;
	            // A runAs value of 0 selects one logo resource and any other value the other; both
	            // are scaled to 256 by 256 pixels whatever their source size.
	            if (MainMeroXWindow.runAs == 0){
	            	 myPicture = ImageIO.read(getClass().getResource("MeroX.png"));
	            }else{
	            	myPicture = ImageIO.read(getClass().getResource("StavroX.png"));
	            }
	            
	            myPicture = StartFrame.resizeImage(myPicture, 256, 256);
	            picture = new JLabel(new ImageIcon( myPicture )); 
	          }
	          catch (IOException e)
	          {
	        	// If reading the logo fails, an empty label keeps the grid cell occupied, an error
	        	// message is shown and the layout carries on.
	        	picture = new JLabel();
	            MessageWindow.showMessageDialog("Error loading image.","Error",JOptionPane.ERROR_MESSAGE);
	          }
	        // The constraint object is reused for every add, so each placement only changes what
	        // differs: column 0 holds queue, help, info and change log in rows 2 to 5, column 1
	        // holds combine, load data, settings and update in the same rows, leaving rows 0 and 1
	        // for the logo and version text.
	        gc.fill = GridBagConstraints.HORIZONTAL;
	        gc.gridwidth = 1;
	        gc.gridheight = 1;
	        
	      //add buttons to panel
	        gc.weightx = 10.0;
	        gc.weighty = 0.0;
	        gc.gridx = 0;
	        gc.insets = new Insets(5, 5, 5, 5);
	        gc.gridy = 2;
	        panel.add(queueButton,gc);
	        gc.gridy = 3;
	        panel.add(helpButton,gc);
	        gc.gridy = 4;
	        panel.add(versionInfo,gc);
	        gc.gridy = 5;
	        panel.add(changeLogButton,gc);
	        
	        gc.gridx = 1;
	        gc.gridy = 2;
	        panel.add(combineDataButton,gc);
	        gc.gridy = 3;
	        panel.add(loadDataButton,gc);
	        gc.gridy = 4;
	        panel.add(loadSettingsButton,gc);
	        gc.gridy = 5;

	        panel.add(updateButton,gc);
	        
	        
	        
	        
	        //add logo to panel
	        gc.gridy = 0;
	        // The logo spans both columns in row 0 and takes the spare vertical space through
	        // weighty 1.
	        gc.gridx = 0;
	        gc.gridwidth = 2;
	        gc.weighty = 1;
	        panel.add(picture,gc);
	        
	        //labels
	        gc.insets = new Insets(10, 70, 50, 5);
	        // Row 1 holds the version text; gridwidth is still 2 from the logo and is set back to
	        // 1 right after this label.
	        gc.gridy = 1;
	        gc.weightx = 2.0;
	        gc.anchor = GridBagConstraints.CENTER;
	        gc.fill = GridBagConstraints.BOTH;
	        panel.add(new JLabel("<HTML><body><p style='text-align:center;'>Version: "+version+"<br>Copyright 2018 Jane Doe<br>University of Halle-Wittenberg</p></body></html>"), gc);
	        gc.gridwidth = 1;

			gc.insets = new Insets(0, 0, 0, 0);
	        //add panel and progress bar
			setLayout(new BorderLayout());
	        // The BorderLayout set just above replaces the GridBagLayout given to the frame
	        // earlier, so the button panel sits at the west edge and the analysis pane fills the
	        // remaining center.
	        add(panel, BorderLayout.WEST);
	        add(progressBar, BorderLayout.CENTER);
	}

	
	/**
	 * Static, so other classes can read the built-in version without a StartFrame instance.
	 */
	public static String getVersion(){
		return version;
	}
	
	/**
	 * Creates a nicely formated text in italic font
	 * @param text
	 * @return
	 */
	private JLabel createHeader(String text){
        // Italic label with a 5 pixel empty border; the Generate menu adds these as section titles
        // that show text and a tooltip but fire no action.
        JLabel header = new JLabel();
        header.setFont( header.getFont().deriveFont( Font.ITALIC ) );
        header.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		header.setText(text);
		return header;
	}
	
	/**
	 * Creates the top meraX JmenuBar
	 */
	private JMenuBar createMenuBar(){

        // The Analysis menu has mnemonic A and its items carry Alt shortcuts (F, M, S, D, C, Q);
        // the Generate menu has mnemonic G and the help menu has none, and their items have no
        // shortcuts.
        JMenuBar menuBar;
        JMenu menu;
        JMenuItem menuItem;

        //Create the menu bar.
        menuBar = new JMenuBar();

        //analysis
        menu = new JMenu("Analysis");
        menu.setMnemonic(KeyEvent.VK_A);
        menuBar.add(menu);
        
        menuItem = new JMenuItem("Load Fasta-File");
        menuItem.setToolTipText("Load protein sequences from fasta file");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_F, ActionEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				// Replays the Load Fasta button: index 0 is the only listener the analysis pane
				// adds to that button, and that listener never reads its event, so passing null
				// works.
				progressBar.loadFastaButton.getActionListeners()[0].actionPerformed(null);
			}
		});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Load MS-data file");
        menuItem.setToolTipText("Load MS-data file from *.mgf, *.mzML, *.mzXML or *.pkl");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_M, ActionEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
        		// Same replay for the MS-data button, which likewise has a single listener that
        		// ignores the event.
        		progressBar.loadMgfButton.getActionListeners()[0].actionPerformed(null);
			}
		});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Open Settings");
        menuItem.setToolTipText("Change, load or save settings to be used ");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_S, ActionEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
        		// Replays the Settings button's only listener, opening the same modal settings
        		// dialog.
        		loadSettingsButton.getActionListeners()[0].actionPerformed(null);
			}
		});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Open previous Data");
        menuItem.setToolTipText("Open dataset that was previously analysed");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_D, ActionEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
        		// Replays the Previous Data button, including its multiple-results warning and the
        		// hrm conversion path.
        		loadDataButton.getActionListeners()[0].actionPerformed(null);
			}
		});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Combine Result Files");
        menuItem.setToolTipText("Combine/Merge several result files into a single result file");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_C, ActionEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				// Calls combineDataFiles directly, exactly as the combine button does.
				combineDataFiles();
			}
		});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Open JobQueue");
        menuItem.setToolTipText("Define several analyses at the same time. Jobs will be processed consecutively");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_Q, ActionEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				// Replays the Job Queue button, so each use opens another queue window.
				queueButton.getActionListeners()[0].actionPerformed(null);
			}
		});
        menu.add(menuItem);
        
        
        
        //generate
        menu = new JMenu("Generate");
        menu.setMnemonic(KeyEvent.VK_G);
        menuBar.add(menu);
        
        // Header labels are plain JLabels added to the menu, so they show text and a tooltip but
        // cannot be selected.
        JLabel header = createHeader("Precalculated peptide data base:");
		header.setToolTipText("generate csv(colon seperated value)-file that contains all information on peptides or candidates");
		menu.add(header);
		
		menuItem = new JMenuItem("generate zdb-file");
        menuItem.setToolTipText("Generates a peptide database to be reused. Used for skipping the in-silico digestion step");
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
        		// generateList first requires a loaded sequence file; for the zdb database the
        		// task additionally checks that file against a fasta and txt filter before writing
        		// anything.
        		progressBar.generateList(ProgressBar.Task.ZDB_PEPTIDE);
			}
		});
        menu.add(menuItem);
        
        header = createHeader("information lists:");
		header.setToolTipText("generate csv(colon seperated value)-file that contains all information on peptides or candidates");
		menu.add(header);
		
        menuItem = new JMenuItem("all theoretical candidates");
        menuItem.setToolTipText("Saves information of all theoretical candidates to csv-file");
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
        		progressBar.generateList(ProgressBar.Task.FULLLIST_ALL);
			}
		});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("theoretical peptides");
        menuItem.setToolTipText("Saves information of all theoretical peptides to csv-file");
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
        		progressBar.generateList(ProgressBar.Task.FULLLIST_PEPTIDE);
			}
		});
        menu.add(menuItem);
        
        menu.addSeparator();
        header = createHeader("inclusion Lists (Thermo Fusion):");
		header.setToolTipText("generates a csv (colon separated value)-file containing the masses of cross links to be used as inclusion list for Thermo fusion device");
		menu.add(header);
		
        menuItem = new JMenuItem("all theoretical cross links");
        menuItem.setToolTipText("Saves an inclusion list for Thermo of all theoretical candidates to csv-file");
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
        		progressBar.generateList(ProgressBar.Task.INCLUSIONLIST_ALL);
			}
		});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("identified cross links");
        menuItem.setToolTipText("Saves an inclusion list for Thermo of identified candidates from a run to csv-file");
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				// Unlike the other Generate items, this one also needs MS-data files, because
				// generateList checks massFiles for INCLUSIONLIST_IDENTIFIED.
				progressBar.generateList(ProgressBar.Task.INCLUSIONLIST_IDENTIFIED);
			}
		});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("theoretical peptides");
        menuItem.setToolTipText("Saves an inclusion list for Thermo of all theoretical peptides to csv-file");
        menuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent e) {
				progressBar.generateList(ProgressBar.Task.INCLUSIONLIST_PEPTIDE);
			}
		});
        menu.add(menuItem);
        
        //Tools
        menuBar.add(new ToolsMenu());
        
        //help
        menu = new JMenu("?");
        menuBar.add(menu);
        
        menuItem = new JMenuItem("Help");
        menuItem.addActionListener(new ActionListener(){
                @Override
            public void actionPerformed(ActionEvent e){
                // The help menu items replay the listeners of the Help, Info and update buttons,
                // each of which has exactly one listener that ignores its event.
                helpButton.getActionListeners()[0].actionPerformed(null);
                }});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Info");
        menuItem.addActionListener(new ActionListener(){
                @Override
            public void actionPerformed(ActionEvent e){
                versionInfo.getActionListeners()[0].actionPerformed(null);
                }});
        menu.add(menuItem);
        
        menuItem = new JMenuItem("Check for updates");
        menuItem.addActionListener(new ActionListener(){
                @Override
            public void actionPerformed(ActionEvent e){
                updateButton.getActionListeners()[0].actionPerformed(null);
                }});
        menu.add(menuItem);
        
		return menuBar;
		}

	
	
	/**
	 * Opens help of the selected page on the webserver
	 */
	private void openHelp() {
		// The page opens in the default browser; an IOException is caught and nothing is shown to
		// the user.
		try {
			//open webpage
			String url = "http://www.software-site.example/help.php";
			Desktop.getDesktop().browse(URI.create(url));
		} catch (IOException e) {
		}
	}

	/**
	 * Delivers a string that contains info about program version and license
	 * @return String with information about MeroX
	 */
	private static String getInfo(){
		// Returns fixed HTML: a version line with the software name, then the license sections,
		// all inside a 900 pixel wide div so the message dialog wraps the long text instead of
		// stretching.
		String licenese =	"<HTML><body><div style='width:900px;'><p style='text-align:justify;'>You are currently using <b>Version "+version+" of "+MainMeroXWindow.getSoftwareName()+". check for updates on "
							+ "www.software-site.example</p><br>"
							+ "<p style='text-align:justify;'>This is the StavroX Freeware Software License "
							+ "Agreement, which applies to all software products available for "
							+ "download from the StavroX website, unless labeled as something other "
							+ "than freeware. All software available for download via the StavroX "
							+ "website are copyright to Jane Doe, University of Halle-Wittenberg, Department of "
							+ "Biochemistry & Biotechnology, General Biochemsitry, "
							+ "unless otherwise stated. Copyright law protects this software program "
							+ "and any associated material. Jane Doe, University of Halle-Wittenberg, "
							+ "Department of Biochemistry & Biotechnology, General Biochemsitry, "
							+ "retains title to and ownership in the copyright of the "
							+ "software program and the associated materials. This software is not "
							+ "provided as public domain software. </p> "
							+ "<h2>Freeware License Rights:</h2>  "
							+ "<p style='text-align:justify;'>All\tsoftware products available for download from associated website(s), "
							+ "unless labeled otherwise, are provided as freeware. Freeware products "
							+ "are provided free of charge. Freeware software may be used as many "
							+ "times as you like, for as long as you like. You may copy and "
							+ "distribute copies of this program provided that you keep this "
							+ "copyright notice and disclaimer of warranty intact, and recipients "
							+ "must be bound by the terms therein. You must not charge money or fees "
							+ "for the software product to anyone except to cover distribution "
							+ "costs. The copyright holder reserves the right to reclassify this "
							+ "software as a non-freeware product at any time (i.e. shareware, "
							+ "licensed royalty software, or public domain). Doing so will not "
							+ "modify the license agreement of previously distributed executables. "
							+ " </p>"
							+ "<h2>Warranty:</h2> "
							+ "<p style='text-align:justify;'>This program is provided 'as is' without warranties of any "
							+ "kind, either expressed or implied, including, but not limited to, the "
							+ "implied warranties of merchantability and fitness for a particular "
							+ "purpose. The entire risk as to the quality and performance of the "
							+ "program is with you. Should the program prove defective, you assume "
							+ "the cost of all necessary servicing, repair or correction. In no "
							+ "event will any copyright holder be liable to you for damages, "
							+ "including any general, special, incidental or consequential damages "
							+ "arising out of the use or inability to use the program (including but "
							+ "not limited to loss of data or data being rendered inaccurately or "
							+ "losses sustained by you or third parties or a failure of the program "
							+ "to operate with any other programs). Patent claims generated through "
							+ "the usage of the software cannot be directed towards the copyright "
							+ "holders.  "
							+ "</p>"
							+ "<h2>Technical Support:</h2> "
							+ "<p style='text-align:justify;'> Technical support may be provided via "
							+ "e-mail and/or website postings. While every effort is made to provide "
							+ "timely technical support no guarantees whatsoever are implied that "
							+ "technical support will be provided or that technical support, when "
							+ "provided, will be accurate. Software offered on this site is "
							+ "supplied on an as-is basis. Code "
							+ " </p>"
							+ "<h2>Distribution:</h2> "
							+ "<p style='text-align:justify;'> You may not modify, adapt, translate or create "
							+ "derivative works based upon the software. You will not reverse "
							+ "engineer, decompile, disassemble or otherwise attempt to discover the "
							+ "source code of the software except to the extent you may be expressly "
							+ "permitted by copyright holders.  "
							+ "</p> "
							+ "<h2>Agreement:</h2>  "
							+ "<p style='text-align:justify;'> By using our software "
							+ "products you are automatically agreeing to and show that you have "
							+ "read and understood the terms and conditions contained within this "
							+ "Freeware Software License Agreement. This Freeware Software License "
							+ "Agreement is is effective while you use and continue to make use of "
							+ "these software products. If you do not agree with our Freeware "
							+ "Software License Agreement you must not use our software products - "
							+ "this Freeware Software License Agreement will then not apply to you. "
							+ "This Freeware Software License Agreement is subject to change without "
							+ "notice. Any company names, logos, trademarks and product names "
							+ "mentioned or shown on associated website(s) or in software products "
							+ "may be copyrighted, trademarked or registered trademarked by their "
							+ "respective owners."
							+ "</p></div> ";
		return licenese;
	}
	
	/**
	 * Resize image to adjust logo
	 * @param originalImage
	 * @param IMG_WIDTH
	 * @param IMG_HEIGHT
	 * @return
	 */
	private static BufferedImage resizeImage( BufferedImage originalImage, int IMG_WIDTH, int IMG_HEIGHT ) {
	    // getType returns 0 (TYPE_CUSTOM) for images without a standard pixel layout, which the
	    // BufferedImage constructor rejects, so such images fall back to TYPE_INT_ARGB.
	    int type = originalImage.getType() == 0? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
	    BufferedImage resizedImage = new BufferedImage( IMG_WIDTH, IMG_HEIGHT, type );
	    Graphics2D g = resizedImage.createGraphics();
	    // Scales the whole source into the target size without keeping the aspect ratio: a 512 by
	    // 256 source becomes 256 by 256.
	    g.drawImage( originalImage, 0, 0, IMG_WIDTH, IMG_HEIGHT, null );
	    g.dispose();
	    g.setComposite( AlphaComposite.Src );
	    g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
	    g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
	    g.setRenderingHint( RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON );
	    return resizedImage;
	}
	
	/**
	 * changes color and text of the update button if an update is available
	 */
	void updateAvailable() {
		// Marks the update button red with white text and a new label; repaint makes the change
		// visible at once.
		updateButton.setBackground(Color.red);
		updateButton.setForeground(Color.white);
		updateButton.setText("new Update available!");
		repaint();
	}
	
	/**
	 * class that generates a progress bar that allows for multithreaded (meroX) loading and processing
	 */
	public class ProgressBar extends JPanel {
		private static final long serialVersionUID = 4091281188232938481L;
	    private JButton startButton = new JButton("Start");
	    private JButton cancelButton = new JButton("Cancel");
	    private JButton loadMgfButton = new JButton("Load MS data");
	    private JButton loadFastaButton = new JButton("Load Fasta");
	    private JTextArea infoArea = new JTextArea("");
	    /**
	     * The most recent worker, replaced by every start, conversion or list request and the one
	     * the cancel button stops.
	     */
	    private Task task;
	    /**
	     * Created inside doInBackground and set back to null at the end of done.
	     */
	    private JMeroX jMeroX;
	    /**
	     * Null until MS-data files are chosen; a multi-selection keeps all files but only the
	     * first one is shown.
	     */
	    private File[] massFiles;
	    /**
	     * Absolute path of the chosen sequence file, null until one is picked.
	     */
	    private String fastaFile;
	    private JTextArea mgfLabel = new JTextArea(" ");
	    private JTextArea fastaLabel = new JTextArea(" ");

	    private JProgressBar progressBar;
	    
	    /**
	     * Replaces the MS-data files without touching the label or the start button.
	     */
	    public void setMassFile(File[] files) {
	    	this.massFiles = files;
	    }



		/**
		 * class that processes each task 
		 * Needs following code to be called on property change:
		        progressBar.setValue(progress);
		        infoArea.setText(taskOutput);
		 */
	    public class Task extends SwingWorker<Void, Void> {
	    	
	    	
	    	
	        /**
	         * Used for conversion only: stores the old result path and the type code that done
	         * reads.
	         */
	        private Task(String resultFile, int type){
	        	this.resultFile = resultFile;
	        	this.type = type;
	        }
	        
	        /**
	         * Used for analyses and lists; the type stays STANDARD (0) until setType changes it.
	         */
	        public Task(){
	        	super();
	        }
	        
	        public void setType(int type) {
				this.type = type;
			}
            
            /**
             * With time 0 the text goes out unchanged; with a non-zero time a non-empty text gets
             * an extra elapsed-time line from JMeroX.longToTime, and an empty text sends nothing.
             * The old value is always "", so repeating the same non-empty text still fires, while
             * setText("", 0) fires no event because old and new values are equal.
             */
            public void setText(String text, long time) {
            	if (time == 0) {
            		firePropertyChange("infoText", "", text);
            	}else if(!text.equals("")){
            		text = text +"\n"+"Time elapsed: "
            				+JMeroX.longToTime(time);
            		firePropertyChange("infoText", "", text);
            	}
			}

			/**
			 * Number of identified candidates; in done a value of 0 separates "no crosslink
			 * identified" from an aborted run.
			 */
			public void setCandidateCount(int candidateCount) {
				this.candidateCount = candidateCount;
			}

            public int getSpecNumber() {
				return specNumber;
			}
            
			/**
			 * Total spectra to process, the denominator of setThreadProgress.
			 */
			public void setSpecNumber(int specNumber) {
				this.specNumber = specNumber;
			}
			
			public int getCandNumber() {
				return specNumber;
			}
			
            /**
             * Spectra processed so far, the numerator of setThreadProgress.
             */
            public void setSpectraCount(int spectraCount){
            	specCount = spectraCount;
            }
            
            /**
             * Passes the value straight to setProgress without capping; SwingWorker rejects values
             * outside 0 to 100 with an IllegalArgumentException.
             */
            public void setProgressOverride(int progress){
                setProgress(progress);
            }
			
			/**
			 * Percent is 100 times specCount over specNumber, truncated and capped at 100: 250 of
			 * 1000 spectra gives 25. With specNumber 0 the double division gives infinity, cast to
			 * Integer.MAX_VALUE and capped to 100, or NaN for 0 over 0, cast to 0.
			 */
			public void setThreadProgress() {
	        	//spectra progress
	        	int prog = (int) (100*((double)specCount/(double)specNumber));
			    if (prog > 100){
			    	prog = 100;
			    }
			    // Any exception thrown by setProgress is caught here, so a progress update cannot
			    // end the run.
			    try{
                setProgress(prog);
			    }catch (Exception ex){
			    }
			}

	        
	        
	        /**
	         * task adapted for the stop analysis button.
	         */
	        private void terminate(){
	        	// Stops the analysis with done cleared, so no result window opens. The worker's own
	        	// done() resets the UI once the background work has returned.
	        	jMeroX.terminateAnalysis();
	        	done = false;
	        	cancelButton.setEnabled(false);
	        }
	        
	    	private int candidateCount;
	    	private int specNumber;
	    	private int specCount = 0;

	    	/**
	    	 * True only after a run finished without termination (for STANDARD also with at least
	    	 * one candidate); done opens a result window only while it is true, and terminate
	    	 * clears it.
	    	 */
	    	private boolean done = false;
	    	/**
	    	 * Wall-clock start in milliseconds, used for the "Done in" message.
	    	 */
	    	private long startTime;
	    	private int type = 0; //0-startAnalysis; 1-generate inclusion List; 2-generate full List
	    	/**
	    	 * Type codes set through setType or the private constructor; generateList callers
	    	 * reach them as ProgressBar.Task constants.
	    	 */
	    	private static final int STANDARD = 0;
	    	private static final int INCLUSIONLIST_ALL = 1;
	    	private static final int FULLLIST_ALL = 2;
	    	private static final int INCLUSIONLIST_PEPTIDE = 3;
	    	private static final int FULLLIST_PEPTIDE = 4;
	    	private static final int INCLUSIONLIST_IDENTIFIED = 5;
	    	private static final int CONVERT_RESULTS = 6;
	    	private static final int ZDB_PEPTIDE = 7;
	    	/**
	    	 * Old result path for CONVERT_RESULTS; stays empty for every other type.
	    	 */
	    	private String resultFile = "";
	    	
	        /*
	         * Main task. Executed in background thread.
	         */
	        @Override
	        public Void doInBackground() {
	            //Initialize progress property.
	            done = false;
	            // Resets progress, shows the wait cursor and disables start, both load buttons and
	            // the frame's Load Data and Settings buttons until done enables them again.
	            setProgress(0);
	            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	            startButton.setEnabled(false);
	            loadFastaButton.setEnabled(false);
	            loadMgfButton.setEnabled(false);
	            loadDataButton.setEnabled(false);
	            loadSettingsButton.setEnabled(false);
	            startTime = System.currentTimeMillis();
	            
	            // //start analysis
				boolean terminated = false;
	        	// For an analysis the spectra are counted first so setThreadProgress has its
	        	// denominator; JMeroX then runs with this task as its progress target, and the
	        	// boolean from initiateAnalysis decides, together with candidateCount, whether
	        	// done is set.
	        	if(type == STANDARD){
					//count spectra
					task.setText("Preparing MS-Data for analysis", 0);
					task.setSpecNumber(MassDataHandler.countSpectra(massFiles));
					jMeroX = new JMeroX(JMeroX.MODE_STANDARD,massFiles, fastaFile,Settings.getHomeDir()+"properties.mxf", false);
					// Cancel is enabled only once jMeroX exists, since terminate calls
					// jMeroX.terminateAnalysis.
					cancelButton.setEnabled(true);
					
					
					// //start threads
					terminated = jMeroX.initiateAnalysis(this, JMeroX.TYPE_STANDARD);
					
		        	//open hrm file in MainFrame if analysis has finished
		            if (candidateCount > 0 && !terminated){
		            	// A result window is opened later only when at least one candidate was
		            	// counted and the run was not terminated.
		            	done = true;
		            }
				//excel list all candidates
	        	}else{
					// List types construct JMeroX with true as the last argument where the
					// analysis passes false; each branch below sets done unless its call returned
					// true.
					jMeroX = new JMeroX(JMeroX.MODE_STANDARD,massFiles, fastaFile,Settings.getHomeDir()+"properties.mxf", true);
					cancelButton.setEnabled(true);

		            if (type == INCLUSIONLIST_ALL){
						// Mode numbers differ per method: printAllCandidates uses 0 for the
						// inclusion list and 1 for the full list, while printAllPeptides uses 1
						// for the inclusion list, 0 for the full list and 2 for the zdb database.
						terminated = jMeroX.printAllCandidates(this, 0);
		            	if (!terminated){
		            		done = true;
		            	}
		            }
		            if (type == FULLLIST_ALL){
						terminated = jMeroX.printAllCandidates(this, 1);
		            	if (!terminated){
		            		done = true;
		            	}
		            }
		            if (type == INCLUSIONLIST_PEPTIDE){
						terminated = jMeroX.printAllPeptides(this, 1);
		            	if (!terminated){
		            		done = true;
		            	}
		            }

		            if (type == FULLLIST_PEPTIDE){
						terminated = jMeroX.printAllPeptides(this, 0);
		            	if (!terminated){
		            		done = true;
		            	}
		            }
		            if (type == ZDB_PEPTIDE){
		            	// Unlike the sequence chooser's filter, this one lists only fasta and txt;
		            	// when accept rejects the loaded file, a WrongFileTypeException is
		            	// reported in an error dialog and printAllPeptides is not called.
		            	UniversalFilter fastaFilter = new UniversalFilter("Fasta-Files","fasta","txt");
		            	//load fasta file
		            	if (fastaFilter.accept(new File(fastaFile))){
							terminated = jMeroX.printAllPeptides(this, 2);
		            	}else{
		    				try {
		    					throw new WrongFileTypeException();
		    				} catch (WrongFileTypeException e) {
		    					MessageWindow.showErrorDialog("Error Loading Fasta-file", e);
		    				}
		            	}
		            	if (!terminated){
		            		done = true;
		            	}
		            }

		            if (type == INCLUSIONLIST_IDENTIFIED){
			            //laod mass files
					task.setText("Preparing MS-Data for analysis", 0);
					task.setSpecNumber(MassDataHandler.countSpectra(massFiles));
					
			            // Counts spectra like an analysis, then runs initiateAnalysis with the
			            // inclusion-list type; generateList only allows this when MS-data files
			            // are loaded.
			            terminated = jMeroX.initiateAnalysis(this, JMeroX.TYPE_INCLUSION_LIST);
		            	if (!terminated){
		            		done = true;
		            	}
		            }

	        	}
	            // The bar ends at 100 whatever the outcome, including a terminated run.
	            setProgress(100);
	            return null;
	        }
	 
	        /*
	         * Executed in event dispatching thread
	         */
			@Override
	        public void done() {
	            // Runs on the event thread after doInBackground returns: beeps, calls
	            // clearDataBase, opens any result, then restores the controls; jMeroX is still
	            // read here before it is set to null at the end.
	            Toolkit.getDefaultToolkit().beep();
	            jMeroX.clearDataBase();
            	//test if analysis finished correctly and open result

	            if (type == STANDARD){
	    			if (done){	//loadResult window	
		            	// The analysis result is the path from jMeroX.getDir with .zhrm appended;
		            	// it opens with decoys shown and is tracked in openFrames.
		            	File file = new File(jMeroX.getDir()+".zhrm");
		            	firePropertyChange("infoText", "","loading Results to view");
		            	MainFrame frame = new MainFrame(file);
		            	
		            	firePropertyChange("infoText", "","Done in "+ JMeroX.longToTime((System.currentTimeMillis()-startTime)));
						frame.setSize(1100, 700);
						frame.setVisible(true);
						frame.showDecoy();
						frame.setIconImage(MainMeroXWindow.SoftwareIcon);
						frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
						openFrames.add(frame);
		            }else{
		            	// With done false, zero candidates means nothing was identified and any
		            	// other count means the run was stopped.
		            	if(candidateCount == 0){
		            		firePropertyChange("infoText", "","No crosslink identified!");
		            	}else{
		            		firePropertyChange("infoText", "","Analysis aborted.");
		            	}
		            }
	            } else if(type==CONVERT_RESULTS){
	    			if (done){	//loadResult window	
		            	// The converted file is FileHandler.getFileNoExtension of the old path
		            	// with .zhrm appended, opened and tracked like an analysis result.
		            	File file = new File(FileHandler.getFileNoExtension(resultFile)+".zhrm");
		            	firePropertyChange("infoText", "","loading Results to view");
		            	MainFrame frame = new MainFrame(file);
		            	
		            	firePropertyChange("infoText", "","Done in "+ JMeroX.longToTime((System.currentTimeMillis()-startTime)));
						frame.setSize(1100, 700);
						frame.setIconImage(MainMeroXWindow.SoftwareIcon);
						frame.setVisible(true);
						frame.showDecoy();
						frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
						openFrames.add(frame);
		            }else{
		            	if(candidateCount == 0){
		            		firePropertyChange("infoText", "","No crosslink identified!");
		            	}else{
		            		firePropertyChange("infoText", "","Analysis aborted.");
		            	}
		            }
	            }
	            // Every type, including list tasks that open no window, ends with the buttons
	            // enabled again, cancel disabled, the default cursor and jMeroX released.
	            startButton.setEnabled(true);
	            loadFastaButton.setEnabled(true);
	            loadMgfButton.setEnabled(true);
	            loadDataButton.setEnabled(true);
	            loadSettingsButton.setEnabled(true);
	            cancelButton.setEnabled(false);
	            setCursor(null); //turn off the wait cursor
	            jMeroX = null;
	            // System.gc only asks the JVM to reclaim the released analysis data; the JVM may
	            // ignore it.
	            System.gc();
	        }
	    }
	
	/**
	 * Start is enabled before any file is chosen, so its listener checks for missing inputs
	 * itself; the text areas take the panel background and refuse editing so they look like
	 * labels.
	 */
	public ProgressBar(){
			super(new BorderLayout());
	        this.setBorder(BorderFactory.createTitledBorder("Analysis"));
	        startButton.setEnabled(true);
	        cancelButton.setEnabled(false);
	        infoArea.setBackground(this.getBackground());
	        infoArea.setEditable(false);
	        infoArea.setFocusable(false);
	        mgfLabel.setEditable(false);
	        mgfLabel.setBackground(this.getBackground());
	        fastaLabel.setEditable(false);
	        fastaLabel.setBackground(this.getBackground());
	        massFiles = null;
	        fastaFile = null;
            //Add tooltips to the components.
            startButton.setToolTipText("Start analysis with defined MS-dataset and fasta-database");
            cancelButton.setToolTipText("Cancel analysis");
            loadMgfButton.setToolTipText("Load MS-dataset as *.mgf, *.mzML, *.mzXML or *.pkl");
            loadFastaButton.setToolTipText("Load protein sequences in fasta format");
	        	
            
            


	        //load MS data button
	        final UniversalFilter massFilter = new UniversalFilter("All accepted MS-Files","mgf","mzML","mzXML","pkl");
	         // Starts in MASSDIR or DIR and allows several files at once; MASSDIR then becomes the
	         // first file's folder.
	         loadMgfButton.addActionListener(new ActionListener() {
	             @Override
				public void actionPerformed(ActionEvent event) {			                 
	        		String directory = Settings.getProperty("MASSDIR");
	     			if (directory.equals("")){
	     				directory = Settings.getProperty("DIR");
	     			}
	                JFileChooser fc1 = new JFileChooser(directory);
	                fc1.setFileFilter(massFilter);
	                fc1.setMultiSelectionEnabled(true);
	                int returnVal = fc1.showOpenDialog(StartFrame.this);

	                if (returnVal == JFileChooser.APPROVE_OPTION) {	                	
	                	massFiles = fc1.getSelectedFiles();
	                	Settings.updateIni("MASSDIR", massFiles[0].getParent());
	                	
	                	int width = 50;
	                	// Only the first chosen path is shown, broken by wordWrap into lines of
	                	// about 50 characters.
	                	mgfLabel.setText(wordWrap(massFiles[0].getAbsolutePath(),width));
	                	if (massFiles != null && fastaFile != null){
	                    	startButton.setEnabled(true);
	                	}
	                }
	           }
	        });
	         
	         
	        //load fasta button
	         final UniversalFilter fastaFilter = new UniversalFilter("Protein sequence files","fasta","txt","zdb");
	         // Accepts fasta, txt and zdb files, starts in FASTADIR or DIR, and stores both the
	         // absolute path and its folder.
	         loadFastaButton.addActionListener(new ActionListener() {
	             @Override
				public void actionPerformed(ActionEvent event) {
	         
	        		String directory = Settings.getProperty("FASTADIR");
	     			if (directory.equals("")){
	     				directory = Settings.getProperty("DIR");
	     			}
	                JFileChooser fc2 = new JFileChooser(directory);
	                fc2.setFileFilter(fastaFilter);
	                int returnVal = fc2.showOpenDialog(StartFrame.this);
	                if (returnVal == JFileChooser.APPROVE_OPTION) {
	                	fastaFile = fc2.getSelectedFile().getAbsolutePath();
	                	Settings.updateIni("FASTADIR", new File(fastaFile).getParent());

	                	int width = 50;
	                	fastaLabel.setText(wordWrap(fastaFile,width));
	                	if (massFiles != null && fastaFile != null){
	                    	startButton.setEnabled(true);
	                	}
	                	
	                }
	                
	           }
	        });
	         
	        //cancel button
	        cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// The cancel button is enabled only inside doInBackground, after task has been
					// assigned, so task refers to the running worker here.
					task.terminate();
				}
			});
	        
	        //start button
	         startButton.setActionCommand("start");
	        startButton.addActionListener(new ActionListener() {
	             @Override
				public void actionPerformed(ActionEvent event) {
	            	 // Both inputs are checked again because the start button is already enabled
	            	 // before any file is picked.
	            	 if (fastaFile == null) {
	            		 MessageWindow.showMessageDialog("No Fasta-File loaded!","Error",JOptionPane.ERROR_MESSAGE);
	            		 return;
	            	 }
	            	 if (massFiles == null) {
	            		 MessageWindow.showMessageDialog("No MS-File loaded!","Error",JOptionPane.ERROR_MESSAGE);
	            		 return;
	            	 }
	            	//load last settings
		     	    Settings.load(Settings.getHomeDir()+"properties.mxf");
	     	        

	     	        // Settings are reloaded from properties.mxf, and the text from Settings.check
	     	        // is shown in a 500 by 500 scroll pane for the user to confirm.
	     	        JScrollPane scrollPane = new JScrollPane(new JLabel(Settings.check()));
	     	        scrollPane.setPreferredSize(new Dimension(500,500));
	     	        scrollPane.setBorder(null);
	     	        Object message = scrollPane;

	     	        int n = JOptionPane.showConfirmDialog(null, message, "Please recheck your Settings!", JOptionPane.OK_CANCEL_OPTION);

	     	        // OK_OPTION equals YES_OPTION (both 0), so OK starts the analysis; Cancel or
	     	        // closing the dialog aborts with a message.
	     	        if (n == JOptionPane.YES_OPTION) {
	     	        
	                 startAnalysis();}
	     	       else{
	     	    	   MessageWindow.showMessageDialog("Analysis aborted by user.", "Aborted", JOptionPane.INFORMATION_MESSAGE);
	     	       }
	               
	           }
	        });
	        //Initialize progress property.
	        progressBar = new JProgressBar(0, 100);
	        progressBar.setValue(0);
	        progressBar.setStringPainted(true);

	        this.setLayout(new GridBagLayout());
	        GridBagConstraints gc = new GridBagConstraints();
	        
	      //add buttons to panel
	        gc.fill = GridBagConstraints.HORIZONTAL;
	        // Column 0 stacks Load Fasta in row 0, Load MS data in row 2, Start in row 4 and
	        // Cancel in row 5; rows 1 and 3 hold the file labels across two columns, and row 6
	        // holds the message area.
	        gc.anchor = GridBagConstraints.LINE_START;
	        gc.gridwidth = 1;
	        gc.weightx = 0.0;
	        gc.weighty = 0.0;
	        gc.gridx = 0;
	        gc.gridy = 0;
	        gc.insets = new Insets(5, 5, 5, 5);
	        this.add(loadFastaButton,gc);
	        gc.gridy = 2;
	        this.add(loadMgfButton,gc);
	        gc.gridy = 4;
	        add(startButton, gc);
	        gc.gridy = 5;
	        add(cancelButton, gc);
	        
	        
	        
	        
	        gc.insets = new Insets(0, 0, 0, 0);
	        gc.gridx = 1;
	        gc.weighty = 1;
	        gc.weightx = 3;
	        gc.gridy = 0;

	        // Glue in column 1, row 0 takes spare width and height through weights 3 and 1,
	        // pushing the controls toward the top left.
	        this.add(Box.createGlue(),gc);
        

	        gc.gridy = 4;
	        gc.insets = new Insets(0, 10, 0, 10);
	        // The progress bar shares row 4 with Start, in column 1 with 10 pixel side insets.
	        add(progressBar,gc);
	        
	      //add labels to panel
	        gc.insets = new Insets(0, 0, 0, 0);
	        gc.weightx = 1.0;
	        gc.fill = GridBagConstraints.NONE;
	        gc.gridwidth = 2;
	        gc.gridx = 0;
	        gc.gridy = 1;
	        gc.insets = new Insets(7, 5, 7, 0);
	        this.add(fastaLabel,gc);
	        
	        gc.gridy = 3;
	        add(mgfLabel,gc);
	        
	        gc.insets = new Insets(0, 0, 0, 0);
	        gc.fill = GridBagConstraints.BOTH;
	        gc.gridwidth = 2;
	        gc.gridx = 0;
	        gc.gridy = 4;
	        gc.gridwidth = 2;
	        gc.gridx = 0;
	        gc.gridy = 6;
	        gc.weighty = 7;
	        gc.fill = GridBagConstraints.HORIZONTAL;
	        // Only the last values before this add apply: the message area sits in row 6 across
	        // both columns, filled horizontally, with weighty 7 so it takes most of the spare
	        // height.
	        this.add(infoArea,gc);
	        
	    }
	    
	    /**
	     * Creates Task and analyse Dataset
	     */
	    private void startAnalysis() {
	        // A SwingWorker runs only once, so each start builds a new Task of type STANDARD and
	        // replaces the field; SwingWorker delivers its property events on the event thread,
	        // where the listener copies progress to the bar and infoText to the text area.
	        task = new Task();
	        task.addPropertyChangeListener(new PropertyChangeListener() {
	            @Override
				public void propertyChange(PropertyChangeEvent evt) {
	                if ("progress" == evt.getPropertyName()) {
	                    int progress = (Integer) evt.getNewValue();
	                    progressBar.setValue(progress);
	                }
	                if ("infoText" == evt.getPropertyName()) {
	                	infoArea.setText((String)evt.getNewValue());
	                }
	            }
	        });
	        task.execute();
	    }
	    /**
	     * Creates Task that converts an old result file
	     */
	    private void convertFile(String file) {
	        // Same event wiring as an analysis, but the private constructor stores the old result
	        // path and CONVERT_RESULTS for done.
	        task = new Task(file,Task.CONVERT_RESULTS);
	        task.addPropertyChangeListener(new PropertyChangeListener() {
	            @Override
				public void propertyChange(PropertyChangeEvent evt) {
	                if ("progress" == evt.getPropertyName()) {
	                    int progress = (Integer) evt.getNewValue();
	                    progressBar.setValue(progress);
	                }
	                if ("infoText" == evt.getPropertyName()) {
	                	infoArea.setText((String)evt.getNewValue());
	                }
	            }
	        });
	        task.execute();
	    }
	    
	    	    
	    /**
	     * Creates a list (e.g. inclusion list for Thermo) or peptide database of the given type
	     * @param type
	     */
		private void generateList(int type) {
	    	 // A sequence file is required for every list type; MS-data files only for
	    	 // INCLUSIONLIST_IDENTIFIED and CONVERT_RESULTS.
	    	 if (fastaFile == null) {
        		 MessageWindow.showMessageDialog("No Fasta-File loaded!","Error",JOptionPane.ERROR_MESSAGE);
        		 return;
        	 }
        	 if (massFiles == null && (type == Task.INCLUSIONLIST_IDENTIFIED || type == Task.CONVERT_RESULTS)) {
        		 MessageWindow.showMessageDialog("No MS-File loaded!","Error",JOptionPane.ERROR_MESSAGE);
        		 return;
        	 }

	        task = new Task();
	        task.setText("Preparing Data for analysis",0);
	        // The type has to be set before execute, because doInBackground reads it on the worker
	        // thread.
	        task.setType(type);
	        task.addPropertyChangeListener(new PropertyChangeListener() {
	            @Override
				public void propertyChange(PropertyChangeEvent evt) {
	                if ("progress" == evt.getPropertyName()) {
	                    int progress = (Integer) evt.getNewValue();
	                    progressBar.setValue(progress);
	                }
	                if ("infoText" == evt.getPropertyName()) {
	                	infoArea.setText((String)evt.getNewValue());
	                }
	            }
	        });
	        task.execute();
		}
	    
	}
	
	
	/**
	 * combine 2 or more results into one result file
	 */
	private void combineDataFiles(){
		// display files meaning from different runs and different settings => Result viewer may not
		// work properly
		String directory = Settings.getProperty("RESDIR");
		if (directory.equals("")){
			directory = Settings.getProperty("DIR");
		}
		JFileChooser fc = new JFileChooser(directory);
		fc.setDialogTitle("Select multiple files to be combined");
		// Several zhrm files can be chosen at once; RESDIR then becomes the first file's folder,
		// so the save chooser that reads RESDIR again opens there.
		fc.setMultiSelectionEnabled(true);
        UniversalFilter resultFilter = new UniversalFilter("Result-files","zhrm");
        fc.setFileFilter(resultFilter);
		int result = fc.showOpenDialog(null);
		
		if (result == JFileChooser.APPROVE_OPTION) {
			File[] files = fc.getSelectedFiles();
			//set new directory
        	Settings.updateIni("RESDIR", files[0].getParent());
			
			
			// Absolute paths are copied into an array that the background worker captures.
			String[] fileNames = new String[files.length];
			for (int i = 0; i < files.length; i++){
				fileNames[i] = files[i].getAbsolutePath();
			}
			//where to save the file?
			 directory = Settings.getProperty("RESDIR");
				if (directory.equals("")){
					directory = Settings.getProperty("DIR");
				}
			JFileChooser fcSave = new JFileChooser(directory);
			fcSave.setDialogTitle("Choose file to save merged result-file");
			// The save chooser proposes combined.zhrm in that folder.
			fcSave.setSelectedFile(new File("combined.zhrm"));
	        UniversalFilter zhrs = new UniversalFilter("Result-files","zhrm");
	        fcSave.setFileFilter(zhrs);
			int resultSave = fcSave.showSaveDialog(null);
			
			if (resultSave == JFileChooser.APPROVE_OPTION) {
					int MAXIMUM = 100;
					// Indeterminate because the merge reports no percentage; the text area is
					// passed to Merger.mergeResults along with the paths.
					JProgressBar progressBar = new JProgressBar(0, MAXIMUM);
					progressBar.setIndeterminate(true);
					final JTextArea msgLabel = new JTextArea("Combining Result-Files into one file");
					msgLabel.setEditable(false);

					JPanel panel = new JPanel(new BorderLayout(5, 5));
					panel.add(msgLabel, BorderLayout.PAGE_START);
					panel.add(progressBar, BorderLayout.CENTER);
					panel.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));

					// A JDialog built without owner is modeless, so setVisible returns at once and
					// the worker below starts; DO_NOTHING_ON_CLOSE keeps the user from closing it
					// during the merge, and only done disposes it.
					final JDialog dialog = new JDialog();
							
					dialog.getContentPane().add(panel);
					dialog.setResizable(false);
					dialog.pack();
			
					dialog.setSize(600,dialog.getHeight()+40);
					dialog.setLocationRelativeTo(null);
					
					
					dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					
					dialog.setAlwaysOnTop(true);
					dialog.setVisible(true);
					msgLabel.setBackground(panel.getBackground());
					SwingWorker<?, ?> worker_load = new SwingWorker<Object, Object>() {
						@Override
						protected void done() {
							
							dialog.dispose();
							// get rethrows any exception from doInBackground wrapped in an
							// ExecutionException, so a failed merge shows the error dialog and
							// skips the success message.
							try {
								get();
							} catch (Exception e) {
								MessageWindow.showErrorDialog("Error merging result files", e);
								return;
							}
							// The success message uses the path as chosen in the dialog, which
							// differs from the written file when doInBackground replaced the
							// extension.
							String fileName = fcSave.getSelectedFile().getAbsolutePath();
							MessageWindow.showMessageDialog("Files merged and saved to: "+fileName, "Merging done", JOptionPane.INFORMATION_MESSAGE);
						}
						@Override
						protected Object doInBackground() throws Exception {
							//check for correct ending
							String fileName = fcSave.getSelectedFile().getAbsolutePath();
							// Any extension other than zhrm, in any letter case, is replaced by
							// .zhrm through FileHandler.getFileNoExtension.
							if (!FileHandler.getExtension(fileName).equalsIgnoreCase("zhrm")){
								fileName = FileHandler.getFileNoExtension(fileName)+".zhrm";
							}
			        	// RESDIR is updated on the worker thread before merging, so it changes
			        	// even if the merge then fails.
			        	Settings.updateIni("RESDIR", fcSave.getSelectedFile().getParent());
							Merger.mergeResults(fileName, fileNames,msgLabel);
							return null;
						}
					};
					worker_load.execute();
			}
		}
	}
	
	/** convert string into multiline string */
	private String wordWrap(String text, int maxWidth){
		String newText = new String("");
		// For each separator, wrap holds maxWidth minus its first index at or after maxWidth minus
		// dev: with maxWidth 50 an index from 46 to 50 gives 4 down to 0, a miss (-1) gives 51,
		// and an index past 50 gives a negative value.
		int[] wrap = new int[8];
		int dev = 4;
		do {
				wrap[0] = maxWidth - text.indexOf(".", maxWidth-dev);
			wrap[1] = maxWidth - text.indexOf("/", maxWidth-dev);
			wrap[2] = maxWidth - text.indexOf("\\", maxWidth-dev);
			wrap[3] = maxWidth - text.indexOf("-", maxWidth-dev);
			wrap[4] = maxWidth - text.indexOf("+", maxWidth-dev);
			wrap[5] = maxWidth - text.indexOf("_", maxWidth-dev);
			wrap[6] = maxWidth - text.indexOf(" ", maxWidth-dev);
			wrap[7] = maxWidth - text.indexOf("#", maxWidth-dev);
			// getMinValue skips entry 0, the dot, and every negative value, so pos is the distance
			// to the nearest listed separator inside the window, or 51 or 100 when there is none.
			int pos = getMinValue(wrap);
			// A distance above dev means no separator lies in the window; pos 1 then puts the cut
			// exactly at maxWidth after the decrement.
			if (pos > dev){
				pos = 1;
			}
			pos --;
			// The cut falls at maxWidth minus the decremented pos, keeping the separator at the
			// end of the line: a slash at index 48 gives pos 2, then 1, so the line takes 49
			// characters ending in that slash; text shorter than maxWidth finds nothing and is
			// taken whole.
			int subInt = Math.min(text.length(), maxWidth-pos);
			// Each piece, the last one included, ends in a newline; an empty input runs the loop
			// once and returns a single newline.
			newText = newText + text.substring(0, subInt)+"\n";
			text = text.substring(subInt, text.length());
		}while (text.length() > 0);
		return newText;
	}
	
	/** smallest non-negative value, ignoring the first entry; 100 if none */
	private static int getMinValue(final int[] numbers) {
        // Starting at 100 means 100 comes back when no entry after the first is non-negative and
        // below 100: {51, 2, 51, -3, 51, 51, 51, 51} gives 2, while all-negative entries give 100.
        int minValue = 100;
        for (int i = 1; i < numbers.length; i++) {
	        if (numbers[i] >= 0 && numbers[i] < minValue){
	          	minValue = numbers[i];
	          	}
        }
        return minValue;
	}
	
	
}
