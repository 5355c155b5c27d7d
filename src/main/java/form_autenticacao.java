/*
 * Collects a sender code and a password typed twice for confirmation, plus an optional choice of
 * digital-certificate authentication, and hands them back through public fields. Before showing
 * the dialog the caller sets usuario, senha and the flag that reveals the certificate check box.
 * On each showing those values are copied into the fields and OK is reset to false. The OK button
 * validates the input, writes the results back to the same public fields, sets OK and hides the
 * dialog, so once the dialog is hidden OK tells whether the values were confirmed.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;


public class form_autenticacao extends JDialog 
{

	private static final long serialVersionUID = 1L;

	//identifica a classe e registra a versao da mesma
	private static final String svn_id = "Acme Soft. $Id: form_autenticacao.java 4733 2013-07-15 12:57:17Z admin $";

	/**
	 * Holds the labels, fields and check box under a GroupLayout; the OK, Cancelar and Ajuda
	 * buttons sit in a separate panel at the bottom.
	 */
	private final JPanel contentPanel = new JPanel();
	
	//flag para sinalizar se o usuario apertou o botao OK
	public boolean OK;
	/**
	 * Works as both input and output: it is read into the user field on each showing and, after a
	 * confirmed OK, replaced with the text as typed, surrounding spaces included, since only the
	 * emptiness check trims.
	 */
	public String usuario;
	/**
	 * Makes the same round trip as usuario, taken from the first password field only, which the
	 * equality check has already matched against the second.
	 */
	public String senha;
	//flag que caso esteja true ira mostrar a opcao da 
	//autenticacao por certificado digital 
	public boolean HabilitarAutenticarComCertificadoDigital;
	/**
	 * Output only: every successful OK writes it from the check box's selection, even while the
	 * check box is hidden.
	 */
	public boolean AutenticarComCertificadoDigital;
			
	private JTextField textField_usuario;
	/**
	 * Declared as JTextField but built as JPasswordField, so the plain getText calls below return
	 * the typed password as a String.
	 */
	private JTextField textField_senha1;
	private JTextField textField_senha2;
	private JCheckBox chckbx_AutenticarComCertificadoDigital;

	/**
	 * Construtor desta classe.
	 */
	public form_autenticacao() 
	{
		// Fields are filled here rather than in the constructor because the caller assigns usuario
		// and senha after construction. Values passed to the field constructors below are still
		// null at that point. This runs on every showing, so a dialog shown again starts anew.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent arg0) 
			{
				//inicializa esta flag como false
				//somente se o usuario clicar no "OK" eh que
				//ela ficara como true e o programa prosseguira
				OK = false;
				// setText with null clears the field, so a caller that never set usuario or senha
				// gets empty fields.
				textField_usuario.setText(usuario);
				textField_senha1.setText(senha);
				textField_senha2.setText(senha);
				// Only the check box's visibility follows the flag; its selection is left as the
				// previous showing of this instance left it.
				chckbx_AutenticarComCertificadoDigital.setVisible(HabilitarAutenticarComCertificadoDigital);
			}
		});
		setTitle("Autentica\u00E7\u00E3o de Remetente");
		setResizable(false);
		setBounds(100, 100, 371, 250);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JLabel lblCdigoDoRemetente = new JLabel("C\u00F3digo do Remetente:");
		textField_usuario = new JTextField(usuario);
		textField_usuario.setColumns(10);
		
		JLabel lblSenhaDoRemetente = new JLabel("Senha do Remetente:");
		textField_senha1 = new JPasswordField(senha);
		textField_senha1.setColumns(10);
		
		JLabel lblConfirmaoDaSenha = new JLabel("Confirma\u00E7\u00E3o da Senha:");
		textField_senha2 = new JPasswordField(senha);
		textField_senha2.setColumns(10);
		
		chckbx_AutenticarComCertificadoDigital = new JCheckBox("Fazer Autentica\u00E7\u00E3o usando Certificado Digital");
		
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		// Labels share one column and the three fields another; the fields start 148 pixels wide
		// and may stretch, and the check box spans both columns below them.
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(41)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(chckbx_AutenticarComCertificadoDigital)
							.addContainerGap())
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(lblConfirmaoDaSenha)
								.addComponent(lblCdigoDoRemetente)
								.addComponent(lblSenhaDoRemetente))
							.addGap(18)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(textField_usuario, GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
								.addComponent(textField_senha1, GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
								.addComponent(textField_senha2, GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE))
							.addContainerGap(36, Short.MAX_VALUE)))
			)
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(27)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblCdigoDoRemetente)
						.addComponent(textField_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(18)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblSenhaDoRemetente)
						.addComponent(textField_senha1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(18)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblConfirmaoDaSenha)
						.addComponent(textField_senha2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(18)
					.addComponent(chckbx_AutenticarComCertificadoDigital)
					.addContainerGap(40, Short.MAX_VALUE))
		);
		contentPanel.setLayout(gl_contentPanel);
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) 
					{
						// Checks run in order and the first failure wins: a warning sound, a
						// message, and an early return that leaves the dialog open with its
						// contents for correction. A user code made only of spaces counts as
						// empty.
						if( textField_usuario.getText().trim().isEmpty() )
						{
							diversos.playSound("Aviso");
							JOptionPane.showMessageDialog(null, "Faltou preencher o campo 'Usuário'.", "", JOptionPane.WARNING_MESSAGE);
							return;
						}//endIF
						
						if( textField_senha1.getText().trim().isEmpty() )
						{
							diversos.playSound("Aviso");
							JOptionPane.showMessageDialog(null, "Faltou preencher o campo 'Senha'.", "", JOptionPane.WARNING_MESSAGE);
							return;
						}//endIF
						
						// Compared exactly, without trimming: "abc" against "abc " fails here even
						// though both passed the emptiness check.
						if( ! textField_senha1.getText().equals(textField_senha2.getText()) )
						{
							diversos.playSound("Aviso");
							JOptionPane.showMessageDialog(null, "A senha não confere! Tente novamente.", "", JOptionPane.WARNING_MESSAGE);
							return;
						}//endIF
						
						if (chckbx_AutenticarComCertificadoDigital.isSelected()) 
						{
							AutenticarComCertificadoDigital=true;
						} else 
						{
							AutenticarComCertificadoDigital=false;
						}//endIF
						
						usuario = textField_usuario.getText();
						senha   = textField_senha1.getText();
						// OK becomes true only after every check has passed and the values are
						// stored; hiding instead of disposing keeps this instance and its fields
						// readable and lets it be shown again.
						OK = true;
						setVisible(false);						
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter in any field fires OK and runs the same validation.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancelar");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) 
					{
						// Closing through the window frame does not pass through here; the reset
						// on each showing keeps OK false in that case.
						OK = false;
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancelar");
				buttonPane.add(cancelButton);
			}
			{
				JButton ajudaButton = new JButton("Ajuda");
				// The help broker held by Principal attaches the opening of this help topic to the
				// button, so no action listener is added here.
				Principal.mainHelpBroker.enableHelpOnButton(ajudaButton, "Janela de Autenticacao de Remetente", null);
				ajudaButton.setActionCommand("Ajuda");
				buttonPane.add(ajudaButton);
			}
		}
	}

}//fim da classe
