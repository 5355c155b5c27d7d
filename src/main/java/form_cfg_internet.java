/*
 * Edits the program's Internet connection settings in a dialog: a retry count for interrupted
 * transmissions, and a choice between an always-on or LAN connection and dialing out with a
 * Windows dial-up entry. When the window first opens, the fields are filled from static values on
 * Internet and the list of dial-up entries is requested. The two radio buttons' item listeners
 * enable or disable the dial-up controls to match the selection. OK parses and checks every number
 * before writing anything back to Internet and then saving. Cancel only hides the window and
 * writes nothing back.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

public class form_cfg_internet extends JDialog {

	private static final String svn_id = "Exemplo Sistemas. $Id: form_cfg_internet.java 4318 2013-01-28 13:49:47Z admin $";

	/**
	 * True when listing the dial-up entries failed in windowOpened. Until then it holds the
	 * default false. The dial-up radio listener reads it to refuse that mode.
	 */
	private boolean NaoPodeDialUp;
	/**
	 * Message taken from Internet.ErroDialUp when listing fails. It is shown each time the user
	 * then picks dial-up.
	 */
	private String ErroListaDialUp;

	/**
	 * Holds the titled access panel and the retry row. The OK, Cancel and Ajuda buttons go in a
	 * separate pane at the bottom.
	 */
	private final JPanel contentPanel = new JPanel();
	private JTextField textField_Retry;
	private JTextField textField_Tentativas;
	private JTextField textField_Inatividade;
	private JTextField textField_IntervaloDiscagem;

	/**
	 * Create the dialog.
	 */
	public form_cfg_internet() {
		setResizable(false);
		setTitle("Configura\u00E7\u00E3o de Internet");
		// Fixed 450 by 382 size at screen position 100,100. setResizable(false) keeps the layout
		// at this size.
		setBounds(100, 100, 450, 382);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JLabel lblSeA = new JLabel("Se a transmiss\u00E3o foi interrompida, tente novamente por no m\u00E1ximo");

		textField_Retry = new JTextField();
		textField_Retry.setColumns(10);

		JLabel lblVezes = new JLabel("vezes.");

		JPanel pAcessoInternet = new JPanel();
		// A titled border plus 5 pixels of inner padding frames the radio buttons and the dial-up
		// fields.
		pAcessoInternet.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Acesso \u00E0 Internet"),
			BorderFactory.createEmptyBorder(5,5,5,5)));
		// Horizontally, the access panel stretches to the full width. The retry sentence, its
		// 30-pixel field and "vezes." sit on one row below it, indented by 10.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING, gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGap(10)
							.addComponent(lblSeA)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(textField_Retry, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblVezes))
						.addComponent(pAcessoInternet, GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE))
					.addContainerGap())
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addComponent(pAcessoInternet, GroupLayout.PREFERRED_SIZE, 275, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblSeA)
						.addComponent(textField_Retry, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblVezes))
					.addGap(7))
		);

		JRadioButton rdbtLAN = new JRadioButton("Sempre conectado \u00E0 Internet");

		JLabel lblNoTenteSe = new JLabel("Não tente se conectar, ou conectado via LAN.");

		JRadioButton rdbtnDialUp = new JRadioButton("Discar para a Internet");
		
		JLabel lblConectarseInternet = new JLabel("Conectar-se \u00E0 Internet usando a linha telef\u00F4nica (modem)");
		
		// The group allows at most one selected button. Neither is selected until windowOpened
		// picks one from Internet.EhDialUp.
		ButtonGroup grupo = new ButtonGroup();
		grupo.add(rdbtLAN);
		grupo.add(rdbtnDialUp);
		
		JLabel lblUseASeguinte = new JLabel("Use a seguinte conex\u00E3o Dial-Up do Windows:");
		
		// Stays empty until windowOpened adds the dial-up entries. If listing fails, it stays
		// empty.
		JComboBox<String> comboConexaoDialUp = new JComboBox<String>();
		
		JLabel lblNmeroDeTentativas = new JLabel("N\u00FAmero de tentativas de discagem:");
		
		textField_Tentativas = new JTextField();
		textField_Tentativas.setColumns(10);
		
		JLabel lblVezes_1 = new JLabel("vezes.");
		
		JLabel lblDesligueOTelefone = new JLabel("Desligue o telefone ap\u00F3s");
		
		textField_Inatividade = new JTextField();
		textField_Inatividade.setColumns(10);
		
		JLabel lblMinutosDeInatividade = new JLabel("minutos de inatividade.");
		
		JLabel lblTempoEntreTentativas = new JLabel("Tempo entre tentativas de discagem:");
		
		textField_IntervaloDiscagem = new JTextField();
		textField_IntervaloDiscagem.setColumns(10);
		
		JLabel lblS = new JLabel("segundos.");
		
		JButton btnAvancado = new JButton("Avan\u00E7ado");

		// windowOpened fires the first time the dialog becomes visible. The fields are loaded then
		// rather than in the constructor.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				textField_Retry.setText(Integer.toString(Internet.MaxTentativas));
				textField_Tentativas.setText(Integer.toString(Internet.MaxDiscagens));
				textField_Inatividade.setText(Integer.toString(Internet.MaxInatividade));
				textField_IntervaloDiscagem.setText(Integer.toString(Internet.IntervaloDiscagem));
				// On success, every entry is added to the combo in the order
				// Internet.ConexoesDialUp holds them.
				if (Internet.ListarConexoesDialUp()) {
					int atual = -1;
					for (int i = 0; i < Internet.ConexoesDialUp.size(); i++) {
						comboConexaoDialUp.addItem(Internet.ConexoesDialUp.get(i));
						// Remembers the index of the entry equal to the active connection. With
						// entries A and B and B active, atual ends as 1. If a name repeats, the
						// last match wins.
						if (Internet.ConexoesDialUp.get(i).equals(Internet.ConexaoDialUpAtiva))
							atual = i;
					}
					// When no entry matches, the combo keeps whatever selection adding the items
					// gave it.
					if (atual != -1)
						comboConexaoDialUp.setSelectedIndex(atual);
					NaoPodeDialUp = false;
				} else {
					NaoPodeDialUp = true;
					ErroListaDialUp = Internet.ErroDialUp;
				}
				// setSelected runs the item listeners below, which set the dial-up fields and
				// Avançado for the mode loaded here.
				if (Internet.EhDialUp)
					rdbtnDialUp.setSelected(true);
				else
					rdbtLAN.setSelected(true);
			}
		});
		
		// The fields follow the selection, however it is made: mouse, keyboard or setSelected.
		rdbtnDialUp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Item listeners also fire on DESELECTED, so a switch between the buttons calls
				// both listeners. This guard lets only the newly selected button act.
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				if (NaoPodeDialUp) {
					diversos.playSound("Erro");
					// A null parent places the message in the center of the screen.
					JOptionPane.showMessageDialog(null, ErroListaDialUp, "", JOptionPane.ERROR_MESSAGE);
					// Falls back to LAN when the dial-up entries are unavailable. This selection
					// runs the LAN listener, which sets the fields for LAN.
					rdbtLAN.setSelected(true);
				} else {
					textField_Tentativas.setEnabled(true);
					textField_Inatividade.setEnabled(true);
					textField_IntervaloDiscagem.setEnabled(true);
					comboConexaoDialUp.setEnabled(true);
					// Avançado can be used only in LAN mode. Dial-up mode turns it off.
					btnAvancado.setEnabled(false);
				}
			}
		});
		
		rdbtLAN.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				// LAN mode turns off the dial-up controls but keeps their text. OK does not read
				// that text while LAN is selected.
				textField_Tentativas.setEnabled(false);
				textField_Inatividade.setEnabled(false);
				textField_IntervaloDiscagem.setEnabled(false);
				comboConexaoDialUp.setEnabled(false);
				btnAvancado.setEnabled(true);
			}
		});
		
		// Opens the form_cfg_socks dialog as a modal window. setVisible(true) blocks until that
		// dialog closes. Any exception is printed, and this dialog stays open.
		btnAvancado.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					form_cfg_socks dialog = new form_cfg_socks();
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setModal(true);
					dialog.setLocationRelativeTo(null);
					dialog.setVisible(true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		// Horizontally, LAN and its note share one row with Avançado, which is pushed right by a
		// gap that can grow. The dial-up controls are indented 21 pixels under their radio button.
		// Each number field is fixed at 30 pixels wide.
		GroupLayout gl_pAcessoInternet = new GroupLayout(pAcessoInternet);
		gl_pAcessoInternet.setHorizontalGroup(
			gl_pAcessoInternet.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_pAcessoInternet.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_pAcessoInternet.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_pAcessoInternet.createSequentialGroup()
							.addGroup(gl_pAcessoInternet.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_pAcessoInternet.createSequentialGroup()
									.addGap(21)
									.addComponent(lblNoTenteSe))
								.addComponent(rdbtLAN))
							.addPreferredGap(ComponentPlacement.RELATED, 44, Short.MAX_VALUE)
							.addComponent(btnAvancado))
						.addComponent(rdbtnDialUp)
						.addGroup(gl_pAcessoInternet.createSequentialGroup()
							.addGap(21)
							.addGroup(gl_pAcessoInternet.createParallelGroup(Alignment.LEADING, false)
								.addComponent(lblConectarseInternet, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(lblUseASeguinte)
								.addComponent(comboConexaoDialUp, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(gl_pAcessoInternet.createParallelGroup(Alignment.TRAILING)
									.addGroup(Alignment.LEADING, gl_pAcessoInternet.createSequentialGroup()
										.addComponent(lblDesligueOTelefone)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(textField_Inatividade, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(lblMinutosDeInatividade))
									.addGroup(Alignment.LEADING, gl_pAcessoInternet.createSequentialGroup()
										.addComponent(lblNmeroDeTentativas)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(textField_Tentativas, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(lblVezes_1))
									.addGroup(Alignment.LEADING, gl_pAcessoInternet.createSequentialGroup()
										.addComponent(lblTempoEntreTentativas)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(textField_IntervaloDiscagem, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(lblS))))))
					.addContainerGap())
		);
		// Vertically, Avançado sits beside the LAN button and note. The dial-up label, combo and
		// three number rows stack below. Each number row is aligned on its text baseline.
		gl_pAcessoInternet.setVerticalGroup(
			gl_pAcessoInternet.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_pAcessoInternet.createSequentialGroup()
					.addGroup(gl_pAcessoInternet.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_pAcessoInternet.createSequentialGroup()
							.addComponent(rdbtLAN)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblNoTenteSe)
							.addGap(7)
							.addComponent(rdbtnDialUp))
						.addGroup(gl_pAcessoInternet.createSequentialGroup()
							.addContainerGap()
							.addComponent(btnAvancado)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblConectarseInternet)
					.addGap(13)
					.addComponent(lblUseASeguinte)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(comboConexaoDialUp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_pAcessoInternet.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNmeroDeTentativas)
						.addComponent(textField_Tentativas, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblVezes_1))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_pAcessoInternet.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDesligueOTelefone)
						.addComponent(textField_Inatividade, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblMinutosDeInatividade))
					.addGap(18)
					.addGroup(gl_pAcessoInternet.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTempoEntreTentativas)
						.addComponent(textField_IntervaloDiscagem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblS))
					.addContainerGap(22, Short.MAX_VALUE))
		);
		// Each GroupLayout is installed on the panel it was created for, after both of its axes
		// are defined.
		pAcessoInternet.setLayout(gl_pAcessoInternet);
		contentPanel.setLayout(gl_contentPanel);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Every number is read before anything is assigned to Internet: an empty
						// or non-numeric field gets a message and changes nothing.
						int tentativas, discagens = 0, inatividade = 0, intervalo = 0;
						try {
							// Integer.parseInt accepts a signed value such as "-3", which the
							// minimum check below refuses. Surrounding spaces, as in " 3", throw
							// and lead to the message.
							tentativas = Integer.parseInt(textField_Retry.getText());
							// In LAN mode the three dial-up fields are not parsed, so stale or
							// invalid text in them never blocks OK.
							if (rdbtnDialUp.isSelected()) {
								discagens = Integer.parseInt(textField_Tentativas.getText());
								inatividade = Integer.parseInt(textField_Inatividade.getText());
								intervalo = Integer.parseInt(textField_IntervaloDiscagem.getText());
							}
						} catch (NumberFormatException ex) {
							diversos.playSound("Aviso");
							JOptionPane.showMessageDialog(null, "Informe apenas n\u00FAmeros nos campos de tentativas e de tempo.", "", JOptionPane.WARNING_MESSAGE);
							return;
						}
						// The retry minimum of 1 applies in both modes. It is checked before any
						// value is assigned to Internet, so a refused OK changes nothing.
						if (tentativas <= 0) {
							diversos.playSound("Aviso");
							JOptionPane.showMessageDialog(null, "O m\u00EDnimo de tentativas de transmiss\u00E3o \u00E9 1!", "", JOptionPane.WARNING_MESSAGE);
							textField_Retry.requestFocus();
							return;
						}
						if (rdbtnDialUp.isSelected()) {
							// getSelectedIndex gives -1 when nothing is selected, for example when
							// the combo has no entries.
							int qual = comboConexaoDialUp.getSelectedIndex();
							if (qual == -1) {
								diversos.playSound("Aviso");
								JOptionPane.showMessageDialog(null, "Selecione uma conex\u00E3o Dial-Up.", "", JOptionPane.WARNING_MESSAGE);
								return;
							}
							if (discagens <= 0) {
								diversos.playSound("Aviso");
								JOptionPane.showMessageDialog(null, "O m\u00EDnimo de tentativas de discagem \u00E9 1!", "", JOptionPane.WARNING_MESSAGE);
								textField_Tentativas.requestFocus();
								return;
							}
							// Runs only after the selection and the dialing minimum have passed. A
							// refused OK therefore never activates a different entry.
							Internet.AtivarConexaoDialUp(comboConexaoDialUp.getItemAt(qual));
							Internet.MaxInatividade = inatividade;
							Internet.MaxDiscagens = discagens;
							Internet.IntervaloDiscagem = intervalo;
							Internet.EhDialUp = true;
						} else {
							// LAN mode changes only the flag. The stored dial-up entry and its
							// numbers stay as they were.
							Internet.EhDialUp = false;
						}
						// The retry count is stored in both modes. The save runs after all of this
						// attempt's assignments are made.
						Internet.MaxTentativas = tentativas;
						Internet.GravaConfiguracoesInternet();
						// Hides the dialog without disposing it, so the same instance and its
						// field contents can be shown again.
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// As the default button, OK is activated when Enter is pressed anywhere in the
				// dialog.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelarButton = new JButton("Cancelar");
				cancelarButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Hides the dialog without reading any field, so the values held by
						// Internet stay as they were.
						setVisible(false);
					}
				});
				cancelarButton.setActionCommand("Cancelar");
				buttonPane.add(cancelarButton);
			}
			{
				JButton ajudaButton = new JButton("Ajuda");
				// Ajuda is wired to the help broker held by Principal and opens the topic named
				// here. No action listener of its own is added.
				Principal.mainHelpBroker.enableHelpOnButton(ajudaButton, "Janela de Configuracao de Internet", null);
				ajudaButton.setActionCommand("Ajuda");
				buttonPane.add(ajudaButton);
			}
		}
	}
}
