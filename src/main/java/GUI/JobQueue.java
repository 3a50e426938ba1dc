/*
 * Shows a window that holds a queue of analysis jobs, each made of a FASTA file, an MS file, a
 * settings file and an output file, and runs them one after another in the background. QueueModel
 * keeps the jobs in a list and tells the JTable about each change. The Add button opens a modal
 * AddDialog, which sends the new Job back through ButtonEvents fired on the frame's shared
 * listenerList. Start resets every status to "waiting" and hands the model's list to a Task (a
 * SwingWorker), which runs one batch JMeroX analysis per job. The Task's property-change events
 * update each job's Status cell and the info area on the event dispatch thread. The queue can also
 * be saved to and loaded from a CSV file, and the results of finished jobs can be opened in a
 * MainFrame.
 */
package GUI;

import Central.Job;

import FileHandler.CSVHandler;
import FileHandler.FileHandler;
import FileHandler.MassDataHandler;

import Main.JMeroX;
import Main.Settings;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class JobQueue extends JFrame{
	private static final long serialVersionUID = 2833962152566627177L;
	/**
	 * Shows the text the running Task publishes as "infoText"; it is read-only and takes the
	 * window background, so it looks like a label.
	 */
	private JTextArea infoArea = new JTextArea("");
	private JTable table;
	private QueueModel model = new QueueModel();
	/**
	 * The frame and every AddDialog share this one list: AddDialog registers its listeners here,
	 * and the frame's fireButtonEvent delivers events from it.
	 */
	private EventListenerList listenerList = new EventListenerList();
	
	/**
	 * The most recent worker; it stays set after it finishes, so startQueue checks isDone() to
	 * tell whether a run is still in progress.
	 */
	private Task task;	
	
	/**
	 * Runs the queued jobs in order on a worker thread. Each job's JMeroX receives this Task, and
	 * the Task offers setText, setSpectraCount and setThreadProgress to report progress back to
	 * the GUI.
	 */
	public class Task extends SwingWorker<Void, Void> {
		/**
		 * specNumber is the spectrum count of the current job's MS file and specCount is the
		 * number done so far; their ratio drives the percentage.
		 */
		private int specCount, specNumber, progress;
		private JMeroX jMeroX;
		/**
		 * Set by terminateAll; the loop reads it only after the current job returns, so the job
		 * that is running ends first.
		 */
		private boolean cancelAll = false;
		/**
		 * The same list object the table model holds, not a copy, so the loop sees jobs appended
		 * while it runs; a list swapped in later by Load is not seen.
		 */
		private final ArrayList<Job> queueArrayList;
        private Task(ArrayList<Job> queueArrayList) {
            this.queueArrayList = queueArrayList;
            this.specCount = 0;
        }
		/**
		 * A timeElapsed of 0 publishes the text as it is. Otherwise the text is published with the
		 * elapsed time appended, but only while specCount < specNumber and the text is non-empty.
		 * Because the old value is always "", an empty new text is equal to it and
		 * firePropertyChange delivers no event.
		 */
		public void setText(String text, long timeElapsed) {
			if (timeElapsed == 0l) {
				firePropertyChange("infoText", "", text);
			} else {
				if ( specCount < specNumber && !text.equals("") ) {
					text += "\nTime elapsed: "  + JMeroX.longToTime(timeElapsed);
					firePropertyChange("infoText", "", text);
				}
			}
		}

		
		public int getSpecNumber() {
			return specNumber;
		}
		public void setSpecNumber(int specNumber) {
			this.specNumber = specNumber;
		}
		public int getCandNumber() {
			return specNumber;
		}
		
		/**
		 * Only stores the count; setThreadProgress must be called to publish the new percentage.
		 */
		public void setSpectraCount(int spectraCount) {
			specCount = spectraCount;
		}
		/**
		 * Turns the count into a whole percent, for example 30 of 120 spectra gives 25.
		 * SwingWorker.setProgress throws for values above 100, so a count past specNumber is
		 * clamped. With specNumber 0 the ratio is Infinity (clamped to 100) or NaN, which casts to
		 * 0.
		 */
		public void setThreadProgress() {
			int prog = (int) ((specCount / ((double) specNumber)) * 100);
			if (prog > 100)
				prog = 100;
			setProgress(prog);
		}
		public void setProgressOverride(int progress) {
			setProgress(progress);
		}
		/**
		 * Stops only the analysis that is running; the loop then goes on with the next job. jMeroX
		 * is null between jobs, so a press then does nothing.
		 */
		private void terminate() {
			if (jMeroX != null)
				jMeroX.terminateAnalysis();
		}
		/**
		 * Stops the current analysis and sets the flag that breaks the job loop. It then calls
		 * done() directly, so the beep sounds now and again when the worker really finishes.
		 */
		private void terminateAll() {
			if (jMeroX != null)
				jMeroX.terminateAnalysis();
			cancelAll = true;			
			done();
		}
        
        /**
         * For each job in list order, registers a row listener, counts the job's spectra, runs the
         * analysis synchronously on this thread and records "Done" or "Cancelled" from the value
         * initiateAnalysis returns. The per-job listener is removed before the next job starts, so
         * later events cannot overwrite an earlier job's status.
         */
        @Override
        public Void doInBackground() {
            setProgress(progress);
            boolean terminated = false;
            for (int i=0; i<queueArrayList.size(); i++) {
            	final Job job = queueArrayList.get(i);
            	progress = 0;
            	// One listener per job, so progress and info events update only this job's row.
            	// SwingWorker delivers these property changes on the event dispatch thread, which is
            	// why the listener can touch the table and text area.
            	PropertyChangeListener listener = new PropertyChangeListener() {
     				public void propertyChange(PropertyChangeEvent evt) {
     					// SwingWorker's own "progress" events come from setThreadProgress and
     					// setProgressOverride; "infoText" events come from setText.
     					if ("progress" == evt.getPropertyName() ) {
     						int progress = (Integer) evt.getNewValue();
     						job.setStatus(progress + "%");
     						updateJobRow(job);
     		            }            	
     					if ("infoText" == evt.getPropertyName() ) {
     						infoArea.setText( (String) evt.getNewValue());
     		            }
     				}
     			};
     			addPropertyChangeListener(listener);
     			// Must come before the analysis starts, because setThreadProgress and setText
     			// divide by and compare against specNumber.
     			setSpecNumber(MassDataHandler.countSpectra(new File(job.getMassFile())));
     			      	

    			File[] files = {new File(job.getMassFile())} ;
				jMeroX = new JMeroX(JMeroX.MODE_BATCH, files, job.getFastaFile(), job.getSettingsFile(), job.getOutputFile());           			
    			// A true result means the analysis was stopped through terminate or terminateAll.
    			terminated = jMeroX.initiateAnalysis(this, JMeroX.TYPE_STANDARD);
    			if (terminated)
    				job.setStatus("Cancelled");
    			else
    				job.setStatus("Done");
    			updateJobRow(job);
    			// Clearing the reference makes stop presses between jobs do nothing.
    			jMeroX = null;	
    			removePropertyChangeListener(listener);
    			if (cancelAll)
    				break;
            } 
            return null;
        }
 
        /**
         * SwingWorker calls this on the event dispatch thread after doInBackground returns; it
         * beeps to signal the end and asks for a garbage collection.
         */
        @Override
        public void done() {
            Toolkit.getDefaultToolkit().beep();
            System.gc();
        }
    }
	
	
	/**
	 * Finds the row by object identity, so a job whose content equals another's is never confused
	 * with it. If the job is no longer in the model (removed, or the queue was replaced by Load),
	 * nothing is redrawn.
	 */
	private void updateJobRow(Job job) {
		ArrayList<Job> queue = model.getQueue();
		for (int k = 0; k < queue.size(); k++) {
			if (queue.get(k) == job) {
				model.setJob(k, job);
				return;
			}
		}
	}
	
	/**
	 * Refuses to start while an earlier Task is still running and returns false. Otherwise it
	 * resets every status to "waiting" and starts a new worker over the model's live list. The
	 * argument is not read.
	 */
	private boolean startQueue(int experimentCount) {
		if (task != null && !task.isDone())
			return false;
		model.initiate();
		task = new Task(model.getQueue());
		task.execute();
    	return true;    	    	
    }
	
    /**
     * Builds the buttons, the table and the info area, wires every action, and places them in one
     * GridBagLayout.
     */
    public JobQueue() {
    	final JButton addBtn = new JButton("Add");  
    	final JButton remBtn = new JButton("Del");
    	final JButton startBtn = new JButton("Start");
    	final JButton upBtn = new JButton("˄");
    	final JButton downBtn = new JButton("˅");
    	final JButton openBtn = new JButton("Open Selected Jobs");
    	final JButton stopAll = new JButton("Stop All Jobs");
    	final JButton stopSelected = new JButton("Stop Running Job");
    	final JButton saveBtn = new JButton("Save");
        final JButton loadBtn = new JButton("Load");
    	
    	addBtn.setToolTipText("Add an analysis job to the queue, defining input and output files");
    	remBtn.setToolTipText("Remove analysis job from queue");
    	upBtn.setToolTipText("Move up in queue");
    	downBtn.setToolTipText("Move down in queue");
    	startBtn.setToolTipText("Start queue of analyses");
    	stopAll.setToolTipText("Stop all running jobs");
    	stopSelected.setToolTipText("Stop selected job from job queue");
    	openBtn.setToolTipText("Open results of the seleced job");
    	openBtn.setEnabled(false);
    	    	
    	Dimension size = new Dimension();
    	size.width = 700;
    	size.height = 520;
    	setSize(size);
    	setMinimumSize(size);
    	setTitle("Job Queue");
    	infoArea.setBackground(this.getBackground());
    	infoArea.setEditable(false);
    	infoArea.setFocusable(false);
    	
    	// Cells show shortened paths, while the tooltip shows the full value from getFullValueAt
    	// for the row and column under the mouse.
    	table = new JTable(model) {
			private static final long serialVersionUID = -5042586082367830014L;
			public String getToolTipText(MouseEvent e) {
				String tip = null;				
				int rowIndex = rowAtPoint(e.getPoint());
				int colIndex = columnAtPoint(e.getPoint());
				tip = String.valueOf(model.getFullValueAt(rowIndex,colIndex));
				return tip;
			}
			// A fresh default renderer per cell shows every value, status included, as plain text.
			public TableCellRenderer getCellRenderer(int row, int column) {
				return new DefaultTableCellRenderer(); 
			};	
		};
		table.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent event) {}

			@Override
			public void mouseEntered(MouseEvent event) {}

			@Override
			public void mouseExited(MouseEvent event) {}

			@Override
			public void mousePressed(MouseEvent event) {}

			// After a click or drag selection, enables Open for a row whose status is "done"
			// (case-insensitive). Each selected row overwrites the last setting, so the button
			// ends up reflecting the last row in the selection.
			@Override
			public void mouseReleased(MouseEvent event) {
				int[] rowIndices = table.getSelectedRows();
				if (rowIndices!=null) {
					for (int i=0; i<rowIndices.length; i++) {
						Job job = model.getJob(rowIndices[i]);
						if (job.getStatus().equalsIgnoreCase("done"))
							openBtn.setEnabled(true);
						else
							openBtn.setEnabled(false);
	            	}
				}
			}			
		});
		UIManager.put("Table.alternateRowColor",new Color(240, 240, 240));
    	
    	final UniversalFilter csvFilter = new UniversalFilter("CSV-files (colon-separated values)", "csv");
    	// Writes the queue as one Job.toEntry() line per row, in table order, to a CSV file and
    	// remembers its folder under QUEDIR. An empty QUEDIR falls back to DIR.
    	saveBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{   
				// Initialize JFileChooser and show save dialog
				String csvFile = null;
				String directory = Settings.getProperty("QUEDIR");	
				if (directory.equals(""))
					directory = Settings.getProperty("DIR");
				JFileChooser fc = new JFileChooser(directory);
				fc.setFileFilter(csvFilter);
				fc.setSelectedFile(new File("jobQueue.csv"));
				int returnValue = fc.showSaveDialog(JobQueue.this);
	    		if (returnValue == JFileChooser.APPROVE_OPTION) {	    			
	    			csvFile = fc.getSelectedFile().getAbsolutePath();					
					// Any other extension gets ".csv" appended: "queue" becomes "queue.csv", while
					// "queue.CSV" stays as it is.
					if ( !FileHandler.getExtension(csvFile).equalsIgnoreCase("csv") )
						csvFile += ".csv";
					Settings.updateIni("QUEDIR", new File(csvFile).getParent());					
					try{
						PrintWriter pw = null;
						FileWriter fw = new FileWriter (csvFile);
						BufferedWriter bw = new BufferedWriter(fw);
						pw = new PrintWriter(bw);
							
						for (int i=0; i<model.getRowCount(); i++) {
							pw.println(model.getJob(i).toEntry());	    				
						}
						if (pw != null) 
							pw.close();						
					} catch (IOException e) {
						MessageWindow.showMessageDialog("Error initiating Queue File. " + e, "Error", JOptionPane.ERROR_MESSAGE);
					}	    			
	    		}
			} 
		});

        // Replaces the whole queue with the jobs read from a CSV file; it does not append. The
        // chosen folder is stored under QUEDIR, with DIR as the fallback starting folder.
        loadBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                String csvFile = null;
                String directory = Settings.getProperty("QUEDIR");
                if (directory.equals(""))
                    directory = Settings.getProperty("DIR");
                JFileChooser fc = new JFileChooser(directory);
                fc.setFileFilter(csvFilter);
                ArrayList<Job> jobs = new ArrayList<>();
                int returnValue = fc.showOpenDialog(JobQueue.this);
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    csvFile = fc.getSelectedFile().getAbsolutePath();
                    Settings.updateIni("QUEDIR", new File(csvFile).getParent());
                    ArrayList<String[]> jobQueue = CSVHandler.loadCSV(csvFile);

                    for (int i = 0; i < jobQueue.size(); i++) {
                        String[] dataArray = jobQueue.get(i);
                        // The first four fields go to the Job constructor by position and any
                        // further fields are ignored. A row with fewer than four fields throws
                        // ArrayIndexOutOfBoundsException.
                        Job job = new Job(dataArray[0], dataArray[1], dataArray[2], dataArray[3]);
                        jobs.add(job);
                    }

                    // setQueue swaps in a new list, so a Task that is already running keeps
                    // working on the old one.
                    model.setQueue(jobs);
                }
            }
        });
    	
    	// Opens a result window for each selected row whose status is "done"; other rows are
    	// skipped.
    	openBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{   
				int[] rowIndices = table.getSelectedRows();
				if (rowIndices!=null) {
					for (int i=0; i<rowIndices.length; i++) {
	            		// The try sits inside the loop, so a file that fails to load shows an
	            		// error and the remaining selected rows are still opened.
	            		try{
			        		Job job = model.getJob(rowIndices[i]);
							if (job.getStatus().equalsIgnoreCase("done")) {	        		
				        		File outputFile = new File(job.getOutputFile());
				        		MainFrame frame = new MainFrame(outputFile);
				                frame.setSize(1100, 700);
				                frame.setIconImage(MainMeroXWindow.SoftwareIcon);
				                frame.setVisible(true);
				                frame.showDecoy();
				                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
							}
	            		} catch (Exception e) {
	            			MessageWindow.showErrorDialog("Could not load file", e);
	            		}
	            	}
				}
			}
    	});
    	
    	
	 
    	// Ends the running job and the rest of the run.
    	stopAll.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e)
        	{    
    			if (task != null)
    				task.terminateAll();	    			
        	}        		        		
    	});
    	
    	// Ends only the job that is running, whatever row is selected; the Task then goes on with
    	// the next queued job.
    	stopSelected.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e)
        	{    			
    			if (task != null)
    				task.terminate();	    			
        	}        		        		
    	});
    	
    	// JTable returns the selected rows in ascending order, which moveUp relies on.
    	upBtn.addActionListener(new ActionListener() {
      		public void actionPerformed(ActionEvent event)
      		{   
      			model.moveUp(table.getSelectedRows());
      		}
      	});
    	
    	downBtn.addActionListener(new ActionListener() {
      		public void actionPerformed(ActionEvent event)
      		{   
      			model.moveDown(table.getSelectedRows());
      		}
      	});
    	
    	// The boolean result is ignored, so a press while a run is still going does nothing
    	// visible.
    	startBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{   
				startQueue(0);
			}
    	});
    	
    	// Collects the output paths already queued so the dialog can refuse a duplicate, then
    	// shows it modally.
    	addBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{   
				ArrayList<Job> queueArrayList = model.getQueue();
				ArrayList<String> resultFiles = new ArrayList<String>();
				for (int i=0; i<queueArrayList.size(); i++) {    				
    				resultFiles.add(queueArrayList.get(i).getOutputFile());
    			}
				final AddDialog addDialog = new AddDialog(resultFiles);				
				// Being modal, setVisible(true) blocks until the dialog is disposed.
				addDialog.setModal(true);				
				// Add sends a Job and Cancel sends null; in both cases the dialog removes this
				// listener and disposes itself.
				final ButtonListener listener = new ButtonListener() {
					public void buttonEventOccurred(ButtonEvent event) {						
						if (event.getJob() != null) {
							model.addJob(event.getJob());}
						addDialog.close(this);
					}
				};
				addDialog.addButtonListener(listener);
				addDialog.setVisible(true);
				// Runs after the modal dialog returns. It also covers a dialog closed by its
				// window button, which fires no event, so this listener does not stay in the
				// shared listenerList and react to later dialogs.
				addDialog.close(listener);
	    	}
    	});
    	// Removes the selected rows from the highest index down, so each removal leaves the lower
    	// indices still pointing at the right jobs.
    	remBtn.addActionListener(new ActionListener() {
      		public void actionPerformed(ActionEvent event)
      		{   
      			int[] rows = table.getSelectedRows();
      			if (rows.length>0) {
      				for (int i = rows.length-1; i>=0; i--)
                        model.removeJob(table.convertRowIndexToModel(rows[i]));
      			}
      		}
      	});
        
    	// The buttons sit in column 2, rows 1–4 and 7–12. Weighted glue in rows 0, 5 and 6 and in
    	// column 3 takes up spare space. The table spans columns 0–1 from row 0, and the info area
    	// spans them from row 6 down.
    	setLayout(new GridBagLayout());
    	GridBagConstraints gc = new GridBagConstraints();
    	gc.fill = GridBagConstraints.BOTH;
    	gc.weightx = 0;
    	gc.weighty = 0;
    	gc.insets = new Insets(10,10,10,10);
    	gc.gridx = 2;
		gc.gridy = 1;
		add(upBtn, gc);
    	gc.gridx = 2;
		gc.gridy = 2;
		add(addBtn, gc);
		gc.gridy = 3;
		add(remBtn, gc);
    	gc.gridy = 4;
		add(downBtn, gc);
        gc.gridy = 7;
        gc.gridwidth = 2;
        add(loadBtn, gc);
    	gc.gridy = 8;
    	gc.gridwidth = 2;
        add(saveBtn, gc);
        gc.gridy = 9;
		add(openBtn, gc);
    	gc.gridwidth = 2;
		gc.gridy = 10;
		add(startBtn, gc);
		gc.gridy = 11;
		add(stopAll, gc);
		gc.gridy = 12;
		add(stopSelected, gc);
		gc.gridwidth = 1;
		gc.weighty = 1;
		gc.gridy = 0;
		add(Box.createGlue(), gc);
		gc.gridy = 5;
		add(Box.createGlue(), gc);
		gc.gridy = 6;
		add(Box.createGlue(), gc);
		gc.weightx = 1;
		gc.weighty = 0;
		gc.gridx = 3;
		gc.gridy = 0;
		add(Box.createGlue(), gc);
    	// The large weightx gives nearly all extra width to the table and the info area.
    	gc.weightx = 100;
		gc.weighty = 1;
		gc.gridheight = 6;
		gc.gridwidth = 2;
    	gc.gridx = 0;
    	gc.gridy = 0;
    	add(new JScrollPane(table), gc);    	
    	gc.gridheight = 7;
		gc.gridwidth = 2;
		gc.gridy = 6;
    	add(infoArea, gc);
		
    }
    
    /**
     * Keeps only the last path element together with its separator: "/data/run1.mgf" becomes
     * ".../run1.mgf". A path with no separator is returned unchanged.
     */
    private static String shortFile(String file) { 
    	int dash = file.lastIndexOf(File.separator);
    	if (dash >= 0)
    		return "..." + file.substring(dash); 
    	else
    		return file;
    }
    /**
     * A table model backed by an ArrayList of Jobs with its own listener list. Each method that
     * changes the list notifies the listeners itself, because nothing else tells the JTable about
     * a change.
     */
    private class QueueModel implements TableModel {
    	private ArrayList<Job> queueArrayList = new ArrayList<Job>();
    	private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
    	/**
    	 * Appends the job and fires an INSERT event for just the new last row.
    	 */
    	private void addJob (Job job) {
    		int index = queueArrayList.size();
    		queueArrayList.add(job);
    		int i ;
    		TableModelEvent e = 
    				new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
    		int n = listeners.size();
    		for (i = 0; i < n; i++) {
    			TableModelListener l = listeners.get(i);
    			l.tableChanged(e);				
    		}
    	}
    	/**
    	 * Resets every job's status to "waiting" before a run, including jobs that were done or
    	 * cancelled. No event is fired, so the table shows the new text on its next repaint.
    	 */
    	private void initiate() {
    		int n = queueArrayList.size();
    		Job job;
    		for (int i=0; i<n; i++) {
    			job = queueArrayList.get(i);
    			job.setStatus("waiting");
    			queueArrayList.set(i, job);
    		}
    	}
    	/**
    	 * Moves each selected row up by one, from the top selection down. For example, with
    	 * A,B,C,D and rows {1,2} selected, B goes to index 0, then C to index 1, giving B,C,A,D.
    	 * Then the whole table is refreshed.
    	 */
    	private void moveUp(int[] rowIndices) {
    		// rows already packed at the top cannot move further and stay in place
    		int top = 0;
    		Job job; 
    		if (rowIndices.length>0) {
    			for (int i=0; i<rowIndices.length; i++) {
    				int row = rowIndices[i];
    				if (row>top) {
    					job = queueArrayList.get(row);
    					queueArrayList.remove(row);
    					queueArrayList.add(row-1, job);
    					if (row==top+1)
    						top = row;
    				} else {
    					if (row==top)
    						top=row+1;
    				}
    			}
    		}
    		int i ;
    		TableModelEvent e = 
    				new TableModelEvent(this);    				
    		int n = listeners.size();
    		for (i = 0; i < n; i++) {
    			TableModelListener l = listeners.get(i);
    			l.tableChanged(e);				
    		}
    	}
    	/**
    	 * The mirror image of moveUp, working from the bottom selection upward; rows already
    	 * packed at the bottom stay in place. For A,B,C,D with {1,2} selected, C goes to index 3,
    	 * then B to index 2, giving A,D,B,C.
    	 */
    	private void moveDown(int[] rowIndices) {
    		int top = queueArrayList.size()-1;
    		Job job; 
    		if (rowIndices.length>0) {    			
    			for (int i=rowIndices.length-1; i>=0; i--) {
    				int row = rowIndices[i];    				
    				if (row<top) {
    					job = queueArrayList.get(row);
    					queueArrayList.remove(row);
    					queueArrayList.add(row+1, job);
    					if (row==top-1) {
    						top = row;
    					}
    				} else {
    					if (row==top)
    						top=row-1;
    				}
    			}
    		}
    		int i ;
    		TableModelEvent e = 
    				new TableModelEvent(this);    				
    		int n = listeners.size();
    		for (i = 0; i < n; i++) {
    			TableModelListener l = listeners.get(i);
    			l.tableChanged(e);				
    		}
    	}
    	private Job getJob (int rowIndex) {
    		return queueArrayList.get(rowIndex);
    	}
    	
    	/**
    	 * Replaces the row and then refreshes the whole table rather than just that row.
    	 */
    	private void setJob (int rowIndex, Job job) {
    		queueArrayList.set(rowIndex, job);
    		int i ;
    		TableModelEvent e = 
    				new TableModelEvent(this);    				
    		int n = listeners.size();
    		for (i = 0; i < n; i++) {
    			TableModelListener l = listeners.get(i);
    			l.tableChanged(e);				
    		}
    	}
    	/**
    	 * A negative index is ignored, so nothing changes and no event is fired.
    	 */
    	private void removeJob (int rowIndex) {
    		if (rowIndex>=0) {
				queueArrayList.remove(rowIndex);
	    		int i ;
	    		TableModelEvent e = 
	    				new TableModelEvent(this);    				
	    		int n = listeners.size();
	    		for (i = 0; i < n; i++) {
	    			TableModelListener l = listeners.get(i);
	    			l.tableChanged(e);				
	    		}
    		}
    	}

        /**
         * Takes the given list itself as the backing store and refreshes the whole table.
         */
        public void setQueue(ArrayList<Job> jobs) {
            queueArrayList = jobs;
            int i;
            TableModelEvent e = new TableModelEvent(this);
            int n = listeners.size();
            for (i = 0; i < n; i++) {
                TableModelListener l = listeners.get(i);
                l.tableChanged(e);
            }
        }

        /**
         * Returns the live list, not a copy; the Task and the Add button read it directly.
         */
        public ArrayList<Job> getQueue() {
            return queueArrayList;
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public int getRowCount() {
            return queueArrayList.size();
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Fasta-File";
                case 1:
                    return "MS-File";
                case 2:
                    return "Settings-File";
                case 3:
                    return "Output-File";
                case 4:
                    return "Status";
                default:
                    return null;
            }
        }

        /**
         * The four path columns show shortened names; column 4 shows the raw status.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Job job = queueArrayList.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return shortFile(job.getFastaFile());
                case 1:
                    return shortFile(job.getMassFile());
                case 2:
                    return shortFile(job.getSettingsFile());
                case 3:
                    return shortFile(job.getOutputFile());
                case 4:
                    return job.getStatus();
                default:
                    return null;

            }
        }

        /**
         * Same columns as getValueAt but with the full paths; used for tooltips.
         */
        private Object getFullValueAt(int rowIndex, int columnIndex) {
            Job job = queueArrayList.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return job.getFastaFile();
                case 1:
                    return job.getMassFile();
                case 2:
                    return job.getSettingsFile();
                case 3:
                    return job.getOutputFile();
                case 4:
                    return job.getStatus();
                default:
                    return null;

            }
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return String.class;
                case 1:
                    return String.class;
                case 2:
                    return String.class;
                case 3:
                    return String.class;
                default:
                    return null;
            }
        }

        @Override
        public void addTableModelListener(TableModelListener l) {
            listeners.add(l);
        }

        @Override
        public void removeTableModelListener(TableModelListener l) {
            listeners.remove(l);

        }

        /**
         * Cells are never editable, so the JTable never starts an edit.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         * Writes a non-empty value into the matching Job field and repaints the table directly
         * instead of firing a model event. An empty string changes nothing.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			Job job = queueArrayList.get(rowIndex);
			String value = aValue.toString();
			if (value.length() > 0) {
				switch (columnIndex) {
					case 0:
						job.setFastaFile(aValue.toString());
						break;
					case 1:
						job.setMassFile(aValue.toString());
						break;
					case 2:
						job.setSettingsFile(aValue.toString());
						break;
					case 3:
						job.setOutputFile(aValue.toString());
						break;
					case 4:
						job.setStatus(aValue.toString());
						break;
				}
				table.repaint();
			}
			queueArrayList.set(rowIndex, job);
		}
    }
    
    /**
     * A modal form that collects the four file paths for a new job and reports the result through
     * ButtonEvents on the frame's shared listenerList.
     */
    private class AddDialog extends JDialog {
    	private static final long serialVersionUID = -3098199046429878039L;
    	/**
    	 * The output paths already queued when the dialog opened; checkOutputFile compares against
    	 * them, ignoring case.
    	 */
    	private final ArrayList<String> resultFiles;
		private String fastaFile = null;
    	private String massFile = null;
    	private String settingsFile = null;
    	private String outputFile = null;
    	
    	
    	/**
    	 * Each file button opens a chooser in its own remembered folder (MASSDIR, FASTADIR,
    	 * SETTDIR, RESDIR) and falls back to DIR when that folder is empty. After a choice it
    	 * stores the folder and shows the path.
    	 */
    	public AddDialog(final ArrayList<String> resultFiles) {
    		setTitle("Add Job");
    		final JLabel fastaField = new JLabel();
	    	final JLabel massField = new JLabel();
	    	final JLabel settingsField = new JLabel();
	    	final JLabel outputField = new JLabel();
	    	fastaField.setText("no File selected");
	    	massField.setText("no File selected");
	    	settingsField.setText("no File selected");
	    	outputField.setText("no File selected");  		
    		this.resultFiles = resultFiles;
    		Dimension size = new Dimension();
        	size.width = 600;
        	size.height = 300;
        	setSize(size);
        	setMinimumSize(size);
        	final JButton addBtn = new JButton("Add");
        	final JButton cancelBtn = new JButton("Cancel");
    		final JButton fastaBtn = new JButton("Fasta-File");
    		final JButton settingsBtn = new JButton("Settings-File");
    		final JButton massBtn = new JButton("MS-File");
    		final JButton outputBtn = new JButton("Output-File");
    		
    		final UniversalFilter massFilter = new UniversalFilter("All accepted MS-Files", "mgf", "mzML", "mzXML", "pkl");
        	massBtn.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent event)
    			{   
    				String directory = Settings.getProperty("MASSDIR");	
    				if (directory.equals(""))
    					directory = Settings.getProperty("DIR");	
    				JFileChooser fc1 = new JFileChooser (directory);
    				fc1.setFileFilter(massFilter);
    				int returnVal = fc1.showOpenDialog(JobQueue.this);
    	    		if (returnVal == JFileChooser.APPROVE_OPTION) {
    	    			massFile = "" + fc1.getSelectedFile().getAbsolutePath();
    	    			Settings.updateIni("MASSDIR", new File(massFile).getParent());
    	    			massField.setText(massFile);
    	    			// Picking an MS file also proposes an output path:
    	    			// FileHandler.getFileNoExtension of the MS path plus ".zhrm". A later
    	    			// Output-File choice overrides it.
    	    			outputFile = FileHandler.getFileNoExtension(massFile) + ".zhrm";
    	    			outputField.setText(outputFile);
    	    		}
    			}
    		});
        	
        	final UniversalFilter fastaFilter = new UniversalFilter("Protein sequence files", "fasta", "txt", "zdb");
        	fastaBtn.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent event)
    			{   
    				String directory = Settings.getProperty("FASTADIR");	
    				if (directory.equals(""))
    					directory = Settings.getProperty("DIR");	
    				JFileChooser fc2 = new JFileChooser (directory);	    		
    				fc2.setFileFilter(fastaFilter);	    		
    				int returnVal = fc2.showOpenDialog(JobQueue.this);
    	    		if (returnVal == JFileChooser.APPROVE_OPTION) {
    	    			fastaFile = "" + fc2.getSelectedFile().getAbsolutePath();
    	    			Settings.updateIni("FASTADIR", new File(fastaFile).getParent());
    	    			fastaField.setText(fastaFile);
    	    		}
    			}
    		});
        	
        	final UniversalFilter settingsFilter = new UniversalFilter("Settings-file", "mxf");
        	settingsBtn.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent event)
    			{   
    				String directory = Settings.getProperty("SETTDIR");	
    				if (directory.equals(""))
    					directory = Settings.getProperty("DIR");	
    				JFileChooser fc1 = new JFileChooser (directory);
    	    		fc1.setFileFilter(settingsFilter);
    				int returnVal = fc1.showOpenDialog(JobQueue.this);
    	    		if (returnVal == JFileChooser.APPROVE_OPTION) {
    	    			settingsFile = "" + fc1.getSelectedFile().getAbsolutePath();
    	    			Settings.updateIni("SETTDIR", new File(settingsFile).getParent());
    	    			settingsField.setText(settingsFile);
    	    		}
    			}
    		});
        	
        	final UniversalFilter resultFilter = new UniversalFilter("Result-files", "zhrm");
        	outputBtn.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent event)
        		{   
        			String directory = Settings.getProperty("RESDIR");	
    				if (directory.equals(""))
    					directory = Settings.getProperty("DIR");	
        			JFileChooser fc1 = new JFileChooser (directory);
        			fc1.setFileFilter(resultFilter);	    			
        			int returnVal = fc1.showOpenDialog(JobQueue.this);
        			if (returnVal == JFileChooser.APPROVE_OPTION) {
        				outputFile = "" + fc1.getSelectedFile().getAbsolutePath();
        				Settings.updateIni("RESDIR", new File(outputFile).getParent());
        				outputField.setText(outputFile);
        			}
        		}
        	});
        	
        	
			// Needs all four paths. It then checks the output file and fires a ButtonEvent with
			// the new Job only if checkOutputFile returns false.
			addBtn.addActionListener(new ActionListener() {
          		public void actionPerformed(ActionEvent event)
          		{    
          			if ( (fastaFile==null) || (massFile==null) || (settingsFile==null) || (outputFile==null) ) {
    	    			MessageWindow.showMessageDialog("Error creating Job. Select all Files!", "Error", JOptionPane.ERROR_MESSAGE);
    	    		}
    	    		else {
    	    			boolean cancel = checkOutputFile(outputFile);
    	    			if (!cancel) {
    	    				// The Job constructor receives the files in the order fasta, settings,
    	    				// mass, output.
    	    				fireButtonEvent(new ButtonEvent(addBtn, new Job(fastaFile, settingsFile, massFile, outputFile)));
    	    			}
    	    		}
		        } 
			});
			// A null job tells the frame's listener to close the dialog without adding anything.
			cancelBtn.addActionListener(new ActionListener() {
          		public void actionPerformed(ActionEvent event)
          		{    
	    			fireButtonEvent(new ButtonEvent(cancelBtn, null));
	    		}
			});
    		
    		
    		
    		Container c = getContentPane();
    		setLayout(new GridBagLayout());
    		GridBagConstraints gc = new GridBagConstraints();
    		gc.anchor = GridBagConstraints.EAST;
    		gc.weightx = 0;
        	gc.weighty = 1;
    		gc.insets = new Insets(10,10,10,10);
    		gc.gridx = 0;
        	gc.gridy = 0;
        	gc.fill = GridBagConstraints.HORIZONTAL;
    		c.add(fastaBtn, gc);
        	gc.gridy = 1;
    		c.add(massBtn, gc);
    		gc.gridy = 2;
    		c.add(settingsBtn, gc);
    		gc.gridy = 3;
    		c.add(outputBtn, gc);    		
    		gc.fill = GridBagConstraints.NONE;
    		gc.gridy = 4;
    		c.add(addBtn, gc);
    		gc.anchor = GridBagConstraints.WEST;
    		gc.gridx = 1;
        	gc.gridy = 0;
        	gc.weightx = 1;
        	c.add(fastaField, gc);
        	gc.gridy = 1;
    		c.add(massField, gc);
    		gc.gridy = 2;
    		c.add(settingsField, gc);
    		gc.gridy = 3;
    		c.add(outputField, gc);
    		gc.gridy = 4;
    		c.add(cancelBtn, gc);
    	}
    	
    	/**
    	 * Returns true when the job should not be added. An output path already in the queue, or
    	 * an existing file, makes the user confirm or choose a new name. A new path is created at
    	 * once as an empty file, and the method returns false unless that creation fails.
    	 */
    	public boolean checkOutputFile(String file) {
    		boolean isUnique = true;
    		int i;
    		// Compares the field outputFile rather than the parameter; every caller passes
    		// outputFile, so the two are the same.
    		for (i=0; i<resultFiles.size(); i++) {
    			if (outputFile.equalsIgnoreCase(resultFiles.get(i)))
    				isUnique = false;
    		}
    		boolean cancel = true;
    		int choice;
    		File f = new File(file);
    		if ( (f.exists())||(!isUnique) ) {
    			if (!isUnique) {
    				choice = JOptionPane.showConfirmDialog(
        				    null,
        				    "Result file (" + outputFile + ") is already in the Job Queue!\nChoose New Output Filename?",
        				    "Choose New Output Filename?",
        				    JOptionPane.YES_NO_OPTION);
    				// For a duplicate, Yes is turned into No, so it opens the chooser rather than
    				// accepting a second job with the same output.
    				if (choice == JOptionPane.YES_OPTION)
    					choice = JOptionPane.NO_OPTION;
    			} else {
    				// For an existing file, Yes accepts overwriting, No opens a chooser for a new
    				// name, and Cancel or closing the dialog keeps cancel true.
    				choice = JOptionPane.showConfirmDialog(
        				    null,
        				    "Overwrite existing file?",
        				    "Result file (" + outputFile + ") already exists!",
        				    JOptionPane.YES_NO_CANCEL_OPTION);
    			}
				if (choice == JOptionPane.YES_OPTION)
					cancel = false;
				if (choice == JOptionPane.NO_OPTION) {
					UniversalFilter resultFilter = new UniversalFilter("Result-files", "zhrm");
    	    		// The chooser starts in the MS file's folder, and ".zhrm" is appended when the
    	    		// chosen name lacks it.
    	    		JFileChooser fc = new JFileChooser (new File(massFile).getParent());
    	    		fc.setFileFilter(resultFilter);
    				int returnVal = fc.showSaveDialog(null);
    	    		if (returnVal == JFileChooser.APPROVE_OPTION) {
    	    			outputFile = fc.getSelectedFile().getAbsolutePath();
    					String fName = FileHandler.getExtension(outputFile);
    					if ( !fName.equalsIgnoreCase("zhrm") )	{
    						outputFile += ".zhrm";
    					}
    					// The new name is checked again in the same way, so repeated duplicates
    					// keep asking; dismissing the chooser leaves cancel true.
    					cancel = checkOutputFile(outputFile);
    	    		}
    			}					
    		}
    		else
    		{	
				// Creating the file reserves the path on disk; if creation throws, cancel stays
				// true and the job is not added.
				try {					
					f.createNewFile();
					cancel = false;
				} catch (IOException e) {
					MessageWindow.showErrorDialog("File could not be generated",e);
				}    				
    		}
    		return cancel;
    	}
    	/**
    	 * Removing a listener that is no longer registered does nothing, so a second call after
    	 * the listener has already closed the dialog is harmless.
    	 */
    	public void close(ButtonListener listener) {
    		removeButtonListener(listener);
    		dispose();
    	}
    	public void addButtonListener(ButtonListener listener) {
    		listenerList.add(ButtonListener.class, listener);
    	}
    	public void removeButtonListener(ButtonListener listener) {
    		listenerList.remove(ButtonListener.class, listener);
    	}
    	
    	
    }
    
    /**
     * EventListenerList keeps alternating class and listener entries, so the loop steps by two and
     * calls only ButtonListener entries.
     */
    private void fireButtonEvent(ButtonEvent event) {
    	  Object[] listeners = listenerList.getListenerList();
    	  int i;
    	  for (i = 0; i < listeners.length; i = i+2) {
    	    if (listeners[i] == ButtonListener.class) {
        		((ButtonListener) listeners[i+1]).buttonEventOccurred(event);
    	    }
    	  }
    }
    /**
     * Carries the button that was pressed and the new Job, or null when the dialog was cancelled.
     */
    private class ButtonEvent extends EventObject {
    	private static final long serialVersionUID = -8742053641306601109L;
    	private Job job;
    	public Job getJob() {
    		return job;
    	}
    	private ButtonEvent(JButton source, Job job) {
    		super(source);
    		this.job = job;
    	} 
    }
    
    /**
     * Receives the events sent from AddDialog's Add and Cancel buttons.
     */
    private interface ButtonListener extends EventListener {
    	public void buttonEventOccurred(ButtonEvent event);
    }
    	
}
