/*
 * A modal dialog fetches rows for a query from the server while it is being built, shows one label
 * per record and, on Ok or a double-click, writes the value behind the chosen label into the
 * target text component. The request is baseUrl followed by "getrecords&stmt=" and the URL-encoded
 * statement. The reply is read line by line, and valueMap keeps the label-to-value pairs.
 */
package DbMAP.satellites.dialogs;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.sitHttpReader;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.List;
import java.awt.SystemColor;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Hashtable;

public class selectListDlg extends Dialog implements WindowListener, ActionListener {
	
	private List selectList = null;
	private String baseUrl;
	private String statement;
	private sitapplet_main main;
	private TextComponent target;
	private Hashtable valueMap;
	
	public selectListDlg(Frame parent, sitapplet_main main, TextComponent target, sitapplet_base base, String baseUrl, String stmt) {
		super(parent, base.getLocalizedString("sitapplet_search.select_value", "..."), true);
		this.baseUrl = baseUrl;
		this.statement = stmt;
		this.addWindowListener(this);
		this.main = main;
		this.target = target;
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Container container() {
        return this;
    }
	
	private void initComponents() throws Exception {
		container().setLayout(new BorderLayout());
        container().setBackground(SystemColor.control);
        this.setSize(new Dimension(300, 300));

    	// verifica se il target contiene già il valore
    	String alreadySelected = target.getText();

		selectList = new List();
		selectList.addActionListener(this);
		
		// The network read runs inside the constructor, so any exception stops the rest of
		// initComponents and is only printed there.
		String stmt = baseUrl + "getrecords&stmt=" + URLEncoder.encode(statement);
		
		InputStream in = sitHttpReader.openInputStream(main, stmt);
		
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader buffer = new BufferedReader(isr);
		
		// legge il numero di colonne
		
		int labelColsCount;
		try {
			// An unreadable count line gives 0 columns, so no header lines are skipped and every
			// following line becomes its own record, with label equal to value.
			labelColsCount = Integer.valueOf(buffer.readLine()).intValue();
		} catch (Exception e) {
			labelColsCount = 0;
			System.out.print(e.getClass().getName()+":");
			System.out.println(e.getMessage());
		}
		
		// legge le colonne (non usa le etichette)
		
		for (int i = 0; i < labelColsCount; i ++)
			buffer.readLine();
		
		String currLine;
		int readCount;
		String val;
		int selIndex = -1;
		valueMap = new Hashtable();
		// Each record spans labelColsCount lines: the first is the value, the last one read is the
		// label, and any in between are dropped; e.g. with 2 columns the lines "10" and "Alpha"
		// give item Alpha mapped to 10. The target's text is matched against the value line to
		// preselect a row.
		for (currLine = buffer.readLine(); currLine != null; currLine = buffer.readLine()) {
			val = null;
			if (currLine.equals(alreadySelected))
				selIndex = selectList.getItemCount();
			for (readCount = 1; readCount < labelColsCount; readCount ++) {
				val = buffer.readLine();
			}
			selectList.add((val != null ? val : currLine));
			// Labels are the keys, so two records with the same label both resolve to the later
			// value.
			valueMap.put((val != null ? val : currLine), currLine);
		}
		if (selIndex >= 0) {
			
			selectList.select(selIndex);
			selectList.makeVisible(selIndex);
		}
		
		add(selectList, "Center");
		Button btn = new Button("Ok");
		btn.addActionListener(this);
		add(btn, "South");
		
	}
	
	public void windowOpened(WindowEvent e) {
	}
	
	public void windowClosing(WindowEvent e) {
		this.dispose();
	}
	
	public void windowClosed(WindowEvent e) {
	}
	
	public void windowIconified(WindowEvent e) {
	}
	
	public void windowDeiconified(WindowEvent e) {
	}
	
	public void windowActivated(WindowEvent e) {
	}
	
	public void windowDeactivated(WindowEvent e) {
	}
	
	public void actionPerformed(ActionEvent e) {
		// Serves both the Ok button and list double-clicks; with nothing selected the target is
		// left unchanged, and the dialog is hidden rather than disposed.
		if (selectList.getSelectedItem() != null) {
			target.setText(valueMap.get(selectList.getSelectedItem()).toString());
		}

		this.hide();
	}
	
}
