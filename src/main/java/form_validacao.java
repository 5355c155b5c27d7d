/*
 * Shows a file transmission receipt as read-only styled text in a scrolled text pane, with buttons
 * to print it or to close the dialog. The constructor adds two named styles to the pane's
 * document, "negrito" (bold) and "normal", both 10-point and monospaced. The document, the pane
 * and both styles are public, so receipt text can be inserted from outside the class. Each time
 * the window opens, the scroll bar returns to the top.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class form_validacao extends JDialog {

	// Serial Version ID
	private static final long serialVersionUID = 1L;

	// SVN identifier
	private static final String svn_id="Empresa Exemplo. $Id: form_validacao.java 4153 2012-09-08 09:42:40Z admin $";
	public JTextPane textArea_Texto;
	public StyledDocument doc;
	/**
	 * These style fields are static but are set on every construction. They always point to the
	 * styles of the most recently built dialog's document.
	 */
	public static Style negrito;
	public static Style normal;
	
	public JScrollPane scrollPane;
	
	private final JPanel contentPanel = new JPanel();

	/**
	 * Create the dialog.
	 */
	public form_validacao() {
		// windowOpened fires on the first display. scrollPane is assigned further down the
		// constructor, but by the time this runs it is no longer null.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent arg0) {
				// Setting the value to 0 scrolls the receipt back to its first line.
				scrollPane.getVerticalScrollBar().setValue(0);
			}
		});
		setTitle("Comprovante de Transmissão de Arquivo");
		setResizable(false);
		setBounds(100, 100, 582, 364);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		scrollPane = new JScrollPane();
		
		textArea_Texto = new JTextPane();
		// The pane is read-only for the user; text can still be inserted through the document.
		textArea_Texto.setEditable(false);
		// A JTextPane's document is a StyledDocument, so this cast succeeds.
		doc = (StyledDocument) textArea_Texto.getDocument();
		// A null parent means the style inherits no attributes; bold, font family and size are all
		// set explicitly.
		negrito = doc.addStyle("negrito", null);
		StyleConstants.setBold(negrito, true);
		StyleConstants.setFontFamily(negrito, "Courier New");
		StyleConstants.setFontSize(negrito, 10);
		
		normal = doc.addStyle("normal", null);
		StyleConstants.setBold(normal, false);
		StyleConstants.setFontFamily(normal, "Courier New");
		StyleConstants.setFontSize(normal, 10);
		
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		// The scroll pane has a fixed width of 529, since minimum, preferred and maximum are
		// equal. It has an 18-pixel left gap and a right gap of at least 19.
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(18)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 529, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(19, Short.MAX_VALUE))
		);
		// Vertically, the scroll pane prefers 264 pixels and may grow, starting 20 pixels from the
		// top.
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(20)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
					.addContainerGap())
		);
		scrollPane.setViewportView(textArea_Texto);
		contentPanel.setLayout(gl_contentPanel);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			
			
			{
				JButton button_Imprimir = new JButton("Imprimir");
				button_Imprimir.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					    try {
					    	PrintRequestAttributeSet atr = null;
					    	// The arguments are no header, no footer, show the print dialog,
					    	// default service, no attributes, and interactive. If the user cancels
					    	// the dialog, the call returns false without throwing, so no error
					    	// message appears.
					    	textArea_Texto.print(null, null, true, null, atr, true);
					    } catch (PrinterException e1) {
					    	// A print failure is told to the user, so the receipt is not taken as printed.
					    	e1.printStackTrace();
					    	diversos.playSound("Erro");
					    	JOptionPane.showMessageDialog(null, "N\u00E3o foi poss\u00EDvel imprimir o comprovante.\n" + e1.getMessage(), "Imprimindo Comprovante", JOptionPane.ERROR_MESSAGE);
					    }
					}
				});
				button_Imprimir.setActionCommand("Imprimir");
				buttonPane.add(button_Imprimir);
				// Printing is the default button, so pressing Enter prints the receipt.
				getRootPane().setDefaultButton(button_Imprimir);
			}
			{
				JButton button_Fechar = new JButton("Fechar");
				button_Fechar.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Only hides the window; the dialog and its document remain and can be
						// shown again.
						setVisible(false);
					}
				});
				button_Fechar.setActionCommand("Fechar");
				buttonPane.add(button_Fechar);
			}
		}
		
		
	}
}
