import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class modFolderBrowse {

	// SVN identifier
	@SuppressWarnings("unused")
	private static final String svn_id="Empresa Exemplo. $Id: modFolderBrowse.java 4026 2012-07-06 13:13:15Z admin $";
	
	/**
	 * Asks the user for one directory, starting at DirAtual. Returns its absolute path, or null if
	 * the dialog is cancelled or closed.
	 */
	public static String BrowseForFolder(Component parent, String DirAtual, String Titulo) {
		JFileChooser fc;
		String NovoDir = null;
		
		fc = new JFileChooser();
		
		fc.setDialogTitle(Titulo);
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// No folder yet (null, as the import/export folders before any setting) starts in the default one.
		File f = new File(DirAtual == null ? "" : DirAtual);
		fc.setSelectedFile(f);
		
		int returnVal = fc.showOpenDialog(parent);
		
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File dir = fc.getSelectedFile();
			NovoDir = dir.getAbsolutePath();
		}
				
		return NovoDir;
	}

}
