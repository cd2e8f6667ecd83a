/*
 * Lists KDB.config.allSourceFiles in a scrolling list; a click on a row makes that file the
 * displayed source file through KDB.config.setDisplayedSourceFile. rebuildSourceFilesList switches
 * the rows between full paths and bare file names.
 */
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

class SourceFilesWindow extends JInternalFrame implements MouseListener {

	JList sourceFilesList;
	JScrollPane scrollPane;

	public SourceFilesWindow() {
		super("Source Files", true, true, true, true);
		setBackground(Color.white);
		sourceFilesList = new JList(KDB.config.allSourceFiles);
		sourceFilesList.addMouseListener(this);
        sourceFilesList.setFont(KDB.config.sourceFilesFont);
        scrollPane = new JScrollPane(sourceFilesList);
		getContentPane().add("Center", scrollPane);
	}

	public void rebuildSourceFilesList() {
		// The short-name list is built in the same order as allSourceFiles, so a row index still
		// maps to the same File.
		if (!KDB.config.showFullPathnamesInFileList) {
			Vector list = new Vector();
			for (Enumeration e = KDB.config.allSourceFiles.elements() ; e.hasMoreElements() ;)
				list.addElement( ((File)e.nextElement()).getName() );
			sourceFilesList.setListData(list);
		}
		else
			sourceFilesList.setListData(KDB.config.allSourceFiles);
		sourceFilesList.repaint();
	}
	
    /**  Currently, there is nothing in the Source Files window menu.  */
    
	void selectSourceFileInMenu() {}
	
    public void mouseClicked(MouseEvent e) {
		// locationToIndex gives -1 when the list is empty; otherwise the row index is used
		// directly as an index into allSourceFiles.
		int i = sourceFilesList.locationToIndex(e.getPoint());
		if (i >= 0) {
			File sourceFile = (File)KDB.config.allSourceFiles.elementAt(i);
			KDB.config.setDisplayedSourceFile(sourceFile);
		}
	}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

}
