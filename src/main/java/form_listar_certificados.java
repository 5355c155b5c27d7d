/*
 * Presents a dialog that lists the digital certificates found by a background
 * ProcurandoCertificados search, shows the details of the highlighted one, and records the chosen
 * one for sending. Opening the window starts the search and a 100 ms Swing timer that polls until
 * the search ends, then fills the combo box with one entry per certificate found. Picking an entry
 * runs parse, which fills the static text fields from the certificate's subject alternative names,
 * DN and validity. It then runs ObterRemetente, which turns those fields into the sender name and
 * label in Enviar.InfoUpload. OK stores the alias and sets OK to true; Cancel only sets OK to
 * false.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class form_listar_certificados extends JDialog {
    private static final String svn_id = "Exemplo Soft. $Id: form_listar_certificados.java 5541 2014-08-18 21:56:44Z admin $";
	/**
	 * Derived from the hash of svn_id, so any edit to that string changes the serialization id.
	 */
	static final long serialVersionUID = svn_id.hashCode();

	private final JPanel contentPanel = new JPanel();
	private JLabel lbl_Selecione;
	private JLabel lbl_TituloCertificado;
	private JLabel lbl_Certificado;
	private JLabel lbl_TituloCNPJouCPF;
	private JLabel lbl_CNPJouCPF;
	private JLabel lbl_Titulo1;
	private JLabel lbl_Conteudo1;
	private JLabel lbl_Titulo2;
	private JLabel lbl_Conteudo2;
	
	
    /**
     * Compared with the OID of each otherName entry in the subject alternative names to decide how
     * parse reads its text value.
     */
    static final DERObjectIdentifier OID_PF_DADOS_TITULAR  		= new DERObjectIdentifier("2.16.76.1.3.1");
    static final DERObjectIdentifier OID_PJ_RESPONSAVEL  		= new DERObjectIdentifier("2.16.76.1.3.2");
    static final DERObjectIdentifier OID_PJ_CNPJ        		= new DERObjectIdentifier("2.16.76.1.3.3");
    static final DERObjectIdentifier OID_PJ_DADOS_RESPONSAVEL 	= new DERObjectIdentifier("2.16.76.1.3.4");
    static final DERObjectIdentifier OID_PF_TITULO_ELEITOR    	= new DERObjectIdentifier("2.16.76.1.3.5");
    static final DERObjectIdentifier OID_PF_INSS 				= new DERObjectIdentifier("2.16.76.1.3.6");
    static final DERObjectIdentifier OID_PJ_INSS 				= new DERObjectIdentifier("2.16.76.1.3.7");
    static final DERObjectIdentifier OID_PJ_NOME_EMPRESARIAL 	= new DERObjectIdentifier("2.16.76.1.3.8");
	
	/**
	 * Fixed widths of the fields packed into one otherName string; parse cuts the string at the
	 * running sums of these widths.
	 */
	static final int TAM_NIS = 11; 
	private static String nis;
	static final int TAM_RG = 15;
	private static String rg;
	static final int TAM_ORGAO_EXPEDIDOR_RG = 6;
	private static String OrgaoExpedidorRG;
	
	static final int TAM_DATA = 8;
	private static String DataNascimento;
	static final int TAM_CPF = 11;
	private static String cpf;
	private static String cnpj;
	static final int TAM_CADASTRO_INSS = 12;

	/**
	 * Static, so they are shared by every instance of the dialog: parse writes them, and
	 * ObterRemetente and the combo listener read them afterwards.
	 */
	private static String Responsavel;
	private static String SubjectDN;
	private static String IssuerDN;
	private static String InicioValidade;
	private static String FimValidade;
	
	/**
	 * Read by the caller once the dialog is hidden: true only after OK with a selection, false
	 * after Cancel or when no certificate was found.
	 */
	public boolean OK;
	private Timer TimerCertificados;
	private JComboBox <NomeDado> comboBox_Certificados;
	
	/**
	 * Static and set only by the OK button; Cancel leaves the value from any earlier OK in place.
	 */
	public static String AliasSelecionado;
	
	
	
	/**
	 * Combo box item: toString supplies the visible text, and Dado is the index of the matching
	 * entry in ProcurandoCertificados.Certificado.
	 */
	private class NomeDado {
		String Nome;
		int Dado;
		
		public String toString() {
			return Nome;
		}

	}
	private JLabel lbl_Titulo3;
	private JLabel lbl_Conteudo3;
	/**
	 * True while TimerCertificados_Timer adds items, so the selection events that addItem fires do
	 * not reach the parse and display code in the combo listener.
	 */
	private boolean PreenchendoCombo;
	private JLabel lbl_TituloEmitente;
	private JLabel lbl_Emitente;
	

	
	public form_listar_certificados() {
		setResizable(false);
		// windowOpened fires only the first time the window is shown, so the search and the
		// polling timer start once per dialog instance.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent arg0) {
				lbl_TituloCertificado.setText("");
				lbl_Certificado.setText("");
				lbl_TituloEmitente.setText("");
				lbl_Emitente.setText("");
				lbl_TituloCNPJouCPF.setText("");
				lbl_CNPJouCPF.setText("");
				lbl_Titulo1.setText("");
				lbl_Conteudo1.setText("");
				lbl_Titulo2.setText("");
				lbl_Conteudo2.setText("");
				lbl_Titulo3.setText("");
				lbl_Conteudo3.setText("");
				
				lbl_Selecione.setText("Procurando certificados digitais. Aguarde ...");
				lbl_Selecione.setForeground(Color.BLUE);
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				
				
				// The search runs on its own thread so the window stays responsive; its results
				// are read only after ProcurandoCertificados.isRunning() turns false.
				new ProcurandoCertificados("procura").start();
				 
				// A Swing timer fires on the event thread, so TimerCertificados_Timer can touch
				// the combo box and labels directly.
				TimerCertificados = new Timer(100, null);
				TimerCertificados.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						TimerCertificados_Timer();
					}
				});
				TimerCertificados.start();

			}
		});
		setTitle("Procurando Certificados Digitais no Padrão ICP-Brasil");
		setBounds(100, 100, 595, 271);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		comboBox_Certificados = new JComboBox<NomeDado>();
		// Runs on every selection change, including the programmatic ones; selection alone already
		// updates Enviar.InfoUpload through ObterRemetente, before OK is pressed.
		comboBox_Certificados.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ProcurandoCertificados.DadoCertificado dc;
				int i;
				NomeDado nd;
				
				i = comboBox_Certificados.getSelectedIndex();
				// Index -1 comes from setSelectedIndex(-1) after filling and from removeAllItems,
				// and means nothing is chosen.
				if (i == -1)
					return;
				
				if (PreenchendoCombo)
					return;
				
				nd = comboBox_Certificados.getItemAt(i);
				i = nd.Dado;
				
				// Dado, not the combo index, picks the certificate, so the list order and the
				// combo order do not have to match.
				dc = ProcurandoCertificados.Certificado.get(i);
				parse(dc.cert, dc.EhBANRISUL);
				ObterRemetente(dc.EhCNPJ, dc.EhCPF, dc.EhBANRISUL);
				
				lbl_TituloCertificado.setText("Certificado de:");
				lbl_Certificado.setText(SubjectDN);
				lbl_TituloEmitente.setText("Emitente:");
				lbl_Emitente.setText(IssuerDN);
				// The layout depends on the CNPJ that parse extracted, not on dc.EhCNPJ: with a
				// valid CNPJ the rows show CNPJ, responsible person, CPF and validity.
				if (cnpj.length() == Definicoes.TAM_CNPJ) {
					lbl_TituloCNPJouCPF.setText("CNPJ:");
					// For a 14-digit value such as 12345678000195 the groups 2.3.3/4-2 give
					// 12.345.678/0001-95.
					String str_cnpj = String.format("%s.%s.%s/%s-%s", cnpj.substring(0, 2), cnpj.substring(2, 5), cnpj.substring(5, 8), cnpj.substring(8, 12), cnpj.substring(12, 14)); 
					lbl_CNPJouCPF.setText(str_cnpj);
					
					lbl_Titulo1.setText("Responsável:");
					lbl_Conteudo1.setText(Responsavel);
					if (cpf.length() == TAM_CPF) {
						lbl_Titulo2.setText("CPF:");
						String str_cpf = String.format("%s.%s.%s-%s", cpf.substring(0, 3), cpf.substring(3, 6), cpf.substring(6, 9), cpf.substring(9));
						lbl_Conteudo2.setText(str_cpf);
					}
					lbl_Titulo3.setText("Validade:");
					lbl_Conteudo3.setText(InicioValidade+" até "+FimValidade);
					// Blue when the certificate is within its validity period, red otherwise.
					if (dc.NaValidade)
						lbl_Conteudo3.setForeground(Color.BLUE);
					else
						lbl_Conteudo3.setForeground(Color.RED);
				} else {
					// For a CPF certificate the CPF takes the first detail row and validity moves
					// up to row 1; if no 11-digit CPF was found, every detail row is blanked.
					if (dc.EhCPF || dc.EhBANRISUL) {
						if (cpf.length() == TAM_CPF) {
							lbl_TituloCNPJouCPF.setText("CPF:");
							String str_cpf = String.format("%s.%s.%s-%s", cpf.substring(0, 3), cpf.substring(3, 6), cpf.substring(6, 9), cpf.substring(9));
							lbl_CNPJouCPF.setText(str_cpf);
							
							lbl_Titulo1.setText("Validade:");
							lbl_Conteudo1.setText(InicioValidade+" até "+FimValidade);
							if (dc.NaValidade)
								lbl_Conteudo1.setForeground(Color.BLUE);
							else
								lbl_Conteudo1.setForeground(Color.RED);
							lbl_Titulo2.setText("");
							lbl_Conteudo2.setText("");
							lbl_Titulo3.setText("");
							lbl_Conteudo3.setText("");
						} else {
							lbl_TituloCNPJouCPF.setText("");
							lbl_CNPJouCPF.setText("");
							lbl_Titulo1.setText("");
							lbl_Conteudo1.setText("");
							lbl_Titulo2.setText("");
							lbl_Conteudo2.setText("");
							lbl_Titulo3.setText("");
							lbl_Conteudo3.setText("");
						}
					} else {
						lbl_TituloCNPJouCPF.setText("");
						lbl_CNPJouCPF.setText("");
						lbl_Titulo1.setText("");
						lbl_Conteudo1.setText("");
						lbl_Titulo2.setText("");
						lbl_Conteudo2.setText("");
						lbl_Titulo3.setText("");
						lbl_Conteudo3.setText("");
					}
				}
			}
		});
		
		
		lbl_Selecione = new JLabel("Selecione o certificado digital para autenticação do remetente:");
		
		lbl_TituloCertificado = new JLabel("Certificado:");
		
		lbl_Certificado = new JLabel("New label");
		lbl_Certificado.setForeground(Color.BLUE);
		
		lbl_TituloCNPJouCPF = new JLabel("CNPJ ou CPF:");
		
		lbl_CNPJouCPF = new JLabel("New label");
		lbl_CNPJouCPF.setForeground(Color.BLUE);
		
		lbl_Titulo1 = new JLabel("Titulo1");
		
		lbl_Conteudo1 = new JLabel("New label");
		lbl_Conteudo1.setForeground(Color.BLUE);
		
		lbl_Titulo2 = new JLabel("Titulo2");
		
		lbl_Conteudo2 = new JLabel("New label");
		lbl_Conteudo2.setForeground(Color.BLUE);
		
		lbl_Titulo3 = new JLabel("Titulo3");
		
		lbl_Conteudo3 = new JLabel("New label");
		lbl_Conteudo3.setForeground(Color.BLUE);
		
		lbl_TituloEmitente = new JLabel("Emitente:");
		
		lbl_Emitente = new JLabel("New label");
		lbl_Emitente.setForeground(Color.BLUE);
		// Titles sit in one column and their values in a parallel column, and the vertical groups
		// keep each title on the same row as its value.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(58)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lbl_Selecione)
							.addContainerGap())
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(comboBox_Certificados, GroupLayout.PREFERRED_SIZE, 461, GroupLayout.PREFERRED_SIZE)
							.addContainerGap())
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addGroup(gl_contentPanel.createSequentialGroup()
										.addComponent(lbl_TituloCertificado, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
										.addGap(18))
									.addPreferredGap(ComponentPlacement.RELATED))
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addComponent(lbl_TituloEmitente)
									.addGap(74))
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
										.addGroup(gl_contentPanel.createSequentialGroup()
											.addComponent(lbl_Titulo3, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
											.addGap(40))
										.addGroup(gl_contentPanel.createSequentialGroup()
											.addComponent(lbl_Titulo1, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
											.addPreferredGap(ComponentPlacement.RELATED))
										.addGroup(gl_contentPanel.createSequentialGroup()
											.addComponent(lbl_Titulo2, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
											.addPreferredGap(ComponentPlacement.RELATED))
										.addGroup(gl_contentPanel.createSequentialGroup()
											.addComponent(lbl_TituloCNPJouCPF, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
											.addPreferredGap(ComponentPlacement.RELATED)))
									.addPreferredGap(ComponentPlacement.RELATED)))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(lbl_Conteudo2, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
								.addComponent(lbl_CNPJouCPF, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
								.addComponent(lbl_Conteudo1, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
								.addComponent(lbl_Conteudo3, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
								.addGroup(gl_contentPanel.createSequentialGroup()
									.addComponent(lbl_Emitente, GroupLayout.PREFERRED_SIZE, 361, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED))
								.addComponent(lbl_Certificado, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE))
							.addGap(37))))
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(21)
					.addComponent(lbl_Selecione)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(comboBox_Certificados, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(16)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lbl_TituloCertificado)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_TituloEmitente)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_TituloCNPJouCPF)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_Titulo1)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_Titulo2)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lbl_Titulo3))
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lbl_Certificado)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_contentPanel.createSequentialGroup()
								.addComponent(lbl_Emitente)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(lbl_CNPJouCPF)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(lbl_Conteudo1)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(lbl_Conteudo2)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(lbl_Conteudo3))))
					.addContainerGap(25, Short.MAX_VALUE))
		);
		contentPanel.setLayout(gl_contentPanel);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						int i;
						NomeDado nd;
						ProcurandoCertificados.DadoCertificado dc;
						
						// The OK button is also the root pane's default button, so Enter triggers
						// this check as well.
						i = comboBox_Certificados.getSelectedIndex();
						if (i == -1) {
							JOptionPane.showMessageDialog(null, "Faltou selecionar um certificado digital!", "Selecionando Certificado Digital", JOptionPane.WARNING_MESSAGE);
							return;
						}
						
						nd = comboBox_Certificados.getItemAt(i);
						i = nd.Dado;
						
						dc = ProcurandoCertificados.Certificado.get(i);
						Principal.ted_lib.EventoLog(5, "Certificado Selecionado: " + dc.CN);
						
						// parse and ObterRemetente run again so the static fields and
						// Enviar.InfoUpload match the certificate confirmed here, in that order,
						// because ObterRemetente reads what parse wrote.
						parse(dc.cert, dc.EhBANRISUL);
						ObterRemetente(dc.EhCNPJ, dc.EhCPF, dc.EhBANRISUL);
						AliasSelecionado = dc.alias;
						OK = true;
						setVisible(false);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancelar");
				// Only hides the dialog; the static fields and Enviar.InfoUpload keep whatever the
				// last selection wrote.
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						OK = false;
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
			JButton ajudaButton = new JButton("Ajuda");
			ajudaButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				}
			});
			// The help topic is attached through Principal.mainHelpBroker.
			Principal.mainHelpBroker.enableHelpOnButton(ajudaButton, "Janela de Autenticacao de Remetente com Certificado Digital", null);
			ajudaButton.setActionCommand("Ajuda");
			buttonPane.add(ajudaButton);
		}
	}
	
	
	/**
	 * Fills the static fields from one certificate: identity data from the otherName entries of
	 * the subject alternative names, the CN parts of the subject and issuer DNs, and the validity
	 * dates as dd/MM/yyyy HH:mm:ss. Any exception is printed and swallowed, so fields set before
	 * the failure hold new values and the rest keep those from the previous call.
	 */
	private static void parse(X509Certificate cert, boolean EhBANRISUL) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	    try {
			Collection<?> col = X509ExtensionUtil.getSubjectAlternativeNames(cert);
			// Cleared on every call so data from a previously parsed certificate cannot leak into
			// this one; SubjectDN, IssuerDN and the dates are overwritten further down instead.
			DataNascimento = "";
			cpf = "";
			nis = "";
			rg = "";
			OrgaoExpedidorRG = "";
			Responsavel = "";
			cnpj = "";
			
			Principal.ted_lib.EventoLog(5, "===============================================");
		    Principal.ted_lib.EventoLog(5, "Certificado: " + cert.getSubjectDN().toString());
		    Principal.ted_lib.EventoLog(5, "Emitente: " + cert.getIssuerDN().toString());
		    
			// Each entry is a list whose element 0 is the name type and element 1 the value; only
			// otherName values arrive as an ASN1Sequence of an OID and a tagged value.
			for (Iterator<?> iterator = col.iterator(); iterator.hasNext();) {
				Object obj = iterator.next();
				
				if (obj instanceof ArrayList<?>) {
					String info = null;
					String titulo;
					
					ArrayList<?> lst = (ArrayList<?>) obj;
					
					Object value = lst.get(1);
					if (value instanceof ASN1Sequence) {
						ASN1Sequence seq = (ASN1Sequence) value;
						
						ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
						ASN1TaggedObject tagged = (ASN1TaggedObject) seq.getObjectAt(1);
						
						ASN1Primitive derObj = tagged.getObject();
						// The text may be an octet, printable or UTF-8 string; any other type
						// leaves info null, and the entry is skipped.
						if (derObj instanceof ASN1OctetString) {
							ASN1OctetString octet = (ASN1OctetString) derObj;
							info = new String(octet.getOctets());
						} else		
							if (derObj instanceof DERPrintableString) {
								DERPrintableString printable = (DERPrintableString) derObj;
								info = new String(printable.getOctets());
							} else
								if (derObj instanceof DERUTF8String) {
									DERUTF8String utf8 = (DERUTF8String) derObj;
									info = utf8.getString();
								}
						
						if (info == null || info.isEmpty())
							continue;
						
						// Holder data is one string cut by position: 8 characters of birth date,
						// 11 of CPF, 11 of NIS, 15 of RG, and the rest is the issuing body. For a
						// 45-character value these are [0,8), [8,19), [19,30), [30,45) and an
						// empty issuing body; for a 20-character value NIS is just [19,20) and RG
						// stays empty.
						if (oid.equals(OID_PF_DADOS_TITULAR) || oid.equals(OID_PJ_DADOS_RESPONSAVEL)) {
							// Campos de posição fixa: nascimento, CPF, NIS, RG e órgão expedidor
							int fim;
							
							// Each slice ends at the smaller of its nominal end and the string
							// length, so a short value yields shorter slices instead of an index
							// error.
							if (info.length() >= TAM_DATA)
								fim = TAM_DATA;
							else
								fim = info.length();
							DataNascimento = info.substring(0, fim);
							Principal.ted_lib.EventoLog(5, "Data de Nascimento:    " + DataNascimento);
							
							if (info.length() >= TAM_DATA + TAM_CPF)
								fim = TAM_DATA + TAM_CPF;
							else
								fim = info.length();
							if (info.length() > TAM_DATA)
								cpf = info.substring(TAM_DATA, fim);
							Principal.ted_lib.EventoLog(5, "CPF:                   " + cpf);
							
							if (info.length() >= TAM_DATA + TAM_CPF + TAM_NIS)
								fim = TAM_DATA + TAM_CPF + TAM_NIS;
							else
								fim = info.length();
							if (info.length() > TAM_DATA + TAM_CPF)
								nis = info.substring(TAM_DATA + TAM_CPF, fim);
							Principal.ted_lib.EventoLog(5, "NIS:                   " + nis);
							
							if (info.length() >= TAM_DATA + TAM_CPF + TAM_NIS + TAM_RG)
								fim = TAM_DATA + TAM_CPF + TAM_NIS + TAM_RG;
							else
								fim = info.length();
							if (info.length() > TAM_DATA + TAM_CPF + TAM_NIS)
								rg = info.substring(TAM_DATA + TAM_CPF + TAM_NIS, fim);
							Principal.ted_lib.EventoLog(5, "RG:                    " + rg);
							
							// When the RG slice is all zeros the issuing-body field is neither
							// read nor logged.
							if (!rg.equals("000000000000000")) {
								if (info.length() > TAM_DATA + TAM_CPF + TAM_NIS + TAM_RG)
									OrgaoExpedidorRG = info.substring(TAM_DATA + TAM_CPF + TAM_NIS + TAM_RG, info.length());
								Principal.ted_lib.EventoLog(5, "Órgão Expedidor:       " + OrgaoExpedidorRG);
							}
						} else
							
		                    if (oid.equals(OID_PF_INSS)) {
		                    	// The first 12 characters are kept in nis, or fewer if the value
		                    	// is shorter.
		                    	int fim;
		                    	
						        if (info.length() > TAM_CADASTRO_INSS)
		                    		fim = TAM_CADASTRO_INSS;
		                    	else
		                    		fim = info.length();
		                    	nis = info.substring(0, fim);
		                    	Principal.ted_lib.EventoLog(5, "INSS:                  " + nis);
		                    } else
		                    	
		                       	if (oid.equals(OID_PF_TITULO_ELEITOR)) {
		                       		// Voter data is cut the same way: 12 characters of number, 3
		                       		// of zone, 4 of section, then the city; for a 25-character
		                       		// value these are [0,12), [12,15), [15,19) and [19,25). These
		                       		// values are only logged, not stored.
		                       		int fim;
		                       		String secao, municipio, zona;
		                       		
		                    		if (info.length() >= 12)
		                    			fim = 12;
		                    		else
		                    			fim = info.length();
		                            titulo = info.substring(0, fim);
		                            Principal.ted_lib.EventoLog(5, "Título de Eleitor:     " + titulo);
		                            
		                    		if (info.length() >= 12+3)
		                    			fim = 12+3;
		                    		else
		                    			fim = info.length();
		                    		if (info.length() > 12)
		                    			zona = info.substring(12, fim);
		                    		else
		                    			zona = "";
		                            Principal.ted_lib.EventoLog(5, "Zona Eleitoral:        " + zona);
		                            
		                    		if (info.length() >= 12+3+4)
		                    			fim = 12+3+4;
		                    		else
		                    			fim = info.length();
		                    		if (info.length() > 12+3)
		                    			secao = info.substring(12+3, fim);
		                    		else
		                    			secao = "";
		                            Principal.ted_lib.EventoLog(5, "Seção:                 " + secao);
		                            
		                            if (!titulo.equals("000000000000")) {
			                    		if (info.length() > 12+3+4)
			                    			municipio = info.substring(12+3+4);
			                    		else
			                    			municipio = "";
				                        Principal.ted_lib.EventoLog(5, "Município:             " + municipio);
		                            }
		                        }else
		                            if (oid.equals(OID_PJ_RESPONSAVEL)) {
		                            	// Taken whole, with no length check, unlike the CNPJ and
		                            	// INSS values below.
		                            	Responsavel = info;
		                                Principal.ted_lib.EventoLog(5, "Responsável:           " + Responsavel);
		                            }else
		                                if (oid.equals(OID_PJ_CNPJ)) {
		                                	// A CNPJ of any other length is ignored, which leaves
		                                	// cnpj empty and later sends the display and
		                                	// ObterRemetente down the non-CNPJ path.
		                                	if (info.length() == Definicoes.TAM_CNPJ) {
		                                		cnpj = info;
		                                		Principal.ted_lib.EventoLog(5, "CNPJ:                  " + cnpj);
		                                	}
		                                }else
		                                    if (oid.equals(OID_PJ_INSS)) {
		                                    	// Only an 11-character value replaces nis here.
		                                    	if (info.length() == 11) {
		                                    		nis = info;
		                                    		Principal.ted_lib.EventoLog(5, "INSS:                  "+nis);
		                                    	}
		                                    } else
		                                        if (oid.equals(OID_PJ_NOME_EMPRESARIAL))
		                                            Principal.ted_lib.EventoLog(5, "NOME DA EMPRESA:       " + info);

					} else {
						// Outside otherName, only type 1 is logged by name; every other type is
						// logged as unknown.
						if (lst.get(0).equals(1))
		                    Principal.ted_lib.EventoLog(5, "Email:                 " + value);
		                else
		                    Principal.ted_lib.EventoLog(5, "Valor desconhecido:    " + value);
					}
				}
			}
			
			// CN do titular; nos certificados BANRISUL o CPF vem depois de ':'
			String[] campos1 = cert.getSubjectDN().toString().split(",");
			// The first comma-separated piece containing "CN=" supplies the text after it, e.g. "
			// CN=NOME:12345678901" gives "NOME:12345678901"; with EhBANRISUL the part after ':'
			// becomes cpf, here 12345678901, replacing any CPF read above.
			for (String c : campos1) {
				String[] campos2 = c.split("CN=");
				if (campos2.length > 1) {
					SubjectDN = campos2[1];
					if (EhBANRISUL) {
						campos2 = SubjectDN.split(":");
						cpf = campos2[1];
						Principal.ted_lib.EventoLog(5, "CPF:                   "+cpf);
					}
					break;
				}
			}
			
			// Same lookup on the issuer DN, without the CPF split.
			campos1 = cert.getIssuerDN().toString().split(",");
			for (String c : campos1) {
				String[] campos2 = c.split("CN=");
				if (campos2.length > 1) {
					IssuerDN = campos2[1];
					break;
				}
			}
			
			
			InicioValidade = dateFormat.format(cert.getNotBefore());
			FimValidade = dateFormat.format(cert.getNotAfter());
	    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Builds the sender name and type label for Enviar.InfoUpload from cnpj and cpf, so it must
	 * run after parse. With EhCNPJ, cnpj 12345678000195 and cpf 12345678901 it writes
	 * "12.345.678/0001-95  123.456.789-01" and "Certificado Digital e-CNPJ".
	 */
	private static void ObterRemetente(boolean EhCNPJ, boolean EhCPF, boolean EhBANRISUL) {
		String TipoCertificado;
		String NomeRemetente;
		
		TipoCertificado = "";
		NomeRemetente = "";
		
		// The CNPJ path wins whenever the flag is set and the CNPJ is valid; the CPF is appended
		// only if it has 11 digits.
		if (EhCNPJ && cnpj.length() == Definicoes.TAM_CNPJ) {
			TipoCertificado = "e-CNPJ";
			NomeRemetente = cnpj.substring(0, 2)+"."+cnpj.substring(2, 5)+"."+cnpj.substring(5, 8)+"/"+cnpj.substring(8, 12)+"-"+cnpj.substring(12)+"  ";
			if (cpf.length() == TAM_CPF)
				NomeRemetente = NomeRemetente + cpf.substring(0, 3)+"."+cpf.substring(3, 6)+"."+cpf.substring(6, 9)+"-"+cpf.substring(9);
		} else {
			// With no valid CNPJ or CPF both strings stay empty, so the name is empty and the
			// label ends in "Certificado Digital " followed by nothing.
			if ((EhCPF || EhBANRISUL) && cpf.length() == TAM_CPF) {
				TipoCertificado = "e-CPF";
				NomeRemetente = cpf.substring(0, 3)+"."+cpf.substring(3, 6)+"."+cpf.substring(6, 9)+"-"+cpf.substring(9);
				
			}
		}
		Enviar.InfoUpload.NomeRemetenteSSL = NomeRemetente;
		Enviar.InfoUpload.SenhaRemetenteSSL = "Certificado Digital "+TipoCertificado;
	}
	
	
	/**
	 * Timer callback that waits for the search to finish, then fills the combo box once and stops
	 * the timer.
	 */
	private void TimerCertificados_Timer() {
		// Returning leaves the timer running, so the check repeats every 100 ms until the search
		// thread is done.
		if (ProcurandoCertificados.isRunning())
			return;
		
		int NumCerts = ProcurandoCertificados.Certificado.size();
		
		// Clears any items before filling, so the combo box holds exactly one entry per
		// certificate in the list.
		comboBox_Certificados.removeAllItems();
		
		lbl_Selecione.setText("Selecione o certificado digital para autenticação do remetente:");
		lbl_Selecione.setForeground(Color.BLACK);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		if (NumCerts != 0) {
			PreenchendoCombo = true;
			for (int i = 0; i < NumCerts; i++) {
				NomeDado nd = new NomeDado();
				
				// The visible text is the certificate CN followed by its validity text.
				nd.Nome = ProcurandoCertificados.Certificado.get(i).CN+" válido até "+ProcurandoCertificados.Certificado.get(i).Validade;
				nd.Dado = i;
				comboBox_Certificados.addItem(nd);
			}
			PreenchendoCombo = false;
		} else {
			// With no certificates the dialog closes itself with OK false, so the caller sees the
			// same result as a Cancel.
			JOptionPane.showMessageDialog(null, "Não encontrou nenhum certificado digital!\r\nColoque um certificado digital e repita a operação.", "Procurando certificados digitais", JOptionPane.WARNING_MESSAGE);
			OK = false;
			setVisible(false);
		}
		// Leaves nothing selected, so the user must pick an entry and the details stay blank until
		// then.
		comboBox_Certificados.setSelectedIndex(-1);
		
		// Stopping here means the combo box is filled only once, even though the timer was set to
		// repeat.
		TimerCertificados.stop();
	}
	
}
