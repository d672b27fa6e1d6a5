package DbMAP.satellites;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;
import DbMAP.utils.MsgBox;
import DbMAP.utils.dialogs.commandSearchSHP;
import DbMAP.utils.sitDownloadMonitor;
import DbMAP.utils.sitHttpReader;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import tstuder.java.lib.component.table.ColumnDefinition;
import tstuder.java.lib.component.table.SimpleSortableTableRow;
import tstuder.java.lib.component.table.SimpleTableRow;
import tstuder.java.lib.component.table.Table;
import tstuder.java.lib.component.table.TableRow;
import tstuder.java.lib.util.ColumnSortableVector;

public class sitapplet_selection_browser extends sitapplet_base 
								implements MemShapeEnumerator,
										   Runnable,
										   MouseListener,
										   ActionListener, 
										   ItemListener {
	
    private Table table = null;
    private Thread loaderThread = null;
    private final int MODE_IDLE = 0;    
    private final int MODE_COLLECT = 1; 
    private final int MODE_FIND = 2;
    private int mode = MODE_IDLE;    
    private String findID = "";
    private MemShape foundShape = null;
        
    private final int ACTION_INFO = 0;
    private final int ACTION_ZOOM = 1;
    private final int ACTION_PAN = 2;
    private final int ACTION_INFO_ZOOM = 3;
    private final int ACTION_INFO_PAN = 4;
    
    private int defaultAction = ACTION_INFO_PAN;
    
    private Panel topPanel = null;
    private expandCanvas expandArea = new expandCanvas();
    private Button optionsButton = null;
    
    private CheckboxMenuItem infoItem = null;
    private CheckboxMenuItem zoomItem = null;
    private CheckboxMenuItem panItem = null;
    private CheckboxMenuItem infoZoomItem = null;
    private CheckboxMenuItem infoPanItem = null;
    private Menu doubleClickMenu = null;
	private MenuItem clearItem = null;
    
    private PopupMenu popup = new PopupMenu();
    
    private int pressX = 0, pressY = 0;
    private static final int BATCH_SIZE = 30;

	// layer to enumerate
	private sitDisplist layer;
	// hilighted shape uid
	private long hilitedUid;	
	// sql query or null
	private String statement;
	// table name if no sql query
	private String tableName;
	// identification field name if no sql query
	private String identField;
	// remaining ID to process
	private Vector pendingIds = null;
	// main applet
	private sitapplet_main appletMain;	
	// Vector of ColumnDefinition instances
	private Vector columnDefs = null;
	// Vector of table rows (TableRow instances)
	private Vector rows = new Vector();
	// max number of rows to add in the table
	private int maxRows = -1;
	// number of distinct IDs encountered
	private int idCount;	
	// IDs already encountered (key == value == ID)
	private Hashtable seenIds;
    // show panel containing options button?
    private boolean showPanel = true;
    // auto expand panel au mouse over
    private boolean autoExpand = true;
    // hilighted layer does not use identifiers
    private boolean noIds = false;


	public void reloadTable(sitapplet_main sma) {
		
		// un peu de tricherie pour forcer un
		// rechargement meme si le layer existe
	    layer = null;
	    
	    sitevent_LayerListChanged(sma);
	}


	public Table getTable() { return table; }

	public String getSelectedID() {
		String sel = null;
		
		if (table!=null) {
			SimpleTableRow str = (SimpleTableRow)table.getSelectedObject();
			if (str!=null) {
				sel = str.getStrings()[0];
			}
		}

		return sel;
	}


	/**
	 *	Indique la limite de remplissage de la table en
	 * nombre de lignes.
	 */
	public void setMaxRowsToAdd(int nb) {
		maxRows = nb;
	}


	public void init() {
		
        super.init();
        
        // recuperation des parametres de l'applet
        String param;
        
        param = getParameter("default_action");
        if (param!=null) defaultAction = Integer.valueOf(param).intValue();
        
        param = getParameter("options");
        if (param!=null) {
        	showPanel = !param.equalsIgnoreCase("NO");
        	autoExpand = param.equals("AUTO");
        }
        
        param = getParameter("maxRowsToAdd");
        if (param!=null) {
        	maxRows = Integer.valueOf(param).intValue();
        }
        
        optionsButton = new Button(getLocalizedString("sitapplet_selection_browser.options","Options"));
        infoItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.info","Info"));
        zoomItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.zoom","Zoom"));
        panItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.pan","Pan"));
        infoZoomItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.infoAndZoom","Info and zoom"));
        infoPanItem = new CheckboxMenuItem(getLocalizedString("sitapplet_selection_browser.infoAndPan","Info and pan"));
        doubleClickMenu = new Menu(getLocalizedString("sitapplet_selection_browser.doubleClick","Double click"));
        clearItem = new MenuItem(getLocalizedString("sitapplet_selection_browser.clear","Clear"));

        doubleClickMenu.add(infoItem);
        doubleClickMenu.add(panItem);
        doubleClickMenu.add(zoomItem);
        doubleClickMenu.add(infoPanItem);
        doubleClickMenu.add(infoZoomItem);
        
        popup.add(doubleClickMenu);
        popup.add(clearItem);
        
        add(popup);
        
        infoItem.addItemListener(this);
        panItem.addItemListener(this);
        zoomItem.addItemListener(this);
        infoPanItem.addItemListener(this);
        infoZoomItem.addItemListener(this);
		
		clearItem.addActionListener(this);
        
        setLayout(new BorderLayout());
        
        topPanel = new Panel(new BorderLayout(0,0));
        topPanel.add(expandArea = new expandCanvas(), BorderLayout.NORTH);
        topPanel.add(optionsButton, BorderLayout.CENTER);
        
        // la zone d'expansion et le bouton sont caches au depart
        expandArea.setVisible(false);
        optionsButton.setEnabled(false);
        optionsButton.setVisible(false);
        optionsButton.addActionListener(this);
        
        if (!autoExpand) {
            expandArea.setVisible(false);
            optionsButton.setVisible(true);
        }

		expandArea.setBackground(getForeground());
		    
		if (showPanel) add(topPanel, BorderLayout.NORTH);
        
        expandArea.addMouseListener(this);
        optionsButton.addMouseListener(this);
	}


	public void paint(Graphics g) {
		flush(false);
		super.paint(g);
	}


	private void clearTable() {
		
		// les lignes lues pour la table detruite ne doivent pas aller dans la suivante
		rows = new Vector();
		columnDefs = null;
		
		if (table!=null) {
			remove(table);

			validate();
			repaint();
			
			table = null;
			optionsButton.setEnabled(false);
			
			appletMain.setHilitedEntity(null,null);
			
			expandArea.setVisible(false);
			
			validate();
		}
	}
	
	private void createTable(Vector columnDefs) {
		
		int fontHeight = 10;

		if (getParameter("FontHeight")!=null) {
		    try {
			    fontHeight = Integer.valueOf(getParameter("FontHeight")).intValue();
		    } catch (Exception e) {}
		}
		
		table = new Table(columnDefs, new ColumnSortableVector());
		table.setFont(new Font("SansSerif", Font.PLAIN, fontHeight));
		table.setShowGrid(true);
		
		table.getDataArea().setGridLinesColor(new Color(0,0,0));
		table.getTitlebar().setAdjustToFit(false);
        
        if (autoExpand) expandArea.setVisible(true);
		        
		add(table, BorderLayout.CENTER);
		validate();
		table.setVisible(true);
		
		table.getDataArea().addMouseListener(this);
		
		optionsButton.setEnabled(true);
		
	}
        
    public void sitevent_LayerListChanged(sitapplet_main sma) {
    
	    sitDisplist l = null;

	    // identifier le layer courant
	    // (et un seul !!!)
	    for (int i=0; i<sma.NumOfSdoLayers && l==null; i++) {
		    if (sma.SDOLayer[i].Current) {
			    l = sma.SDOLayer[i];
		    }
	    }
	    
	    // ne considerer le layer courant que s'il est hilite
	    
	    if (l==null) {
	    	l = null;		    
	    } else {
		    if (!l.isHilited()) {
			    l = null;
		    }
	    }

	    if (l!=null) {
	    
		    // a-t-on acces au même layer que pour le traitement
		    // précedent?
		    if (layer==null || layer!=l || hilitedUid != l.getHilitedUID()) {
		    	
		    	    // nous devons recreer un traitement dans tous les cas :
		    	    // soit il faut afficher les resultats d'un nouveau layer,
					// soit il faut recreer la table pour le meme layer mais avec
					// un autre set d'elements hilites.
				    
				    // arreter le thread de chargement courant
			        interruptLoaderThread();

			        // detruire la table
			        clearTable();

			        // initialisation
			        pendingIds = new Vector();
			        statement = null;
			        tableName = l.Tab;
			        identField = l.Ident;

                    // La requete est prise dans la variable 'browseStatement'
                    // du layer, mais getHilitedBrowseStatement() est
                    // prioritaire si elle est definie.
                    
			        if (l.browseStatement!=null) statement = l.browseStatement;
			        if (l.getHilitedBrowseStatement()!=null) statement = l.getHilitedBrowseStatement();

			        if (statement==null && l.getServletVersion(sma).compareTo("20070322")<0) {
			        	
			        	// l'ancien servlet ne supporte pas les records sans statement,
			        	// il faut creer une fausse requete pour gerer tout de meme le
			        	// cas de base qui est une requete sur des ID specifies
			        	
			        	System.out.println("Obsolete servlet: does not support getrecords without sql statement.");
				        statement = "SELECT * FROM " + l.Tab + " WHERE " + l.Ident + " = ?";
			        }

			        // sauver l'applet principale
			        appletMain = sma;

			        // sauver le layer pour le prochain passage
			        layer = l;
			        hilitedUid = l.getHilitedUID();

			        // lancer le chargement
			        loaderThread = new Thread(this);
			        loaderThread.start();

		    }
		    
	    } else {
		    // interruption du chargement
		    interruptLoaderThread();
		    
		    // destruction de la table
		    clearTable();

		    layer = null;
	    }

    }
    
    
    public void interruptLoaderThread() {
	    if (loaderThread!=null) {
		    // si un chargement est actif, le couper
		    Thread cur = loaderThread;
		    loaderThread = null;
		    
		    while (cur.isAlive()) {
			    try { Thread.sleep(100); }
			    catch (java.lang.InterruptedException ie) {}
		    }
		    
	    }
    }

	/**
	 *	Appele par la methode enumHilitedEntities() d'un layer
	 * pour l'instance sitDisplist courante.
	 */
    public boolean enumMemShape(MemShape ms) {

	    boolean res = false;
	    
	    // recuperation de l'identifiant
	    String id = "";
		if (layer.indexOfIdField>=0) {
			id = ms.FieldValues[layer.indexOfIdField];
		}
 	            
		// l'algorithme de gestion de la reponse depend du mode courant
		if (mode==MODE_COLLECT) {	    	    
		    // s'assurer que ca n'a pas deja ete ajoute a cause de multiparties
		    if (!seenIds.containsKey(id)) {
		    	seenIds.put(id,id);
		    	
		    	idCount++;
		    	
		    	// doit on encore ajouter des ids?
		    	if (idCount<=maxRows || maxRows<0) {
				    pendingIds.addElement(id);
			    } else {
				    return false;
			    }
		    	
				if (pendingIds.size()>=BATCH_SIZE) {
					flush(true);
				}
			}
			res = loaderThread!=null;
		} else if (mode==MODE_FIND) {
			if (id.equals(findID)) foundShape = ms;
			res = foundShape==null;
		}
		
		return res;
    }
    
    
    /**
     *	Alimente la table en arriere-plan.
     */
    public void run() {

	    mode = MODE_COLLECT;

		idCount = 0;
		seenIds = new Hashtable();
		noIds = false;
	    
	    	if (statement!=null && statement.substring(0,1).equals("!")) {
	    		
	    		// execution du statement sans ajouter d'identifiant
	    		statement = statement.substring(1);

	    		noIds = true;
	    		
	    	} else {
	    	
			// mode par defaut : ajout d'identifiant via enumMemShape()

				layer.enumHilitedEntities(appletMain, this);
	    	
	    	}
		

		if (loaderThread!=null) {
			flush(true);
		}
	    
	    loaderThread = null;
	    mode = MODE_IDLE;
	    
	    // emerger un message si aucune entree n'est affichee
	    if (seenIds.size()<=0 && (rows==null || rows.size()==0)) {
		    
		    new MsgBox(new Frame(""),
		    	getLocalizedString("sitapplet_selection_browser.no_results","No results for the current layer"),
		    	false,
		    	false,
		    	getLocalizedString("sitapplet_selection_browser.warning","Warning")
		    );
		    
	    }

	}
	
	
	private static int indexOfLayer(sitapplet_main applet, sitDisplist l) {
		for (int i=0; i<applet.NumOfSdoLayers; i++) {
			if (applet.SDOLayer[i]==l) return i;
		}
		return -1;
	}
    
    
    private synchronized void flush(boolean verbose) {
	    
	    if (!verbose) {
		    
	    	// un sync evite la destruction de
			// table lors de l'execution
		    
		    // cas non verbeux:
		    // ajout des records lus
		    
		    // creer la table si nous avons un descripteur
		    // mais pas encore de table
		    if (table==null && columnDefs!=null) {
			    createTable(columnDefs);
		    }
	    	
		    columnDefs = null;
		    
		    // ajout des lignes du buffer
		    int i=0;
		    if (rows!=null && table!=null) {
			    for (int j=0; j<rows.size() && table!=null; j++) {
				    table.addRow((TableRow)rows.elementAt(j));
			    }
		    }

		    rows = new Vector(); 
		    
	    } else {
	    
		    // flush
		    if (pendingIds==null && !noIds) return;		    
		    if (pendingIds.size()<=0 && !noIds) return;

			if (layer.customLayer != null && layer.customLayer.equals("SHAPEFILE")){
				try {
					Vector v = commandSearchSHP.getFieldNames(layer.Tab);
					int nb = v.size();
					columnDefs = new Vector();
					for (int i = 0 ; i < nb; i++) {
						ColumnDefinition cd =new ColumnDefinition((String)v.elementAt(i),3,null,null);
						columnDefs.addElement(cd);
					}
						
					for (int i=0; i<pendingIds.size(); i++) {
					
					   Vector res = commandSearchSHP.getFieldValues(layer.Tab, Integer.valueOf((String)pendingIds.elementAt(i)));
					   String[] champs = new String[res.size()];
					   for (int j = 0 ; j < res.size(); j++) {
						champs[j] = (String) res.elementAt(j);
					   }
					   
					 
						 SimpleSortableTableRow str = new SimpleSortableTableRow(champs);
						 rows.addElement(str);
						
					}
				}catch(IOException e){
					e.printStackTrace();
				}
			}else{
							
						
		   	    String requestUrl = appletMain.getServletURL(indexOfLayer(appletMain, layer));
				
				if (statement!=null){
					requestUrl += "getrecords" + "&stmt=" + URLEncoder.encode(statement);
				}else{
			   	    requestUrl += "getrecords";
			   	    requestUrl += "&TableName=" + URLEncoder.encode(tableName);
			   	    requestUrl += "&IdentField=" + URLEncoder.encode(identField);
				}	   	    
		   	    
		   	    for (int i=0; !noIds && i<pendingIds.size(); i++) {
					    requestUrl += "&id" + String.valueOf(i) + "=";
					    requestUrl += URLEncoder.encode((String)pendingIds.elementAt(i));
		   	    }
		   	    
		   	    System.out.println("DEBUG:" + requestUrl);
	    
				// lecture via URL
				try {
					sitDownloadMonitor dlm = getMainApplet();

					InputStream in = sitHttpReader.openInputStream(dlm, requestUrl);
					
					InputStreamReader  is = new InputStreamReader(in);
					BufferedReader reader = new BufferedReader(is);
					
					// lire le nombre de champs
					int nbFields=0;
					try { nbFields = Integer.valueOf(reader.readLine()).intValue(); }
					catch (Exception e) { 
						nbFields = 0;
						System.out.print(e.getClass().getName()+":");
						System.out.println(e.getMessage());
					}	    
					
					// lecture des colonnes
					if (nbFields>0) columnDefs = new Vector();
					for (int i=0; i<nbFields; i++) {
						ColumnDefinition cd =new ColumnDefinition(reader.readLine(),3,null,null);
						columnDefs.addElement(cd);
					}
					
					// lecture des enregistrements
					String line = reader.readLine();
					while (line!=null && nbFields>0) {
						
						String[] sfields = new String[nbFields];
						sfields[0] = line;
						
						for (int i=1; i<nbFields; i++) {
							line = reader.readLine();
							sfields[i] = line;
						}
					
						SimpleSortableTableRow str = new SimpleSortableTableRow(sfields);
						rows.addElement(str);
		    
						line = reader.readLine();
					}
					
					reader.close();
					is.close();
					in.close();
					
					if (dlm!=null) dlm.EndDownload(requestUrl, 0L);
					
				} catch (IOException e) {}
	    
			}

			pendingIds.removeAllElements();
			repaint();
			
	    }
    }
	
	
    public void mouseClicked(MouseEvent event) {
	    
		if (event.getClickCount()==2) {	    
			if (table!=null && table.getSelectedObject()!=null) {
				SimpleTableRow str = (SimpleTableRow)table.getSelectedObject();
				String id = str.getStrings()[0];
		
				// Appliquer rapidement des actions relatives au type
				// de layer
				
				if (defaultAction==ACTION_INFO ||
					defaultAction==ACTION_INFO_PAN ||
					defaultAction==ACTION_INFO_ZOOM) {
					appletMain.fireInfo(layer, id);
				}
			
				if (mode==MODE_IDLE) {

					// trouver la shape correspondante
					mode = MODE_FIND;
					findID = id;
					foundShape = null;

					layer.enumHilitedEntities(appletMain, this);
					
					mode = MODE_IDLE;
					
						if (foundShape!=null) {
							
							if (defaultAction==ACTION_ZOOM
						||	defaultAction==ACTION_INFO_ZOOM) {
						
								appletMain.ZoomW(foundShape.xmin,
												 foundShape.ymin,
												 foundShape.xmax,
												 foundShape.ymax,
												 true);
								
							} else if (defaultAction!=ACTION_INFO) {
						
								double xc = (foundShape.xmin + foundShape.xmax) / 2.0;
								double yc = (foundShape.ymin + foundShape.ymax) / 2.0;
						
								appletMain.PanTo(xc, yc);
								
							}

							appletMain.setHilitedEntity(layer, foundShape);
							foundShape = null;
							
						}

				}
		
			}
		}
	}
	
	
	public void mousePressed(MouseEvent event) {
		if (event.getSource()==optionsButton) {
			pressX = event.getX();
			pressY = event.getY();
		}
	}

	public void mouseReleased(MouseEvent event) {
	}
	

	public void mouseEntered(MouseEvent event) {
		if (event.getSource()==expandArea) {
			expandArea.setVisible(false);
            optionsButton.setVisible(true);
            
            validate();
            repaint();
		}
	}

	public void mouseExited(MouseEvent event) {
		if (event.getSource()==optionsButton) {
			if (autoExpand) {
				expandArea.setVisible(true);
				optionsButton.setVisible(false);

				validate();
				repaint();
			}
		}
	}
	
	
	public void actionPerformed(ActionEvent event) {

	    // bouton d'options : afficher le menu
	    if (event.getSource()==optionsButton) {
            
            infoItem.setState(defaultAction==ACTION_INFO);
            zoomItem.setState(defaultAction==ACTION_ZOOM);
            panItem.setState(defaultAction==ACTION_PAN);
            infoZoomItem.setState(defaultAction==ACTION_INFO_ZOOM);
            infoPanItem.setState(defaultAction==ACTION_INFO_PAN);

            popup.show(this, pressX, pressY);
	    
	 	}
		
		// efface la selection
		if (event.getSource()==clearItem) {
			layer.setHilite("", null, null);
			appletMain.LayerListChanged();
		}
		
    }
    
    
	public void itemStateChanged(ItemEvent event) {

	    if (event.getSource()==infoItem) {
		    defaultAction = ACTION_INFO;
	    } else if (event.getSource()==panItem) {
		    defaultAction = ACTION_PAN;
	    } else if (event.getSource()==zoomItem) {
		    defaultAction = ACTION_ZOOM;
	    } else if (event.getSource()==infoPanItem) {
		    defaultAction = ACTION_INFO_PAN;
	    } else if (event.getSource()==infoZoomItem) {
		    defaultAction = ACTION_INFO_ZOOM;
	    }
	    
	}
	
}
