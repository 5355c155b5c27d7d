/*
 * Builds a non-resizable dialog that shows document details as caption and value label pairs. The
 * details are file, size, date, destination UF, sender e-mail and sender, plus two additional
 * fields. An OK button hides the dialog. The labels are package-private fields, so code in the
 * same package can change their text and visibility after construction. At start, only the note,
 * the sender caption and both additional pairs are hidden. Because OK only hides the window, one
 * instance can be filled in and shown again.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

public class form_info extends JDialog {

	// Serial Version ID
	private static final long serialVersionUID = 1L;

	// SVN identifier
	private static final String svn_id="Empresa Exemplo. $Id: form_info.java 4026 2012-07-06 13:13:15Z admin $";

	// Declaração das Labels do formulário
	JLabel lbl_arquivo;
	JLabel lbl_destino;
	JLabel lbl_teste;
	JLabel lbl_email;
	/**
	 * The e-mail caption and the captions below are fields, unlike the file, size, date and UF
	 * captions, so their visibility can be changed along with their values.
	 */
	JLabel lbl_StaticEmail;
	JLabel lbl_static_remetente;
	JLabel lbl_tamanho;
	JLabel lbl_data;
	JLabel lbl_remetente;
	/**
	 * First additional pair. Both the caption and the value are hidden at construction.
	 */
	JLabel lbl_static_adicional1;
	JLabel lbl_adicional1;
	JLabel lbl_static_adicional2;
	JLabel lbl_adicional2;
		
	/**
	 * Center panel of the content pane; the GroupLayout below arranges all label rows inside it.
	 */
	private final JPanel contentPanel = new JPanel();

	/**
	 * Create the dialog.
	 */
	public form_info() {
		setTitle("Informações sobre o documento");
		setResizable(false);
		// Fixed size of 402 by 300 at 100,100. Because the window is not resizable, every visible
		// row must fit in this height.
		setBounds(100, 100, 402, 300);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JLabel lblArquivo = new JLabel("Arquivo:");
		// Assigning each value label to a field, not to a local, keeps it reachable after the
		// constructor returns.
		lbl_arquivo = new JLabel("New label");
		
		JLabel lblTamanhoDoArquivo = new JLabel("Tamanho do Arquivo:");
		lbl_tamanho = new JLabel("New label");
		
		JLabel lblDataDoArquivo = new JLabel("Data do Arquivo:");
		lbl_data = new JLabel("New label");
		
		JLabel lblUfDestino = new JLabel("UF Destino:");
		lbl_destino = new JLabel("New label");
		
		lbl_StaticEmail = new JLabel("E-mail do Remetente:");
		lbl_email = new JLabel("New label");
		
		lbl_static_remetente = new JLabel("Remetente:");
		lbl_remetente = new JLabel("New label");
		
		lbl_static_adicional1 = new JLabel("Adicional 1:");
		lbl_adicional1 = new JLabel("New label");
		
		lbl_static_adicional2 = new JLabel("Adicional 2:");
		lbl_adicional2 = new JLabel("New label");
		
		lbl_teste = new JLabel("OBS: Enviando como arquivo de teste.");
		lbl_teste.setFont(new Font("Segoe UI", Font.BOLD, 12));
		// GroupLayout honors visibility by default. A component hidden here is laid out as if it
		// were absent, so its slot takes no space until it is made visible.
		lbl_teste.setVisible(false);
		// Hidden too: the sender and additional rows, which Principal.BotaoInfo_Click shows when it fills them.
		lbl_static_remetente.setVisible(false);
		lbl_static_adicional1.setVisible(false);
		lbl_adicional1.setVisible(false);
		lbl_static_adicional2.setVisible(false);
		lbl_adicional2.setVisible(false);

		// Both groups below must contain every label, or GroupLayout throws an
		// IllegalStateException at layout time.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		// Each row is caption, related gap and stretchable value. The two additional rows work
		// differently: their captions share a non-resizable TRAILING parallel group, with the
		// first caption preferring 139 pixels. After that group comes an UNRELATED gap and a
		// LEADING group holding both values, so the two values start at the same x.
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblArquivo)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_arquivo, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblTamanhoDoArquivo)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_tamanho, GroupLayout.DEFAULT_SIZE, 257, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblDataDoArquivo)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_data, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblUfDestino)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_destino))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lbl_StaticEmail)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_email, GroupLayout.DEFAULT_SIZE, 257, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lbl_static_remetente)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_remetente, GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.TRAILING, false)
								.addComponent(lbl_static_adicional2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(lbl_static_adicional1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 139, Short.MAX_VALUE))
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(lbl_adicional2, GroupLayout.DEFAULT_SIZE, 217, Short.MAX_VALUE)
								.addComponent(lbl_adicional1, GroupLayout.DEFAULT_SIZE, 217, Short.MAX_VALUE)))
						.addComponent(lbl_teste))
					.addContainerGap())
		);
		// Rows stack with BASELINE alignment. The note is separated from them by a fixed 18-pixel
		// gap, and the final container gap is at least 32 and can grow to fill the rest.
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblArquivo)
						.addComponent(lbl_arquivo))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTamanhoDoArquivo)
						.addComponent(lbl_tamanho))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDataDoArquivo)
						.addComponent(lbl_data))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblUfDestino)
						.addComponent(lbl_destino))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lbl_StaticEmail)
						.addComponent(lbl_email))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lbl_static_remetente)
						.addComponent(lbl_remetente))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lbl_static_adicional1)
						.addComponent(lbl_adicional1))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lbl_static_adicional2)
						.addComponent(lbl_adicional2))
					.addGap(18)
					.addComponent(lbl_teste)
					.addContainerGap(32, Short.MAX_VALUE))
		);
		contentPanel.setLayout(gl_contentPanel);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				// Hides the window instead of disposing it, so the same dialog and its labels can
				// be reused.
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter anywhere in the dialog presses OK and so hides it.
				getRootPane().setDefaultButton(okButton);
			}
		}
	}
}
