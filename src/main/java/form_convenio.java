/*
 * Builds a non-resizable dialog that lists nine caption and value label pairs about a CONVÊNIO
 * document, with a bold note about a test file below them and a right-aligned OK button at the
 * bottom. All the work happens in the constructor. A GroupLayout on the center panel puts each
 * caption and its value on one row, and a FlowLayout panel in the south region holds the button.
 * The value labels are constructor locals and start with placeholder text.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

/**
 * Apart from the content panel, the dialog keeps no fields; all of its state is the Swing
 * component tree built by the constructor.
 */
public class form_convenio extends JDialog {

	// Serial Version ID
	private static final long serialVersionUID = 1L;
	/**
	 * Center panel of the content pane. It receives the GroupLayout built below, so it holds every
	 * label row.
	 */
	private final JPanel contentPanel = new JPanel();

	/**
	 * Create the dialog.
	 */
	public form_convenio() {
		setTitle("Informações sobre documento CONVÊNIO");
		setResizable(false);
		// Places the window at 100,100 with a size of 397 by 313. Because the window is not
		// resizable, the nine rows, the note and the button bar must all fit inside this fixed
		// size.
		setBounds(100, 100, 397, 313);
		// BorderLayout splits the window: CENTER takes the label panel and SOUTH takes the button
		// bar.
		getContentPane().setLayout(new BorderLayout());
		// Adds 5 pixels of empty space on each side, between the window edge and the label rows.
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JLabel lblControle = new JLabel("Controle:");
		// Each caption is followed by the value label for its row. The value label starts with
		// placeholder text and is given the stretchable slot on that row.
		JLabel lbl_controle = new JLabel("New label");

		JLabel lblReciboSintegra = new JLabel("Recibo Sintegra:");
		JLabel lbl_recibo = new JLabel("New label");

		JLabel lblProtocoloSintegra = new JLabel("Protocolo Sintegra:");
		JLabel lbl_protocolo = new JLabel("New label");

		JLabel lblArquivoZip = new JLabel("Arquivo ZIP:");
		JLabel lbl_zip = new JLabel("New label");

		JLabel lblTamanhoDoArquivo = new JLabel("Tamanho do Arquivo:");
		JLabel lbl_tamanho = new JLabel("New label");

		JLabel lblDataDoArquivo = new JLabel("Data do Arquivo:");
		JLabel lbl_data = new JLabel("New label");

		JLabel lblUfDestino = new JLabel("UF destino:");
		JLabel lbl_destino = new JLabel("New label");

		JLabel lblEmailDoRemetente = new JLabel("E-mail do Remetente:");
		JLabel lbl_email = new JLabel("New label");

		JLabel lblRemetente = new JLabel("Remetente:");
		JLabel lbl_remetente = new JLabel("New label");
		
		// The note sits on its own row below the pairs and uses a bold 12-point font.
		JLabel lbl_teste = new JLabel("OBS: Enviado como arquivo de teste.");
		lbl_teste.setFont(new Font("Segoe UI", Font.BOLD, 12));
		
		// GroupLayout needs every component in both the horizontal and the vertical group. If one
		// is left out of either, layout fails with an IllegalStateException.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		// Horizontally, each row is a sequential group of caption, related gap and value. Each
		// value has a minimum of DEFAULT_SIZE, a preferred width and a maximum of Short.MAX_VALUE,
		// so it stretches to the right edge. Longer captions get smaller preferred widths: 301
		// after "Controle:" but 234 after "Tamanho do Arquivo:". The UF value has no sizes, so it
		// keeps its natural width.
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblControle)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_controle, GroupLayout.DEFAULT_SIZE, 301, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblReciboSintegra)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_recibo, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblProtocoloSintegra)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_protocolo, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblArquivoZip)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_zip, GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblTamanhoDoArquivo)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_tamanho, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblDataDoArquivo)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_data, GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblUfDestino)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_destino))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblEmailDoRemetente)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_email, GroupLayout.DEFAULT_SIZE, 236, Short.MAX_VALUE))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblRemetente)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_remetente, GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE))
						.addComponent(lbl_teste))
					.addContainerGap())
		);
		// Vertically, the rows stack in order. Each row is a BASELINE group, so the caption text
		// and the value text share one baseline. The final container gap can grow to
		// Short.MAX_VALUE and takes up any spare height below the note.
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblControle)
						.addComponent(lbl_controle))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblReciboSintegra)
						.addComponent(lbl_recibo))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblProtocoloSintegra)
						.addComponent(lbl_protocolo))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblArquivoZip)
						.addComponent(lbl_zip))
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
						.addComponent(lblEmailDoRemetente)
						.addComponent(lbl_email))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblRemetente)
						.addComponent(lbl_remetente))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lbl_teste)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Installs the layout only after both groups are complete.
		contentPanel.setLayout(gl_contentPanel);
		{
			// Button bar in the SOUTH region; FlowLayout.RIGHT keeps the button against the right
			// edge.
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Making OK the default button means pressing Enter anywhere in the dialog
				// activates it.
				getRootPane().setDefaultButton(okButton);
			}
		}
	}
}
