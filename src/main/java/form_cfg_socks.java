/*
 * A dialog for editing SOCKS proxy settings that live in public static fields shared with the rest
 * of the program. When the window is first shown, a window listener copies those statics into the
 * widgets and sets which widgets are enabled. Two checkbox listeners keep the dependent widgets
 * enabled or disabled while the user edits. OK checks the port and the password retype, writes the
 * statics, passes them to Principal.ted_lib.Informacoes_SOCKS and hides the dialog. Cancel only
 * hides it, so the statics change only through OK.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

public class form_cfg_socks extends JDialog {
	
	static private final String svn_id =   "Exemplo Sistemas. $Id: form_cfg_socks.java 4133 2012-09-05 08:56:30Z admin $";
	/**
	 * Server address and the main on/off switch: a null or empty value means SOCKS is off, both
	 * when the dialog fills its widgets and when OK clears the settings.
	 */
	public static String EnderecoServidorSOCKS;
	/**
	 * Port as entered; 0 when SOCKS is off. It is displayed with Integer.toString, so 0 appears as
	 * "0".
	 */
	public static int PortaServidorSOCKS;
	/**
	 * True selects the SOCKS 5 radio button and is sent as 1; false selects SOCKS 4 and is sent as
	 * 0.
	 */
	public static boolean EhConexao_SOCKS5;
	/**
	 * An empty string means no authentication. When the address is non-empty, windowOpened calls
	 * equals on this field, so it must be non-null then.
	 */
	public static String UsuarioSOCKS;
	/**
	 * Password stored as plain text. OK replaces it only together with UsuarioSOCKS.
	 */
	public static String SenhaSOCKS;
	
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the single titled SOCKS panel. BorderLayout.CENTER gives it the space the button row
	 * leaves free.
	 */
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * These component fields are static, so each new dialog replaces them, and they refer to the
	 * widgets of the most recently built instance.
	 */
	static JTextField textField_EnderecoServidorSOCKS;
	static JTextField textField_PortaServidorSOCKS;
	static JTextField textField_UsuarioSOCKS;
	static JTextField textField_SenhaSOCKS;
	
	/**
	 * Retype box. The window listener clears it each time, and no static keeps its value.
	 */
	private JTextField textField_RedigiteSenha;
	/**
	 * Only the SOCKS 5 button is kept in a field. OK reads it, and SOCKS 4 counts as whatever is
	 * not SOCKS 5.
	 */
	static JRadioButton rdbtn_SOCKS5;

	/**
	 * Static like the text fields, so it holds the help button of the last dialog built.
	 */
	static JButton ajudaButton;	

	public form_cfg_socks() {
		
		setTitle("Configura\u00E7\u00E3o Avan\u00E7ada da Internet");
		setResizable(false);
		// A fixed 450 by 386 window at screen position (100,100). Because it is not resizable, the
		// hard-coded sizes in the GroupLayouts below fit exactly.
		setBounds(100, 100, 450, 386);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JPanel pSocks = new JPanel();
		pSocks.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Acesso à Internet através de Servidor SOCKS"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		// Horizontally, pSocks fills the space between the two default container gaps, with 414 as
		// its preferred width, and can grow without limit.
		gl_contentPanel.setHorizontalGroup(gl_contentPanel
				.createParallelGroup(Alignment.LEADING).addGroup(
						gl_contentPanel
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(pSocks, GroupLayout.DEFAULT_SIZE,
										414, Short.MAX_VALUE).addContainerGap()));
		// Vertically, the group is TRAILING-aligned and the top gap is at least 22 and
		// stretchable, so pSocks sits at the bottom at a fixed 284 pixels high.
		gl_contentPanel.setVerticalGroup(gl_contentPanel.createParallelGroup(
				Alignment.LEADING).addGroup(
				Alignment.TRAILING,
				gl_contentPanel.createSequentialGroup().addContainerGap(22,
						Short.MAX_VALUE)
						.addComponent(pSocks, GroupLayout.PREFERRED_SIZE, 284,
								GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));

		// Declared final so the anonymous listeners below can capture it. The same holds for the
		// other final labels, panels and radio button in this constructor.
		final JCheckBox chckbx_UtilizarServidorSOCKS = new JCheckBox(
				"Utilizar Servidor SOCKS");
		final JLabel lblEndereoDoServidor = new JLabel(
				"Endere\u00E7o do servidor SOCKS");

		textField_EnderecoServidorSOCKS = new JTextField();
		textField_EnderecoServidorSOCKS.setColumns(10);
		final JLabel lblPorta = new JLabel("Porta");

		textField_PortaServidorSOCKS = new JTextField();
		textField_PortaServidorSOCKS.setColumns(10);
		final JPanel panel_Autenticacao = new JPanel();
		panel_Autenticacao.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Autentica\u00E7\u00E3o"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		final JPanel panel_TipoConexao = new JPanel();
		panel_TipoConexao.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Tipo de Conex\u00E3o"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// Three rows run left to right: the use-SOCKS checkbox, then address label, 120-wide
		// address field, "Porta" and 52-wide port field, then the 113-wide type panel beside the
		// 243-wide authentication panel.
		GroupLayout gl_pSocks = new GroupLayout(pSocks);
		gl_pSocks
				.setHorizontalGroup(gl_pSocks
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_pSocks
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												gl_pSocks
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																chckbx_UtilizarServidorSOCKS)
														.addGroup(
																gl_pSocks
																		.createSequentialGroup()
																		.addComponent(
																				lblEndereoDoServidor)
																		.addGap(18)
																		.addComponent(
																				textField_EnderecoServidorSOCKS,
																				GroupLayout.PREFERRED_SIZE,
																				120,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				lblPorta)
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addComponent(
																				textField_PortaServidorSOCKS,
																				GroupLayout.PREFERRED_SIZE,
																				52,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																gl_pSocks
																		.createSequentialGroup()
																		.addComponent(
																				panel_TipoConexao,
																				GroupLayout.PREFERRED_SIZE,
																				113,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(18)
																		.addComponent(
																				panel_Autenticacao,
																				GroupLayout.PREFERRED_SIZE,
																				243,
																				GroupLayout.PREFERRED_SIZE)))
										.addContainerGap()));
		// The address row uses BASELINE alignment so the labels' text lines up with the text in
		// the fields. The bottom container gap of at least 22 absorbs extra height.
		gl_pSocks
				.setVerticalGroup(gl_pSocks
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_pSocks
										.createSequentialGroup()
										.addComponent(chckbx_UtilizarServidorSOCKS)
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addGroup(
												gl_pSocks
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																lblEndereoDoServidor)
														.addComponent(
																textField_EnderecoServidorSOCKS,
																GroupLayout.PREFERRED_SIZE,
																-1,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																textField_PortaServidorSOCKS,
																GroupLayout.PREFERRED_SIZE,
																-1,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																lblPorta))
										.addGap(18)
										.addGroup(
												gl_pSocks
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																panel_TipoConexao,
																GroupLayout.PREFERRED_SIZE,
																76,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																panel_Autenticacao,
																GroupLayout.PREFERRED_SIZE,
																161,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap(22, Short.MAX_VALUE)));

		final JCheckBox chckbx_UsarAutenticao = new JCheckBox(
				"Usar Autentica\u00E7\u00E3o");
		final JLabel lblUsuario = new JLabel("Usu\u00E1rio:");

		textField_UsuarioSOCKS = new JTextField();
		textField_UsuarioSOCKS.setColumns(10);
		final JLabel lblSenha = new JLabel("Senha:");
		// A JPasswordField kept in a JTextField-typed field. Its inherited getText, used by OK,
		// returns the typed password as a String.
		textField_SenhaSOCKS = new JPasswordField();
		textField_SenhaSOCKS.setColumns(10);

		final JLabel lblRedigiteASenha = new JLabel("Redigite a Senha:");
		textField_RedigiteSenha = new JPasswordField();
		textField_RedigiteSenha.setColumns(10);

		final JRadioButton rdbtn_SOCKS4 = new JRadioButton("SOCKS 4");
		rdbtn_SOCKS5 = new JRadioButton("SOCKS 5");

		// The group makes the two radio buttons mutually exclusive. The explicit pairs of
		// setSelected calls below therefore only confirm what the group already enforces.
		final ButtonGroup grupo = new ButtonGroup();
		grupo.add(rdbtn_SOCKS4);
		grupo.add(rdbtn_SOCKS5);
		// windowOpened fires only the first time a window is made visible. Hiding the dialog with
		// setVisible(false) and showing it again does not reload the widgets from the statics.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent arg0) {
				// Informações de setup de servidor SOCKS
				if ((EnderecoServidorSOCKS != null)
						&& (!EnderecoServidorSOCKS.equals(""))) {
					chckbx_UtilizarServidorSOCKS.setSelected(true);
					textField_EnderecoServidorSOCKS.setText(EnderecoServidorSOCKS);
					textField_PortaServidorSOCKS.setText(Integer
							.toString(PortaServidorSOCKS));
					if (!EhConexao_SOCKS5) {
						rdbtn_SOCKS4.setSelected(true);
						rdbtn_SOCKS5.setSelected(false);
					} else {
						rdbtn_SOCKS4.setSelected(false);
						rdbtn_SOCKS5.setSelected(true);
					}
					// An empty user name restores the authentication checkbox as unchecked, so a
					// password stored on its own is not shown.
					if (UsuarioSOCKS.equals("")) {
						chckbx_UsarAutenticao.setSelected(false);
						textField_UsuarioSOCKS.setText("");
						textField_SenhaSOCKS.setText("");
					} else {
						chckbx_UsarAutenticao.setSelected(true);
						textField_UsuarioSOCKS.setText(UsuarioSOCKS);
						textField_SenhaSOCKS.setText(SenhaSOCKS);
					}
				} else {
					chckbx_UtilizarServidorSOCKS.setSelected(false);
					textField_EnderecoServidorSOCKS.setText("");
					textField_PortaServidorSOCKS.setText("");
					// SOCKS 5 is the default selection when no server is configured.
					rdbtn_SOCKS5.setSelected(true);
					rdbtn_SOCKS4.setSelected(false);
					chckbx_UsarAutenticao.setSelected(false);
					textField_UsuarioSOCKS.setText("");
					textField_SenhaSOCKS.setText("");
				}
				// Always emptied. OK compares it with the password only when the user or password
				// text has changed (see the check in OK).
				textField_RedigiteSenha.setText("");
				// Efetua configurações de habilitação, conforme seleções
				// anteriores
				if (chckbx_UtilizarServidorSOCKS.isSelected()) {
					// caso ESTEJA usando servidor SOCKS
					lblEndereoDoServidor.setEnabled(true);
					textField_EnderecoServidorSOCKS.setEnabled(true);
					lblPorta.setEnabled(true);
					textField_PortaServidorSOCKS.setEnabled(true);
					// Disabling a Swing panel does not propagate to its children, so each label,
					// field and radio button is set one by one. The same set of widgets appears in
					// three places here and in both checkbox listeners, so a new widget must be
					// added to all of them.
					panel_TipoConexao.setEnabled(true);
					rdbtn_SOCKS4.setEnabled(true);
					rdbtn_SOCKS5.setEnabled(true);
					panel_Autenticacao.setEnabled(true);
					chckbx_UsarAutenticao.setEnabled(true);
					// Credential fields become editable only when both checkboxes are selected.
					if (chckbx_UsarAutenticao.isSelected()) {
						lblUsuario.setEnabled(true);
						textField_UsuarioSOCKS.setEnabled(true);
						lblSenha.setEnabled(true);
						textField_SenhaSOCKS.setEnabled(true);
						lblRedigiteASenha.setEnabled(true);
						textField_RedigiteSenha.setEnabled(true);
					} else {
						lblUsuario.setEnabled(false);
						textField_UsuarioSOCKS.setEnabled(false);
						lblSenha.setEnabled(false);
						textField_SenhaSOCKS.setEnabled(false);
						lblRedigiteASenha.setEnabled(false);
						textField_RedigiteSenha.setEnabled(false);
					}
				} else {
					// caso NÃO ESTEJA usando servidor SOCKS
					lblEndereoDoServidor.setEnabled(false);
					textField_EnderecoServidorSOCKS.setEnabled(false);
					lblPorta.setEnabled(false);
					textField_PortaServidorSOCKS.setEnabled(false);
					panel_TipoConexao.setEnabled(false);
					rdbtn_SOCKS4.setEnabled(false);
					rdbtn_SOCKS5.setEnabled(false);
					panel_Autenticacao.setEnabled(false);
					chckbx_UsarAutenticao.setEnabled(false);
					lblUsuario.setEnabled(false);
					textField_UsuarioSOCKS.setEnabled(false);
					lblSenha.setEnabled(false);
					textField_SenhaSOCKS.setEnabled(false);
					lblRedigiteASenha.setEnabled(false);
					textField_RedigiteSenha.setEnabled(false);
				}
			}
		});

		// An action listener runs however the user toggles the checkbox: a click, a click with a
		// slight drag, or the space bar.
		chckbx_UtilizarServidorSOCKS.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The same enabling rules as in windowOpened, applied on each toggle. Unchecking
				// disables everything, including the authentication checkbox, but does not clear
				// its selection or any field.
				if (chckbx_UtilizarServidorSOCKS.isSelected()) {
					// caso ESTEJA usando servidor SOCKS
					lblEndereoDoServidor.setEnabled(true);
					textField_EnderecoServidorSOCKS.setEnabled(true);
					lblPorta.setEnabled(true);
					textField_PortaServidorSOCKS.setEnabled(true);
					panel_TipoConexao.setEnabled(true);
					rdbtn_SOCKS4.setEnabled(true);
					rdbtn_SOCKS5.setEnabled(true);
					panel_Autenticacao.setEnabled(true);
					chckbx_UsarAutenticao.setEnabled(true);
					if (chckbx_UsarAutenticao.isSelected()) {
						lblUsuario.setEnabled(true);
						textField_UsuarioSOCKS.setEnabled(true);
						lblSenha.setEnabled(true);
						textField_SenhaSOCKS.setEnabled(true);
						lblRedigiteASenha.setEnabled(true);
						textField_RedigiteSenha.setEnabled(true);
					} else {
						lblUsuario.setEnabled(false);
						textField_UsuarioSOCKS.setEnabled(false);
						lblSenha.setEnabled(false);
						textField_SenhaSOCKS.setEnabled(false);
						lblRedigiteASenha.setEnabled(false);
						textField_RedigiteSenha.setEnabled(false);
					}
				} else {
					// caso NÃO ESTEJA usando servidor SOCKS
					lblEndereoDoServidor.setEnabled(false);
					textField_EnderecoServidorSOCKS.setEnabled(false);
					lblPorta.setEnabled(false);
					textField_PortaServidorSOCKS.setEnabled(false);
					panel_TipoConexao.setEnabled(false);
					rdbtn_SOCKS4.setEnabled(false);
					rdbtn_SOCKS5.setEnabled(false);
					panel_Autenticacao.setEnabled(false);
					chckbx_UsarAutenticao.setEnabled(false);
					lblUsuario.setEnabled(false);
					textField_UsuarioSOCKS.setEnabled(false);
					lblSenha.setEnabled(false);
					textField_SenhaSOCKS.setEnabled(false);
					lblRedigiteASenha.setEnabled(false);
					textField_RedigiteSenha.setEnabled(false);
				}
			}
		});
		// Same as above: every toggle of this checkbox refreshes the authentication fields.
		// This handler does not consult the outer SOCKS checkbox, but that checkbox disables this
		// one when unchecked, so toggles cannot reach it then.
		chckbx_UsarAutenticao.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Only the six credential widgets change here. The outer checkbox and the address
				// widgets keep their state.
				if (chckbx_UsarAutenticao.isSelected()) {
					// caso ESTEJA usando autenticação
					lblUsuario.setEnabled(true);
					textField_UsuarioSOCKS.setEnabled(true);
					lblSenha.setEnabled(true);
					textField_SenhaSOCKS.setEnabled(true);
					lblRedigiteASenha.setEnabled(true);
					textField_RedigiteSenha.setEnabled(true);
				} else {
					// caso NÃO ESTEJA usando autenticação
					lblUsuario.setEnabled(false);
					textField_UsuarioSOCKS.setEnabled(false);
					lblSenha.setEnabled(false);
					textField_SenhaSOCKS.setEnabled(false);
					lblRedigiteASenha.setEnabled(false);
					textField_RedigiteSenha.setEnabled(false);
				}
			}
		});
		GroupLayout gl_panel_Autenticacao = new GroupLayout(panel_Autenticacao);
		gl_panel_Autenticacao
				.setHorizontalGroup(gl_panel_Autenticacao
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_panel_Autenticacao
										.createSequentialGroup()
										.addGap(27)
										.addGroup(
												gl_panel_Autenticacao
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																gl_panel_Autenticacao
																		.createSequentialGroup()
																		.addComponent(
																				lblUsuario)
																		.addGap(47)
																		.addComponent(
																				textField_UsuarioSOCKS,
																				GroupLayout.PREFERRED_SIZE,
																				-1,
																				GroupLayout.PREFERRED_SIZE))
														.addComponent(
																chckbx_UsarAutenticao)
														.addGroup(
																gl_panel_Autenticacao
																		.createParallelGroup(
																				Alignment.TRAILING)
																		.addGroup(
																				gl_panel_Autenticacao
																						.createSequentialGroup()
																						.addComponent(
																								lblRedigiteASenha)
																						.addPreferredGap(
																								ComponentPlacement.RELATED)
																						.addComponent(
																								textField_RedigiteSenha,
																								GroupLayout.PREFERRED_SIZE,
																								-1,
																								GroupLayout.PREFERRED_SIZE))
																		.addGroup(
																				gl_panel_Autenticacao
																						.createSequentialGroup()
																						.addComponent(
																								lblSenha)
																						.addGap(53)
																						.addComponent(
																								textField_SenhaSOCKS,
																								GroupLayout.PREFERRED_SIZE,
																								-1,
																								GroupLayout.PREFERRED_SIZE))))
										.addContainerGap(19, Short.MAX_VALUE)));
		gl_panel_Autenticacao
				.setVerticalGroup(gl_panel_Autenticacao
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_panel_Autenticacao
										.createSequentialGroup()
										.addComponent(chckbx_UsarAutenticao)
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addGroup(
												gl_panel_Autenticacao
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(lblUsuario)
														.addComponent(
																textField_UsuarioSOCKS,
																GroupLayout.PREFERRED_SIZE,
																-1,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addGroup(
												gl_panel_Autenticacao
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(lblSenha)
														.addComponent(
																textField_SenhaSOCKS,
																GroupLayout.PREFERRED_SIZE,
																-1,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addGroup(
												gl_panel_Autenticacao
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																lblRedigiteASenha)
														.addComponent(
																textField_RedigiteSenha,
																GroupLayout.PREFERRED_SIZE,
																-1,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap(17, Short.MAX_VALUE)));
		panel_Autenticacao.setLayout(gl_panel_Autenticacao);
		GroupLayout gl_panel_TipoConexao = new GroupLayout(panel_TipoConexao);
		gl_panel_TipoConexao
				.setHorizontalGroup(gl_panel_TipoConexao
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_panel_TipoConexao
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												gl_panel_TipoConexao
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																rdbtn_SOCKS4)
														.addComponent(
																rdbtn_SOCKS5))
										.addContainerGap(31, Short.MAX_VALUE)));
		gl_panel_TipoConexao
				.setVerticalGroup(gl_panel_TipoConexao
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_panel_TipoConexao
										.createSequentialGroup()
										.addComponent(rdbtn_SOCKS4)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(rdbtn_SOCKS5)
										.addContainerGap(21, Short.MAX_VALUE)));
		panel_TipoConexao.setLayout(gl_panel_TipoConexao);
		pSocks.setLayout(gl_pSocks);
		contentPanel.setLayout(gl_contentPanel);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						// só transfere para variáveis de configuração usadas
						// pela aplicação, caso o OK seja clicado
						if (!chckbx_UtilizarServidorSOCKS.isSelected()) {
							// caso NÃO seja escolhido utilizar servidor SOCKS
							EnderecoServidorSOCKS = "";
							PortaServidorSOCKS = 0;
							EhConexao_SOCKS5 = false;
							UsuarioSOCKS = "";
							SenhaSOCKS = "";
						} else {
							// caso FOI escolhido utilizar servidor SOCKS
							// The port is read before any static is written: an empty or
							// non-numeric port gets a message and changes nothing.
							int porta;
							try {
								// Only the number format is checked. For example "" or "80a" is
								// rejected, while "-1" or "70000" parses and is stored as is.
								porta = Integer.parseInt(textField_PortaServidorSOCKS.getText());
							} catch (NumberFormatException e) {
								diversos.playSound("Aviso");
								JOptionPane.showMessageDialog(null,
										"Informe o n\u00FAmero da porta do servidor SOCKS.",
										"", JOptionPane.WARNING_MESSAGE);
								// Returning here leaves the dialog open and all statics unchanged,
								// because nothing has been written yet.
								return;
							}
							// With authentication unchecked, any text still in the credential
							// fields is dropped.
							if (!chckbx_UsarAutenticao.isSelected()) {
								// caso NÃO seja utilizada autenticação
								UsuarioSOCKS = "";
								SenhaSOCKS = "";
							} else {
								// caso FOI utilizada autenticação

								if (!(textField_UsuarioSOCKS.getText().equals(UsuarioSOCKS)
										&& textField_SenhaSOCKS
												.getText().equals(SenhaSOCKS))) {
									// Comparison is exact, so "abc" and "abc " do not match. After
									// the warning, nothing has been written.
									if (!textField_SenhaSOCKS.getText()
											.equals(textField_RedigiteSenha
													.getText())) {
										diversos.playSound("Aviso");
										JOptionPane.showMessageDialog(null,
												"Senha não confere, redigite novamente",
												"", JOptionPane.WARNING_MESSAGE);
										return;
									}
								}
								// User and password are written together, only after the retype
								// check has passed or been skipped.
								UsuarioSOCKS = textField_UsuarioSOCKS.getText();
								SenhaSOCKS = textField_SenhaSOCKS.getText();
							}
							// The address is not checked. An empty address saved with the checkbox
							// selected is stored, and the next windowOpened treats it as SOCKS
							// off.
							EnderecoServidorSOCKS = textField_EnderecoServidorSOCKS
									.getText();
							PortaServidorSOCKS = porta;
							if (rdbtn_SOCKS5.isSelected()) {
								EhConexao_SOCKS5 = true;
							} else {
								EhConexao_SOCKS5 = false;
							}
						}
						// Reached on both branches, so the library always gets the values just
						// written. The port is cast to short, so values above 32767 wrap, for
						// example 40000 becomes -25536. The protocol flag is sent as 1 for SOCKS 5
						// and 0 for SOCKS 4.
						Principal.ted_lib.Informacoes_SOCKS(
								EnderecoServidorSOCKS,
								(short) PortaServidorSOCKS,
								(EhConexao_SOCKS5 ? (short) 1 : 0),
								UsuarioSOCKS, SenhaSOCKS);
						// Hides the dialog instead of disposing of it, so the instance and its
						// widgets stay alive.
						setVisible(false);

					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Makes Enter in any field of this dialog trigger OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancelar");
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						// Statics stay unchanged. Edits made in the widgets are not copied
						// anywhere.
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancelar");
				buttonPane.add(cancelButton);
			}
			{
				ajudaButton = new JButton("Ajuda");
				// Registers the button with Principal.mainHelpBroker under the given id string. No
				// action listener of its own is added here.
				Principal.mainHelpBroker.enableHelpOnButton(
						ajudaButton,
						"Janela de Configuracao Avancada da Internet",
						null);
				ajudaButton.setActionCommand("Ajuda");
				buttonPane.add(ajudaButton);
			}
		}

	}
}
