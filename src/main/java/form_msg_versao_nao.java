import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Notice that this version of the program may no longer be used. The caller sets the text of
 * lbl_URL_Atualizacao, the page where the new version is found, before creating the dialog;
 * a click on it opens that page.
 */
public class form_msg_versao_nao extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The label is static, so an address set once serves every later dialog, and the same label
	 * object is placed in each new one.
	 */
	static JLabel lbl_URL_Atualizacao = new JLabel();

	private final JPanel contentPanel = new JPanel();

	public form_msg_versao_nao() {
		this("Versão do programa de transmissão",
			"<html>A versão desse programa de transmissão não pode mais ser utilizada.<br>"
			+ "Providencie a instalação da nova versão.<br><br>"
			+ "Para maiores informações consulte a página:</html>", lbl_URL_Atualizacao);
	}

	/**
	 * Builds the notice with its title, its text and the label holding the page address.
	 */
	form_msg_versao_nao(String titulo, String texto, final JLabel url) {
		setTitle(titulo);
		setResizable(false);
		setBounds(100, 100, 450, 200);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new BorderLayout(0, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.add(new JLabel(texto), BorderLayout.CENTER);

		url.setForeground(Color.BLUE);
		url.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The label outlives the dialog, so it gets its click action only once.
		if (url.getMouseListeners().length == 0)
			url.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The text is read at click time, so a change to the address after the dialog
					// is built is followed.
					ted_client.gotoweb(url.getText());
				}
			});
		// A Swing component has only one parent, so adding the label here takes it out of any
		// earlier dialog.
		contentPanel.add(url, BorderLayout.SOUTH);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// OK only hides the dialog. It is not disposed.
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
		}
	}
}
